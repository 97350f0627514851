/*
 * The call receiver is tested on a CallDevices pair. This app is driven through its real screens
 * and the peer through its library calls, and each step waits with CallDevices.await, which pumps
 * the main looper and feeds started intents to the call service until a condition holds. The first
 * test follows the side menu's TRANSFER_CALL item through onboarding, the shown receiver and its
 * invitation's share text to a parsed link. The peer then binds to that twincode and calls it, the
 * ringing notification is checked, the call is cancelled, and the receiver's last calls are read.
 * The second test makes a receiver directly, switches video off on its screen, and polls the
 * peer's contact until video is gone.
 */
package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.ui.LastCallsActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.externalCallActivity.InvitationExternalCallActivity;
import org.evroren.twinme.ui.externalCallActivity.OnboardingExternalCallActivity;
import org.evroren.twinme.ui.externalCallActivity.ShowExternalCallActivity;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.evroren.twinme.ui.mainActivity.MainMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import app.model.Group;
import app.twinme.core.models.CallConnection;
import core.AvatarLoader;
import model.CallReceiver;

/**
 * Call receivers on two devices: this app makes one from the side menu and hands out its link,
 * the peer makes a contact with the link and calls it, and the call rings here and is listed in
 * the receiver's last calls; turning video off on the receiver's screen keeps the caller to audio.
 */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    @Test
    public void madeFromTheSideMenuItsLinkCalledRingsAndIsListed() throws Exception {

        // Frames now come only as await moves the clock; the finally block resumes them so the
        // paused state does not outlast this test.
        ShadowChoreographer.setPaused(true);
        // Try-with-resources closes the devices (call service, peer, app, server) even when an
        // assertion fails partway.
        try (CallDevices devices = new CallDevices()) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView menu = main.findViewById(R.id.main_activity_menu_list_view);
            // Every item whose action is TRANSFER_CALL is clicked, using a view the adapter builds
            // fresh for position i with no view to reuse.
            for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                if (((MainMenuItem) menu.getAdapter().getItem(i)).getAction() == MainMenuItem.MenuItemAction.TRANSFER_CALL) {
                    menu.getAdapter().getView(i, null, menu).performClick();
                }
            }
            // The onboarding comes first; its end makes the receiver, which opens.
            ShadowActivity shadowMain = shadowOf(main);
            // The onboarding is started for a result, so it is looked for in the
            // started-for-result queue rather than among plain started activities.
            devices.await("onboarding", () -> shadowMain.peekNextStartedActivityForResult() != null);
            Intent onboarding = shadowMain.getNextStartedActivityForResult().intent;
            assertEquals(OnboardingExternalCallActivity.class.getName(), onboarding.getComponent().getClassName());
            // Feeding RESULT_OK back through receiveResult plays the onboarding's completion into
            // the main activity.
            shadowMain.receiveResult(onboarding, Activity.RESULT_OK, new Intent());
            // A one-element array lets the lambda keep what it found, since a lambda can only
            // capture effectively final locals.
            Intent[] opened = new Intent[1];
            devices.await("receiver", () -> {
                // Each poll drains every started activity and keeps the last
                // ShowExternalCallActivity intent. Other activities started along the way are
                // skipped, and a match found earlier survives later polls that find nothing.
                for (Intent started = shadowMain.getNextStartedActivity(); started != null; started = shadowMain.getNextStartedActivity()) {
                    opened[0] = ShowExternalCallActivity.class.getName().equals(started.getComponent().getClassName()) ? started : opened[0];
                }
                return opened[0] != null;
            });
            Intent shown = opened[0];
            // Robolectric records started activities without launching them, so the receiver
            // screen is built by hand from the captured intent.
            ShowExternalCallActivity show = Robolectric.buildActivity(ShowExternalCallActivity.class, shown).setup().get();
            TextView title = show.findViewById(R.id.show_external_call_activity_title);
            // contentEquals is used because getText returns a CharSequence, not necessarily a
            // String.
            devices.await("receiver shown", () -> "Call link".contentEquals(title.getText()));

            // Its button opens the invitation, whose share hands out the link.
            assertEquals("Share the link", ((TextView) show.findViewById(R.id.show_external_call_activity_delete_label)).getText().toString());
            // This click view sits under the label just checked; its click starts the invitation
            // screen, which is taken from the show screen's started activities.
            show.findViewById(R.id.show_external_call_activity_delete_click_view).performClick();
            InvitationExternalCallActivity invitation = Robolectric.buildActivity(InvitationExternalCallActivity.class,
                    shadowOf(show).getNextStartedActivity()).setup().get();
            TextView footer = invitation.findViewById(R.id.invitation_external_call_activity_twinme_footer_view);
            // The footer is empty until the link is ready, so the share is pressed only after it
            // has text.
            devices.await("link", () -> footer.getText().length() > 0);
            invitation.findViewById(R.id.invitation_external_call_activity_yes_view).performClick();
            // The yes view starts a chooser, and the share intent carrying the link text is nested
            // in the chooser's EXTRA_INTENT.
            Intent chooser = shadowOf(invitation).getNextStartedActivity();
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // The share text can carry words before the link, so it is cut at the first "evroren:"
            // before parsing; if that is absent, indexOf gives -1 and substring throws.
            ParsedUri link = ParsedUri.parse(text.substring(text.indexOf("evroren:")));
            assertNotNull(link);

            // The peer makes a contact with the link, which the receiver answers, and calls it.
            Devices.invite(devices.peer, link.getTwincodeId());
            // caller returns null until the peer's contact list holds a contact whose peer
            // twincode is the link's.
            devices.await("bound", () -> caller(devices, link.getTwincodeId()) != null);
            // The call goes to the link's twincode rather than to the paired contact, so it
            // reaches the receiver.
            UUID peerConnectionId = devices.call(link.getTwincodeId());
            // The && order means notification() is only asked once the status is INCOMING_CALL,
            // and notification() itself asserts that a call service exists.
            devices.await("ringing", () -> CallService.getCurrentCall() == CallStatus.INCOMING_CALL && devices.notification() != null);
            // The notification is titled with the receiver's title, not the caller's name "Alice".
            assertEquals("Call link", shadowOf(devices.notification()).getContentTitle());
            // The peer cancels its own call. The wait below ends once the call service has stopped
            // itself and await has destroyed it, leaving service null.
            devices.peer.getPeerConnectionService().terminatePeerConnection(peerConnectionId, CallTerminateReason.CANCEL);
            devices.await("ended", () -> devices.service == null);

            // The receiver's last calls list it.
            Intent lastCalls = new Intent(devices.application, LastCallsActivity.class);
            // The receiver's id is copied from the intent that opened its screen, under the same
            // extra key.
            lastCalls.putExtra("org.evroren.device.android.twinme.CallReceiverId", shown.getStringExtra("org.evroren.device.android.twinme.CallReceiverId"));
            RecyclerView list = Robolectric.buildActivity(LastCallsActivity.class, lastCalls).setup().get().findViewById(R.id.last_calls_activity_recycler_view);
            // Exactly one entry is expected: the single cancelled call.
            devices.await("listed", () -> list.getAdapter().getItemCount() == 1);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    @Test
    public void videoTurnedOffOnItsScreenKeepsTheCallerToAudio() throws Exception {

        ShadowChoreographer.setPaused(true);
        try (CallDevices devices = new CallDevices()) {
            // Receivers made by createCallReceiver arrive through the observer callback, so this
            // queue carries the result back to the test thread.
            LinkedBlockingQueue<CallReceiver> made = new LinkedBlockingQueue<>();
            devices.context.addObserver(new AvatarLoader.DefaultObserver() {
                @Override
                public void onCreateCallReceiver(long requestId, CallReceiver callReceiver) {
                    made.add(callReceiver);
                }
            });
            // The receiver is made in the space that getDefaultContactInfo returns and is named
            // "Desk". Every optional argument is null, and the avatar callback does nothing.
            devices.context.getDefaultContactInfo((status, space) -> devices.context.createCallReceiver(1, space, "Desk", null, null, null,
                    null, null, null, avatar -> { }));
            // Devices.await blocks on the queue until the receiver arrives.
            CallReceiver receiver = Devices.await(made);
            Devices.invite(devices.peer, receiver.getTwincodeOutboundId());
            devices.await("bound", () -> caller(devices, receiver.getTwincodeOutboundId()) != null);
            // Before the change, the bound contact still has video, so the loop below has
            // something to wait for.
            assertTrue(caller(devices, receiver.getTwincodeOutboundId()).getCapabilities().hasVideo());

            // Video off in the receiver's capabilities menu, applied as it closes.
            Intent intent = new Intent(devices.application, ShowExternalCallActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.CallReceiverId", receiver.getId().toString());
            // Here the show screen is opened directly with the receiver's id, skipping the
            // side-menu path.
            ShowExternalCallActivity show = Robolectric.buildActivity(ShowExternalCallActivity.class, intent).setup().get();
            TextView title = show.findViewById(R.id.show_external_call_activity_title);
            devices.await("receiver shown", () -> "Desk".contentEquals(title.getText()));
            // The status click view opens the capabilities menu whose list is looked up next.
            show.findViewById(R.id.show_external_call_activity_status_click_view).performClick();
            RecyclerView switches = show.findViewById(R.id.menu_call_capabilities_view_list_view);
            // Position 1's view holder exists only after the menu's list has laid out, so the test
            // waits for it before clicking its switch.
            devices.await("switches", () -> switches.findViewHolderForAdapterPosition(1) != null);
            switches.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.switch_view).performClick();
            // Clicking the overlay closes the menu.
            show.findViewById(R.id.show_external_call_activity_overlay).performClick();

            // The caller sees it on the receiver's twincode: its calls are audio calls; a video
            // call is refused.
            LinkedBlockingQueue<Group> fetched = new LinkedBlockingQueue<>();
            // The peer's refreshed contact arrives via onContactUpdated, so each fetchContact
            // result is taken from this queue.
            devices.peer.addObserver(new AvatarLoader.DefaultObserver() {
                @Override
                public void onContactUpdated(long requestId, Group contact) {
                    fetched.add(contact);
                }
            });
            Group contact = caller(devices, receiver.getTwincodeOutboundId());
            // Up to 100 rounds are run. Each round advances the app by one await pass (its
            // condition holds at once), refetches the contact on the peer and waits for the
            // update, and the loop stops as soon as the capabilities lack video.
            for (int i = 0; i < 100 && contact.getCapabilities().hasVideo(); i++) {
                devices.await("a frame", () -> true);
                devices.peer.fetchContact(1, contact);
                contact = Devices.await(fetched);
            }
            // The contact as the peer now sees it yields an audio-only CallConnection.
            assertTrue(new CallConnection(contact, null).isAudioOnly());
            // The peer offers video anyway (the second flags are true) on the receiver's twincode,
            // to see it refused.
            devices.peer.getPeerConnectionService().createOutgoingPeerConnection(1, receiver.getTwincodeOutboundId().toString(),
                    new PeerConnectionService.Offer(true, true, false, false), new PeerConnectionService.OfferToReceive(true, true, false),
                    new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.VIDEO_CALL));
            // The first event is the session id from onCreateOutgoingPeerConnection, which is
            // skipped here.
            devices.peerEvent();
            // The second event is the end reason: the receiver refuses the video call as
            // NOT_AUTHORIZED.
            assertEquals(CallTerminateReason.NOT_AUTHORIZED, devices.peerEvent());
            // The refused call never became a current call on this app.
            assertNull(CallService.getCurrentCall());
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * The peer's contact made with the receiver's link, once the receiver answered.
     */
    static Group caller(CallDevices devices, UUID receiverTwincodeId) {

        // Devices.contacts can be interrupted while waiting. The checked exception is wrapped so
        // that caller fits inside BooleanSupplier lambdas, which cannot throw it.
        try {
            for (Group contact : Devices.contacts(devices.peer)) {
                if (receiverTwincodeId.equals(contact.getPeerTwincodeOutboundId())) {
                    return contact;
                }
            }
        } catch (InterruptedException exception) {
            throw new IllegalStateException(exception);
        }
        // With no matching contact the result is null, which the await conditions read as not yet
        // bound.
        return null;
    }
}
