/*
 * Runs one voice or video call as an Android service. Intents reach onStartCommand, whose action
 * picks a handler: incoming, outgoing, accept, mute, speaker, camera switch, terminate, check
 * state or start notification. Each handler updates the call fields and drives the peer connection
 * and conversation services reached through evrorenManager. updateCallProgress advances a call
 * step by step, using bit flags in operationFlags so that the call connection, the outgoing peer
 * connection and the peer acceptance are each requested at most once per call. Every asynchronous
 * request is tagged with an id from newOperationId and stored in pendingOperations; the observer
 * classes and callbacks claim that entry when the reply arrives. State leaves as broadcasts with
 * one fixed action, timeouts on a single-thread executor end stalled calls, and termination runs
 * through finishCall and stopCallService before onDestroy releases observers, renderers, EGL and
 * the audio router.
 */
package org.evroren.twinme.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.ViewGroup;

import call.CameraFacing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AvatarLoader;
import core.NotificationCenter;
import app.twinme.core.audio.AudioRouter;
import app.model.Contact;
import app.twinme.core.models.CallConnection;
import app.twinme.core.models.NotificationOperation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.JobService;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.util.Logger;
import org.evroren.evroren.util.Utils;
import org.evroren.twinme.calls.CallRenderers;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import app.util2.InCallInfo;
import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

import p8.Image2;

/**
 * A started service only: onBind returns null, so all control arrives as intents to onStartCommand
 * and all results leave as broadcasts.
 */
public class CallService extends Service {
    private static final String LOG_TAG = "CallService";

    /**
     * Action strings matched in onStartCommand; an intent with any other action is ignored and
     * still returns START_NOT_STICKY.
     */
    private static final String ACTION_INCOMING_CALL_NAME = "incomingCall";
    private static final String ACTION_OUTGOING_CALL_NAME = "outgoingCall";
    private static final String ACTION_ACCEPT_CALL_NAME = "acceptCall";
    private static final String ACTION_TERMINATE_CALL_NAME = "terminateCall";
    private static final String ACTION_CHECK_STATE_NAME = "checkState";
    private static final String ACTION_AUDIO_MUTE_NAME = "audioMute";
    private static final String ACTION_CAMERA_MUTE_NAME = "cameraMute";
    private static final String ACTION_SPEAKER_MODE_NAME = "speakerMode";
    private static final String ACTION_SWITCH_CAMERA_NAME = "switchCamera";
    private static final String ACTION_START_NOTIFICATION_NAME = "startNotification";

    // Operation ids and the progress flags kept in operationFlags.
    private static final int OP_UPDATE_CALL_INFO = 1;
    /**
     * Each value is a distinct power of two, so one int records several steps; for example, once
     * the call connection and the outgoing peer connection are requested, operationFlags is 4 | 16
     * = 20. The same constants double as operation codes in pendingOperations, and
     * OP_UPDATE_CALL_INFO is used only as such a code, never as a flag.
     */
    private static final int OP_CREATE_CALL_CONNECTION = 4;
    private static final int OP_CALL_CONNECTION_CREATED = 8;
    private static final int OP_CREATE_PEER_CONNECTION = 16;
    private static final int OP_PEER_CONNECTION_CREATED = 32;
    private static final int OP_ACCEPT_PEER_CONNECTION = 64;
    private static final int OP_INCOMING_PEER_CONNECTION_CREATED = 128;
    private static final int OP_ACCEPT_CALL = 256;
    private static final int OP_CALL_ACCEPTED = 512;
    private static final int OP_TERMINATE_CALL = 1024;
    private static final int OP_CALL_TERMINATED = 2048;

    /**
     * Set in onCreate and cleared in onDestroy; volatile so static helpers called from other
     * components see the current instance, and each helper reads it once into a local so a
     * concurrent onDestroy cannot null it between the check and the use.
     */
    private static volatile CallService sInstance = null;

    /**
     * Written by the static create*Intent helpers before the intent is returned, read in onCreate
     * on Android O and later to post a notification straight away, and cleared in onDestroy.
     */
    @Nullable
    private static volatile PendingCall pendingCall = null;

    /**
     * Sent in the errorStatus extra of error broadcasts: CALL_IN_PROGRESS when a start or accept
     * request arrives in the wrong state, CONTACT_NOT_FOUND or CONNECTION_NOT_FOUND for
     * ITEM_NOT_FOUND depending on which operation failed, and INTERNAL_ERROR for other failures.
     */
    public enum ErrorStatus {
        CALL_IN_PROGRESS,
        CONTACT_NOT_FOUND,
        CONNECTION_NOT_FOUND,
        INTERNAL_ERROR
    }

    /**
     * Holds the notification type and, for incoming calls, the contact; contact is null when built
     * by createStartNotificationIntent, and onCreate uses that to choose between an incoming call
     * notification and a start notification.
     */
    private static final class PendingCall {
        private PeerConnectionService.NotificationType mode;

        @Nullable
        private Contact contact;

        PendingCall(@NonNull PeerConnectionService.NotificationType mode, @NonNull UUID peerConnectionId, @Nullable Contact contact) {
            this.mode = mode;
            this.contact = contact;
        }
    }

    /**
     * Chooses the sound in startRingtone: incoming uses the user setting or a bundled fallback on
     * the ring stream, outgoing loops a bundled tone, and END plays a bundled tone once.
     */
    enum RingtoneType {
        RINGTONE_INCOMING_CALL,
        RINGTONE_OUTGOING_CALL,
        RINGTONE_END
    }

    @NonNull
    private final ScheduledExecutorService executor;

    @Nullable
    private TwinmeApplicationImpl notifier;

    /**
     * Follows the manager's online state through onConnected and onDisconnected and is initialised
     * in onCreate; updateCallProgress asks the manager directly instead of reading this field.
     */
    private boolean connected;

    /**
     * Null until a call starts and TERMINATED after finishCall or stopCallService;
     * startIncomingCall and startOutgoingCall treat both values as free to start a new call.
     */
    private CallStatus callState;

    @Nullable
    private Image2 avatarId;

    /**
     * Parsed from the intent; onUpdatedCallInfo ignores updates whose id differs, and the id is
     * added to every broadcast.
     */
    @NonNull
    private UUID contactId;

    /**
     * Peer outbound twincode from the call info; an outgoing call needs it to create the peer
     * connection, and onUpdatedCallInfo fills it when the first info had none.
     */
    @Nullable
    private UUID remoteTwincodeId;

    @Nullable
    private CallConnection callInfo;

    /**
     * For incoming calls it comes from the intent; for outgoing calls it is set in
     * onOutgoingPeerCreated. PeerObserver compares it with each event's id to drop events for
     * other connections, reading it without the service lock, hence volatile.
     */
    private volatile UUID peerConnectionId;

    private boolean videoMode;

    /**
     * With videoMode, selects the one-way video bell flavour; startIncomingCall, startOutgoingCall
     * and acceptCall each set the two video flags differently for it.
     */
    private boolean videoBell;

    // Whether the local camera is enabled for the call.
    private boolean localVideoEnabled;

    // Whether the remote camera is enabled for the call.
    private boolean remoteVideoEnabled;

    // Whether the peer muted its microphone.
    private boolean remoteAudioMuted;

    /**
     * Set by registerListeners when the manager reports ready; before that updateCallProgress
     * returns at once, so the step it would have taken happens only when a later event calls it
     * again.
     */
    private boolean listenersRegistered = false;

    /**
     * Job created by startNotification whose 30 second limit runs onIncomingTimeout; a new start
     * notification cancels the previous job, and onDestroy cancels it as well.
     */
    @Nullable
    private JobService.Job notificationHandle;

    /**
     * Bit set of OP_* steps already requested or completed for the current call; reset to 0
     * whenever a new call starts.
     */
    private int operationFlags = 0;

    /**
     * Maps each request id from newOperationId to its OP_* code. It has its own lock, separate
     * from the service monitor, so observer callbacks can claim a reply without blocking on the
     * service; a reply whose id is absent was not issued here or was already handled, and is
     * dropped.
     */
    @SuppressLint("UseSparseArrays")
    @NonNull
    private final Map<Long, Integer> pendingOperations = new HashMap<>();

    /**
     * True once the call reached CONNECTED from an accepted state; stopAfterTerminate uses it to
     * play the end tone and delay the stop by 3 seconds.
     */
    private boolean inCallConnected = false;

