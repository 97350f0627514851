/*
 * Runs ServerStandIn on port 7474 for each test and stops it in a finally block, sets up an app
 * whose profile is Alice, and builds MainActivity. Progress is checked through waitFor with
 * conditions that read the header name or the grid's item count. The activities a click would open
 * are built by hand from the recorded intents. Main is paused while they run and resumed
 * afterwards, so it goes through the same resume as on a real return. Profile state is read back
 * through callbacks pushed onto a LinkedBlockingQueue and taken with await.
 */
package org.evroren.twinme.ui.mainActivity;

import static org.evroren.twinme.ui.contacts.Devices.await;
import static org.evroren.twinme.ui.contacts.Devices.waitFor;
import static org.evroren.twinme.ui.EditProfileActivityTest.pickAvatar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.EditProfileActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.profiles.AddProfileActivity;
import org.evroren.twinme.ui.profiles.OnboardingProfileActivity;
import org.evroren.twinme.ui.profiles.PropagatingProfileActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.model.ContactInfo;
import app.model.Profile;
import core.AvatarLoader;
import server.ServerStandIn;

/**
 * A second profile made from the profile grid's leading entry (with the profile onboarding the
 * first time, and refused without a name), chosen in the grid: it stays the current profile on a
 * new main screen, and invitations are made in its space.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileListTest {

    /**
     * Gives null rather than throwing when the name view is absent, so a waitFor condition stays
     * false.
     */
    private static String headerName(MainActivity activity) {

        TextView name = activity.findViewById(R.id.main_fragment_header_name_text_view);
        return name == null ? null : name.getText().toString();
    }

    /**
     * Clicking the avatar button shows the profile grid. Each check measures and lays out the grid
     * again at 1080×1920, because rows are bound only during layout and the items may arrive after
     * an earlier pass.
     */
    private static View gridRow(MainActivity activity, int position) throws Exception {

        activity.findViewById(R.id.main_fragment_header_avatar_button).performClick();
        RecyclerView grid = activity.findViewById(R.id.main_activity_profile_list_view);
        waitFor(() -> {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
            return grid.findViewHolderForAdapterPosition(position) != null;
        });
        // Looked up again once the condition holds; the holder found inside the lambda is not
        // kept.
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void aSecondProfileIsMadeChosenAndKept() throws Exception {

        // Both tests use the same port; stopping the server in finally frees it even when an
        // assertion fails.
        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            AvatarLoader context = Devices.app("Alice");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            waitFor(() -> "Alice".equals(headerName(main)));

            // Position 0 is the grid's leading entry, the one that makes a new profile.
            gridRow(main, 0).performClick();
            Set<String> started = new HashSet<>();
            // Drains the whole queue so later reads see only new starts. A set is used because the
            // order of the two starts is not asserted.
            for (Intent intent; (intent = shadowOf(application).getNextStartedActivity()) != null; ) {
                started.add(intent.getComponent().getClassName());
            }
            assertEquals(Set.of(AddProfileActivity.class.getName(), OnboardingProfileActivity.class.getName()), started);

            // Main is paused while the add screen runs and resumed after it finishes, as on a real
            // return.
            controller.pause();
            AddProfileActivity add = Robolectric.buildActivity(AddProfileActivity.class, new Intent(application, AddProfileActivity.class)).setup().get();
            add.findViewById(R.id.profile_activity_avatar_view_view).performClick();
            // An avatar is picked but the name is left empty, which the save must refuse.
            pickAvatar(add, add.findViewById(R.id.profile_activity_root_view));
            add.findViewById(R.id.profile_activity_save_view).performClick();
            // A refusal gives nothing to wait on, so a fixed 500 ms sleep precedes the count
            // check.
            Thread.sleep(500);
            LinkedBlockingQueue<List<Profile>> profiles = new LinkedBlockingQueue<>();
            context.getProfiles((result, list) -> profiles.add(list));
            // Still 1, meaning only Alice exists after the nameless save.
            assertEquals("a profile without a name is refused", 1, await(profiles).size());

            ((EditText) add.findViewById(R.id.profile_activity_name_edit_text)).setText("Work");
            add.findViewById(R.id.profile_activity_save_view).performClick();
            // The add screen finishing is the sign that the named save was accepted.
            waitFor(add::isFinishing);
            controller.resume();

            RecyclerView grid = main.findViewById(R.id.main_activity_profile_list_view);
            // 3 items are the leading entry plus Alice and Work, and the new profile becomes the
            // current one.
            waitFor(() -> grid.getAdapter().getItemCount() == 3 && "Work".equals(headerName(main)));
            // In this grid, position 1 holds Alice and position 2 holds Work; each click switches
            // the header.
            gridRow(main, 1).performClick();
            waitFor(() -> "Alice".equals(headerName(main)));
            gridRow(main, 2).performClick();
            waitFor(() -> "Work".equals(headerName(main)));

            // A new MainActivity instance loads its state from scratch, so Work in its header
            // shows the choice was kept.
            MainActivity restarted = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> "Work".equals(headerName(restarted)));
            LinkedBlockingQueue<ContactInfo> space = new LinkedBlockingQueue<>();
            // The default contact info's profile is the one whose space invitations are made in.
            context.getDefaultContactInfo((result, contactInfo) -> space.add(contactInfo));
            assertEquals("Work", await(space).getProfile().getName());
        } finally {
            server.stop();
        }
    }

    /**
     * The current profile renamed from the header's edit entry and shown to nobody: no message
     * says the contacts see it, and back on the main screen the header shows the new name.
     */
    @Test
    public void anEditedNameShowsInTheHeaderOnReturn() throws Exception {

        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            AvatarLoader context = Devices.app("Alice");
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity main = controller.get();
            waitFor(() -> "Alice".equals(headerName(main)));

            main.findViewById(R.id.main_fragment_header_edit_profil).performClick();
            controller.pause();
            // The edit screen is built from the intent recorded by the header click.
            EditProfileActivity edit = Robolectric.buildActivity(EditProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            EditText name = edit.findViewById(R.id.edit_profile_activity_name_box_text);
            // The field is edited only after it holds the loaded name.
            waitFor(() -> "Alice".contentEquals(name.getText()));
            name.setText("Alicia");
            edit.findViewById(R.id.edit_profile_activity_footer).performClick();
            // The footer click starts the propagation screen for a result, and its intent is taken
            // from the edit shadow.
            Intent propagation = shadowOf(edit).getNextStartedActivityForResult().intent;
            PropagatingProfileActivity propagating = Robolectric.buildActivity(PropagatingProfileActivity.class, propagation).setup().get();
            // The none entry chooses to show the change to no contact, before saving.
            propagating.findViewById(R.id.propagating_profile_activity_none_view).performClick();
            propagating.findViewById(R.id.propagating_profile_activity_save_view).performClick();
            // The propagation result is handed back to the edit screen by hand, since the two were
            // built separately.
            shadowOf(edit).receiveResult(propagation, Activity.RESULT_OK, shadowOf(propagating).getResultIntent());
            // Each check uses a fresh queue and asks again for the current profile, until the
            // stored name reads Alicia.
            waitFor(() -> {
                LinkedBlockingQueue<Profile> current = new LinkedBlockingQueue<>();
                context.getCurrentProfile((status, profile) -> current.add(profile));
                return "Alicia".equals(await(current).getName());
            });
            assertNull(ShadowToast.getLatestToast());

            // Resuming main makes it show the new name in the header.
            controller.resume();
            waitFor(() -> "Alicia".equals(headerName(main)));
        } finally {
            server.stop();
        }
    }
}
