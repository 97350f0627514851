/*
 * This app starts a call by opening CallActivity with the paired contact's id and a call mode, and
 * the peer answers through its PeerConnectionService. Frames are paused before each test and
 * resumed after, so await advances them itself. The first test checks that the remote video and
 * avatar views follow the peer's camera, then hangs up from the screen. The second denies
 * permissions for one call, hands the screen an empty permission result, and checks that the
 * service stops and a later call reaches the peer.
 */
package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.calls.CallStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.UUID;

import app.util2.ActivityHost;

/**
 * This app calls the peer from the call screen, opened as the contact screen opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class OutgoingCallTest {

    @Before
    public void pauseFrames() {

        ShadowChoreographer.setPaused(true);
    }

    @After
    public void resumeFrames() {

        ShadowChoreographer.setPaused(false);
    }

    private static CallActivity open(CallDevices devices, CallStatus mode) {

        // The intent carries the contact id and the mode under the same extra keys the other call
        // tests use.
        Intent intent = new Intent(devices.application, CallActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", devices.contact.getId().toString());
        intent.putExtra("org.evroren.device.android.twinme.CallMode", mode);
        return Robolectric.buildActivity(CallActivity.class, intent).setup().get();
    }

    /**
     * A video call shows the peer's video while its camera is on, the avatar once it is off.
     */
    @Test
    public void videoCallShowsThePeersVideoState() throws Exception {

        try (CallDevices devices = new CallDevices()) {
            CallActivity activity = open(devices, CallStatus.OUTGOING_VIDEO_CALL);
            // offered() takes the latest broadcast carrying a peerConnectionId and returns it only
            // once the peer holds that session's offer.
            devices.await("offer on the peer", () -> devices.offered() != null);
            // It is called again to get the id, since the lambda above only tested it.
            UUID peerConnectionId = devices.offered();
            PeerConnectionService peerCalls = devices.peer.getPeerConnectionService();
            assertEquals(true, peerCalls.getPeerOffer(peerConnectionId).video);
            // The peer accepts with audio and video in both directions, so this side gets a video
            // stream.
            peerCalls.acceptPeerConnection(2, peerConnectionId, new PeerConnectionService.Offer(true, true, false, false),
                    new PeerConnectionService.OfferToReceive(true, true, false));

            View remoteVideo = activity.findViewById(R.id.call_activity_remote_video_layout);
            View avatar = activity.findViewById(R.id.call_activity_avatar_view);
            devices.await("in call", () -> activity.findViewById(R.id.call_activity_action_view).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, remoteVideo.getVisibility());
            assertEquals(View.GONE, avatar.getVisibility());

            peerCalls.setCameraMute(peerConnectionId, true);
            devices.await("peer's camera off", () -> remoteVideo.getVisibility() == View.GONE);
            assertEquals(View.VISIBLE, avatar.getVisibility());

            // The queue is cleared so that the first event after the hang-up is the end reason,
            // not an earlier state or mute.
            devices.peerEvents.clear();
            activity.findViewById(R.id.call_activity_hangup_button_view).performClick();
            devices.await("hang-up on the peer", () -> !devices.peerEvents.isEmpty());
            assertEquals(CallTerminateReason.SUCCESS, devices.peerEvent());
        }
    }

    /**
     * A call refused for the permissions stops the call service, and the next call goes out.
     */
    @Test
    public void callRefusedForPermissionsDoesNotBlockTheNext() throws Exception {

        try (CallDevices devices = new CallDevices()) {
            // Permissions are denied before the screen opens, so its permission request fails.
            shadowOf(devices.application).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            CallActivity refused = open(devices, CallStatus.OUTGOING_CALL);
            // The call service still starts for the refused call.
            devices.await("call service", () -> devices.service != null);
            // The screen is handed a permission result with no items.
            refused.onRequestPermissionsResult(new ActivityHost.ActionItem[0]);
            devices.await("call service stopped", () -> devices.service == null);

            shadowOf(devices.application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
            // With the permissions granted again, the same mode now gets an offer through to the
            // peer.
            open(devices, CallStatus.OUTGOING_CALL);
            devices.await("offer on the peer", () -> devices.offered() != null);
        }
    }
}