    /**
     * Current speaker state; setSpeaker flips it only when an audio router exists.
     */
    private boolean speakerOn = false;

    private boolean audioMuted = false;

    private boolean cameraMuted = false;

    /**
     * Set from the notification center's vibrate settings when an incoming call starts;
     * startIncomingAlert vibrates only when it is true, and stopRingtone cancels the vibrator and
     * clears it.
     */
    private boolean vibrate = false;

    /**
     * Null until the first camera switch reply; sendStateBroadcast adds camera state and camera
     * mute only once it is set.
     */
    @Nullable
    private CameraFacing cameraFacing = null;

    @Nullable
    private PeerConnectionService.ConnectionState connectionState;

    @Nullable
    private CallTerminateReason terminateReason;

    /**
     * elapsedRealtime at the first CONNECTED event; 0 means not yet connected, which also stops
     * repeated CONNECTED events from restamping it.
     */
    private long connectionStartTime = 0;

    /**
     * Id of the notification this service posted; stopCallService cancels it only when it is
     * positive.
     */
    private int notificationId = 0;

    /**
     * Call descriptor returned by the conversation service after startCall; acceptCall and
     * terminateCall are sent to the conversation service only when it is set.
     */
    @Nullable
    private ConversationService.CallDescriptor callStats;

    @Nullable
    private MediaPlayer ringtonePlayer;

    @Nullable
    private Vibrator vibrator;

    @Nullable
    private AudioRouter audioRouter;

    private ServiceObserver serviceListener;

    private PeerObserver peerObserver;

    private TransportObserver transportObserver;

    /**
     * The single pending timer; call start, accept and any connection change cancel or replace it,
     * and after termination it may hold the delayed stopCallService.
     */
    @Nullable
    private ScheduledFuture timeoutFuture;

    @Nullable
    private AvatarLoader evrorenManager;

    @Nullable
    private EglBase eglBase;

    @Nullable
    private EglBase.Context eglContext;

    @Nullable
    private SurfaceViewRenderer localRenderer;

    @Nullable
    private SurfaceViewRenderer remoteRenderer;

    @Nullable
    private NotificationCenter notificationCenter;

    {
        // Created per instance in the initializer, so it exists before onCreate schedules
        // anything.
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Reports that a service instance exists, not that a call is live: an instance started only
     * for a notification, or one whose call is TERMINATED but not yet destroyed, also gives true.
     */
    public static boolean isCallInProgress() {

        return sInstance != null;
    }

    @Nullable
    public static SurfaceViewRenderer getRemoteRenderer() {
        // Read once into a local so a concurrent onDestroy cannot clear sInstance between the
        // check and the field access.
        CallService service = sInstance;
        if (service != null) {
            return service.remoteRenderer;
        }
        return null;
    }

    @Nullable
    public static SurfaceViewRenderer getLocalRenderer() {
        CallService service = sInstance;
        if (service != null) {
            return service.localRenderer;
        }
        return null;
    }

    /**
     * The renderers of the running call service, or null when no service runs.
     */
    @Nullable
    public static CallRenderers getRenderers() {
        CallService service = sInstance;
        if (service != null) {
            // Either renderer may be null, as in audio mode where initVideoRenderers creates
            // nothing.
            return new CallRenderers(service.localRenderer, service.remoteRenderer);
        }
        return null;
    }

    @Nullable
    public static CallStatus getCurrentCall() {
        CallService service = sInstance;
        if (service == null) {
            return null;
        }
        // Reads the state under the service lock; null both when no service runs and when it runs
        // without a call started yet.
        return service.getCallState();
    }

    /**
     * Build the intent that starts the service notification, or null when the service already handles that peer.
     */
    @Nullable
    public static Intent createStartNotificationIntent(Context context, NotificationOperation operation) {
        CallService service = sInstance;
        // Returning null keeps the caller from restarting the service for a peer it already
        // handles.
        if (service != null && service.isCurrentPeer(operation.getPeerConnectionId())) {
            return null;
        }
        // No contact here, so onCreate posts a start notification rather than an incoming call
        // notification.
        pendingCall = new PendingCall(operation.getType(), operation.getPeerConnectionId(), null);
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(ACTION_START_NOTIFICATION_NAME);
        intent.putExtra("notificationOperation", operation.getType());
        return intent;
    }

    /**
     * Build the intent for an incoming call, or null when the service already handles that peer.
     */
    @Nullable
    public static Intent createIncomingCallIntent(Context context, Contact contact, UUID peerConnectionId, boolean video, boolean videoBell) {
        CallService service = sInstance;
        if (service != null && service.isCurrentPeer(peerConnectionId)) {
            return null;
        }
        // Any video call, bell or not, is stored as VIDEO_CALL, so the early notification in
        // onCreate shows a video call with videoBell false.
        pendingCall = new PendingCall(video ? PeerConnectionService.NotificationType.VIDEO_CALL : PeerConnectionService.NotificationType.AUDIO_CALL, peerConnectionId, contact);
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra("videoMode", video);
        // Ids travel as strings and are turned back into UUIDs with Utils.toUUID in
        // startIncomingCall.
        intent.putExtra("peerConnectionId", peerConnectionId.toString());
        intent.putExtra("contactId", contact.getId().toString());
        intent.putExtra("videoBell", videoBell);
        intent.setAction(ACTION_INCOMING_CALL_NAME);
        return intent;
    }

    /**
     * Bridges manager lifecycle events to the service: ready registers the peer and conversation
     * observers, online and offline toggle connected, call connection updates go to
     * onUpdatedCallInfo, and errors are matched against pendingOperations.
     */
    private class ServiceObserver extends AvatarLoader.DefaultObserver {

        ServiceObserver() {
        }

        @Override
        public void onEvrorenReady() {

            registerListeners();
        }

        @Override
        public void onEvrorenOnline() {

            onConnected();
        }

        @Override
        public void onEvrorenOffline() {

            onDisconnected();
        }

        @Override
        public void onUpdateCallConnection(long requestId, @NonNull CallConnection callConnection) {

            onUpdatedCallInfo(callConnection);
        }

        @Override
        public void onError(long requestId, BaseService.CopyResult errorCode, @Nullable String errorParameter) {
            final Integer operation;
            synchronized (pendingOperations) {
                // Removing the entry under the map lock means only one callback handles a given
                // request even if the id is reported twice.
                operation = pendingOperations.remove(requestId);
                if (operation == null) {
                    return;
                }
            }

            onOperationError(operation, errorCode, errorParameter);
        }
    }

    /***** RingTone相关方法 *******************************************************************************************/

    private synchronized void startRingtone(@NonNull RingtoneType ringtone) {
        // At most one player exists; a request while one plays is ignored, so changing tones needs
        // stopRingtone first, as stopAfterTerminate does.
        if (ringtonePlayer != null) {
            return;
        }

        // Defaults: the voice call stream for older devices, a fallback resource retried if the
        // chosen URI fails, and looping for every tone except END.
        int ringtoneStream = AudioManager.STREAM_VOICE_CALL;
        int resId = R.raw.linphone_remote_ringing;
        Uri ringtoneUri = null;
        boolean looping = true;
        //METHOD1:我们先创建音频源的Uri
        switch (ringtone) {
            case RINGTONE_OUTGOING_CALL:
                resId = R.raw.ringtone_outgoing_call_monkey;
                ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                break;

            case RINGTONE_END:
                ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.linphone_remote_ringing);
                looping = false;
                break;

            case RINGTONE_INCOMING_CALL:
                resId = R.raw.ringtone_zadonai;
                // As the sound settings say: no ringtone when it is turned off, the chosen one, or
                // the bundled one.
                if (!notifier.isRingtoneEnabled(videoMode ? AppState.RingtoneType.VIDEO_RINGTONE : AppState.RingtoneType.AUDIO_RINGTONE)) {
                    return;
                }
                if (videoMode) {
                    ringtoneUri = notifier.getRingtone(AppState.RingtoneType.VIDEO_RINGTONE);
                } else {
                    ringtoneUri = notifier.getRingtone(AppState.RingtoneType.AUDIO_RINGTONE);
                }
                // A null URI from the setting falls back to the bundled incoming tone.
                if (ringtoneUri == null) {
                    ringtoneUri = Uri.parse("android.resource://" + getPackageName() + "/" + resId);
                }
                ringtoneStream = AudioManager.STREAM_RING;
                break;
        }
        if (ringtoneUri == null) {
            return;
        }

        // Do nothing when a call audio mode is already active, otherwise pick the audio mode from the call state.
        if (audioRouter != null) {
            // This return happens before any player is created, leaving ringtonePlayer null so a
            // later request can try again.
            if (audioRouter.getMode() == AudioManager.MODE_IN_CALL || audioRouter.getMode() == AudioManager.MODE_IN_COMMUNICATION) {

                return;
            }

            // Ringing states switch to MODE_RINGTONE and the others to MODE_IN_COMMUNICATION; a
            // null state leaves the mode unchanged.
            if (this.callState != null) {
                switch (this.callState) {
                    case IN_CALL:
                    case IN_VIDEO_BELL:
                    case OUTGOING_CALL:
                    case ACCEPTED_OUTGOING_CALL:
                    case TERMINATED:
                    case FALLBACK:
                        audioRouter.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        break;

                    case INCOMING_CALL:
                    case INCOMING_VIDEO_CALL:
                    case ACCEPTED_INCOMING_CALL:
                        audioRouter.setMode(AudioManager.MODE_RINGTONE);
                        break;

                    default:
                        break;
                }
            }
        }

        //METHOD2:我们创建媒体播放器
        ringtonePlayer = new MediaPlayer();
        try {
            // Lollipop and later route by AudioAttributes usage; older versions use the stream
            // picked above, which is the ring stream only for incoming calls.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes.Builder builder = new AudioAttributes.Builder();
                builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

                switch (ringtone) {
                    case RINGTONE_OUTGOING_CALL:
                    case RINGTONE_END:
                        builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                        break;

                    case RINGTONE_INCOMING_CALL:
                        builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                        break;

                    default:
                        builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
                        break;
                }
                ringtonePlayer.setAudioAttributes(builder.build());
            } else {
                ringtonePlayer.setAudioStreamType(ringtoneStream);
            }

            //Set the data source and prepare that media player.
            ringtonePlayer.setDataSource(this, ringtoneUri);
            ringtonePlayer.setLooping(looping);
            // prepare is synchronous, so an unreadable URI throws here and reaches the fallback
            // below.
            ringtonePlayer.prepare();
            ringtonePlayer.start();
        } catch (final Exception exception) {
            // Fallback: reset the same player and retry with this tone's bundled resource, keeping
            // the same attributes and looping.
            try {
                ringtonePlayer.reset();
                ringtonePlayer.setDataSource(this, Uri.parse("android.resource://" + getPackageName() + "/" + resId));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes.Builder builder = new AudioAttributes.Builder();
                    builder.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION);

                    switch (ringtone) {
                        case RINGTONE_OUTGOING_CALL:
                        case RINGTONE_END:
                            builder.setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION);
                            break;

                        case RINGTONE_INCOMING_CALL:
                            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE);
                            break;

