/*
 * Adds two user proxies straight into the proxy manager's live list, opens the first from the
 * advanced settings, checks its link text and copied link, removes it and checks that the settings
 * list then shows the second.
 */
package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import connection.Proxy;

/**
 * The proxy screen opened from the advanced settings shows the proxy with its port and copies its
 * link with it; remove deletes the proxy and closes the screen, and the settings list the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    @Test
    public void showsLinkWithPortAndRemoves() {

        ActivityController<SettingsAdvancedActivity> settings = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup();
        List<Proxy> proxies = settings.get().getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager().getUserProxies();
        proxies.add(new Proxy("proxy.example", 443, 443));
        proxies.add(new Proxy("proxy2.example", 8443, 8443));
        // Pausing and resuming lets the settings screen rebuild its list with the added proxies.
        settings.pause().resume();
        RecyclerView list = settings.get().findViewById(R.id.settings_list_activity_list_view);
        // Row 6 is the first proxy's row.
        SoundsSettingsActivityTest.row(list, 6).performClick();

        Intent intent = Shadows.shadowOf(settings.get()).getNextStartedActivity();
        // The settings screen is paused while the proxy screen is in front, as it is when one
        // covers the other.
        settings.pause();
        ProxyActivity activity = Robolectric.buildActivity(ProxyActivity.class, intent).setup().get();
        assertEquals("proxy.example:443", ((TextView) activity.findViewById(R.id.proxy_activity_info_link)).getText().toString());
        activity.findViewById(R.id.proxy_activity_copy_link_button).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // Only the end of the copied link is checked: a slash and then host and port.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("/proxy.example:443"));

        activity.findViewById(R.id.proxy_activity_remove_button).performClick();
        // Removal works on the same list the test holds, leaving one proxy.
        assertEquals(1, proxies.size());
        assertTrue(activity.isFinishing());

        settings.resume();
        // After the resume, row 6 of the same list shows the second proxy in place of the removed
        // one.
        assertEquals("proxy2.example:8443", ((TextView) SoundsSettingsActivityTest.row(list, 6).findViewById(R.id.toggle_title_view)).getText().toString());
    }
}
