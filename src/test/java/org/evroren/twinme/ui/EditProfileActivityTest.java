/*
 * Drives the profile edit screen end to end against a paired peer. The test opens the screen for
 * the current profile, changes the name, description and avatar, and taps the footer. It then runs
 * the propagation screen that the footer starts and feeds that screen's result back by hand.
 * Finally it polls the peer's twincode service for the new name and rereads the current profile.
 * The two static helpers are shared with other tests: pickAvatar taps the gallery row of the
 * avatar sheet, and answerGallery answers the pending GET_CONTENT request with a freshly written
 * PNG.
 */
package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.profiles.AvatarPickerView;
import org.evroren.twinme.ui.profiles.PropagatingProfileActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import app.model.Group;
import app.model.Profile;

/**
 * The profile edit sheet as the header's edit entry opens it: a new name, description and avatar
 * (picked from the avatar sheet's gallery row) are saved once the propagation screen's choice
 * comes back, and a contact on a second device then reads the new name from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class EditProfileActivityTest {

    /**
     * Picks a picture through the avatar sheet's gallery row and hands the gallery's answer back.
     */
    public static void pickAvatar(Activity activity, ViewGroup root) throws Exception {

        // The sheet is taken as the root's last child, so this must run right after the tap that
        // added it; any view added to the root after it would be cast instead.
        AvatarPickerView sheet = (AvatarPickerView) root.getChildAt(root.getChildCount() - 1);
        // Child 1 of the sheet holds a title at index 0 and a row group at index 1. Checking the
        // title guards these positional indexes before entry 1 of that group is tapped.
        assertEquals("Profile photo", ((TextView) ((ViewGroup) sheet.getChildAt(1)).getChildAt(0)).getText().toString());
        ((ViewGroup) ((ViewGroup) sheet.getChildAt(1)).getChildAt(1)).getChildAt(1).performClick();
        answerGallery(activity);
    }

    /**
     * The gallery the activity opened answers with a picture.
     */
    public static void answerGallery(Activity activity) throws Exception {

        // Takes the oldest pending start-for-result request, which must be the gallery's
        // GET_CONTENT. No other start may come between the opening tap and this call.
        ShadowActivity.IntentForResult gallery = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // A real 64 by 64 ARGB PNG is written into the cache directory, so the returned file URI
        // points at a decodable image rather than a bare path.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream output = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        // Delivers RESULT_OK with the file URI as data, matched to the activity's own request
        // through the original intent.
        shadowOf(activity).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Pairs this device with one peer contact, then reads the current profile, whose stored name
     * Bob the edit screen must show before it is changed.
     */
    @Test
    public void editedProfileReachesTheContact() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            Devices.pair(context, peer, 1);
            Group contact = Devices.paired(peer, 1).get(0);
            LinkedBlockingQueue<Profile> current = new LinkedBlockingQueue<>();
            // The callback answers asynchronously, so the profile arrives through a queue; the
            // same queue is reused for the second read at the end.
            context.getCurrentProfile((status, profile) -> current.add(profile));
            Profile bob = Devices.await(current);

            // The screen is told which profile to edit by its id, passed as a string extra.
            Intent intent = new Intent(application, EditProfileActivity.class).putExtra("org.evroren.device.android.twinme.ProfileId", bob.getId().toString());
            EditProfileActivity activity = Robolectric.buildActivity(EditProfileActivity.class, intent).setup().get();
            EditText name = activity.findViewById(R.id.edit_profile_activity_name_box_text);
            // The name box is filled asynchronously from the stored profile; typing before Bob
            // appears could be overwritten by that load.
            Devices.waitFor(() -> "Bob".contentEquals(name.getText()));
            name.setText("Robert");
            ((EditText) activity.findViewById(R.id.edit_profile_activity_description_box_text)).setText("Online");
            activity.findViewById(R.id.edit_profile_activity_avatar_view).performClick();
            pickAvatar(activity, activity.findViewById(R.id.edit_profile_activity_root_view));

            // The footer tap does not save by itself: it starts the propagation screen for a
            // result, and the edit only completes once that result comes back.
            activity.findViewById(R.id.edit_profile_activity_footer).performClick();
            ShadowActivity.IntentForResult propagation = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(PropagatingProfileActivity.class.getName(), propagation.intent.getComponent().getClassName());
            // The propagation screen is built from the very intent the edit screen issued, so it
            // sees the same extras. Tapping default and then save sets its result intent, which is
            // passed back unchanged.
            PropagatingProfileActivity propagating = Robolectric.buildActivity(PropagatingProfileActivity.class, propagation.intent).setup().get();
            propagating.findViewById(R.id.propagating_profile_activity_default_view).performClick();
            propagating.findViewById(R.id.propagating_profile_activity_save_view).performClick();
            shadowOf(activity).receiveResult(propagation.intent, Activity.RESULT_OK, shadowOf(propagating).getResultIntent());

            LinkedBlockingQueue<String> seen = new LinkedBlockingQueue<>();
            // Each round asks the peer's service again for the contact's peer outbound twincode
            // and waits up to 5 s for the answer. The loop ends once the name read is Robert,
            // showing that the change reached the server.
            Devices.waitFor(() -> {
                peer.getTwincodeService().getTwincode(contact.getPeerTwincodeOutboundId(), 0, (status, twincode) -> seen.add(twincode.getName()));
                return "Robert".equals(seen.poll(5, TimeUnit.SECONDS));
            });
            // The current profile is read again after the peer has seen the change, so the name,
            // description and a set avatar id are also checked in local storage.
            context.getCurrentProfile((status, profile) -> current.add(profile));
            Profile profile = Devices.await(current);
            assertEquals("Robert", profile.getName());
            assertEquals("Online", profile.getDescription());
            assertNotNull(profile.getAvatarId());
        });
    }
}
