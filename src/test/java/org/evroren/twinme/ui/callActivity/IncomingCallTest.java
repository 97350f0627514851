package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.CallService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The peer calls this app: the call rings here (notification and call screen), is answered on
 * the screen, each side sees the other's mute, and the peer's hang-up ends it on both. The
 * screen's endless animations are kept: the choreographer is paused so that the looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {

    @Test
    public void peersCallRingsIsAnsweredAndEnds() throws Exception {

        ShadowChoreographer.setPaused(true);
        try (CallDevices devices = new CallDevices()) {
            LinkedBlockingQueue<Object> peerEvents = new LinkedBlockingQueue<>();
            PeerConnectionService peerCalls = devices.peer.getPeerConnectionService();
            peerCalls.addServiceObserver(new PeerConnectionService.DefaultServiceObserver() {
                @Override
                public void onCreateOutgoingPeerConnection(long requestId, UUID peerConnectionId) {
                    peerEvents.add(peerConnectionId);
                }

                @Override
                public void onChangeConnectionState(UUID peerConnectionId, PeerConnectionService.ConnectionState state) {
                    peerEvents.add(state);
                }

                @Override
                public void onPeerMute(UUID peerConnectionId, boolean audioMuted, boolean cameraMuted) {
                    peerEvents.add(audioMuted ? "muted" : "unmuted");
                }
            });
            peerCalls.createOutgoingPeerConnection(1, devices.peerContact.getPeerTwincodeOutboundId().toString(),
                    new PeerConnectionService.Offer(true, false, false, false), new PeerConnectionService.OfferToReceive(true, false, false),
                    new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.AUDIO_CALL));
            UUID peerConnectionId = (UUID) peerEvents.poll(10, TimeUnit.SECONDS);

            // It rings: the notification, which shows the call screen at once.
            devices.await("ringing", () -> CallService.getCurrentCall() == CallStatus.INCOMING_CALL && devices.notification() != null
                    && devices.notification().fullScreenIntent != null);
            Notification notification = devices.notification();
            assertEquals("Alice", shadowOf(notification).getContentTitle());
            assertEquals("Incoming call", shadowOf(notification).getContentText());
            Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
            assertEquals(CallStatus.INCOMING_CALL, screen.getSerializableExtra("org.evroren.device.android.twinme.CallMode"));
            CallActivity activity = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.call_activity_answer_call_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_cancel_view_container).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_action_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_terminated_view).getVisibility());
            assertEquals("Incoming call", ((TextView) activity.findViewById(R.id.call_activity_message_view)).getText().toString());

            // Answered on the screen: both are in the call.
            activity.findViewById(R.id.call_activity_accept_button_view).performClick();
            devices.await("in call", () -> activity.findViewById(R.id.call_activity_action_view).getVisibility() == View.VISIBLE);
            assertEquals(CallStatus.IN_CALL, CallService.getCurrentCall());
            assertEquals(PeerConnectionService.ConnectionState.CONNECTED, peerEvents.poll(10, TimeUnit.SECONDS));
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_answer_call_view).getVisibility());

            // The peer mutes: the screen shows it; the screen mutes: the peer hears it.
            View remoteMute = activity.findViewById(R.id.call_activity_remote_audio_mute_view);
            assertEquals(View.GONE, remoteMute.getVisibility());
            peerCalls.setAudioMute(peerConnectionId, true);
            devices.await("peer muted", () -> remoteMute.getVisibility() == View.VISIBLE);
            activity.findViewById(R.id.call_activity_micro_mute_view).performClick();
            devices.await("muted", () -> !peerEvents.isEmpty());
            assertEquals("muted", peerEvents.poll(10, TimeUnit.SECONDS));

            // The peer hangs up: the call ends here too.
            peerCalls.terminatePeerConnection(peerConnectionId, CallTerminateReason.SUCCESS);
            TextView terminated = activity.findViewById(R.id.call_activity_terminated_view);
            devices.await("ended", () -> terminated.getVisibility() == View.VISIBLE);
            assertEquals("Call ended", terminated.getText().toString());
            assertNull(peerCalls.getPeerOffer(peerConnectionId));
            devices.await("service stopped", () -> devices.service == null);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }
}
