package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ProxyManager;
import org.evroren.twinme.ui.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/**
 * A proxy added from the advanced settings is listed there and turned on; the debug settings switch a
 * feature off and reset brings it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdvancedActivityTest {

    @Test
    public void addedProxyIsListedAndTurnedOn() {

        ActivityController<SettingsAdvancedActivity> controller = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.settings_list_activity_list_view);

        // With no proxy, row 6 is the add action.
        SoundsSettingsActivityTest.row(list, 6).performClick();
        Intent add = Shadows.shadowOf(controller.get()).getNextStartedActivity();
        AddProxyActivity addProxy = Robolectric.buildActivity(AddProxyActivity.class, add).setup().get();
        ((EditText) addProxy.findViewById(R.id.add_proxy_activity_address_view)).setText("proxy.example:443");
        addProxy.findViewById(R.id.add_proxy_activity_save_view).performClick();

        controller.pause().resume();
        assertEquals("proxy.example:443", ((TextView) SoundsSettingsActivityTest.row(list, 6).findViewById(R.id.toggle_title_view)).getText().toString());
        SoundsSettingsActivityTest.row(list, 5).findViewById(R.id.switch_view).performClick();
        ProxyManager proxies = controller.get().getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager();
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
