package org.evroren.twinme.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.Group2;
import app.resources.ResourceIds;
import core.AvatarLoader;
import server.ServerStandIn;

/**
 * A group named on the create-group sheet is stored as a group that I own, and its card opens.
 * The app's context reaches the server stand-in at the address of its tool config.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateGroupActivityTest {

    @Test
    public void createsTheGroupAndShowsIt() throws Exception {

        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            AvatarLoader context = TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
            context.connect();
            // Waits up to 30 seconds for the connection without failing; a missing connection
            // shows up later as no group card.
            for (int i = 0; i < 600 && !context.isConnected(); i++) {
                Thread.sleep(50);
            }
            CreateGroupActivity activity = Robolectric.buildActivity(CreateGroupActivity.class, new Intent(application, CreateGroupActivity.class))
                    .setup().get();
            ((EditText) activity.findViewById(ResourceIds.create_group_activity_name_view)).setText("Team");

            // Up to 200 rounds of 50 ms. Each round clicks save again, runs the main looper, and
            // looks for a start recorded on the application's shadow; the loop ends at the first
            // intent found.
            Intent started = null;
            for (int i = 0; i < 200 && started == null; i++) {
                activity.findViewById(ResourceIds.create_group_activity_save_view).performClick();
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                started = shadowOf(application).getNextStartedActivity();
            }
            assertNotNull("no group card", started);
            assertEquals(ShowGroupActivity.class.getName(), started.getComponent().getClassName());

            LinkedBlockingQueue<List<Group2>> groups = new LinkedBlockingQueue<>();
            context.getRepositoryService()
                    .listObjects(Group2.SCHEMA, null, (result, list) -> groups.add(list));
            List<Group2> stored = groups.poll(10, TimeUnit.SECONDS);
            // Exactly one stored group, so repeated save clicks must not have created more than
            // one.
            assertEquals(1, stored.size());
            assertEquals("Team", stored.get(0).getName());
            // The card is opened on the stored group's id, passed as a string extra.
            assertEquals(stored.get(0).getId().toString(), started.getStringExtra("org.evroren.device.android.twinme.GroupId"));
        } finally {
            server.stop();
        }
    }
}
