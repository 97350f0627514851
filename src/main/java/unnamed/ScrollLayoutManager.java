package unnamed;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * A linear layout whose scrolling can be turned off (scrollEnabled).
 */
public class ScrollLayoutManager extends LinearLayoutManager {

    public boolean scrollEnabled = true;

    public ScrollLayoutManager(int orientation) {

        // LinearLayoutManager does not use the context.
        super(null, orientation, false);
    }

    @Override
    public boolean canScrollVertically() {

        return scrollEnabled && super.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {

        return scrollEnabled && super.canScrollHorizontally();
    }
}
