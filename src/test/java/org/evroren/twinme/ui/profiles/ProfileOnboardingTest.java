/*
 * Drives two profile screens: the propagation picker, through a helper that taps an optional row
 * and then a closing button and reads back the returned mode, and the onboarding screen opened
 * with the side-menu extra.
 */
package org.evroren.twinme.ui.profiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.model.Profile;

/**
 * The propagation picker returns the mode picked, or -1 when closed; the profile onboarding opened
 * from the side menu has no skip button and closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileOnboardingTest {

    /**
     * A rowId of 0 skips the row tap, since 0 is never a resource id. The extra is read with -2 as
     * default, so a missing extra cannot pass for the -1 a cancel returns.
     */
    private int pickedMode(int rowId, int buttonId) {

        PropagatingProfileActivity activity = Robolectric.buildActivity(PropagatingProfileActivity.class).setup().get();
        if (rowId != 0) {
            activity.findViewById(rowId).performClick();
            // The all row is the only row passed in, so its check image is expected to show after
            // the tap.
            assertEquals(View.VISIBLE, activity.findViewById(R.id.propagating_profile_activity_all_image_view).getVisibility());
        }
        activity.findViewById(buttonId).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getResultIntent().getIntExtra("org.evroren.device.android.twinme.UpdateProfileMode", -2);
    }

    @Test
    public void propagationModeIsReturned() {

        assertEquals(Profile.UpdateMode.ALL.ordinal(), pickedMode(R.id.propagating_profile_activity_all_view, R.id.propagating_profile_activity_save_view));
        // Cancel, with no row tapped, must still leave a result intent carrying -1.
        assertEquals(-1, pickedMode(0, R.id.propagating_profile_activity_cancel_view));
    }

    @Test
    public void onboardingFromSideMenuCloses() {

        Intent intent = new Intent().putExtra("org.evroren.device.android.twinme.FromSideMenu", true);
        OnboardingProfileActivity activity = Robolectric.buildActivity(OnboardingProfileActivity.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.onboarding_profile_activity_skip_view).getVisibility());
        activity.findViewById(R.id.onboarding_profile_activity_close_view).performClick();
        assertTrue(activity.isFinishing());
    }
}
