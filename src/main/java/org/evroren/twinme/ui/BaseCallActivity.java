/*
 * Runs the in-call screen: it works out from the launching intent and the call service's current
 * call whether the call is new or already under way, builds the views through the subclass, then
 * looks up the contact. Once the contact is known and canStartCall agrees, it sends the service an
 * outgoing-call intent. The service's broadcasts come back through a receiver that updates the
 * shared mute, speaker and peer fields before calling the subclass hooks. Button clicks go back to
 * the service as intents. The subclass must create every view field in setupViews, because
 * onCreate calls onCallStateChanged right after it.
 */
package org.evroren.twinme.ui;

import android.animation.AnimatorSet;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.util.Utils;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.utils.CallAnimationView;
import org.evroren.twinme.utils.CircularImageView;

import java.util.UUID;

import app.style.DesignConstants;
import app.twinme.core.models.CallConnection;
import app.util2.ActivityHost;
import call.CameraFacing;
import views.PulseView;

/**
 * The base of the in-call screen. It starts the call with the call
 * service, sends it the user's actions as intents and follows the service's broadcasts
 * org.evroren.device.android.twinme.CallServiceMessage; the screen lays out the views and reacts
 * to the state in applyIntentState, applyCameraState, refreshCallInfo and onCallStateChanged.
 */
public abstract class BaseCallActivity extends ActivityHost {

    /**
     * Scaled by the design height ratio and truncated to int. For example, a ratio of 1.5 gives
     * 180.
     */
    protected static final int ACTION_VIEW_HEIGHT = (int) (DesignConstants.HEIGHT_RATIO * 120);
    protected static final int ANSWER_VIEW_HEIGHT = (int) (DesignConstants.HEIGHT_RATIO * 160);
    /**
     * Not scaled by the ratio, unlike the two heights above.
     */
    protected static final int BUTTON_HEIGHT = 56;

    protected final int actionViewSize = ACTION_VIEW_HEIGHT;
    protected final int answerViewHeight = ANSWER_VIEW_HEIGHT;
    protected final int buttonHeight = BUTTON_HEIGHT;
    /**
     * The round background of the action buttons: translucent white.
     */
    protected Bitmap buttonColor;

    /**
     * Set from the intent or the service's current call in onCreate, then read by
     * onCallStateChanged and by the receiver's check for a terminated call. It is null when
     * neither source has a call.
     */
    @Nullable
    protected CallStatus currentCallState;
    protected boolean videoCall = false;
    protected boolean hasCamera = false;
    protected boolean speakerOn = false;
    protected boolean microMuted = false;
    protected boolean remoteAudioMuted = false;
    /**
     * Starts true and stays true until a broadcast carries remoteVideoMuteState.
     */
    protected boolean remoteVideoMuted = true;
    @Nullable
    protected CameraFacing cameraType;
    @Nullable
    protected CallConnection callSession;
    /**
     * The call's peer connection, from the service's broadcasts.
     */
    @Nullable
    protected UUID peerConnectionId;
    @Nullable
    protected String contactName;
    @Nullable
    protected Bitmap contactAvatar;
    /**
     * Becomes true on the UI thread only after the contact lookup in onCreate returns.
     */
    protected boolean serviceReady = false;
    @Nullable
    protected AnimatorSet pulseAnimatorSet;
    /**
     * Set when the call becomes active; it is a flag for subclasses and nothing here reads it.
     */
    protected boolean pulseAnimationStopped = false;

    protected ProgressBar progressBar;
    protected View backClickableView;
    protected View backgroundView;
    protected View callContentView;
    protected PulseView avatarView;
    @Nullable
    protected PulseView animatedView;
    protected CallAnimationView callAnimationView;
    protected TextView nameView;
    protected TextView messageView;
    protected TextView terminatedView;
    protected Chronometer chronometerView;
    protected View actionView;
    protected CircularImageView microMuteBackgroundView;
    protected ImageView microMuteImageView;
    protected CircularImageView speakerBackgroundView;
    protected ImageView speakerImageView;
    protected View answerCallView;
    protected View cancelViewContainer;
    protected View closeView;

