/*
 * Opens the one-image viewer on a random descriptor id with a ":3" suffix, the relative path
 * "conversations/a.jpg" and the CanSave flag, then clicks share. With saving allowed, the activity
 * starts a chooser whose wrapped intent carries a stream URI under the app's file-provider
 * authority. With saving refused, no activity is started at all.
 */
package org.evroren.twinme.ui.fullscreenImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/**
 * The one-image viewer shares the stored image through the app's file provider when saving is
 * allowed, and refuses otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class FullscreenImageActivityTest {

    /**
     * Each call builds and sets up a new activity, so the two cases in the test do not share any
     * state.
     */
    private FullscreenImageActivity open(boolean canSave) {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FullscreenImageActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.DescriptorId", UUID.randomUUID() + ":3");
        intent.putExtra("org.evroren.device.android.twinme.ImagePath", "conversations/a.jpg");
        intent.putExtra("org.evroren.device.android.twinme.CanSave", canSave);
        return Robolectric.buildActivity(FullscreenImageActivity.class, intent).setup().get();
    }

    @Test
    public void sharesTheImageWhenAllowed() {

        FullscreenImageActivity activity = open(true);
        activity.findViewById(R.id.fullscreen_image_activity_share_view).performClick();
        // Robolectric records the chooser intent rather than launching it, so its extras can be
        // read directly.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Only the content scheme and authority prefix are checked; the path that the provider
        // maps the image to is not.
        assertTrue(stream.toString().startsWith("content://org.evroren.device.android.twinme.fileprovider/"));

        FullscreenImageActivity refused = open(false);
        refused.findViewById(R.id.fullscreen_image_activity_share_view).performClick();
        // A null result means the click started nothing for the refused viewer.
        assertEquals(null, shadowOf(refused).getNextStartedActivity());
    }
}
