package views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import java.util.List;

import common.OptionsView;
import utils.MenuItem2;

/**
 * Sheet of two actions over a dimmed background: the first and second rows go to the observer's
 * onFirstAction and onSecondAction, and onClose comes once the sheet has slid out.
 */
public class ActionSheetView extends OptionsView {

    public interface ActionSheetObserver extends OptionsObserver {

        void onFirstAction();

        void onSecondAction();

        void onClose();

        @Override
        default void onDismissed() {

            onClose();
        }
    }

    private ActionSheetObserver observer;

    public ActionSheetView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    @Override
    public OptionsObserver getObserver() {

        return observer;
    }

    public void setObserver(ActionSheetObserver observer) {

        this.observer = observer;
    }

    /**
     * Shows the items, without a title, and slides the sheet in.
     */
    public void show(@NonNull List<MenuItem2> items, @NonNull Activity activity) {

        setItems(items, activity);
        openMenu(true);
    }

    public void dismiss() {

        closeMenu();
    }

    @Override
    public void onOptionSelected(int position) {

        if (observer == null) {
            return;
        }
        if (position == 0) {
            observer.onFirstAction();

        } else {
            observer.onSecondAction();
        }
    }
}
