package menus;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import common.OptionsView;
import utils.MenuItem2;

/**
 * Option sheet with two items: a tap on the first or the second one goes to its observer, which
 * closes the sheet; the observer is told again once the sheet has slid out of view.
 */
public class AvatarPicker extends OptionsView {

    public interface Observer {

        void onFirstItemClick();

        void onSecondItemClick();

        void onMenuClosed();
    }

    @Nullable
    private Observer observer;

    public AvatarPicker(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    public void setObserver(@Nullable Observer observer) {

        this.observer = observer;
    }

    public void setMenuItems(@NonNull List<MenuItem2> menuItems, @NonNull Activity activity) {

        setItems(menuItems, activity);
    }

    @Nullable
    @Override
    public OptionsObserver getObserver() {

        final Observer observer = this.observer;
        return observer == null ? null : observer::onMenuClosed;
    }

    @Override
    public void onOptionSelected(int position) {

        final Observer observer = this.observer;
        if (observer == null) {
            return;
        }

        if (position == 0) {
            observer.onFirstItemClick();

        } else {
            observer.onSecondItemClick();
        }
    }
}