    /**
     * Parsed from the launching intent. When it is null, no contact lookup runs and startCall
     * never sends an outgoing call.
     */
    @Nullable
    private UUID contactId;
    @Nullable
    private CallTerminateReason terminateReason;
    /**
     * Guards against starting the same outgoing call twice. It is also set in onCreate when the
     * screen opens on an existing call or with no call mode at all.
     */
    private boolean callStarted = false;
    @Nullable
    private BroadcastReceiver callServiceReceiver;

    //
    // Screen hooks
    //

    protected abstract void setupViews();

    protected abstract void applyIntentState(@NonNull Intent intent);

    protected abstract void applyCameraState(@NonNull Intent intent);

    /**
     * The call can start once the screen says so: permissions, the call info, the service.
     */
    protected abstract boolean canStartCall();

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // A single pixel with alpha 77 of 255, about 30 percent opaque white, that the views can
        // stretch as a button background.
        this.buttonColor = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        this.buttonColor.eraseColor(Color.argb(77, 255, 255, 255));

        Intent intent = getIntent();
        this.contactId = Utils.toUUID(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        CallStatus callMode = (CallStatus) intent.getSerializableExtra("org.evroren.device.android.twinme.CallMode");
        // Opened on a call already in progress (from the in-call view, a resumed screen or the
        // incoming call); a service left without a call, or with an ended one, is no call.
        final CallStatus currentCall = CallService.getCurrentCall();
        // An explicit call mode from the intent decides audio or video; without one, the service's
        // current call decides, and with neither the call is audio.
        this.videoCall = callMode != null ? callMode.isVideo() : currentCall != null && currentCall.isVideo();
        // Traced cases: an intent mode with no live call keeps that mode and leaves callStarted
        // false, so startCall can run. No intent mode, or a live non-terminated call, switches to
        // the service's call and marks it started. With neither, callMode ends up null and
        // callStarted true.
        if (callMode == null || (currentCall != null && !CallStatus.isTerminated(currentCall))) {
            callMode = currentCall;
            this.callStarted = true;
        }
        this.currentCallState = callMode;

        // Views must exist before onCallStateChanged, which sets their text and visibility.
        setupViews();
        if (callMode != null) {
            onCallStateChanged();
        }

        this.callServiceReceiver = new CallServiceReceiver();
        // Registered after setupViews, so a broadcast never reaches views that do not exist yet.
        // Not exported, so only broadcasts from this app arrive.
        ContextCompat.registerReceiver(this, this.callServiceReceiver,
                new IntentFilter("org.evroren.device.android.twinme.CallServiceMessage"), ContextCompat.RECEIVER_NOT_EXPORTED);

        if (this.contactId != null) {
            getServiceContext().getCallConnection(0, this.contactId, callConnection -> {
                // The thumbnail is loaded inside the callback, before switching to the UI thread,
                // so decoding happens off the main thread if the callback runs there.
                final Bitmap avatar = callConnection.getAvatarId() != null
                        ? getServiceContext().getImageService().getImage(callConnection.getAvatarId(), ImageService.Kind.THUMBNAIL) : null;
                runOnUiThread(() -> {
                    this.callSession = callConnection;
                    this.contactName = callConnection.getName();
                    // Falls back to the app's default avatar when the contact has none or its
                    // image is not found.
                    this.contactAvatar = avatar != null ? avatar : getAppState().getDefaultAvatar();
                    this.serviceReady = true;
                    refreshCallInfo();
                    // The outgoing call starts only here, after the contact is known; startCall's
                    // own guards still apply.
                    if (canStartCall()) {
                        startCall();
                    }
                });
            });
        }
        // Asks the service to report its state; the answer comes back as a broadcast to the
        // receiver registered above.
        sendAction("checkState", null);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent returns the new one; the contact and call mode
        // parsed in onCreate are not read again.
        setIntent(intent);
        sendAction("checkState", null);
    }

    @Override
    protected void onDestroy() {

        // Unregistered before super.onDestroy, and set to null so a second call does nothing.
        if (this.callServiceReceiver != null) {
            unregisterReceiver(this.callServiceReceiver);
            this.callServiceReceiver = null;
        }
        super.onDestroy();
    }

    //
    // Call actions
    //

