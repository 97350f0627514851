package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ProxyManager;
import org.evroren.twinme.ui.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import connection.Proxy;

/**
 * The advanced settings list the user's proxies and turn them on; the debug settings switch a
 * feature off and reset brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdvancedActivityTest {

    @Test
    public void proxySwitchTurnsTheProxiesOn() {

        ActivityController<SettingsAdvancedActivity> controller = Robolectric.buildActivity(SettingsAdvancedActivity.class).create();
        ProxyManager proxies = controller.get().getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager();
        proxies.getUserProxies().add(new Proxy("proxy.example", 443, 8443));
        RecyclerView list = controller.start().resume().visible().get().findViewById(R.id.settings_list_activity_list_view);

        assertEquals("proxy.example:443", ((TextView) SoundsSettingsActivityTest.row(list, 6).findViewById(R.id.toggle_title_view)).getText().toString());
        SoundsSettingsActivityTest.row(list, 5).findViewById(R.id.switch_view).performClick();
        assertTrue(proxies.isUserProxyEnabled());
    }

    @Test
    public void debugSwitchAndReset() {

        DebugSettingsActivity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_list_activity_list_view);
        AppState.Section first = AppState.Section.values()[0];

        SoundsSettingsActivityTest.row(list, 1).findViewById(R.id.switch_view).performClick();
        assertFalse(activity.getSettings().isSectionEnabled(first));
        SoundsSettingsActivityTest.row(list, list.getAdapter().getItemCount() - 1).performClick();
        assertTrue(activity.getSettings().isSectionEnabled(first));
    }
}
