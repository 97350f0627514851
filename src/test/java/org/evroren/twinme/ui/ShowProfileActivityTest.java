package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.model.Profile;
import core.AvatarLoader;
import core.BaseApplication;
import server.ServerStandIn;

/**
 * The profile card shows the stored profile's name, and its invite menu opens the scanner; without
 * a profile id it makes the profile typed in, with the picked avatar.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowProfileActivityTest {

    @Test
    public void showsTheProfileAndOpensTheScanner() throws Exception {

        // The creation callback runs off the test thread, so the stored profile is passed out
        // through a one-slot array, and the latch marks when the slot is set.
        Profile[] stored = new Profile[1];
        CountDownLatch created = new CountDownLatch(1);
        BaseApplication.getTwinmeContext(RuntimeEnvironment.getApplication()).getRepositoryService().createObject(Profile.SCHEMA,
                RepositoryService.AccessMode.PRIVATE, profile -> profile.setName("Alice"), (result, profile) -> {
                    stored[0] = profile;
                    created.countDown();
                });
        // Fails rather than hangs if the repository has not answered within 5 s.
        assertTrue(created.await(5, TimeUnit.SECONDS));

        Intent intent = new Intent().putExtra("org.evroren.device.android.twinme.ProfileId", stored[0].getId().toString());
        ShowProfileActivity activity = Robolectric.buildActivity(ShowProfileActivity.class, intent).setup().get();
        TextView nameView = activity.findViewById(R.id.profile_view_name_view);
        // The name loads asynchronously. Up to 100 rounds of a 50 ms sleep plus main-looper idling
        // give about 5 s before the assert below reports whatever text is shown.
        for (int i = 0; i < 100 && !"Alice".contentEquals(nameView.getText()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals("Alice", nameView.getText().toString());

        // The add button shows a menu inside the root view. The scan entry is found by its label
        // string, and its parent is clicked because the row, not the label, takes the tap.
        activity.findViewById(R.id.profile_view_add_button_view).performClick();
        ((View) find(activity.findViewById(R.id.profile_view_root_view), activity.getString(R.string.add_contact_activity_scan)).getParent()).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddContactActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(AddContactActivity.InvitationMode.SCAN, next.getSerializableExtra("org.evroren.device.android.twinme.InvitationMode"));
    }

    @Test
    public void createModeSavesTheNewProfile() throws Exception {

        // The finally block stops this server even when an assertion or a wait fails.
        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            AvatarLoader context = BaseApplication.getTwinmeContext(RuntimeEnvironment.getApplication());
            context.connect();
            // The screen is opened only after the context reports it is connected, so the save has
            // a server to reach.
            Devices.waitFor(context::isConnected);
            ShowProfileActivity activity = Robolectric.buildActivity(ShowProfileActivity.class, new Intent()).setup().get();
            ((EditText) activity.findViewById(R.id.profile_edit_name_textView)).setText("Carol");
            activity.findViewById(R.id.profile_view_avatarview_default).performClick();
            // Reuses the shared gallery helper, so the default avatar tap must have started the
            // GET_CONTENT request that helper expects.
            EditProfileActivityTest.answerGallery(activity);
            activity.findViewById(R.id.profile_view_save_button).performClick();
            // The screen finishing marks the save as done; only then is the profile list read and
            // its first entry checked.
            Devices.waitFor(activity::isFinishing);

            LinkedBlockingQueue<List<Profile>> profiles = new LinkedBlockingQueue<>();
            context.getProfiles((result, list) -> profiles.add(list));
            Profile profile = Devices.await(profiles).get(0);
            assertEquals("Carol", profile.getName());
            assertNotNull(profile.getAvatarId());
        } finally {
            server.stop();
        }
    }

    /**
     * Depth-first search that returns the first TextView, subclasses included, whose text equals
     * the given string, or null when none matches.
     */
    private static View find(View view, String text) {

        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
