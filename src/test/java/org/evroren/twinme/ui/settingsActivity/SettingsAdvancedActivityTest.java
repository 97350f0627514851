/*
 * Two Robolectric tests drive the advanced and debug settings screens through their list rows.
 * They reach each row by adapter position with the row helper of SoundsSettingsActivityTest, which
 * lays the list out first. The proxy test starts a ServerStandIn and builds the proxy label from
 * the tool config host and that server's port. It then walks the add-proxy screen that row 6
 * opens, restarts the application, polls for a connection and checks the active proxy's label. The
 * debug test flips the switch of row 1, then clicks the last row, and checks the first AppState
 * section after each step.
 */
package org.evroren.twinme.ui.settingsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import core.AvatarLoader;
import core.BaseApplication;
import tools.ToolConfig;
import server.ServerStandIn;

/**
 * A proxy added from the advanced settings as host:port is listed there and turned on, and after a
 * restart the connection goes through it; the debug settings switch a feature off and reset brings
 * it back.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAdvancedActivityTest {

    @Test
    public void addedProxyCarriesTheConnectionAfterARestart() throws Exception {

        // The proxy is a second stand-in port; nothing listens on the server's own port.
        ServerStandIn server = new ServerStandIn(0);
        // The server is started before the try, so the finally only has to stop a server whose
        // start succeeded.
        server.start();
        try {
            // The host the tool config names for the server: this machine.
            ToolConfig toolConfig = new ToolConfig();
            // The raw tool resource is read with try-with-resources, so the stream is closed even
            // when load throws.
            try (InputStream inputStream = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tool)) {
                toolConfig.load(inputStream);
            }
            String host = toolConfig.get("server.host", "");
            String label = host + ":" + server.getPort();
            // setup() runs create, start and resume, so the list exists before any row is looked
            // up.
            ActivityController<SettingsAdvancedActivity> controller = Robolectric.buildActivity(SettingsAdvancedActivity.class).setup();
            RecyclerView list = controller.get().findViewById(R.id.settings_list_activity_list_view);

            // With no proxy, row 6 is the add action. A proxy without a port is refused.
            SoundsSettingsActivityTest.row(list, 6).performClick();
            // Clicking row 6 starts AddProxyActivity, and the recorded intent is replayed into a
            // new controller so the add screen gets the same extras.
            Intent add = Shadows.shadowOf(controller.get()).getNextStartedActivity();
            AddProxyActivity addProxy = Robolectric.buildActivity(AddProxyActivity.class, add).setup().get();
            EditText address = addProxy.findViewById(R.id.add_proxy_activity_address_view);
            address.setText(host);
            addProxy.findViewById(R.id.add_proxy_activity_save_view).performClick();
            // The refusal shows only as the screen staying open after a save with no port.
            assertFalse(addProxy.isFinishing());
            address.setText(label);
            addProxy.findViewById(R.id.add_proxy_activity_save_view).performClick();

            // The assertion after this pause and resume expects row 6 to show the saved proxy's
            // label instead of the add action.
            controller.pause().resume();
            assertEquals(label, ((TextView) SoundsSettingsActivityTest.row(list, 6).findViewById(R.id.toggle_title_view)).getText().toString());
            // Row 5's switch is clicked before the restart, so the proxy is turned on when the
            // connection is made.
            SoundsSettingsActivityTest.row(list, 5).findViewById(R.id.switch_view).performClick();

            BaseApplication application = (BaseApplication) RuntimeEnvironment.getApplication();
            application.restart();
            // The context is fetched only after restart(), so connect() and the checks below act
            // on the restarted instance.
            AvatarLoader context = application.getTwinmeContext();
            context.connect();
            // The loop polls up to 200 times at 50 ms, about 10 seconds, and stops as soon as
            // isConnected is true.
            for (int i = 0; i < 200 && !context.isConnected(); i++) {
                Thread.sleep(50);
            }
            assertTrue(context.isConnected());
            assertEquals(label, context.getEvrorenImpl().getProxyOwner().getProxyManager().getActiveProxy().getLabel());
        } finally {
            server.stop();
        }
    }

    @Test
    public void debugSwitchAndReset() {

        DebugSettingsActivity activity = Robolectric.buildActivity(DebugSettingsActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.settings_list_activity_list_view);
        // The first section is taken by enum declaration order, and it is the section that row 1's
        // switch is expected to disable.
        AppState.Section first = AppState.Section.values()[0];

        SoundsSettingsActivityTest.row(list, 1).findViewById(R.id.switch_view).performClick();
        assertFalse(activity.getSettings().isSectionEnabled(first));
        // The last row is the reset action, at getItemCount() - 1; for example, with 8 rows it is
        // position 7.
        SoundsSettingsActivityTest.row(list, list.getAdapter().getItemCount() - 1).performClick();
        assertTrue(activity.getSettings().isSectionEnabled(first));
    }
}