                        default:
                            builder.setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT);
                            break;
                    }
                    ringtonePlayer.setAudioAttributes(builder.build());
                } else {
                    ringtonePlayer.setAudioStreamType(ringtoneStream);
                }
                ringtonePlayer.setLooping(looping);
                ringtonePlayer.prepare();
                ringtonePlayer.start();
            } catch (Exception rawAudioException) {
                rawAudioException.fillInStackTrace();
                evrorenManager.exception(LOG_TAG, "startRingtone failed:\n ringtoneUri=" + ringtoneUri + "\n", rawAudioException);

                // If the bundled tone fails too, the player is released and cleared so a later
                // call can create a fresh one.
                ringtonePlayer.release();
                ringtonePlayer = null;
            }
        }
    }

    private synchronized void stopRingtone() {
        // stop, reset and release run in that order; the field is cleared even if one of them
        // throws, so the next startRingtone builds a new player.
        if (ringtonePlayer != null) {
            // Stop the ring tone before releasing the player.
            try {
                ringtonePlayer.stop();
                ringtonePlayer.reset();
                ringtonePlayer.release();
            } catch (Exception exception) {
                exception.fillInStackTrace();
                evrorenManager.exception(LOG_TAG, "stopRingtone", exception);
            }
            ringtonePlayer = null;
        }

        // Stop the vibrator if it is still on.
        if (vibrate) {
            vibrator.cancel();
            vibrate = false;
        }
    }

    /***** PeerConnection相关方法 *******************************************************************************************/

    private synchronized boolean isCurrentPeer(UUID peerConnectionId) {

        // Gives false while no peer connection id is set, since equals(null) is false; the
        // argument itself must not be null.
        return peerConnectionId.equals(this.peerConnectionId);
    }

    private synchronized CallStatus getCallState() {

        return callState;
    }

    private long newOperationId(int operation) {
        // Only the insertion is guarded by the map lock; callers register the id before issuing
        // the request it tags, so a fast reply always finds its entry.
        final long requestId = evrorenManager.newRequestId();
        synchronized (pendingOperations) {
            pendingOperations.put(requestId, operation);
            return requestId;
        }
    }

    /***** Call Service Action Methods *******************************************************************************************/
    /**
     * The call service is informed that its timeout was reached.
     */
    private void onTimeout() {

        // Reached from the 30 second call start timer or the 15 second accept timer.
        terminateWithReason(CallTerminateReason.TIMEOUT);
    }

    /**
     * Does nothing with an already terminated call, and stops a service that has no call (started
     * by checkState). The peer connection is ended before finishCall changes the state.
     */
    private synchronized void terminateWithReason(@NonNull CallTerminateReason reason) {
        // Example: a 30 second timeout during INCOMING_CALL ends the peer connection with TIMEOUT,
        // then finishCall(TIMEOUT) marks the call TERMINATED and posts a missed call notification.
        if (callState != null && callState != CallStatus.TERMINATED) {
            if (this.peerConnectionId != null) {
                evrorenManager.getPeerConnectionService().terminatePeerConnection(this.peerConnectionId, reason);
            }

            finishCall(reason);
        } else if (callState == null) {
            // A service with no call is stopped through the executor so the stop runs after work
            // already queued.
            executor.execute(this::stopCallService);
        }
    }

    /**
     * Start the incoming call and enter the incoming states.
     *
     * @param intent the incoming call intent with the caller peerConnectionId.
     */
    private synchronized void startIncomingCall(Intent intent) {
        UUID peerConnectionId = Utils.toUUID(intent.getStringExtra("peerConnectionId"));
        // A repeated intent for the same peer only refreshes the notification; the call is not
        // restarted.
        if (this.peerConnectionId != null && this.peerConnectionId.equals(peerConnectionId)) {
            if (this.callState != null && this.callInfo != null) {
                notificationId = notificationCenter.updateCallNotification(this, this.callState, this.callInfo, !audioMuted, videoMode, videoBell);
            }
            return;
        }
        // A new call starts only when none is live; while a call is live, a different peer falls
        // to the else branch and is refused as BUSY.
        if (this.callState == null || peerConnectionId == null || this.callState == CallStatus.TERMINATED) {
            // Reset every per-call field so nothing from the previous call carries into this one;
            // startOutgoingCall repeats the same reset.
            this.operationFlags = 0;
            this.callInfo = null;
            this.avatarId = null;
            this.remoteTwincodeId = null;
            this.localVideoEnabled = false;
            this.remoteVideoEnabled = false;
            this.remoteAudioMuted = false;
            this.inCallConnected = false;
            this.speakerOn = false;
            this.audioMuted = false;
            this.cameraMuted = false;
            this.callStats = null;
            this.connectionState = null;
            this.terminateReason = null;
            this.connectionStartTime = 0;
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }
            this.peerConnectionId = peerConnectionId;
            this.contactId = Utils.toUUID(intent.getStringExtra("contactId"));

            this.videoMode = intent.getBooleanExtra("videoMode", false);
            // Worked cases: audio gives local true, remote false; video gives both true; a video
            // bell gives both false until acceptCall or a remote track turns them on.
            if (this.videoMode) {
                boolean bell = intent.getBooleanExtra("videoBell", false);
                this.videoBell = bell;
                this.localVideoEnabled = !bell;
                this.remoteVideoEnabled = !bell;
            } else {
                this.localVideoEnabled = true;
                this.remoteVideoEnabled = false;
            }

            this.callState = CallStatus.INCOMING_CALL;
            // Renderers are created early for a video bell so its video can be shown before the
            // call is answered.
            if (this.videoBell) {
                initVideoRenderers();
            }
            final long operationId = newOperationId(OP_UPDATE_CALL_INFO);
            // The reply lambda calls onIncomingCallInfo, which posts the notification and
            // continues through updateCallProgress.
            evrorenManager.getCallConnection(operationId, contactId, callConnection -> {
                onIncomingCallInfo(operationId, callConnection);
            });

            configureAudioRouter();

            // The ringing call ends with TIMEOUT after 30 seconds unless acceptCall replaces this
            // timer.
            this.timeoutFuture = executor.schedule(() -> onTimeout(), 30L, TimeUnit.SECONDS);

            // Ring the incoming call or vibrate.
            if (videoMode) {
                this.vibrate = notificationCenter.isVideoCallVibrate();

            } else {
                this.vibrate = notificationCenter.isAudioCallVibrate();
            }
            // Ringing and vibration run on the executor, after the timer is scheduled.
            executor.execute(this::startIncomingAlert);

        } else {
            // BUSY goes to the new caller's peer connection; the current call keeps running.
            evrorenManager.getPeerConnectionService().terminatePeerConnection(peerConnectionId, CallTerminateReason.BUSY);
        }
    }

    /**
     * Stores the caller's details, posts the incoming call notification, then lets
     * updateCallProgress request the call connection; it runs from the manager's callback without
     * the service lock.
     */
    private void onIncomingCallInfo(long requestId, @NonNull CallConnection callInfo) {
        synchronized (pendingOperations) {
            this.pendingOperations.remove(requestId);
        }
        this.callInfo = callInfo;
        this.avatarId = callInfo.getAvatarId();
        this.remoteTwincodeId = callInfo.getPeerTwincodeOutboundId();
        this.notificationId = notificationCenter.createIncomingCallNotification(this, this.callInfo, videoMode, videoBell);

        updateCallProgress();
    }

    private void startIncomingAlert() {
        startRingtone(RingtoneType.RINGTONE_INCOMING_CALL);

        // Vibrate if requested.
        if (vibrate) {
            // start vibrate
            final long[] pattern = {0, 500, 600, 1100, 1200, 1700 };

            // The pattern alternates off and on times in milliseconds: wait 0, vibrate 500, pause
            // 600, vibrate 1100, pause 1200, vibrate 1700; repeat index 1 loops from the first
            // vibration until stopRingtone cancels it. From Android O the vibration carries
            // ringtone audio attributes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .build();
                VibrationEffect vibe = VibrationEffect.createWaveform(pattern, 1);
                vibrator.vibrate(vibe, audioAttributes);

            } else {
                vibrator.vibrate(pattern, 1);
            }
        }
    }

    private void onIncomingTimeout() {
        // Fired by the notification job after 30 seconds: stops the service when no call started
        // or the incoming call was never answered, and leaves accepted or outgoing calls alone.
        if (this.callState == null || this.callState == CallStatus.INCOMING_CALL || this.callState == CallStatus.INCOMING_VIDEO_CALL) {
            executor.execute(this::stopCallService);
        }
    }

    /**
     * Start the outgoing call ringtone.
     */
    private void startOutgoingRingtone() {

        startRingtone(RingtoneType.RINGTONE_OUTGOING_CALL);
    }

    /**
     * Handle the call info received after we create a new call.
     */
    private void onOutgoingCallInfo(long requestId, @NonNull CallConnection callInfo) {
        // Claims the request, stores the callee's details, posts the outgoing notification, then
        // continues with updateCallProgress.
        synchronized (pendingOperations) {
            this.pendingOperations.remove(requestId);
        }
        this.callInfo = callInfo;
        this.avatarId = callInfo.getAvatarId();
        this.remoteTwincodeId = callInfo.getPeerTwincodeOutboundId();
        this.notificationId = notificationCenter.createOutgoingCallNotification(this, this.callInfo, videoMode, videoBell);

        updateCallProgress();
    }

    /**
     * Handle the start call action to start a call.
     *
     * @param intent the start call intent with various extras.
     */
    private synchronized void startOutgoingCall(Intent intent) {
        // A second call is refused while one is live; the existing call is untouched and the
        // caller gets CALL_IN_PROGRESS.
        if (this.callState != null && this.callState != CallStatus.TERMINATED) {
            sendErrorBroadcast(ErrorStatus.CALL_IN_PROGRESS);
            return;
        }
        this.operationFlags = 0;
        this.callInfo = null;
        this.avatarId = null;
        this.remoteTwincodeId = null;
        this.localVideoEnabled = false;
        this.remoteVideoEnabled = false;
        this.remoteAudioMuted = false;
        this.inCallConnected = false;
        this.speakerOn = false;
        this.audioMuted = false;
        this.cameraMuted = false;
        this.callStats = null;
        this.connectionState = null;
        this.terminateReason = null;
        this.connectionStartTime = 0;
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
        this.contactId = Utils.toUUID(intent.getStringExtra("contactId"));
        this.videoMode = intent.getBooleanExtra("videoMode", false);
        this.videoBell = intent.getBooleanExtra("videoBell", false);
        this.callState = CallStatus.OUTGOING_CALL;
        // Worked cases: a video bell shows only the remote side (local false, remote true); a
        // video call enables both; an audio call keeps local true and remote false, and hasCamera
        // still reports false because videoMode is false.
        if (videoBell) {
            this.localVideoEnabled = false;
            this.remoteVideoEnabled = true;
        } else {
            this.localVideoEnabled = true;
            this.remoteVideoEnabled = videoMode;
        }
        configureAudioRouter();

        // Create the video renderers when we are in video mode.
        initVideoRenderers();

        // The callee has 30 seconds to accept; onPeerAccepted and onConnectionStateChanged replace
        // or cancel this timer.
        this.timeoutFuture = executor.schedule(() -> onTimeout(), 30L, TimeUnit.SECONDS);
        executor.execute(this::startOutgoingRingtone);

        // No peer connection is created here: it follows in updateCallProgress once call info, the
        // call connection request and the peer twincode are all there.
        final long requestId = newOperationId(OP_UPDATE_CALL_INFO);
        this.evrorenManager.getCallConnection(requestId, this.contactId, callConnection -> onOutgoingCallInfo(requestId, callConnection));
    }

    /**
     * Handle the mute audio action to mute/unmute the local audio.
     *
     * @param intent the mute audio action intent.
     */
    private void muteAudio(Intent intent) {
        // Ignored until the call is connected and its info known, so a mute before connection
        // changes nothing and sends no broadcast.
        if (this.callState != CallStatus.IN_CALL || this.callInfo == null) {
            return;
        }
        this.audioMuted = intent.getBooleanExtra("audioMute", false);
        this.evrorenManager.getPeerConnectionService().setAudioMute(this.peerConnectionId, this.audioMuted);
        this.notificationCenter.updateCallNotification(this, this.callState, this.callInfo, !this.audioMuted, videoMode, videoBell);
        sendStateBroadcast("audioMuteUpdate");
    }

    /**
     * Handle the mute camera action to mute/unmute the local camera.
     *
     * @param intent the mute video action intent.
     */
    private void muteCamera(Intent intent) {
        // Unlike muteAudio, no call state check is made before sending the mute to the peer
        // connection.
        this.cameraMuted = intent.getBooleanExtra("cameraMute", false);
        this.evrorenManager.getPeerConnectionService().setCameraMute(this.peerConnectionId, this.cameraMuted);
        sendStateBroadcast("cameraUpdate");
    }

    /**
     * Handle the terminate call action to finish the call.
     *
     * @param intent the call terminate action with the termination reason.
     */
    private void terminateCall(Intent intent) {

        // The reason travels as a serializable extra and decides, in finishCall, whether a ringing
        // call counts as missed.
        terminateWithReason((CallTerminateReason) intent.getSerializableExtra("terminateReason"));
    }

    /**
     * Handle the switch camera action to switch the camera.
     *
     * @param intent the switch camera action intent.
     */
    private void switchCamera(Intent intent) {

        // The reply comes back through onCameraSwitchDone, which updates cameraFacing and
        // broadcasts.
        evrorenManager.getPeerConnectionService().switchCamera(this.peerConnectionId);
    }

    /**
     * Handle the speaker mode action to enable or disable the speaker.
     *
     * @param intent the speaker mode intent with the audioSpeaker extra.
     */
    private void setSpeakerMode(Intent intent) {

        setSpeaker(intent.getBooleanExtra("audioSpeaker", false));
    }

    private void enableSpeaker() {

        // Used as the task posted to the main looper when a video call connects.
        setSpeaker(true);
    }

    private void setSpeaker(boolean enable) {
        // No change means no router call and no broadcast.
        if (enable == speakerOn) {
            return;
        }
        // Without a router the flag stays as it was, yet a speakerUpdate broadcast is still sent
        // with the unchanged state.
        if (audioRouter != null) {
            speakerOn = !speakerOn;
            // Speaker on also makes SPEAKER_PHONE the default device and off resets the default to
            // NONE; updateAudioDeviceState then applies the choice.
            audioRouter.setDefaultAudioDevice(speakerOn ? AudioRouter.AudioDevice.SPEAKER_PHONE : AudioRouter.AudioDevice.NONE);
            audioRouter.setSpeakerphoneOn(speakerOn);
            audioRouter.updateAudioDeviceState();
        }
        sendStateBroadcast("speakerUpdate");
    }

    /**
     * Broadcast the current call state.
     *
     * @param intent the check state intent.
     */
    private void checkState(Intent intent) {

        // Gives a listener the full state in one broadcast; the intent itself is not read.
        sendStateBroadcast("state");
    }

    /**
     * Handle the accept call action to answer an incoming call.
     *
     * @param intent the accept call intent.
     */
    private synchronized void acceptCall(Intent intent) {
        // Only a call still ringing can be accepted; any other state gets a CALL_IN_PROGRESS error
        // broadcast.
        if (this.callState != CallStatus.INCOMING_CALL && this.callState != CallStatus.INCOMING_VIDEO_CALL) {
            sendErrorBroadcast(ErrorStatus.CALL_IN_PROGRESS);
            return;
        }

        initVideoRenderers();
        // A video bell already has its peer connection, so accepting turns on both video
        // directions and goes straight to IN_CALL; a normal call moves to ACCEPTED_INCOMING_CALL
        // and waits for CONNECTED.
        if (videoBell) {
            this.localVideoEnabled = true;
            this.remoteVideoEnabled = true;
            this.callState = CallStatus.IN_CALL;
            this.evrorenManager.getPeerConnectionService().initSources(this.peerConnectionId, this.localVideoEnabled, this.remoteVideoEnabled, this.eglContext, null, false);
        } else {
            this.callState = CallStatus.ACCEPTED_INCOMING_CALL;
        }
        executor.execute(this::stopRingtone);

        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }
        // After answering, the connection has 15 seconds to come up.
        this.timeoutFuture = executor.schedule(() -> onTimeout(), 15L, TimeUnit.SECONDS);

        // For ACCEPTED_INCOMING_CALL this leads to acceptPeerConnection.
        updateCallProgress();
    }

    /**
     * The peer accepted our outgoing call.
     */
    private synchronized void onPeerAccepted(UUID peerConnectionId) {
        // From here the call has 15 seconds to reach CONNECTED; onConnectionStateChanged then
        // moves it to IN_CALL.
        this.callState = CallStatus.ACCEPTED_OUTGOING_CALL;
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
        }
        this.timeoutFuture = executor.schedule(() -> onTimeout(), 15L, TimeUnit.SECONDS);
        sendStateBroadcast("acceptedCall");
    }

    /**
     * Handle the update of the CallConnection which occurs only for an outgoing call.
     *
     * @param updatedCallInfo the CallConnection object.
     */
    private synchronized void onUpdatedCallInfo(@NonNull CallConnection updatedCallInfo) {
        // Updates for any other contact are ignored.
        if (!updatedCallInfo.getId().equals(this.contactId)) {
            return;
        }
        this.callInfo = updatedCallInfo;

        // Once we know the peer twincode, continue the outgoing call.
        if (callState == CallStatus.OUTGOING_CALL && updatedCallInfo.getPeerTwincodeOutboundId() != null && remoteTwincodeId == null) {
            // Taken only while remoteTwincodeId is still null, so a later update cannot change the
            // peer of a call already under way.
            this.remoteTwincodeId = callInfo.getPeerTwincodeOutboundId();
            updateCallProgress();
        }
    }

    /**
     * Handle the start notification action to start a notification.
     *
     * @param intent the start notification with various extras.
     */
    private synchronized void startNotification(Intent intent) {
        final PeerConnectionService.NotificationType startMode = (PeerConnectionService.NotificationType) intent.getSerializableExtra("notificationOperation");
        Logger.log("Start CallService for " + startMode);

        // With no known call a start notification is posted, a terminated call gets its
        // notification refreshed, and a live call keeps its current one.
        if (this.callState == null || this.callInfo == null) {
            this.notificationId = notificationCenter.createStartNotification(this, startMode);
        } else if (this.callState == CallStatus.TERMINATED) {
            this.notificationId = notificationCenter.updateCallNotification(this, callState, this.callInfo, !audioMuted, videoMode, videoBell);
        }
        // Priority values and sent time come from intent extras and default to 0 when absent; they
        // are passed to the job service unchanged.
        final int priority = intent.getIntExtra("org.evroren.device.android.twinme.Priority", 0);
        final int originalPriority = intent.getIntExtra("org.evroren.device.android.twinme.OriginalPriority", 0);
        final long sentTime = intent.getLongExtra("org.evroren.device.android.twinme.SentTime", 0);
        if (notificationHandle != null) {
            notificationHandle.cancel();
        }
        // The job waits 30000 ms before onIncomingTimeout, replacing any earlier job, and connect
        // asks the manager to come online.
        notificationHandle = this.evrorenManager.getJobService().startJob(priority, originalPriority, sentTime, () -> onIncomingTimeout(), 30000L);
        this.evrorenManager.connect();
    }

    /**
     * Handle a local video track.
     *
     * @param sender the local video track sender.
     * @param videoTrack the local video track.
     */
    private synchronized void onLocalVideoTrack(RtpSender sender, VideoTrack videoTrack) {
        // Without renderers, as in audio calls, the local track is not shown and the state does
        // not change.
        if (localRenderer == null) {
            return;
        }

        // An outgoing video bell becomes IN_VIDEO_BELL when its local track appears.
        if (callState == CallStatus.OUTGOING_CALL && videoBell) {
            callState = CallStatus.IN_VIDEO_BELL;
        }
        try {
            videoTrack.addSink(localRenderer);
            sendStateBroadcast("videoUpdate");

        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "onAddLocalVideoTrack: IllegalStateException: " + e.getMessage());
        }
    }

    /**
     * Handle a remote track and display it when it is a video track.
     *
     * @param mediaStreamTrack the remote track.
     */
    private synchronized void onRemoteVideoTrack(MediaStreamTrack mediaStreamTrack) {
        // Audio tracks and calls without renderers are skipped.
        if (remoteRenderer == null || !(mediaStreamTrack instanceof VideoTrack)) {
            return;
        }

        try {
            // For an outgoing video bell (local false, remote true) the first remote video track
            // turns on local video and reinitialises the sources; setting localVideoEnabled stops
            // this from repeating.
            if (remoteVideoEnabled && !localVideoEnabled && eglContext != null) {
                localVideoEnabled = true;
                evrorenManager.getPeerConnectionService().initSources(this.peerConnectionId, localVideoEnabled, remoteVideoEnabled, eglContext, null, false);
            }
            // A ringing incoming video bell moves to INCOMING_VIDEO_CALL once remote video
            // arrives.
            if (callState == CallStatus.INCOMING_CALL && videoBell) {
                callState = CallStatus.INCOMING_VIDEO_CALL;
            }
            ((VideoTrack) mediaStreamTrack).addSink(remoteRenderer);
            sendStateBroadcast("videoUpdate");

        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "onAddRemoteVideoTrack: IllegalStateException: " + e.getMessage());
        }
    }

    /**
     * The peer muted or unmuted its microphone or camera: the screen shows it.
     */
    private synchronized void onPeerMuteChanged(boolean audioMuted, boolean cameraMuted) {
        // In audio mode the camera flag is ignored, so remote video stays off.
        remoteAudioMuted = audioMuted;
        if (videoMode) {
            remoteVideoEnabled = !cameraMuted;
        }
        sendStateBroadcast("peerMuteUpdate");
    }

    private synchronized void onCameraSwitch(boolean isFrontCamera) {
        // Stored so every later state broadcast carries camera facing and camera mute.
        cameraFacing = isFrontCamera ? CameraFacing.FRONT : CameraFacing.BACK;
        sendStateBroadcast("cameraSwitch");
    }

    private synchronized void onConnectionStateChanged(PeerConnectionService.ConnectionState state) {
        // Any state change, failures included, cancels the pending timer, so the 15 or 30 second
        // timeout no longer ends the call after this point.
        if (timeoutFuture != null) {
            timeoutFuture.cancel(false);
            timeoutFuture = null;
        }
        // Only the first CONNECTED while accepted moves the call to IN_CALL; a nonzero
        // connectionStartTime blocks repeats.
        if (state == PeerConnectionService.ConnectionState.CONNECTED && connectionStartTime == 0) {
            if (callState == CallStatus.ACCEPTED_OUTGOING_CALL || callState == CallStatus.ACCEPTED_INCOMING_CALL) {
                connectionStartTime = SystemClock.elapsedRealtime();
                inCallConnected = true;
                callState = CallStatus.IN_CALL;
                audioRouter.setMode(AudioManager.MODE_IN_COMMUNICATION);
                stopRingtone();
                if (videoMode) {
                    AudioRouter.AudioDevice device = audioRouter.getSelectedAudioDevice();
                    if (device == AudioRouter.AudioDevice.NONE || device == AudioRouter.AudioDevice.SPEAKER_PHONE) {
                        // For video calls the speaker is turned on, on the main looper, when the
                        // selected device is NONE or already SPEAKER_PHONE; headsets and other
                        // devices are left alone.
                        new Handler(Looper.getMainLooper()).post(() -> enableSpeaker());
                    }
                }
                final UUID conversationId;
                if (callInfo != null) {
                    notificationCenter.updateCallNotification(this, callState, callInfo, !audioMuted, videoMode, videoBell);
                    conversationId = callInfo.getApplicationId();
                } else {
                    conversationId = null;
                }
                // The conversation service hears of the acceptance only if startCall already
                // returned the call descriptor.
                if (callStats != null && conversationId != null) {
                    evrorenManager.getConversationService().acceptCall(newOperationId(OP_ACCEPT_CALL), conversationId, callStats);
                }
                // The avatar thumbnail is fetched synchronously, and null when there is no avatar
                // id.
                Bitmap avatar = avatarId != null ? evrorenManager.getImageService().getImage(avatarId, ImageService.Kind.THUMBNAIL) : null;
                InCallInfo inCallInfo = new InCallInfo(contactId, avatar, null, callState, videoMode);
                notifier.setInCallInfo(inCallInfo);
            }
        }
        // The state is stored and broadcast on every change, including ones that changed nothing
        // above.
        this.connectionState = state;
        sendStateBroadcast("connectionState");
    }

    private void onConnected() {
        if (!connected) {
            connected = true;
        }
    }

    private void onDisconnected() {

        connected = false;
    }

    /**
     * Called from onEvrorenReady. updateCallProgress does nothing until this flag is set.
     */
    private void registerListeners() {
        listenersRegistered = true;
        // Observers are added only here; onDestroy removes them only if the manager reports ready.
        evrorenManager.getPeerConnectionService().addServiceObserver(peerObserver);
        evrorenManager.getConversationService().addServiceObserver(transportObserver);
    }

    private synchronized void onIncomingPeerCreated(UUID peerConnectionId) {
        // The flag lets only the first creation event act; duplicates are ignored.
        if ((operationFlags & OP_INCOMING_PEER_CONNECTION_CREATED) != 0) {
            return;
        }
        operationFlags |= OP_INCOMING_PEER_CONNECTION_CREATED;
        if (videoBell) {
            callState = CallStatus.INCOMING_VIDEO_CALL;
        }
        evrorenManager.getPeerConnectionService().initSources(this.peerConnectionId, localVideoEnabled, remoteVideoEnabled, eglContext, null, false);
        sendStateBroadcast("createIncomingCall");
    }

    private synchronized void onOutgoingPeerCreated(UUID peerConnectionId) {
        // The flag lets only the first creation event act, and storing the id here lets later
        // PeerObserver events for this connection pass their id check.
        if ((operationFlags & OP_PEER_CONNECTION_CREATED) != 0) {
            return;
        }
        operationFlags |= OP_PEER_CONNECTION_CREATED;
        this.peerConnectionId = peerConnectionId;
        // Video reception follows videoMode rather than remoteVideoEnabled.
        evrorenManager.getPeerConnectionService().initSources(this.peerConnectionId, localVideoEnabled, videoMode, eglContext, null, false);
        sendStateBroadcast("createOutgoingCall");
    }

    private void onOperationError(int operationId, BaseService.CopyResult errorCode, @Nullable String errorParameter) {
        // Errors after termination are ignored, and an offline error is ignored without stopping
        // the service.
        if (callState == CallStatus.TERMINATED) {
            return;
        }
        if (errorCode == BaseService.CopyResult.EVROREN_OFFLINE) {
            return;
        }
        if (errorCode == BaseService.CopyResult.ITEM_NOT_FOUND) {
            // ITEM_NOT_FOUND maps to CONTACT_NOT_FOUND for the call info request and
            // CONNECTION_NOT_FOUND for any other operation, then the service stops.
            sendErrorBroadcast(operationId == OP_UPDATE_CALL_INFO ? ErrorStatus.CONTACT_NOT_FOUND : ErrorStatus.CONNECTION_NOT_FOUND);
            executor.execute(this::stopCallService);
            return;
        }
        evrorenManager.error(LOG_TAG, "onError:\n operationId=" + operationId + "\n errorCode=" + errorCode + "\n errorParameter=" + errorParameter + "\n");
        sendErrorBroadcast(ErrorStatus.INTERNAL_ERROR);
        executor.execute(this::stopCallService);
    }

    private synchronized void finishCall(CallTerminateReason reason) {
        // A ringing incoming call ending for any reason but SUCCESS becomes a missed call
        // notification when its info is known.
        if ((callState == CallStatus.INCOMING_CALL || callState == CallStatus.INCOMING_VIDEO_CALL) && reason != CallTerminateReason.SUCCESS) {
            if (callInfo != null) {
                notificationCenter.missedCallNotification(callInfo, videoMode);
            }
        }
        // Once TERMINATED, later calls do nothing, so a local terminate followed by the peer's
        // onTerminatePeerConnection finishes the call only once.
        if (callState != CallStatus.TERMINATED) {
            callState = CallStatus.TERMINATED;
            notifier.setInCallInfo(null);
            this.terminateReason = reason;
            if (timeoutFuture != null) {
                timeoutFuture.cancel(false);
                timeoutFuture = null;
            }
            final UUID conversationId = callInfo != null ? callInfo.getApplicationId() : null;
            if (callStats != null && conversationId != null) {
                evrorenManager.getConversationService().terminateCall(newOperationId(OP_TERMINATE_CALL), conversationId, callStats, reason);
            }
            sendStateBroadcast("terminateCall");
            // Only the live instance schedules its own stop; any other instance still broadcasts
            // but stays up.
            if (sInstance != this) {
                return;
            }
            executor.execute(this::stopAfterTerminate);
        }
    }

    /**
     * Play the end ringtone before stopping the service when the call was connected.
     */
    private void stopAfterTerminate() {
        // A connected call plays the end tone once and stops 3 seconds later through
        // timeoutFuture; a call that never connected stops at once.
        if (inCallConnected) {
            stopRingtone();
            startRingtone(RingtoneType.RINGTONE_END);
            timeoutFuture = executor.schedule(this::stopCallService, 3L, TimeUnit.SECONDS);
        } else {
            stopCallService();
        }
    }

    private synchronized void stopCallService() {
        // Forces TERMINATED even when finishCall did not run, as for onIncomingTimeout; stopSelf
        // then leads to onDestroy.
        callState = CallStatus.TERMINATED;
        notifier.setInCallInfo(null);
        stopRingtone();
        stopForeground(true);
        if (notificationId > 0) {
            notificationCenter.cancelNotification(notificationId);
        }
        stopSelf();
    }

    private void sendErrorBroadcast(ErrorStatus errorStatus) {
        // Uses the same action as state broadcasts, with event error; listeners tell them apart by
        // the event extra, and ids are sent as serializable UUIDs rather than strings.
        Intent intent = new Intent("org.evroren.device.android.twinme.CallServiceMessage");
        intent.putExtra("event", "error");
        intent.putExtra("errorStatus", errorStatus);
        if (contactId != null) {
            intent.putExtra("contactId", contactId);
        }
        if (peerConnectionId != null) {
            intent.putExtra("peerConnectionId", peerConnectionId);
        }
        if (callState != null) {
            intent.putExtra("callState", callState);
        }
        sendBroadcast(intent);
    }

    private void sendStateBroadcast(String event) {
        Intent intent = new Intent("org.evroren.device.android.twinme.CallServiceMessage");
        intent.putExtra("event", event);
        intent.putExtra("speakerState", speakerOn);
        intent.putExtra("muteState", audioMuted);
        // False for every audio call because videoMode is false, even though localVideoEnabled
        // starts true there.
        intent.putExtra("hasCamera", videoMode && localVideoEnabled);
        intent.putExtra("remoteAudioMuteState", remoteAudioMuted);
        // Sent inverted: true means remote video is off.
        intent.putExtra("remoteVideoMuteState", !remoteVideoEnabled);
        if (contactId != null) {
            intent.putExtra("contactId", contactId);
        }
        if (peerConnectionId != null) {
            intent.putExtra("peerConnectionId", peerConnectionId);
        }
        if (callState != null) {
            intent.putExtra("callState", callState);
        }
        if (terminateReason != null) {
            intent.putExtra("terminateReason", terminateReason);
        }
        // connectionStartTime goes only with a known connection state; 0 there means the call has
        // not reached IN_CALL.
        if (connectionState != null) {
            intent.putExtra("connectionState", connectionState);
            intent.putExtra("connectionStartTime", connectionStartTime);
        }
        if (cameraFacing != null) {
            intent.putExtra("cameraState", cameraFacing);
            intent.putExtra("cameraMuteState", cameraMuted);
        }
        sendBroadcast(intent);
    }

    private void configureAudioRouter() {
        // Starts the router once per service, then unmutes the microphone and turns the
        // speakerphone off at each call start, matching speakerOn reset to false.
        if (audioRouter != null) {
            if (!audioRouter.isRunning()) {
                audioRouter.start((device, devices) -> onAudioDevicesChanged(device, devices));
            }
            audioRouter.setMicrophoneMute(false);
            audioRouter.setSpeakerphoneOn(false);
        }
    }

    private void onAudioDevicesChanged(AudioRouter.AudioDevice device, Set<AudioRouter.AudioDevice> devices) {
    }

    private void initVideoRenderers() {
        // Runs only for video calls and only once per service, because eglBase stays set until
        // onDestroy; both renderers share one EGL context, also passed to initSources.
        if (videoMode && eglBase == null) {
            eglBase = EglBase.create();
            eglContext = eglBase.getEglBaseContext();
            localRenderer = new SurfaceViewRenderer(this);
            remoteRenderer = new SurfaceViewRenderer(this);
            localRenderer.init(eglContext, null);
            remoteRenderer.init(eglContext, null);
        }
    }

    /**
     * Per-connection events are dropped unless their id matches peerConnectionId; creation and
     * error events are matched by request id instead, because the connection id may not be known
     * yet.
     */
    private class PeerObserver extends PeerConnectionService.DefaultServiceObserver {

        @Override
        public void onTerminatePeerConnection(@NonNull UUID peerConnectionId, @NonNull CallTerminateReason reason) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            finishCall(reason);
        }

        @Override
        public void onCreateOutgoingPeerConnection(long requestId, @NonNull UUID peerConnectionId) {
            synchronized (pendingOperations) {
                // Only a creation reply to a request registered here is handled.
                if (pendingOperations.remove(requestId) == null) {
                    return;
                }
            }

            onOutgoingPeerCreated(peerConnectionId);
        }

        @Override
        public void onCreateIncomingPeerConnection(long requestId, @NonNull UUID peerConnectionId) {
            synchronized (pendingOperations) {
                if (pendingOperations.remove(requestId) == null) {
                    return;
                }
            }

            onIncomingPeerCreated(peerConnectionId);
        }

        @Override
        public void onAddRemoteTrack(@NonNull UUID peerConnectionId, @NonNull MediaStreamTrack mediaStreamTrack) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            onRemoteVideoTrack(mediaStreamTrack);
        }

        @Override
        public void onCameraSwitchDone(boolean isFrontCamera) {

            // No id check: every camera switch reply is reported.
            onCameraSwitch(isFrontCamera);
        }

        @Override
        public void onPeerMute(@NonNull UUID peerConnectionId, boolean audioMuted, boolean cameraMuted) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            onPeerMuteChanged(audioMuted, cameraMuted);
        }

        @Override
        public void onChangeConnectionState(@NonNull UUID peerConnectionId, PeerConnectionService.ConnectionState state) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            onConnectionStateChanged(state);
        }

        @Override
        public void onUpdatePeerConnection(@NonNull UUID peerConnectionId, @Nullable String errorMessage) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            // Any update on this connection reruns updateCallProgress to try the next step.
            updateCallProgress();
        }

        @Override
        public void onAcceptPeerConnection(@NonNull UUID peerConnectionId) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            onPeerAccepted(peerConnectionId);
        }

        @Override
        public void onAddLocalVideoTrack(@NonNull UUID peerConnectionId, @NonNull RtpSender sender, @NonNull VideoTrack videoTrack) {
            if (!peerConnectionId.equals(CallService.this.peerConnectionId)) {
                return;
            }

            onLocalVideoTrack(sender, videoTrack);
        }

        @Override
        public void onError(long requestId, BaseService.CopyResult errorCode, @Nullable String errorParameter) {
            final Integer operation;
            synchronized (pendingOperations) {
                operation = pendingOperations.remove(requestId);
                if (operation == null) {
                    return;
                }
            }

            onOperationError(operation, errorCode, errorParameter);
        }
    }

    /**
     * Conversation service replies: a pushed or popped call descriptor completes
     * OP_CREATE_CALL_CONNECTION, and descriptor updates answer the accept and terminate requests.
     */
    private class TransportObserver extends ConversationService.ServiceObserver {

        @Override
        public void onPushDescriptor(long requestId, ConversationService.Conversation conversation, ConversationService.Descriptor descriptor) {
            final Integer operation;
            synchronized (pendingOperations) {
                operation = pendingOperations.remove(requestId);
                if (operation == null) {
                    return;
                }
            }

            if (operation == OP_CREATE_CALL_CONNECTION) {
                // The service lock is taken because callStats and operationFlags are also changed
                // by synchronized methods.
                synchronized (CallService.this) {
                    callStats = (ConversationService.CallDescriptor) descriptor;
                    operationFlags |= OP_CALL_CONNECTION_CREATED;
                    updateCallProgress();
                }
            }
        }

        @Override
        public void onPopDescriptor(long requestId, ConversationService.Conversation conversation, ConversationService.Descriptor descriptor) {
            final Integer operation;
            synchronized (pendingOperations) {
                operation = pendingOperations.remove(requestId);
                if (operation == null) {
                    return;
                }
            }

            if (operation == OP_CREATE_CALL_CONNECTION) {
                synchronized (CallService.this) {
                    callStats = (ConversationService.CallDescriptor) descriptor;
                    operationFlags |= OP_CALL_CONNECTION_CREATED;
                    updateCallProgress();
                }
            }
        }

        @Override
        public void onUpdateDescriptor(long requestId, ConversationService.Conversation conversation, ConversationService.Descriptor descriptor, ConversationService.UpdateType updateType) {
            final Integer operation;
            synchronized (pendingOperations) {
                operation = pendingOperations.remove(requestId);
                if (operation == null) {
                    return;
                }
            }

            if (operation == OP_ACCEPT_CALL) {
                operationFlags |= OP_CALL_ACCEPTED;
            }
            if (operation == OP_TERMINATE_CALL) {
                operationFlags |= OP_CALL_TERMINATED;
            }
        }
    }

    /**
     * Update some call progress after we obtained the callConnection info.
     * This method will create the call connection and the peer connection calling
     * the Evroren Conversation Manager and make the call request.
     */
    private void updateCallProgress() {

        // Execute the updateCallProgress once Evroren service is started.
        if (!listenersRegistered) {
            return;
        }

        // Both guards return silently, and the method runs again only when one of its callers
        // fires, such as call info, a peer update, an accept or a descriptor reply.
        if (!this.evrorenManager.isConnected()) {
            return;
        }

        // When we have the callConnection object, we must create the callConnection.
        if (this.callInfo != null && (this.operationFlags & OP_CREATE_CALL_CONNECTION) == 0) {

            // The flag is set before the ids are checked, so this step is attempted once per call
            // even if an id is missing.
            this.operationFlags |= OP_CREATE_CALL_CONNECTION;
            final UUID applicationId = this.callInfo.getApplicationId();
            final UUID connectionId = this.callInfo.getConnectionId();
            if (applicationId != null && connectionId != null) {
                final long requestId = newOperationId(OP_CREATE_CALL_CONNECTION);
                // The last argument is false only for an outgoing call.
                this.evrorenManager.getConversationService().startCall(requestId, applicationId, this.remoteTwincodeId,
                connectionId, this.contactId, this.videoMode, this.callState != CallStatus.OUTGOING_CALL);
            }
            // Stops after issuing the request; the following steps wait for the next call,
            // normally the descriptor reply in TransportObserver.
            return;
        }

        // We need the callConnection information to continue the operation.
        if ((this.operationFlags & OP_CREATE_CALL_CONNECTION) == 0) {
            return;
        }

        // An outgoing call creates its peer connection once, on the call after the call connection
        // request, without waiting for the descriptor reply.
        if (this.callState == CallStatus.OUTGOING_CALL) {
            this.evrorenManager.assertNotNull(LOG_TAG, this.remoteTwincodeId);

            if ((this.operationFlags & OP_CREATE_PEER_CONNECTION) == 0) {
                this.operationFlags |= OP_CREATE_PEER_CONNECTION;

                final String peerTwincodeOutboundId = this.remoteTwincodeId.toString();
                final PeerConnectionService.Offer media = new PeerConnectionService.Offer(true, videoMode, videoBell, false);
                final PeerConnectionService.OfferToReceive maxReceivedFrameSize = new PeerConnectionService.OfferToReceive(true, videoMode, false);
                final long requestId = this.newOperationId(OP_CREATE_PEER_CONNECTION);
                // AUDIO_CALL for audio, VIDEO_BELL for a video bell, VIDEO_CALL otherwise, all
                // with HIGH priority.
                PeerConnectionService.Notification offerToReceive = !videoMode
                                    ? new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.AUDIO_CALL)
                                    : (this.videoBell ? new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.VIDEO_BELL)
                                    : new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.VIDEO_CALL));
                this.evrorenManager.getPeerConnectionService().createOutgoingPeerConnection(requestId, peerTwincodeOutboundId, media, maxReceivedFrameSize, offerToReceive);
            }
        }

        // An accepted incoming call, or a ringing video bell before it is answered, accepts the
        // peer connection once.
        if (this.callState == CallStatus.ACCEPTED_INCOMING_CALL || (this.callState == CallStatus.INCOMING_CALL && this.videoBell)) {

            // We must obtain the media offered by the peer to accept the call.
            if ((this.operationFlags & OP_ACCEPT_PEER_CONNECTION) != 0) {
                return;
            }

            this.operationFlags |= OP_ACCEPT_PEER_CONNECTION;

            // The peer's own offer is reused when known; otherwise audio plus video per videoMode,
            // with the other options off.
            PeerConnectionService.Offer media = this.evrorenManager.getPeerConnectionService().getPeerOffer(this.peerConnectionId);
            if (media == null) {
                media = new PeerConnectionService.Offer(true, this.videoMode, false, false);
            }
            final PeerConnectionService.OfferToReceive maxReceivedFrameSize = new PeerConnectionService.OfferToReceive(true, this.videoMode, false);
            final long requestId = this.newOperationId(OP_ACCEPT_PEER_CONNECTION);
            this.evrorenManager.getPeerConnectionService().acceptPeerConnection(requestId, this.peerConnectionId, media, maxReceivedFrameSize);
        }
    }

    @Override
    public void onCreate() {
        // sInstance is set first so the static helpers see this service during the rest of setup.
        sInstance = this;
        notifier = TwinmeApplicationImpl.getInstance(this);
        this.evrorenManager = this.notifier.getTwinmeContext();
        this.notificationCenter = this.evrorenManager.getNotificationCenter();

        // On Android O and later a notification is posted straight away from pendingCall, before
        // any start command is handled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PendingCall call = pendingCall;
            if (call != null) {

                if (call.contact != null) {
                    boolean video = call.mode != PeerConnectionService.NotificationType.AUDIO_CALL;
                    boolean videoBell = call.mode == PeerConnectionService.NotificationType.VIDEO_BELL;
                    this.notificationId = notificationCenter.createIncomingCallNotification(this, call.contact, video, videoBell);
                } else {
                    notificationCenter.createStartNotification(this, call.mode);
                }
            }
        }

        //重置CallService内的成员变量
        this.connectionState = null;
        // A new instance has no call: callState null lets the first incoming or outgoing intent
        // start one.
        this.terminateReason = null;
        this.callState = null;
        this.connected = this.evrorenManager.isConnected();

        //获取音频服务
        this.audioRouter = AudioRouter.create(getApplicationContext());

        //获取振动器
        this.vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        //事件触发器
        this.serviceListener = new ServiceObserver();
        // Created here but registered only in registerListeners, once the manager is ready.
        this.peerObserver = new PeerObserver();
        this.transportObserver = new TransportObserver();

        //add observer to evrorenManager
        this.evrorenManager.addObserver(this.serviceListener);

        // Connect if we are not connected yet.
        if (!this.connected) {
            // The manager is asked to connect only when it is not connected yet.
            this.evrorenManager.connect();
        }
    }

    @Override
    public synchronized void onDestroy() {
        // Observers are removed only when Evroren is ready; they are added only in
        // onEvrorenReady.
        if (this.evrorenManager.isEvrorenReady()) {
            this.evrorenManager.getPeerConnectionService().removeServiceObserver(this.peerObserver);
            this.evrorenManager.getConversationService().removeServiceObserver(this.transportObserver);
        }
        this.evrorenManager.removeObserver(this.serviceListener);

        // Clearing the statics makes isCallInProgress return false and lets the create*Intent
        // helpers start a fresh service.
        pendingCall = null;

        sInstance = null;

        super.onDestroy();

        // The ringtone is stopped directly because the executor is shut down next and would not
        // run queued work.
        stopRingtone();

        // We are now dead.
        executor.shutdownNow();

        // Each renderer is detached from its parent view before release, since a screen may still
        // hold it.
        if (this.localRenderer != null) {
            if (this.localRenderer.getParent() != null) {
                ((ViewGroup) this.localRenderer.getParent()).removeView(this.localRenderer);
            }
            this.localRenderer.release();
            this.localRenderer = null;
        }

        if (this.remoteRenderer != null) {
            if (this.remoteRenderer.getParent() != null) {
                ((ViewGroup) this.remoteRenderer.getParent()).removeView(this.remoteRenderer);
            }
            this.remoteRenderer.release();
            this.remoteRenderer = null;
        }
        // EGL is released after the renderers that use its context.
        if (this.eglBase != null) {
            this.eglBase.release();
            this.eglContext = null;
            this.eglBase = null;
        }

        // The router is stopped only when it is running.
        if (this.audioRouter != null && this.audioRouter.isRunning()) {
            this.audioRouter.stop();
            this.audioRouter = null;
        }

        if (this.notificationHandle != null) {
            this.notificationHandle.cancel();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or one without an action is ignored.
        if (intent == null || intent.getAction() == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        // Handlers run on the thread that delivers start commands; several of them take the
        // service lock.
        switch (action) {
            case ACTION_INCOMING_CALL_NAME:
                startIncomingCall(intent);
                break;

            case ACTION_ACCEPT_CALL_NAME:
                acceptCall(intent);
                break;

            case ACTION_OUTGOING_CALL_NAME:
                startOutgoingCall(intent);
                break;

            case ACTION_CHECK_STATE_NAME:
                checkState(intent);
                break;

            case ACTION_AUDIO_MUTE_NAME:
                muteAudio(intent);
                break;

            case ACTION_CAMERA_MUTE_NAME:
                muteCamera(intent);
                break;

            case ACTION_SPEAKER_MODE_NAME:
                setSpeakerMode(intent);
                break;

            case ACTION_SWITCH_CAMERA_NAME:
                switchCamera(intent);
                break;

            case ACTION_TERMINATE_CALL_NAME:
                terminateCall(intent);
                break;

            case ACTION_START_NOTIFICATION_NAME:
                startNotification(intent);
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
