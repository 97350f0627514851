package members;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * When a tap on a list row selects it.
 */
public class ItemSelectionHelper {

    /**
     * Rows are selected only while the list is at rest and the screen is not closing, so a tap
     * that stops a fling selects nothing.
     */
    public static boolean isSelectable(@NonNull Activity activity, @NonNull RecyclerView recyclerView) {

        return !activity.isFinishing() && recyclerView.getScrollState() == RecyclerView.SCROLL_STATE_IDLE;
    }
}
