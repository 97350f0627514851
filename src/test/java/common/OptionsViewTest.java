/*
 * Exercises AvatarPickerView as an option sheet inside a FrameLayout of a Robolectric activity. A
 * tap on a row calls the matching observer method, closing calls onDismissed once, and a
 * background tap closes only a cancelable sheet. Every observer call appends to the shared events
 * list. The dismiss handler also removes the picker from its parent.
 */
package common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evroren.twinme.ui.profiles.AvatarPickerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import utils.MenuItem2;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class OptionsViewTest {

    /**
     * Shared by every picker a test opens. In backgroundTapClosesOnlyACancelableSheet, the second
     * picker's check therefore also covers the first picker having logged nothing.
     */
    private final List<String> events = new ArrayList<>();

    /**
     * The picker is attached before its items and cancelable flag are set. The looper is then
     * idled so the sheet has settled before any tap.
     */
    private AvatarPickerView openPicker(boolean cancelable) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        AvatarPickerView picker = new AvatarPickerView(activity, null);
        picker.setObserver(new AvatarPickerView.AvatarPickerObserver() {
            @Override
            public void onPhotoOptionClicked() {
                events.add("photo");
            }

            @Override
            public void onGalleryOptionClicked() {
                events.add("gallery");
            }

            @Override
            public void onDismissed() {
                events.add("dismissed");
                root.removeView(picker);
            }
        });
        root.addView(picker);
        // Row 0, "Camera", reaches onPhotoOptionClicked and row 1, "Gallery", reaches
        // onGalleryOptionClicked, as the expected events show.
        picker.setItems(Arrays.asList(new MenuItem2("Camera", android.R.drawable.ic_menu_camera), new MenuItem2("Gallery", android.R.drawable.ic_menu_gallery)), activity);
        picker.setCancelable(cancelable);
        settle();
        return picker;
    }

    private static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * Child 1 of the picker is the menu, and the menu's child 1 holds the rows. If
     * AvatarPickerView reorders these children, this lookup taps the wrong view.
     */
    private static void tapRow(AvatarPickerView picker, int position) {
        ViewGroup menu = (ViewGroup) picker.getChildAt(1);
        ((ViewGroup) menu.getChildAt(1)).getChildAt(position).performClick();
    }

    @Test
    public void optionsReachTheObserverAndClosingTellsItOnce() {
        AvatarPickerView picker = openPicker(true);
        tapRow(picker, 0);
        tapRow(picker, 1);
        // Two closeMenu calls must give one "dismissed". Row taps do not close the sheet, since
        // both "photo" and "gallery" are logged first.
        picker.closeMenu();
        picker.closeMenu();
        settle();
        assertEquals(Arrays.asList("photo", "gallery", "dismissed"), events);
    }

    @Test
    public void backgroundTapClosesOnlyACancelableSheet() {
        AvatarPickerView fixed = openPicker(false);
        // Child 0 is the background. On a non-cancelable sheet, tapping it leaves events empty
        // even after settling.
        fixed.getChildAt(0).performClick();
        settle();
        assertEquals(new ArrayList<String>(), events);

        AvatarPickerView cancelable = openPicker(true);
        cancelable.getChildAt(0).performClick();
        settle();
        assertEquals(Arrays.asList("dismissed"), events);
    }
}
