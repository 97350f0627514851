package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import connection.Proxy;

/**
 * The proxy screen opened for the user's first proxy shows its share link, and remove deletes
 * the proxy and closes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProxyActivityTest {

    @Test
    public void showsLinkAndRemoves() {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.Proxy", 0);
        ActivityController<ProxyActivity> controller = Robolectric.buildActivity(ProxyActivity.class, intent).create();
        List<Proxy> proxies = controller.get().getTwinmeContext().getEvrorenImpl().getProxyOwner().getProxyManager().getUserProxies();
        proxies.add(new Proxy("proxy.example", 443, 443));
        ProxyActivity activity = controller.start().resume().visible().get();

        assertTrue(((TextView) activity.findViewById(R.id.proxy_activity_info_link)).getText().toString().contains("proxy.example"));
        activity.findViewById(R.id.proxy_activity_remove_button).performClick();
        assertTrue(proxies.isEmpty());
        assertTrue(activity.isFinishing());
    }
}
