/*
 * Runs the call screen: it turns call-state, camera and permission events into view changes and
 * moves two WebRTC renderers between a full-screen frame and a small draggable preview. Intent
 * handlers, state callbacks and layout passes all funnel into refreshCallUi and
 * updateLocalViewVisibility, which read shared flags such as cameraMuted, remoteVideoMuted,
 * localVideoSwapped and currentCallState. setupViews must finish before any handler does work,
 * because each of them returns early until viewsReady is set. Controls auto-hide through one
 * delayed task on uiHandler. Touch handlers drive the zoom value, drag and snap the preview to a
 * corner, and swap the two videos.
 */
package org.evroren.twinme.ui.callActivity;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.BaseService;
import org.evroren.twinme.calls.CallRenderers;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.calls.CallStatus;
import call.CameraFacing;
import org.evroren.twinme.ui.BaseCallActivity;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.PercentFrameLayout;
import org.evroren.twinme.utils.SeekBar;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import app.style.BitmapConfig;
import app.style.DesignConstants;
import views.PulseView;

import app.util2.ActivityHost;

/**
 * Registers itself as a global-layout listener on two views in setupViews, so onGlobalLayout runs
 * on layout passes and carries the first-layout permission request and the pulse animation start.
 */
public class CallActivity extends BaseCallActivity
        implements ViewTreeObserver.OnGlobalLayoutListener {

    public CallActivity() {

        super();

    }

    //
    // Override Activity methods
    //

    @Override
    protected void applyIntentState(@NonNull Intent intent) {

        // Views are looked up in setupViews, so before viewsReady is set every field used below
        // may still be null and the intent is ignored.
        if (!this.viewsReady) {

            return;
        }

        hasCamera = intent.getBooleanExtra("hasCamera", false);
        CallStatus callState = (CallStatus) intent.getSerializableExtra("callState");

        // A new state is taken only if it is non-null and differs from the current one; when
        // isConnected holds for the current state and isPending for the new one, the update is
        // dropped, so a late pending state cannot pull a connected call back.
        if (callState != null && callState != this.currentCallState
                && (!CallStatus.isConnected(this.currentCallState) || !CallStatus.isPending(callState))) {

            this.currentCallState = callState;

            // videoCall is set before onCallStateChanged so that handler and the refresh it
            // triggers see the new call type.
            this.videoCall = callState.isVideo();
            onCallStateChanged();
        }

        // A missing extra reads as false, so an intent without it turns a muted camera back on
        // here.
        boolean cameraMuteState = intent.getBooleanExtra("cameraMuteState", false);
        if (cameraMuteState != cameraMuted) {
            cameraMuted = cameraMuteState;
            if (cameraMuteState) {

                cameraMuteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.video_mute_action_on, null));

            } else {

                cameraMuteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.video_mute_action_off, null));
            }
        }

        // Runs on every intent, even when neither the state nor the camera flag changed, so remote
        // mute and speaker changes also reach the screen.
        refreshCallUi();
    }

    /**
     * Does nothing unless views are ready and the call is active. Picks avatar mode or video mode
     * from remoteVideoMuted, sizes the action bar, then attaches each renderer from CallService
     * once, guarded by its field still being null. If the service has no renderers yet it returns
     * before updateLocalViewVisibility.
     */
    protected void refreshCallUi() {

        if (this.viewsReady && CallStatus.isActive(currentCallState)) {

            // The remote party's audio-mute badge follows whichever frame shows the remote video:
            // when swapped, localAudioMuteImage, which is dragged along with the small preview,
            // carries it; otherwise remoteAudioMuteImage does.
            if (localVideoSwapped && !remoteVideoMuted) {

                remoteAudioMuteImage.setVisibility(View.GONE);
                if (!remoteAudioMuted) {

                    localAudioMuteImage.setVisibility(View.GONE);

                } else {

                    localAudioMuteImage.setVisibility(View.VISIBLE);
                }
            } else {

                localAudioMuteImage.setVisibility(View.GONE);
                if (remoteAudioMuted) {

                    remoteAudioMuteImage.setVisibility(View.VISIBLE);

                } else {

                    remoteAudioMuteImage.setVisibility(View.GONE);
                }
            }

            if (!speakerOn) {

                speakerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loud_speaker_action_call_off, null));

            } else {

                speakerImageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.loud_speaker_action_call_on, null));
            }

            // With no remote video the avatar, name, timer and background are shown and the
            // controls stay up, since setControlsVisible forces them visible while
            // remoteVideoMuted is set.
            if (remoteVideoMuted) {

                remoteVideoLayout.setVisibility(View.GONE);
                if (this.avatarView != null) {

                    this.avatarView.setVisibility(View.VISIBLE);
                }

                this.menuView.setVisibility(View.VISIBLE);

                this.nameView.setVisibility(View.VISIBLE);
                this.chronometerView.setVisibility(View.VISIBLE);
                this.backgroundView.setVisibility(View.VISIBLE);
                this.callContentView.setVisibility(View.VISIBLE);

                // The animated view is switched only when it changes, so repeated refreshes do not
                // restart the running animation.
                if (this.animatedView != this.avatarView) {
                    if (this.animatedView != null) {

                        this.animatedView.clearAnimation();
                    }
                    this.animatedView = this.avatarView;
                    this.avatarView.startAnimating();
                }

                // Zoom controls use the theme text color over the plain background and white over
                // live video.
                zoomInButton.setTextColor(DesignConstants.TEXT_COLOR);
                zoomOutButton.setTextColor(DesignConstants.TEXT_COLOR);
                zoomSeekBar.setColor(DesignConstants.TEXT_COLOR);

                setControlsVisible(true);

            } else {

                remoteVideoLayout.setVisibility(View.VISIBLE);
                if (this.avatarView != null) {

                    this.avatarView.setVisibility(View.GONE);
                }

                // Each refresh in video mode re-arms the 4 second hide timer.
                scheduleHideControls();

                this.nameView.setVisibility(View.GONE);
                this.chronometerView.setVisibility(View.GONE);
                this.backgroundView.setVisibility(View.GONE);
                this.callContentView.setVisibility(View.GONE);

                if (this.animatedView != this.pulseView) {
                    if (this.animatedView != null) {

                        this.animatedView.clearAnimation();
                    }
                    this.animatedView = this.pulseView;
                    this.pulseView.startAnimating();
                }

                zoomInButton.setTextColor(Color.WHITE);
                zoomOutButton.setTextColor(Color.WHITE);
                zoomSeekBar.setColor(Color.WHITE);
            }

            // The action bar is sized for four buttons with the camera on and three with it off,
            // as the switch-camera button is hidden; for an actionViewSize of 100 that is 400 or
            // 300 wide.
            if (!cameraMuted) {

                this.switchCameraView.setVisibility(View.VISIBLE);

                this.zoomView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams layoutParams = this.actionView.getLayoutParams();
                layoutParams.height = actionViewSize;
                layoutParams.width = actionViewSize * 4;

            } else {

                this.switchCameraView.setVisibility(View.GONE);

                this.zoomView.setVisibility(View.GONE);
                ViewGroup.LayoutParams layoutParams = this.actionView.getLayoutParams();
                layoutParams.height = actionViewSize;
                layoutParams.width = actionViewSize * 3;
            }
            CallRenderers renderers = CallService.getRenderers();
            // Without renderers nothing can be attached, and the preview visibility is left as it
            // was.
            if (renderers == null) {
                return;
            }
            SurfaceViewRenderer renderer = renderers.getRemoteRenderer();
            // The renderer from getRemoteRenderer is stored in localRenderer and fills the
            // full-screen frame; it is attached only once and only while remote video is on.
            if (renderer != null && !remoteVideoMuted && this.localRenderer == null) {
                this.localRenderer = renderer;
                // A View can have only one parent, and addView throws if it already has one, so
                // the renderer is detached from any earlier frame first.
                if (renderer.getParent() != null) {
                    ((ViewGroup) renderer.getParent()).removeView(renderer);
                }
                this.remoteVideoLayout.setPosition(0, 0, 100, 100);
                this.localRenderer.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                this.remoteVideoLayout.addView(renderer);
                this.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                this.localRenderer.setEnableHardwareScaler(true);
                this.localRenderer.setMirror(false);
                this.localRenderer.requestLayout();
                this.remoteVideoLayout.requestLayout();
            }

            renderer = renderers.getLocalRenderer();
            // The renderer from getLocalRenderer is stored in remoteRenderer and goes into the
            // small preview, mirrored, and only while the camera is on.
            if (renderer != null && !cameraMuted && this.remoteRenderer == null) {
                this.remoteRenderer = renderer;
                if (renderer.getParent() != null) {
                    ((ViewGroup) renderer.getParent()).removeView(renderer);
                }
                this.localVideoLayout.setPosition(70, 2, 25, 19);

                this.remoteRenderer.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                this.remoteRenderer.setMirror(true);
                // Both SurfaceView z-order flags put this surface above the full-screen video
                // surface; without them the preview could be drawn underneath it.
                this.remoteRenderer.setZOrderMediaOverlay(true);
                this.remoteRenderer.setZOrderOnTop(true);
                this.localVideoView.addView(this.remoteRenderer);

                this.remoteRenderer.setZOrderOnTop(true);
                this.remoteRenderer.setZOrderMediaOverlay(true);
                this.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                this.remoteRenderer.setEnableHardwareScaler(true);
                this.remoteRenderer.setMirror(true);
                this.remoteRenderer.requestLayout();

                // Same resync as onGlobalLayout: when the preview's size differs from the last
                // recorded one, the pulse view is fitted to it and any drag offset on the preview
                // is cleared.
                if (lastLayoutWidth != localVideoView.getWidth() ||
                        lastLayoutHeight != localVideoView.getHeight()) {

                    pulseView.setX(0);
                    pulseView.setY(0);
                    pulseView.setTargetBounds(
                            localVideoView.getLeft(),
                            localVideoView.getTop(),
                            localVideoView.getWidth(),
                            localVideoView.getHeight());

                    lastLayoutWidth = localVideoView.getWidth();
                    lastLayoutHeight = localVideoView.getHeight();
                    // setX(getLeft()) and setY(getTop()) put the view back at its laid-out
                    // position, dropping translation left by an earlier drag.
                    localVideoView.setX(localVideoView.getLeft());
                    localVideoView.setY(localVideoView.getTop());
                }
            }

            // Shows or hides the preview, its renderer and the pulse view from the flags just
            // applied.
            updateLocalViewVisibility();
        }
    }

    /**
     * Reacts to a camera switch: zoom goes back to 0 in both the field and the seek bar, and the
     * preview is mirrored only for the front camera; a missing extra yields null and turns
     * mirroring off.
     */
    @Override
    protected void applyCameraState(@NonNull Intent intent) {

        if (!this.viewsReady) {

            return;
        }

        this.cameraType = (CameraFacing) intent.getSerializableExtra("cameraState");
        this.zoomValue = 0;
        zoomSeekBar.setZoomValue(0);
        zoomSeekBar.updateZoom();
        if (this.remoteRenderer != null) {
            this.remoteRenderer.setMirror(this.cameraType == CameraFacing.FRONT);
        }
    }

    /**
     * Both CAMERA and RECORD_AUDIO must appear in the array for the call to go on; an empty array,
     * or one lacking either item, ends the call as NOT_AUTHORIZED and shows an alert whose confirm
     * button closes the activity.
     */
    @Override
    public void onRequestPermissionsResult(@NonNull ActivityHost.ActionItem[] requiredPermissions) {

        boolean camera = false;
        boolean mic = false;
        for (ActivityHost.ActionItem requiredPermission : requiredPermissions) {

            switch (requiredPermission) {
                case CAMERA:
                    camera = true;
                    break;

                case RECORD_AUDIO:
                    mic = true;
                    break;

                default:
                    break;
            }
        }
        if (camera && mic) {
            this.permissionsGranted = true;
            // canStartCall also needs the service ready, the activity resumed and a callable
            // session; otherwise no call starts from here.
            if (canStartCall()) {

                startCall();
            }
        } else {

            terminateCall(CallTerminateReason.NOT_AUTHORIZED, false);
            showAlert(getString(R.string.application_denied_permissions), 0,
                    new ActivityHost.DialogCallback(R.string.application_ok) {

                        @Override
                        public void onConfirm() {

                            CallActivity.this.finish();
                        }
                    });
        }
    }

    /**
     * The timer and the running animation stop for every error. ITEM_NOT_FOUND then returns
     * without handleError, so that case does not close the activity from here; other codes go to
     * handleError with finish as the follow-up.
     */
    @Override
    public void onOperationError(@NonNull BaseService.CopyResult errorCode, String errorParameter) {

        this.chronometerView.stop();
        if (this.animatedView != null) {
            this.animatedView.clearAnimation();
        }

        if (errorCode == BaseService.CopyResult.ITEM_NOT_FOUND) {
            return;
        }

        handleError(errorCode, null, this::finish);
    }

    /**
     * Re-arms the hide timer so visible controls stay up for 4 seconds after the last button
     * press.
     */
    @Override
    protected void toggleMicroMute() {

        super.toggleMicroMute();

        if (this.controlsVisible) {

            scheduleHideControls();
        }
    }

    /**
     * Same timer re-arm as toggleMicroMute after the base class flips the speaker.
     */
    @Override
    protected void toggleSpeaker() {

        super.toggleSpeaker();

        if (this.controlsVisible) {

            scheduleHideControls();
        }
    }

    /**
     * Refreshes name, avatar and video widgets after the base class does its part; it needs ready
     * views and a session.
     */
    @Override
    protected void refreshCallInfo() {

        super.refreshCallInfo();

        if (!this.viewsReady || this.callSession == null) {

            return;
        }

        boolean active = CallStatus.isActive(currentCallState);
        // The contact avatar is set only before the call is active, and not in IN_VIDEO_BELL.
        if (this.currentCallState != CallStatus.IN_VIDEO_BELL && !active && this.contactAvatar != null && this.avatarView != null) {

            this.avatarView.setImageBitmap(this.contactAvatar);
        }
        if (!active) {

            this.messageView.setVisibility(View.VISIBLE);
            this.nameView.setVisibility(View.VISIBLE);
        }
        if (this.contactName != null) {

            this.nameView.setText(this.contactName);
        }

        this.callContentView.setVisibility(View.VISIBLE);

        // An audio-only session hides the preview and pulse; for a video session the pulse is
        // started here, but updateLocalViewVisibility below hides it again unless the camera is on
        // and a preview renderer is attached.
        if (this.callSession.isAudioOnly()) {

            this.localVideoLayout.setVisibility(View.GONE);
            this.pulseView.setVisibility(View.GONE);

        } else {

            this.pulseView.setVisibility(View.VISIBLE);
            this.pulseView.startAnimating();
        }

        updateLocalViewVisibility();
    }

    /**
     * Applies a new currentCallState: the four call states unlock rotation and refresh the UI,
     * TERMINATED clears the video widgets, and other states change nothing here.
     */
    @Override
    protected void onCallStateChanged() {

        if (!this.viewsReady) {

            return;
        }

        super.onCallStateChanged();

        switch (this.currentCallState) {

            case INCOMING_VIDEO_CALL:
            case IN_VIDEO_BELL:
            case IN_CALL:
            case IN_VIDEO_CALL:

                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                if (CallStatus.isActive(currentCallState)) {

                    setControlsVisible(true);
                }

                // IN_CALL marks the camera muted and updates its icon locally; no cameraMute
                // intent is sent to the service from this path.
                if (currentCallState == CallStatus.IN_CALL) {
                    cameraMuted = true;
                    cameraMuteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.video_mute_action_on, null));
                }

                refreshCallUi();
                break;

            case TERMINATED:

                this.pulseView.setVisibility(View.GONE);

                // If remoteVideoMuted is set, setControlsVisible keeps the controls visible even
                // here.
                setControlsVisible(false);
                this.backgroundView.setVisibility(View.VISIBLE);
                this.callContentView.setVisibility(View.VISIBLE);
                break;

            default:

                break;
        }
    }

    /**
     * Moves the preview to its corner for the new orientation and recomputes the snap margins with
     * the axes swapped. Each margin is 5% of DISPLAY_WIDTH (W - (0.7W + 0.25W)) on one axis and 2%
     * of DISPLAY_HEIGHT on the other; with W = 1080 and H = 1920 that is 54 and 38.4.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {

        super.onConfigurationChanged(config);

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape uses the portrait position arguments with each pair swapped.
            this.localVideoLayout.setPosition(2, 70, 19, 25);

            this.edgeMarginY = (float) (DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.7 + DesignConstants.DISPLAY_WIDTH * 0.25));
            this.edgeMarginX = (float) (DesignConstants.DISPLAY_HEIGHT * 2f / 100.0);

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {

            this.localVideoLayout.setPosition(70, 2, 25, 19);

            this.edgeMarginX = (float) (DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.7 + DesignConstants.DISPLAY_WIDTH * 0.25));
            this.edgeMarginY = (float) (DesignConstants.DISPLAY_HEIGHT * 2f / 100.0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getIntent();
        super.onCreate(savedInstanceState);
    }

    /**
     * Three jobs on a layout pass: resync the pulse bounds with the preview size, run the
     * permission request once, and start the avatar pulse when its conditions first hold.
     */
    @Override
    public void onGlobalLayout() {

        // Runs only once a preview renderer is attached and the preview's size has changed since
        // the last recorded pass.
        if (this.remoteRenderer != null &&
                (lastLayoutWidth != localVideoView.getWidth() ||
                        lastLayoutHeight != localVideoView.getHeight())) {

            lastLayoutWidth = localVideoView.getWidth();
            lastLayoutHeight = localVideoView.getHeight();

            pulseView.setX(0);
            pulseView.setY(0);
            pulseView.setTargetBounds(
                    localVideoView.getLeft(),
                    localVideoView.getTop(),
                    localVideoView.getWidth(),
                    localVideoView.getHeight());

            localVideoView.setX(localVideoView.getLeft());
            localVideoView.setY(localVideoView.getTop());
        }

        // The permission check runs on the first layout pass only. A refusal is then handled in
        // onRequestPermissionsResult.
        if (!this.permissionRequested) {
            this.permissionRequested = true;

            // When requestPermissions returns true the call can start right away through the same
            // canStartCall check as onRequestPermissionsResult.
            if (requestPermissions(new ActivityHost.ActionItem[] {ActivityHost.ActionItem.CAMERA, ActivityHost.ActionItem.RECORD_AUDIO})) {

                this.permissionsGranted = true;
                if (canStartCall()) {

                    startCall();
                }
            }
        }

        // pulseAnimatorSet stays non-null after the first start, so this branch starts the pulse
        // at most once, and only while the call is not yet active and the service is ready.
        if (this.callAnimationView != null && this.avatarView != null && this.pulseAnimatorSet == null
                && !this.pulseAnimationStopped && this.serviceReady
                && !CallStatus.isActive(currentCallState)) {

            startPulseAnimation();
            this.callAnimationView.start();
        }
    }

    /**
     * Builds every view and listener and sets viewsReady last, so the intent and state handlers
     * only act once all fields below are set.
     */
    @Override
    @SuppressLint({"InlinedApi", "ClickableViewAccessibility"})
    protected void setupViews() {

        Window window = getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // These window flags let the call screen turn the display on, show over the lock screen
        // and keep the screen on.
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        window.setAttributes(params);

        // Colors must be set up before the layout is inflated and before any DesignConstants color
        // below is read.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.call_activity);

        this.progressBar = findViewById(R.id.call_activity_progress_bar);

        this.backClickableView = findViewById(R.id.call_activity_back_clickable_view);
        this.backClickableView.setOnClickListener(this::onBackClick);

        this.backgroundView = findViewById(R.id.call_activity_background_view);
        this.backgroundView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        this.remoteVideoLayout = findViewById(R.id.call_activity_remote_video_layout);
        this.remoteVideoLayout.setPosition(0, 0, 100, 100);
        // Touches on the full-screen video feed both detectors: single taps bring the controls
        // back and pinches change the zoom.
        this.zoomTapDetector = new GestureDetector(this, new ControlsTapListener());
        this.scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
        this.remoteVideoLayout.setOnTouchListener(this::onRemoteVideoTouch);

        this.localVideoLayout = findViewById(R.id.call_activity_local_video_layout);
        this.localVideoLayout.setPosition(70, 2, 25, 19);

        this.localVideoView = findViewById(R.id.call_activity_local_video_view);
        // The same portrait margins as in onConfigurationChanged, used until an orientation change
        // recomputes them.
        this.edgeMarginX = (float) (DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.7 + DesignConstants.DISPLAY_WIDTH * 0.25));
        this.edgeMarginY = (float) (DesignConstants.DISPLAY_HEIGHT * 2f / 100.0);
        // The preview's own detector recognizes taps that swap the two videos; dragging is handled
        // in onLocalVideoTouch.
        this.tapDetector = new GestureDetector(this, new SingleTapListener());
        this.localVideoView.setOnTouchListener(this::onLocalVideoTouch);

        // The pulse view is created in code, added to the root layout and kept hidden until the
        // preview is shown.
        this.pulseView = new PulseView(getBaseContext());
        this.pulseView.setVisibility(View.GONE);

        RelativeLayout fullView = findViewById(R.id.call_activity_view);
        fullView.addView(pulseView);

        this.localVideoLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        this.callContentView = findViewById(R.id.call_activity_content_view);

        this.avatarView = findViewById(R.id.call_activity_avatar_view);

        this.callAnimationView = findViewById(R.id.call_activity_animation_view);
        this.callAnimationView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        this.nameView = findViewById(R.id.call_activity_name_view);
        this.nameView.setTypeface(DesignConstants.NAME_FONT.typeface);
        this.nameView.setTextColor(DesignConstants.CALL_TEXT_COLOR);
        this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.NAME_FONT.size);

        this.messageView = findViewById(R.id.call_activity_message_view);
        this.messageView.setTypeface(DesignConstants.MESSAGE_FONT.typeface);
        this.messageView.setTextColor(DesignConstants.CALL_TEXT_COLOR);
        this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.MESSAGE_FONT.size);

        this.chronometerView = findViewById(R.id.call_activity_chronometer_view);
        this.chronometerView.setTypeface(DesignConstants.MESSAGE_FONT.typeface);
        this.chronometerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.MESSAGE_FONT.size);
        this.chronometerView.setTextColor(DesignConstants.CALL_TEXT_COLOR);

        this.menuView = findViewById(R.id.call_activity_menu_view);
        // The menu is 750 by 250 design units scaled by the display ratios, centered at the bottom
        // with a scaled margin of 46.
        PercentRelativeLayout.LayoutParams layoutParams = new PercentRelativeLayout.LayoutParams((int) (DesignConstants.WIDTH_RATIO * 750), (int) (DesignConstants.HEIGHT_RATIO * 250));
        layoutParams.bottomMargin = (int) (DesignConstants.HEIGHT_RATIO * 46);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.menuView.setLayoutParams(layoutParams);
        this.menuView.bringToFront();

        this.actionView = findViewById(R.id.call_activity_action_view);
        ViewGroup.LayoutParams linearParams = this.actionView.getLayoutParams();
        // Starts sized for four buttons; refreshCallUi narrows it to three when the camera is
        // muted.
        linearParams.height = actionViewSize;
        linearParams.width = actionViewSize * 4;

        this.switchCameraView = findViewById(R.id.call_activity_switch_camera_view);
        this.switchCameraView.setOnClickListener(this::onSwitchCameraClick);
        CircularImageView button = findViewById(R.id.call_activity_switch_camera_background_view);
        button.setImages(this, DesignConstants.SHADOW,
                new BitmapConfig(buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));

        View microMutelayout = findViewById(R.id.call_activity_micro_mute_view);
        microMutelayout.setOnClickListener(this::onMicroMuteClick);
        this.microMuteBackgroundView = findViewById(R.id.call_activity_micro_mute_background_view);
        this.microMuteBackgroundView.setImages(this, DesignConstants.SHADOW,
                new BitmapConfig(buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));
        this.microMuteImageView = findViewById(R.id.call_activity_micro_mute_image_view);

        View cameraMutelayout = findViewById(R.id.call_activity_camera_mute_view);
        cameraMutelayout.setOnClickListener(this::onCameraMuteClick);
        button = findViewById(R.id.call_activity_camera_mute_background_view);
        button.setImages(this, DesignConstants.SHADOW,
                new BitmapConfig(buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));
        cameraMuteImage = findViewById(R.id.call_activity_camera_mute_image_view);

        remoteAudioMuteImage = findViewById(R.id.call_activity_remote_audio_mute_view);
        localAudioMuteImage = findViewById(R.id.call_activity_local_audio_mute_view);

        View buttonLayout = findViewById(R.id.call_activity_speaker_on_view);
        buttonLayout.setOnClickListener(this::onSpeakerClick);
        this.speakerBackgroundView = findViewById(R.id.call_activity_speaker_on_background_view);
        this.speakerBackgroundView.setImages(this, DesignConstants.SHADOW,
                new BitmapConfig(buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));
        this.speakerImageView = findViewById(R.id.call_activity_speaker_on_image_view);

        this.answerCallView = findViewById(R.id.call_activity_answer_call_view);
        this.answerCallView.getLayoutParams().height = answerViewHeight;

        View acceptCallButton = findViewById(R.id.call_activity_accept_button_view);
        acceptCallButton.setOnClickListener(new BaseCallActivity.AcceptCallListener());
        GradientDrawable drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setColor(DesignConstants.ACCEPT_COLOR);
        drawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(acceptCallButton, drawable);
        DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();
        // The corner radius is half of buttonHeight times the display density; with buttonHeight
        // 40 and density 3 it is 60.
        drawable.setCornerRadius((buttonHeight / 2f) * displayMetrics.density);

        View declineCallButton = findViewById(R.id.call_activity_decline_button_view);
        declineCallButton.setOnClickListener(new BaseCallActivity.DeclineCallListener());
        drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setColor(DesignConstants.DECLINE_COLOR);
        drawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(declineCallButton, drawable);
        drawable.setCornerRadius((buttonHeight / 2f) * displayMetrics.density);

        this.cancelViewContainer = findViewById(R.id.call_activity_cancel_view_container);
        this.cancelViewContainer.getLayoutParams().height = answerViewHeight;

        View cancelCallButton = findViewById(R.id.call_activity_cancel_button_view);
        cancelCallButton.setOnClickListener(new BaseCallActivity.CancelCallListener());
        drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setColor(DesignConstants.DECLINE_COLOR);
        drawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(cancelCallButton, drawable);
        drawable.setCornerRadius((buttonHeight / 2f) * displayMetrics.density);

        findViewById(R.id.call_activity_hangup_view_container).getLayoutParams().height = buttonHeight;

        View hangupCallButton = findViewById(R.id.call_activity_hangup_button_view);
        hangupCallButton.setOnClickListener(new BaseCallActivity.HangupCallListener());
        drawable = new GradientDrawable();
        drawable.mutate();
        drawable.setColor(DesignConstants.DECLINE_COLOR);
        drawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(hangupCallButton, drawable);
        drawable.setCornerRadius((buttonHeight / 2f) * displayMetrics.density);

        // Replaces the typeface and size set on the chronometer earlier with the chronometer font;
        // the text color set before is kept.
        this.chronometerView = findViewById(R.id.call_activity_chronometer_view);
        this.chronometerView.setTypeface(DesignConstants.CHRONOMETER_FONT.typeface);
        this.chronometerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.CHRONOMETER_FONT.size);

        this.zoomView = findViewById(R.id.call_activity_zoom_view);
        this.zoomSeekBar = findViewById(R.id.call_activity_zoom_seekbar);
        this.zoomSeekBar.setOnTouchListener(this::onZoomSeekTouch);

        this.zoomInButton = findViewById(R.id.call_activity_zoom_in_button);
        this.zoomInButton.setTypeface(DesignConstants.ZOOM_FONT.typeface);
        this.zoomInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ZOOM_FONT.size);
        this.zoomInButton.setOnClickListener(this::zoomIn);

        this.zoomOutButton = findViewById(R.id.call_activity_zoom_out_button);
        this.zoomOutButton.setTypeface(DesignConstants.ZOOM_FONT.typeface);
        this.zoomOutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ZOOM_FONT.size);
        this.zoomOutButton.setOnClickListener(this::zoomOut);

        this.closeView = findViewById(R.id.call_activity_close_view);

        this.terminatedView = findViewById(R.id.call_activity_terminated_view);
        this.terminatedView.setTypeface(DesignConstants.MESSAGE_FONT.typeface);
        this.terminatedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.MESSAGE_FONT.size);
        this.terminatedView.setTextColor(DesignConstants.CALL_TEXT_COLOR);

        // From here on the intent, camera and state handlers stop returning early.
        this.viewsReady = true;
    }

    /**
     * All five conditions must hold; a null session makes this false without calling isCallable.
     */
    @Override
    protected boolean canStartCall() {

        return permissionsGranted && serviceReady && resumed && callSession != null && callSession.isCallable();
    }

    //
    // Private Methods
    //

    private void onBackClick(View view) {

        handleBack();
    }

    /**
     * Steps the zoom down by 10 from the seek bar's value and clamps to 0..100, so 5 becomes 0.
     * The camera zoom is sent only when hasCamera is set; the seek bar is updated either way.
     */
    private void zoomOut(View view) {

        this.zoomValue = this.zoomSeekBar.getZoomValue() - 10;

        if (this.zoomValue >= 100) {

            this.zoomValue = 100;

        } else if (this.zoomValue <= 0) {

            this.zoomValue = 0;
        }
        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (this.hasCamera) {

            getServiceContext().getPeerConnectionService().setZoom(this.peerConnectionId, (int) this.zoomValue);
        }
    }

    /**
     * Returning true consumes the event, so later events of the same gesture keep arriving and
     * both detectors see every one.
     */
    private boolean onRemoteVideoTouch(View view, MotionEvent motionEvent) {

        this.zoomTapDetector.onTouchEvent(motionEvent);
        this.scaleDetector.onTouchEvent(motionEvent);

        return true;
    }

    /**
     * Drags the preview with the finger and moves the pulse view and the local audio badge with
     * it; the tap detector sees each event first so a plain tap can still swap the videos.
     */
    private boolean onLocalVideoTouch(View view, MotionEvent event) {

        this.tapDetector.onTouchEvent(event);

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                // Each offset is the view's position minus the raw finger position; with a view at
                // x 500 and a finger at 560 the offset is -60, so moving the finger to 700 puts
                // the view at 640.
                this.touchOffsetX = (view.getX() - event.getRawX());
                this.touchOffsetY = (view.getY() - event.getRawY());
                this.pulseOffsetX = (pulseView.getX() - event.getRawX());
                this.pulseOffsetY = (pulseView.getY() - event.getRawY());
                this.audioOffsetX = (localAudioMuteImage.getX() - event.getRawX());
                this.audioOffsetY = (localAudioMuteImage.getY() - event.getRawY());

                break;

            case MotionEvent.ACTION_MOVE:

                // A zero duration moves the view at once, so it tracks the finger without lag.
                view.animate()
                    .x(event.getRawX() + this.touchOffsetX)
                    .y(event.getRawY() + this.touchOffsetY)
                    .setDuration(0)
                    .start();

                this.pulseView.animate()
                        .x(event.getRawX() + this.pulseOffsetX)
                        .y(event.getRawY() + this.pulseOffsetY)
                        .setDuration(0)
                        .start();

                this.localAudioMuteImage.animate()
                        .x(event.getRawX() + this.audioOffsetX)
                        .y(event.getRawY() + this.audioOffsetY)
                        .setDuration(0)
                        .start();

                break;

            case MotionEvent.ACTION_UP:

                // On release the preview snaps to the nearest corner with an animation.
                snapLocalView(true);

                break;

            default:

                // Other actions such as ACTION_CANCEL are not consumed and do not snap the
                // preview.
                return false;

        }

        return true;
    }

    private void onSwitchCameraClick(View view) {

        switchCamera();
    }

    private void onMicroMuteClick(View view) {

        toggleMicroMute();
    }

    private void onCameraMuteClick(View view) {

        toggleCameraMute();
    }

    private void onSpeakerClick(View view) {

        toggleSpeaker();
    }

    /**
     * Maps the touch height on the seek bar to a zoom value, top to 100 and bottom to 0, on every
     * touch event; with a height of 400 a touch at y 100 gives 100 - 25 = 75. Touches above or
     * below the bar clamp to 100 or 0.
     */
    private boolean onZoomSeekTouch(View view, MotionEvent motionEvent) {

        setControlsVisible(true);

        this.zoomValue = 100 - (motionEvent.getY() * 100 / this.zoomSeekBar.getMHeight());

        if (this.zoomValue >= 100) {

            this.zoomValue = 100;

        } else if (this.zoomValue <= 0) {

            this.zoomValue = 0;
        }
        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (this.hasCamera) {

            getServiceContext().getPeerConnectionService().setZoom(this.peerConnectionId, (int) this.zoomValue);
        }

        return true;
    }

    /**
     * Steps the zoom up by 10 from the seek bar's value and clamps, so 95 becomes 100; otherwise
     * it mirrors zoomOut.
     */
    private void zoomIn(View view) {

        this.zoomValue = this.zoomSeekBar.getZoomValue() + 10;

        if (this.zoomValue >= 100) {

            this.zoomValue = 100;

        } else if (this.zoomValue <= 0) {

            this.zoomValue = 0;
        }
        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (this.hasCamera) {

            getServiceContext().getPeerConnectionService().setZoom(this.peerConnectionId, (int) this.zoomValue);
        }
    }

    private void hideControls() {

        setControlsVisible(false);
    }

    /**
     * Removing the pending task first keeps at most one hide pending, so the controls hide 4
     * seconds after the most recent call.
     */
    private void scheduleHideControls() {

        this.uiHandler.removeCallbacks(this.hideControlsTask);
        this.uiHandler.postDelayed(this.hideControlsTask, 4000L);
    }

    /**
     * Shows or hides the back area, menu and zoom bar. While remote video is muted the controls
     * are forced visible and no hide is scheduled.
     */
    private void setControlsVisible(boolean visible) {

        if (remoteVideoMuted) {

            this.controlsVisible = true;

        } else {

            this.controlsVisible = visible;
        }

        if (this.controlsVisible) {

            this.backClickableView.setVisibility(View.VISIBLE);
            menuView.setVisibility(View.VISIBLE);
            // The zoom bar is shown only while the camera is on.
            if (!cameraMuted) {
                this.zoomView.setVisibility(View.VISIBLE);

            } else {
                this.zoomView.setVisibility(View.GONE);
            }

            // Auto-hide is armed only while the activity is resumed and remote video is on.
            if (resumed && !remoteVideoMuted) {

                scheduleHideControls();
            }

        } else {

            this.backClickableView.setVisibility(View.GONE);
            menuView.setVisibility(View.GONE);
            this.zoomView.setVisibility(View.GONE);
        }
    }

    /**
     * The preview, its renderer and the pulse are shown only when the camera is on, a preview
     * renderer is attached and the session is not audio-only; any other case hides all three and
     * stops the pulse.
     */
    private void updateLocalViewVisibility() {

        if (!cameraMuted && this.remoteRenderer != null
                && this.callSession != null && !this.callSession.isAudioOnly()) {

            this.localVideoLayout.setVisibility(View.VISIBLE);
            this.remoteRenderer.setVisibility(View.VISIBLE);
            this.pulseView.setVisibility(View.VISIBLE);
            this.pulseView.startAnimating();
            return;
        }

        this.localVideoLayout.setVisibility(View.GONE);
        if (this.remoteRenderer != null) {

            this.remoteRenderer.setVisibility(View.GONE);
        }
        this.pulseView.setVisibility(View.GONE);
        this.pulseView.clearAnimation();
    }

    /**
     * Scales the avatar from 1.0 to 1.2 and back over 1200 ms each way after an 800 ms delay, then
     * restarts the set from its end listener until pulseAnimationStopped is set.
     */
    private void startPulseAnimation() {

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.0f, 1.2f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.0f, 1.2f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.avatarView, scaleX, scaleY);
        animator.setDuration(1200);
        animator.setStartDelay(800);
        animator.setRepeatCount(1);
        animator.setRepeatMode(ObjectAnimator.REVERSE);

        this.pulseAnimatorSet = new AnimatorSet();
        this.pulseAnimatorSet.play(animator);
        this.pulseAnimatorSet.start();
        this.pulseAnimatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationEnd(Animator animation) {

                // Loop the animation until it is stopped.
                if (!pulseAnimationStopped) {

                    pulseAnimatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }

            @Override
            public void onAnimationStart(Animator animation) {
            }
        });
    }

    /**
     * Exchanges which renderer fills the screen and which sits in the small preview, toggling
     * localVideoSwapped; it is ignored while remote video is muted. The renderer placed in the
     * preview gets both z-order flags so it draws above the full-screen one.
     */
    private void swapVideoViews() {

        if (remoteVideoMuted) {

            return;
        }

        if (!localVideoSwapped) {

            localVideoSwapped = true;
            if (this.remoteRenderer.getParent() != null) {
                ((ViewGroup) this.remoteRenderer.getParent()).removeView(this.remoteRenderer);
            }
            if (this.localRenderer.getParent() != null) {
                ((ViewGroup) this.localRenderer.getParent()).removeView(this.localRenderer);
            }
            this.localVideoView.removeView(this.remoteRenderer);
            this.remoteVideoLayout.removeView(this.localRenderer);
            this.remoteVideoLayout.addView(this.remoteRenderer);
            this.localVideoView.addView(this.localRenderer);

            if (this.remoteRenderer != null) {
                this.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            }
            this.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            this.localRenderer.setZOrderOnTop(true);
            this.localRenderer.setZOrderMediaOverlay(true);
            this.localRenderer.requestLayout();

        } else {

            localVideoSwapped = false;
            if (this.localRenderer.getParent() != null) {
                ((ViewGroup) this.localRenderer.getParent()).removeView(this.localRenderer);
            }
            if (this.remoteRenderer.getParent() != null) {
                ((ViewGroup) this.remoteRenderer.getParent()).removeView(this.remoteRenderer);
            }
            this.localVideoView.removeView(this.localRenderer);
            this.remoteVideoLayout.removeView(this.remoteRenderer);
            this.remoteVideoLayout.addView(this.localRenderer);
            this.localVideoView.addView(this.remoteRenderer);

            this.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            if (this.remoteRenderer != null) {
                this.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                this.remoteRenderer.setZOrderOnTop(true);
                this.remoteRenderer.setZOrderMediaOverlay(true);
                this.remoteRenderer.requestLayout();
            }
        }

        // The mute badges are then placed by the same rule as in refreshCallUi, since the remote
        // video has changed frames.
        if (localVideoSwapped && !remoteVideoMuted) {

            remoteAudioMuteImage.setVisibility(View.GONE);
            if (!remoteAudioMuted) {

                localAudioMuteImage.setVisibility(View.GONE);

            } else {

                localAudioMuteImage.setVisibility(View.VISIBLE);
            }
        } else {

            localAudioMuteImage.setVisibility(View.GONE);
            if (remoteAudioMuted) {

                remoteAudioMuteImage.setVisibility(View.VISIBLE);

            } else {

                remoteAudioMuteImage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the sign, -1 or +1, of the preview centre's offset from the screen centre on each
     * axis, which picks the corner to snap to. With 1080 by 1920 in portrait and a centre at (800,
     * 300), dx is 260 and dy is -660, giving (1, -1). An offset of exactly 0 gives 0/0, a NaN that
     * casts to 0, so that axis snaps to the middle.
     */
    private Point computeDragDirection() {

        float x = DesignConstants.DISPLAY_WIDTH;
        float y = DesignConstants.DISPLAY_HEIGHT;
        float halfWidth = x / 2f;
        float halfHeight = y / 2f;
        // In landscape the two half sizes are swapped to match the rotated screen.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            float tmp = halfWidth;
            halfWidth = halfHeight;
            halfHeight = tmp;
        }
        float dx = localVideoView.getX() + localVideoView.getWidth() / 2f - halfWidth;
        float dy = localVideoView.getY() + localVideoView.getHeight() / 2f - halfHeight;
        return new Point((int) (dx / Math.abs(dx)), (int) (dy / Math.abs(dy)));
    }

    /**
     * Snapping needs an attached preview renderer; without one nothing moves.
     */
    private void snapLocalView(boolean animated) {

        if (this.remoteRenderer != null) {

            animateLocalViewTo(computeDragDirection(), animated);
        }
    }

    /**
     * Moves the preview so its centre sits at half the screen plus half the free range times the
     * direction, where the free range is the axis length minus the view size minus both margins.
     * With an axis of 1080, a width of 270 and a margin of 54 the range is 702, a +1 direction
     * gives a centre of 891 and a left edge of 756, leaving 54 to the right edge.
     */
    private void animateLocalViewTo(Point targetPoint, boolean animated) {

        if (remoteRenderer == null) {

            return;
        }

        float x = DesignConstants.DISPLAY_WIDTH;
        float y = DesignConstants.DISPLAY_HEIGHT;
        float halfWidth = x / 2f;
        float halfHeight = y / 2f;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            x = DesignConstants.DISPLAY_HEIGHT;
            y = DesignConstants.DISPLAY_WIDTH;
            float tmp = halfWidth;
            halfWidth = halfHeight;
            halfHeight = tmp;
        }

        float screenWidth = x - localVideoView.getWidth() - edgeMarginX * 2f;
        float screenHeight = y - localVideoView.getHeight() - edgeMarginY * 2f;

        Point screenTarget = new Point((int) (halfWidth + (screenWidth / 2f * targetPoint.x)),
                (int) (halfHeight + (screenHeight / 2f * targetPoint.y)));
        float dx = screenTarget.x - (localVideoView.getX() + localVideoView.getWidth() / 2f);
        float dy = screenTarget.y - (localVideoView.getY() + localVideoView.getHeight() / 2f);
        // The duration covers the distance at 720 units per second, so a 360 unit move takes 500
        // ms; when not animated it is 0.
        int duration = (int) ((float) Math.sqrt(dx * dx + dy * dy) / 720f * 1000);
        if (!animated) {

            duration = 0;
        }
        float targetX = screenTarget.x - localVideoView.getWidth() / 2f;
        float targetY = screenTarget.y - localVideoView.getHeight() / 2f;

        // The pulse view and audio badge are shifted by the same delta as the preview so all three
        // stay aligned.
        dx = localVideoView.getX() - targetX;
        dy = localVideoView.getY() - targetY;

        float targetPulseX = pulseView.getX() - dx;
        float targetPulseY = pulseView.getY() - dy;
        float targetMuteAudioX = localAudioMuteImage.getX() - dx;
        float targetMuteAudioY = localAudioMuteImage.getY() - dy;
        this.localVideoView.animate()
                .x(targetX).y(targetY)
                .setDuration(duration)
                .start();
        this.pulseView.animate()
                .x(targetPulseX).y(targetPulseY)
                .setDuration(duration)
                .start();
        this.localAudioMuteImage.animate()
                .x(targetMuteAudioX).y(targetMuteAudioY)
                .setDuration(duration)
                .start();
    }

    /**
     * Flips the camera mute, updates its icon and tells CallService with a cameraMute intent
     * carrying the new flag.
     */
    private void toggleCameraMute() {

        if (this.cameraMuted) {
            cameraMuteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.video_mute_action_off, null));
            this.cameraMuted = false;

        } else {

            cameraMuteImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.video_mute_action_on, null));
            this.cameraMuted = true;
            // When muting while swapped, the videos are swapped back first, while remoteVideoMuted
            // still allows it, so the muted camera's renderer leaves the full-screen frame.
            if (localVideoSwapped) {
                swapVideoViews();
            }
        }

        Intent cameraMuteIntent = new Intent(this, CallService.class);
        cameraMuteIntent.setAction("cameraMute");
        cameraMuteIntent.putExtra("cameraMute", this.cameraMuted);
        startService(cameraMuteIntent);

        if (this.controlsVisible) {

            scheduleHideControls();
        }
    }

    /**
     * Asks CallService to switch cameras through an intent and re-arms the hide timer if the
     * controls are up.
     */
    private void switchCamera() {

        Intent switchCameraIntent = new Intent(this, CallService.class);
        switchCameraIntent.setAction("switchCamera");
        startService(switchCameraIntent);

        if (this.controlsVisible) {

            scheduleHideControls();
        }
    }

    /**
     * Pinch zoom on the full-screen video.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // Returning true lets the detector go on to report onScale for this gesture.
            return true;
        }

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {

            // Pinch zoom shifts the current value by the gesture's scale change across the
            // 0..100 range, then clamps it to 0..100.
            zoomValue = zoomValue + (detector.getScaleFactor() - 1f) * 100f;

            // A scale factor of 1.05 adds 5 to the zoom value; the result is clamped to 0..100
            // like the button steps.
            if (zoomValue >= 100) {

                zoomValue = 100;

            } else if (zoomValue <= 0) {

                zoomValue = 0;
            }
            zoomSeekBar.setZoomValue(zoomValue);

            setControlsVisible(true);

            zoomSeekBar.updateZoom();

            if (hasCamera) {

                getServiceContext().getPeerConnectionService().setZoom(peerConnectionId, (int) zoomValue);
            }

            return true;
        }
    }

    /**
     * Single taps on the full-screen video only ever show the controls, and only while the call is
     * active or in IN_VIDEO_BELL; hiding is left to the timer.
     */
    private class ControlsTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

            if (CallStatus.isActive(currentCallState) ||
                    currentCallState == CallStatus.IN_VIDEO_BELL) {

                setControlsVisible(true);
            }

            return true;
        }
    }

    /**
     * A confirmed single tap on the preview swaps the two videos; onSingleTapConfirmed waits until
     * the tap is known not to start a double tap.
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            swapVideoViews();

            return true;
        }
    }

    //
    // Private fields
    //

    private PulseView pulseView;

    private View switchCameraView;

    private ImageView cameraMuteImage;
    private ImageView remoteAudioMuteImage;
    private ImageView localAudioMuteImage;

    private View menuView;
    private View zoomView;

    private SeekBar zoomSeekBar;
    private Button zoomInButton;
    private Button zoomOutButton;

    private PercentFrameLayout remoteVideoLayout;
    /**
     * Holds the renderer from getLocalRenderer, the one placed in the small preview at first; null
     * until refreshCallUi attaches it, which also gates dragging and snapping.
     */
    private SurfaceViewRenderer remoteRenderer;

    private PercentFrameLayout localVideoLayout;
    private ViewGroup localVideoView;
    /**
     * Holds the renderer from getRemoteRenderer, the one placed in the full-screen frame at first;
     * null until refreshCallUi attaches it.
     */
    private SurfaceViewRenderer localRenderer;

    /**
     * Offsets from the finger to each dragged view, recorded on ACTION_DOWN and applied on each
     * ACTION_MOVE.
     */
    private float touchOffsetX;
    private float touchOffsetY;
    private float pulseOffsetX;
    private float pulseOffsetY;
    private float audioOffsetX;
    private float audioOffsetY;
    /**
     * Gap kept between the snapped preview and the screen edges on each axis.
     */
    private float edgeMarginX;
    private float edgeMarginY;
    /**
     * Gates all intent, camera and state handlers until setupViews has found every view.
     */
    private boolean viewsReady = false;
    private boolean controlsVisible = false;
    private boolean cameraMuted = false;
    private boolean permissionRequested = false;
    private boolean permissionsGranted = false;
    /**
     * True while the renderer in localRenderer sits in the preview and the one in remoteRenderer
     * fills the screen.
     */
    private boolean localVideoSwapped = false;
    /**
     * Preview size at the last pulse resync; a change triggers the next resync.
     */
    private int lastLayoutWidth = 0;
    private int lastLayoutHeight = 0;
    /**
     * Current zoom, kept within 0..100 by every writer and sent to the peer connection as an int.
     */
    private float zoomValue = 0;
    private GestureDetector tapDetector;
    private GestureDetector zoomTapDetector;
    private ScaleGestureDetector scaleDetector;
    /**
     * Handler() binds to the looper of the thread that creates the activity, so hideControlsTask
     * runs there.
     */
    private final Handler uiHandler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks in scheduleHideControls finds and cancels the
     * earlier post.
     */
    private final Runnable hideControlsTask = this::hideControls;

}
