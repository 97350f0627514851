/*
 * Drives ConfirmDialogView as the content view of a Robolectric activity. Clicks on its confirm,
 * cancel and background views must reach the observer. Idling the main looper for a second lets
 * the close animation finish and report. A BaseItemView.CallEventObserver also hears when the
 * close animation ends; a ConfirmDialogView.Observer hears onDismiss.
 */
package app.util2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The overlay tells its observer of each tap, and after the close animation whether it was
 * confirmed; a second dismiss while closing is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfirmDialogViewTest {

    /**
     * Setting the dialog as the content view attaches it, so it can lay out and animate. It is
     * built with a null attribute set.
     */
    private static ConfirmDialogView newDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ConfirmDialogView dialog = new ConfirmDialogView(activity, null);
        activity.setContentView(dialog);
        return dialog;
    }

    @Test
    public void closeReportsWhetherConfirmed() {
        ConfirmDialogView dialog = newDialog();
        List<String> events = new ArrayList<>();
        dialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                events.add("confirm");
                // Dismiss runs twice for one confirm, but the expected events hold a single
                // "closed true". A dismiss while already closing must therefore start no second
                // close.
                dialog.dismiss();
                dialog.dismiss();
            }

            @Override
            public void onCancelClick() {
                events.add("cancel");
                dialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean fromConfirmAction) {
                events.add("closed " + fromConfirmAction);
            }
        });

        dialog.show();
        dialog.confirmView.performClick();
        // One second of looper time is enough for the close animation to end and deliver
        // onCloseViewAnimationEnd.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The first round left the dialog closed, so it is shown again before the cancel round,
        // which must report false.
        dialog.show();
        dialog.cancelView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Each click is logged before its own close report, and the two rounds do not interleave.
        assertEquals(List.of("confirm", "closed true", "cancel", "closed false"), events);
    }

    @Test
    public void backgroundTapClosesAndTellsDismiss() {
        ConfirmDialogView dialog = newDialog();
        List<String> events = new ArrayList<>();
        dialog.setObserver(new ConfirmDialogView.Observer() {
            @Override
            public void onConfirmClick() {
                events.add("confirm");
            }

            @Override
            public void onCancelClick() {
                events.add("cancel");
            }

            @Override
            public void onDismiss() {
                events.add("dismiss");
            }
        });

        dialog.show();
        // This observer never calls dismiss itself. The background tap still closes the dialog,
        // and only onDismiss is reported, with neither confirm nor cancel.
        dialog.backgroundView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of("dismiss"), events);
    }
}
