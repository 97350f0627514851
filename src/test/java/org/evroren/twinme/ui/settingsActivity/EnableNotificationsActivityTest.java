/*
 * Builds the notifications screen, taps its enable button, and checks the started intent's action
 * and that the screen finishes.
 */
package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * While the battery is optimized for the app, enabling opens the battery-optimization settings
 * and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
public class EnableNotificationsActivityTest {

    @Test
    public void enableOpensBatterySettings() {

        EnableNotificationsActivity activity = Robolectric.buildActivity(EnableNotificationsActivity.class).setup().get();
        activity.findViewById(R.id.enable_notifications_activity_enable_view).performClick();

        // The shadow records the intent instead of opening system settings; only its action is
        // compared.
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, Shadows.shadowOf(activity).getNextStartedActivity().getAction());
        // The screen must finish in the same tap that starts the settings.
        assertTrue(activity.isFinishing());
    }
}
