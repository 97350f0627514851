/*
 * The peer calls this app through CallDevices.call, and the app's side is observed through the
 * call service's notification, the call screen built from its full-screen intent, shadow media
 * players and the vibrator. The first test answers on the screen, exchanges mute both ways and
 * lets the peer hang up. The second sends a second call while the first rings and declines the
 * first from a notification action. The third checks ringtone and vibration against
 * AppPreferences. Since await destroys the call service once it stops itself, devices.service ==
 * null marks a call fully ended.
 */
package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.ui.AppPreferences;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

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
            PeerConnectionService peerCalls = devices.peer.getPeerConnectionService();
            // The returned session id is the peer's handle for its later mute and hang-up.
            UUID peerConnectionId = devices.call();

            // It rings: the notification, which shows the call screen at once.
            devices.await("ringing", () -> CallService.getCurrentCall() == CallStatus.INCOMING_CALL && devices.notification() != null
                    && devices.notification().fullScreenIntent != null);
            // The call screen is opened from the full-screen intent's saved intent, the intent it
            // would launch.
            Notification notification = devices.notification();
            assertEquals("Alice", shadowOf(notification).getContentTitle());
            assertEquals("Incoming call", shadowOf(notification).getContentText());
            Intent screen = shadowOf(notification.fullScreenIntent).getSavedIntent();
            // The saved intent carries the incoming mode, and the screen built from it shows only
            // the answer controls and the incoming message.
            assertEquals(CallStatus.INCOMING_CALL, screen.getSerializableExtra("org.evroren.device.android.twinme.CallMode"));
            CallActivity activity = Robolectric.buildActivity(CallActivity.class, screen).setup().get();
            assertEquals(View.VISIBLE, activity.findViewById(R.id.call_activity_answer_call_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_cancel_view_container).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_action_view).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_terminated_view).getVisibility());
            assertEquals("Incoming call", ((TextView) activity.findViewById(R.id.call_activity_message_view)).getText().toString());

            // Answered on the screen: both are in the call.
            activity.findViewById(R.id.call_activity_accept_button_view).performClick();
            // The action view becoming visible marks the answered state on this screen.
            devices.await("in call", () -> activity.findViewById(R.id.call_activity_action_view).getVisibility() == View.VISIBLE);
            assertEquals(CallStatus.IN_CALL, CallService.getCurrentCall());
            // The session id was already taken by call, so the peer's next event is CONNECTED.
            assertEquals(PeerConnectionService.ConnectionState.CONNECTED, devices.peerEvent());
            assertEquals(View.GONE, activity.findViewById(R.id.call_activity_answer_call_view).getVisibility());

            // The peer mutes: the screen shows it; the screen mutes: the peer hears it.
            View remoteMute = activity.findViewById(R.id.call_activity_remote_audio_mute_view);
            assertEquals(View.GONE, remoteMute.getVisibility());
            // Muting audio on the peer's session reaches this app as a remote mute.
            peerCalls.setAudioMute(peerConnectionId, true);
            devices.await("peer muted", () -> remoteMute.getVisibility() == View.VISIBLE);
            activity.findViewById(R.id.call_activity_micro_mute_view).performClick();
            // This waits inside await rather than calling peerEvent directly. peerEvent blocks up
            // to ten seconds without running the looper, and the looper is what sends this app's
            // mute.
            devices.await("muted", () -> !devices.peerEvents.isEmpty());
            // CallDevices maps any audio or camera mute to the string "muted".
            assertEquals("muted", devices.peerEvent());

            // The peer hangs up: the call ends here too.
            peerCalls.terminatePeerConnection(peerConnectionId, CallTerminateReason.SUCCESS);
            TextView terminated = activity.findViewById(R.id.call_activity_terminated_view);
            devices.await("ended", () -> terminated.getVisibility() == View.VISIBLE);
            assertEquals("Call ended", terminated.getText().toString());
            // The ended session's offer is gone on the peer.
            assertNull(peerCalls.getPeerOffer(peerConnectionId));
            // service becomes null only after the call service stopped itself and await destroyed
            // it.
            devices.await("service stopped", () -> devices.service == null);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }

    /**
     * A second caller while it rings is told the line is busy; the ringing call is declined from
     * the notification.
     */
    @Test
    public void busyForASecondCallerAndDeclinedFromTheNotification() throws Exception {

        // This test builds no screen, so the choreographer is left running.
        try (CallDevices devices = new CallDevices()) {
            UUID peerConnectionId = devices.call();
            devices.await("ringing", () -> CallService.getCurrentCall() == CallStatus.INCOMING_CALL && devices.notification() != null);
            // The second call's session id is ignored; only its end reason matters.
            devices.call();
            devices.await("busy", () -> !devices.peerEvents.isEmpty());
            // call already consumed the id, so BUSY is the next event.
            assertEquals(CallTerminateReason.BUSY, devices.peerEvent());
            // The ringing call is untouched by the busy reply.
            assertEquals(CallStatus.INCOMING_CALL, CallService.getCurrentCall());

            // send() fires the second notification action's pending intent as if it were tapped.
            devices.notification().actions[1].actionIntent.send();
            devices.await("declined", () -> devices.service == null);
            // The peer's queue then holds DECLINE for the first call.
            assertEquals(CallTerminateReason.DECLINE, devices.peerEvent());
            assertNull(devices.peer.getPeerConnectionService().getPeerOffer(peerConnectionId));
        }
    }

    /**
     * The call rings with the app's own ringtone while none is chosen, and without vibration when
     * that is off; with the ringtone turned off, it only vibrates.
     */
    @Test
    public void ringsAndVibratesAsTheSoundSettingsSay() throws Exception {

        // Every media player made during the test is collected through the create listener, so the
        // test sees whether anything played and what.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // This provider supplies default media info for any data source, so the shadow players
        // accept whatever the ringtone code sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        try (CallDevices devices = new CallDevices()) {
            // Vibration is turned off and saved before the first call.
            AppPreferences.ringtoneVibrationEnabled.set(false).save();
            UUID peerConnectionId = devices.call();
            // The wait is for any collected player to reach STARTED.
            devices.await("ringtone", () -> players.stream().anyMatch(player -> player.getState() == ShadowMediaPlayer.State.STARTED));
            // The first player plays the app's raw ringtone resource, addressed by an
            // android.resource URI built from the package name and the resource id.
            assertEquals(DataSource.toDataSource("android.resource://" + devices.application.getPackageName() + "/" + R.raw.ringtone_zadonai),
                    players.get(0).getDataSource());
            // The check uses the call service's own Vibrator system service.
            assertFalse(shadowOf(devices.service.get().getSystemService(Vibrator.class)).isVibrating());
            devices.peer.getPeerConnectionService().terminatePeerConnection(peerConnectionId, CallTerminateReason.CANCEL);
            devices.await("ended", () -> devices.service == null);

            // Players from the first call are dropped, so the emptiness check below covers only
            // the second call.
            players.clear();
            // A custom ringtone is chosen but ringtones are disabled, so not even the custom one
            // may play.
            AppPreferences.audioRingtoneCustom.set(true);
            AppPreferences.audioRingtoneUri.set("content://media/internal/audio/media/7");
            AppPreferences.audioRingtoneEnabled.set(false);
            AppPreferences.ringtoneVibrationEnabled.set(true).save();
            devices.call();
            // The null check comes first because the service exists only once await has handed it
            // the second call's intent.
            devices.await("vibration", () -> devices.service != null && shadowOf(devices.service.get().getSystemService(Vibrator.class)).isVibrating());
            // No player was created at all for the second call.
            assertTrue(players.isEmpty());
        }
    }
}
