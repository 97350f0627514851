/*
 * Runs the add-by-code flow on two contexts. The peer creates an invitation code for its first
 * profile. The test opens the entry screen from the add-contact screen, types the code one
 * character per box and confirms. It then polls for a confirmation dialog that shows the peer's
 * name, accepts it, and polls for the contact card to start. Last, the peer pushes a message on
 * its conversation with the new contact, and the test waits for the system notification.
 */
package org.evroren.twinme.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.evroren.twinme.ui.contacts.Devices.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AddContactActivity;
import org.evroren.twinme.ui.ShowContactActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.model.Group;
import app.model.Profile;
import app.resources.ResourceIds;
import core.ServiceImpl;
import dialogs.ConfirmDialog;
import org.evroren.evroren.TwincodeService;

/**
 * The code entry screen opened from the add-contact screen: the code a peer's device issued,
 * typed box by box, shows the peer's name; confirming makes the contact and opens its card, and the
 * contact's messages show as notifications. Both
 * devices reach the server stand-in at the tool config's address.
 */
@RunWith(RobolectricTestRunner.class)
public class EnterInvitationCodeActivityTest {

    @Test
    public void typedCodeMakesTheContact() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            LinkedBlockingQueue<List<Profile>> peerProfiles = new LinkedBlockingQueue<>();
            peer.getProfiles((status, list) -> peerProfiles.add(list));
            LinkedBlockingQueue<TwincodeService.InvitationCode> codes = new LinkedBlockingQueue<>();
            peer.getTwincodeService().createInvitationCode(await(peerProfiles).get(0).getTwincodeOutbound(), 24, (status, code) -> codes.add(code));
            // The typing loop below takes the first six characters of this code, one per box, so
            // the code must have at least six.
            String code = await(codes).getCode();

            AddContactActivity addContact = Robolectric.buildActivity(AddContactActivity.class, new Intent(application, AddContactActivity.class)).setup().get();
            addContact.findViewById(R.id.add_contact_activity_enter_code_view).performClick();
            // The click only records an activity start; the test builds the entry screen itself
            // from the recorded intent.
            Intent intent = shadowOf(application).getNextStartedActivity();
            assertEquals(EnterInvitationCodeActivity.class.getName(), intent.getComponent().getClassName());
            EnterInvitationCodeActivity activity = Robolectric.buildActivity(EnterInvitationCodeActivity.class, intent).setup().get();
            int[] boxes = {ResourceIds.enter_code_first_edit_text, ResourceIds.enter_code_second_edit_text, ResourceIds.enter_code_third_edit_text,
                    ResourceIds.enter_code_fourth_edit_text, ResourceIds.enter_code_fifth_edit_text, ResourceIds.enter_code_sixth_edit_text};
            // Box i gets character i, so the order of ids in boxes must match the screen's box
            // order.
            for (int i = 0; i < 6; i++) {
                ((TextView) activity.findViewById(boxes[i])).setText(code.substring(i, i + 1));
            }
            activity.findViewById(ResourceIds.enter_code_confirm_view).performClick();

            ViewGroup layout = activity.findViewById(ResourceIds.enter_code_layout);
            ConfirmDialog dialog = null;
            // Up to 600 rounds of 50 ms (about 30 s) while the code is resolved through the
            // server; a ConfirmDialog that is last in the layout but doesn't yet show the name is
            // passed over.
            for (int i = 0; i < 600 && dialog == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                View last = layout.getChildAt(layout.getChildCount() - 1);
                if (last instanceof ConfirmDialog && Devices.findText(last, "Alice") != null) {
                    dialog = (ConfirmDialog) last;
                }
            }
            assertNotNull("no contact dialog", dialog);
            // The OK button is found by the text of Android's own ok string, not by id.
            Devices.findText(dialog, application.getString(android.R.string.ok)).performClick();

            Intent started = null;
            // getNextStartedActivity removes each intent it returns, and the enter-code start was
            // already taken above, so this loop sees only a start that follows the dialog.
            for (int i = 0; i < 200 && started == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                started = shadowOf(application).getNextStartedActivity();
            }
            assertNotNull("no contact card", started);
            assertEquals(ShowContactActivity.class.getName(), started.getComponent().getClassName());
            // On my side the new contact carries the peer's profile name.
            assertEquals("Alice", Devices.contacts(context).get(0).getName());

            // Alice writes as the conversation screen does: the message shows outside the app too.
            List<Group> peerContacts = Devices.paired(peer, 1);
            // paired waits until the peer's contact has its peer, so the pushed message has a
            // relation to travel on.
            Group bob = peerContacts.get(0);
            ServiceImpl sender = peer;
            peer.execute(() -> sender.getConversationService().pushMessage(1, sender.getConversationService().getConversation(bob), bob.getTwincodeOutboundId(), "hello"));
            NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
            // Unlike the other waits, this loop only sleeps and doesn't idle the main looper.
            for (int i = 0; i < 200 && shadowOf(notificationManager).size() == 0; i++) {
                Thread.sleep(50);
            }
            Notification notification = shadowOf(notificationManager).getAllNotifications().get(0);
            // The notification's title is the contact's name and its text the fixed "New message",
            // not the body "hello".
            assertEquals("Alice", shadowOf(notification).getContentTitle());
            assertEquals("New message", shadowOf(notification).getContentText());
        });
    }
}