    /**
     * An outgoing call is started once; an incoming one is answered with the accept button.
     */
    protected void startCall() {

        // Skips incoming calls, which are answered through AcceptCallListener, and calls with no
        // contact or no state. The flag is set before the intent goes out, so a second call
        // returns early.
        if (this.callStarted || this.contactId == null || this.currentCallState == null || CallStatus.isIncoming(this.currentCallState)) {
            return;
        }
        this.callStarted = true;

        Intent intent = new Intent(this, CallService.class);
        intent.setAction("outgoingCall");
        intent.putExtra("contactId", this.contactId.toString());
        intent.putExtra("videoMode", this.videoCall);
        // The bell flag is true only for the OUTGOING_VIDEO_BELL state.
        intent.putExtra("videoBell", this.currentCallState == CallStatus.OUTGOING_VIDEO_BELL);
        startService(intent);
    }

    protected void terminateCall(@NonNull CallTerminateReason reason, boolean finish) {

        Intent intent = new Intent(this, CallService.class);
        intent.setAction("terminateCall");
        intent.putExtra("terminateReason", reason);
        // The service gets the reason before the screen closes, so the call ends even when finish
        // is requested.
        startService(intent);

        if (finish) {
            finish();
        }
    }

    /**
     * The micro button: toggles the microphone.
     */
    protected void toggleMicroMute() {

        // The local flag flips first and the service is told the new value. A later broadcast with
        // muteState overwrites the flag but does not redraw this icon.
        this.microMuted = !this.microMuted;
        Intent intent = new Intent(this, CallService.class);
        intent.setAction("audioMute");
        intent.putExtra("audioMute", this.microMuted);
        startService(intent);
        this.microMuteImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                this.microMuted ? R.drawable.audio_off : R.drawable.audio_on, null));
    }

    /**
     * The speaker button: toggles the loud speaker.
     */
    protected void toggleSpeaker() {

        // Only the flag and the service change here; no icon is redrawn in this method.
        this.speakerOn = !this.speakerOn;
        Intent intent = new Intent(this, CallService.class);
        intent.setAction("speakerMode");
        intent.putExtra("audioSpeaker", this.speakerOn);
        startService(intent);
    }

    /**
     * Called once the contact lookup has filled contactName, contactAvatar and callSession; it
     * does nothing unless a screen overrides it.
     */
    protected void refreshCallInfo() {
    }

    /**
     * Shows the buttons of the state: answer/decline while ringing in, cancel while ringing out,
     * the action bar and the chronometer once connected, the end message once terminated.
     */
    protected void onCallStateChanged() {

        CallStatus state = this.currentCallState;
        // Only these two states count as ringing in. Other incoming states fall through to the
        // accepted or pending checks below.
        boolean incoming = state == CallStatus.INCOMING_CALL || state == CallStatus.INCOMING_VIDEO_CALL;
        if (incoming) {
            this.messageView.setText(this.videoCall ? R.string.application_incoming_video_call : R.string.application_incoming_call);
        } else if (CallStatus.isAccepted(state)) {
            this.messageView.setText(R.string.connecting_message);
        } else if (CallStatus.isPending(state)) {
            this.messageView.setText(R.string.application_outgoing_call);
        }
        this.answerCallView.setVisibility(incoming ? View.VISIBLE : View.GONE);
        // For example, an outgoing call still pending shows cancel, while an incoming one shows
        // answer instead.
        this.cancelViewContainer.setVisibility(!incoming && CallStatus.isPending(state) ? View.VISIBLE : View.GONE);
        this.actionView.setVisibility(CallStatus.isInCall(state) ? View.VISIBLE : View.GONE);
        this.terminatedView.setVisibility(CallStatus.isTerminated(state) ? View.VISIBLE : View.GONE);
        // An active call hides the ringing message and starts the chronometer; a terminated one
        // stops it and shows why the call ended.
        if (CallStatus.isActive(state)) {
            this.pulseAnimationStopped = true;
            this.messageView.setVisibility(View.GONE);
            this.chronometerView.setVisibility(View.VISIBLE);
            this.chronometerView.start();
        } else if (CallStatus.isTerminated(state)) {
            this.chronometerView.stop();
            this.terminatedView.setText(getTerminateMessage());
        }
    }

    /**
     * Why the call ended, said of the peer as the call's history says it.
     */
    @NonNull
    private String getTerminateMessage() {

        // An unknown name becomes an empty string, so the name placeholders still get an argument.
        final String name = this.contactName != null ? this.contactName : "";
        if (this.terminateReason == null) {
            return getString(R.string.call_result_default);
        }
        switch (this.terminateReason) {
            case BUSY:
                return getString(R.string.call_item_busy, name);

            case DECLINE:
                return getString(R.string.call_item_declined, name);

            case CANCEL:
                return getString(R.string.call_item_canceled, name);

            case TIMEOUT:
                return getString(R.string.call_item_timeout, name);

            case NOT_AUTHORIZED:
                // This message takes no name argument, unlike the cases above.
                return getString(R.string.call_item_not_authorized);

            default:
                return getString(R.string.call_result_default);
        }
    }

    protected void handleBack() {

        // Closes the screen without sending anything to the call service.
        finish();
    }

    public void onOperationError(@NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {

        // Clicking the error closes the screen.
        handleError(errorCode, errorParameter, this::finish);
    }

    protected void handleError(@NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter, @Nullable Runnable onClick) {

        // The error code is shown by its toString inside parentheses after the generic message;
        // errorParameter is not shown.
        showError(getString(R.string.application_error) + " (" + errorCode + ")", onClick);
    }

    private void sendAction(@NonNull String action, @Nullable Intent extras) {

        // A given intent is reused as it is, so its class and action are overwritten and only its
        // extras count.
        Intent intent = extras != null ? extras : new Intent();
        intent.setClass(this, CallService.class);
        intent.setAction(action);
        startService(intent);
    }

    //
    // Buttons
    //

    public class AcceptCallListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Answering goes to the service only; the screen stays open and waits for the state
            // broadcast.
            sendAction("acceptCall", null);
        }
    }

    public class DeclineCallListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            terminateCall(CallTerminateReason.DECLINE, true);
        }
    }

    public class CancelCallListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            terminateCall(CallTerminateReason.CANCEL, true);
        }
    }

    public class HangupCallListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Ending a connected call sends SUCCESS as the reason and closes the screen.
            terminateCall(CallTerminateReason.SUCCESS, true);
        }
    }

    /**
     * The call service's state events go to applyIntentState, camera events to applyCameraState;
     * a terminated call closes the screen after 3 s.
     */
    private class CallServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String event = intent.getStringExtra("event");
            if (event == null) {
                // Broadcasts with no event are ignored, including their other extras.
                return;
            }
            if (intent.hasExtra("peerConnectionId")) {
                // Any event carrying this extra updates the id, whatever its type.
                peerConnectionId = (UUID) intent.getSerializableExtra("peerConnectionId");
            }
            switch (event) {
                case "cameraSwitch":
                case "cameraUpdate":
                    applyCameraState(intent);
                    break;

                case "error":
                    onOperationError(BaseService.CopyResult.LIBRARY_ERROR, null);
                    break;

                default:
                    // Each flag keeps its current value when the broadcast lacks its extra, so
                    // partial updates do not reset the others.
                    speakerOn = intent.getBooleanExtra("speakerState", speakerOn);
                    microMuted = intent.getBooleanExtra("muteState", microMuted);
                    remoteAudioMuted = intent.getBooleanExtra("remoteAudioMuteState", remoteAudioMuted);
                    remoteVideoMuted = intent.getBooleanExtra("remoteVideoMuteState", remoteVideoMuted);
                    if (intent.hasExtra("terminateReason")) {
                        // Kept only when present, so a later broadcast without it does not erase
                        // the reason shown in getTerminateMessage.
                        terminateReason = (CallTerminateReason) intent.getSerializableExtra("terminateReason");
                    }
                    // The hook runs after the shared flags and the reason are updated, so it sees
                    // the new values; the terminated check below reads currentCallState after it.
                    applyIntentState(intent);
                    if (CallStatus.isTerminated(currentCallState)) {
                        // Posted on the chronometer view, so the close runs on the UI thread 3000
                        // ms later while the end message stays visible.
                        chronometerView.postDelayed(BaseCallActivity.this::finish, 3000);
                    }
                    break;
            }
        }
    }
}
