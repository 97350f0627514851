/*
 * Runs the video call screen on top of AbstractCallActivity. initViews builds and styles the
 * layout, updateCallState and updateViews switch between the ringing avatar screen and live video,
 * and attachVideoRenderers moves the local and remote renderers owned by CallService into this
 * screen's containers. The local preview can be dragged and snaps to the corner of its quadrant,
 * and pipView is moved by the same offset each time. Controls hide 4 seconds after they are shown,
 * and the control actions restart that timer. Zoom from the buttons, the vertical seek bar or a
 * pinch is clamped to 0..100 and sent as an int. The call starts only after the first layout pass
 * has checked camera and microphone permissions and canStartCall agrees.
 */
package org.evroren.twinme.ui;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentRelativeLayout;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.services.CallService;
import app.style.BitmapConfig;
import app.style.DesignConstants;
import org.evroren.twinme.utils.CallAnimationView;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.PercentFrameLayout;
import org.evroren.twinme.utils.PipFrameView;
import org.evroren.twinme.utils.SeekBar;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class VideoCallActivity extends AbstractCallActivity implements ViewTreeObserver.OnGlobalLayoutListener {

    private View avatarBorderView;
    private ImageView avatarView;

    /**
     * Set only at the end of initViews. updateViews, updateCallState and the camera intent
     * handlers return early while it is false, because they touch views found there.
     */
    private boolean viewsCreated = false;
    /**
     * Tracks whether the back button, menu and zoom views are shown. setControlsVisible is its
     * only writer, and the other actions restart the hide timer only while it is true.
     */
    private boolean controlsVisible = false;
    /**
     * Screen-side copy of the camera mute state. toggleCameraMute flips it, and onCameraMuteUpdate
     * overwrites it from the cameraMuteState extra sent by CallService, so the icon follows the
     * service.
     */
    private boolean cameraMuted = false;
    /**
     * Makes the permission check in onGlobalLayout run once, although that listener fires on every
     * layout pass of two views.
     */
    private boolean permissionsRequested = false;
    /**
     * Set by either permission path; canStartCall refuses until it is true.
     */
    private boolean permissionsGranted = false;

    private View menuView;
    private View zoomView;
    private SeekBar zoomSeekBar;
    private ImageView cameraMuteImageView;

    private GestureDetector tapDetector;
    private ScaleGestureDetector scaleDetector;

    private PipFrameView pipView;
    private PercentFrameLayout localVideoLayout;
    private PercentFrameLayout remoteVideoLayout;
    private ViewGroup localVideoView;
    private SurfaceViewRenderer remoteRenderer;
    private SurfaceViewRenderer localRenderer;

    /**
     * Offsets between the raw screen touch point and each view's position, captured at ACTION_DOWN
     * so both views keep the same grab point while following the finger.
     */
    private float viewDragOffsetX;
    private float viewDragOffsetY;
    private float pipDragOffsetX;
    private float pipDragOffsetY;

    /**
     * Gap kept between the snapped preview and the screen edges. In portrait horizontalMargin is
     * 5% of DISPLAY_WIDTH and verticalMargin 2% of DISPLAY_HEIGHT; onConfigurationChanged swaps
     * their roles in landscape.
     */
    private float horizontalMargin;
    private float verticalMargin;

    /**
     * Created along with the activity on the main thread, so its posts run on the main looper; it
     * is used only for the controls hide timer.
     */
    private final Handler handler = new Handler();
    /**
     * Kept as one instance so that removeCallbacks in scheduleHideControls can match and cancel
     * the pending post.
     */
    private final Runnable hideControlsRunnable = () -> hideControls();
    /**
     * Size of localVideoView last copied into pipView. A mismatch with the current size tells
     * attachVideoRenderers and onGlobalLayout to reset the pip frame.
     */
    private int lastViewWidth = 0;
    private int lastViewHeight = 0;
    /**
     * Current zoom in the range 0..100, shared by the buttons, the seek bar and the pinch handler.
     * It is sent truncated to int, so 37.9 is sent as 37.
     */
    private float zoomValue = 0.0f;

    /**
     * Pulses the avatar border from scale 1 to 1.2 and back: an 800 ms delay, 1200 ms out, then
     * one reversed repeat of 1200 ms back. When the set ends it starts again, delay included, so
     * each cycle lasts about 3.2 s. Assigning animatorSet also stops onGlobalLayout from starting
     * a second pulse.
     */
    private void startAvatarPulse() {

        PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.2f);
        PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.2f);
        ObjectAnimator pulseAnimator = ObjectAnimator.ofPropertyValuesHolder(this.avatarBorderView, scaleX, scaleY);

        pulseAnimator.setDuration(1200);
        pulseAnimator.setStartDelay(800);
        pulseAnimator.setRepeatCount(1);
        pulseAnimator.setRepeatMode(ValueAnimator.REVERSE);

        this.animatorSet = new AnimatorSet();
        this.animatorSet.play(pulseAnimator);
        this.animatorSet.start();
        this.animatorSet.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {

                // The flag is checked at the end of every cycle, so setting animationStopped ends
                // the loop after the current pulse rather than in the middle of a scale.
                if (!animationStopped) {
                    animatorSet.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    private void onBackClick(View view) {

        goBack();
    }

    /**
     * Steps up by 10 from the seek bar's current value, not from zoomValue, so a pinch or seek
     * touch sets the base. For example, 95 becomes 105 and clamps to 100. The bar is updated
     * first, and the value is not sent while peerConnectionId is null.
     */
    private void onZoomInClick(View view) {

        this.zoomValue = this.zoomSeekBar.getZoomValue() + 10.f;
        if (this.zoomValue >= 100.0f) {
            this.zoomValue = 100.0f;

        } else if (this.zoomValue <= 0.0f) {
            this.zoomValue = 0.0f;
        }

        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (peerConnectionId != null) {
            getTwinmeContext().getPeerConnectionService().setZoom(peerConnectionId, (int) this.zoomValue);
        }
    }

    /**
     * Same flow as onZoomInClick, stepping down by 10: 5 becomes -5 and clamps to 0.
     */
    private void onZoomOutClick(View view) {

        this.zoomValue = this.zoomSeekBar.getZoomValue() - 10.f;
        if (this.zoomValue >= 100.0f) {
            this.zoomValue = 100.0f;

        } else if (this.zoomValue <= 0.0f) {
            this.zoomValue = 0.0f;
        }

        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (peerConnectionId != null) {
            getTwinmeContext().getPeerConnectionService().setZoom(peerConnectionId, (int) this.zoomValue);
        }
    }

    /**
     * Feeds every touch on the remote video to both the tap detector and the pinch detector.
     * Returning true keeps this view receiving the rest of the gesture, which both detectors need.
     */
    private boolean onVideoTouch(View view, MotionEvent event) {

        this.tapDetector.onTouchEvent(event);

        this.scaleDetector.onTouchEvent(event);

        return true;
    }

    /**
     * Drags the local preview and pipView together, each from its own grab offset.
     */
    private boolean onLocalViewTouch(View view, MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:

                this.viewDragOffsetX = this.localVideoView.getX() - event.getRawX();
                this.viewDragOffsetY = this.localVideoView.getY() - event.getRawY();

                this.pipDragOffsetX = this.pipView.getX() - event.getRawX();
                this.pipDragOffsetY = this.pipView.getY() - event.getRawY();

                break;

            case MotionEvent.ACTION_MOVE:

                // A zero duration moves the views at once to the finger position plus the grab
                // offset.
                this.localVideoView.animate().x(event.getRawX() + this.viewDragOffsetX).y(event.getRawY() + this.viewDragOffsetY).setDuration(0).start();

                this.pipView.animate().x(event.getRawX() + this.pipDragOffsetX).y(event.getRawY() + this.pipDragOffsetY).setDuration(0).start();

                break;

            case MotionEvent.ACTION_UP:

                // On release, the preview snaps to the corner of the quadrant its center is in.
                moveLocalView(true);
                break;

            // Other actions, such as ACTION_CANCEL, are not consumed and leave the views where the
            // drag put them.
            default:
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
     * Maps the touch height onto zoom, with the top of the bar as 100 and the bottom as 0. On a
     * 300 px bar, y = 75 gives 100 - 25 = 75. Touches above or below the bar give values outside
     * 0..100, which the clamp brings back.
     */
    private boolean onZoomSeekTouch(View view, MotionEvent event) {

        setControlsVisible(true);

        this.zoomValue = 100.0f - (event.getY() * 100.0f) / this.zoomSeekBar.getMHeight();
        if (this.zoomValue >= 100.0f) {
            this.zoomValue = 100.0f;

        } else if (this.zoomValue <= 0.0f) {
            this.zoomValue = 0.0f;
        }

        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (peerConnectionId != null) {
            getTwinmeContext().getPeerConnectionService().setZoom(peerConnectionId, (int) this.zoomValue);
        }

        return true;
    }

    private void hideControls() {

        setControlsVisible(false);
    }

    /**
     * Snaps the preview from its current position. It does nothing until attachVideoRenderers has
     * set localRenderer.
     */
    private void moveLocalView(boolean animated) {

        if (this.localRenderer == null) {
            return;
        }

        Point direction = computeDragDirection();
        animateLocalView(direction, animated);
    }

    /**
     * Moves the preview so its center sits at the screen center, shifted on each axis by half the
     * free space times the direction. This leaves exactly the margins at the edges.
     */
    private void animateLocalView(Point direction, boolean animated) {

        if (this.localRenderer == null) {
            return;
        }

        float screenWidth = DesignConstants.DISPLAY_WIDTH;
        float screenHeight = DesignConstants.DISPLAY_HEIGHT;

        float centerScreenX = screenWidth / 2.0f;
        float centerScreenY = screenHeight / 2.0f;

        // DesignConstants.DISPLAY_WIDTH and DISPLAY_HEIGHT are read as portrait values and swapped in
        // landscape. computeDragDirection does the same, and the two must agree.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = DesignConstants.DISPLAY_HEIGHT;
            screenHeight = DesignConstants.DISPLAY_WIDTH;

            centerScreenX = screenWidth / 2.0f;
            centerScreenY = screenHeight / 2.0f;
        }

        // Free space per axis after removing the view size and one margin on each side. Portrait
        // example: a 1080 x 1920 screen, a 270 x 365 view and margins of 54 and 38.4 give deltaX =
        // 702 and deltaY = 1478.2.
        float deltaX = screenWidth - this.localVideoView.getWidth() - (2.0f * this.horizontalMargin);
        float deltaY = screenHeight - this.localVideoView.getHeight() - (2.0f * this.verticalMargin);

        float shiftX = (deltaX / 2.0f) * direction.x;
        float shiftY = (deltaY / 2.0f) * direction.y;

        // With direction (1, -1), the example target center is (540 + 351, 960 - 739.1), truncated
        // to (891, 220), which is the top-right corner. A 0 direction keeps that axis centered.
        Point newPosition = new Point((int) (centerScreenX + shiftX), (int) (centerScreenY + shiftY));

        float diffX = newPosition.x - (this.localVideoView.getX() + this.localVideoView.getWidth() / 2.0f);
        float diffY = newPosition.y - (this.localVideoView.getY() + this.localVideoView.getHeight() / 2.0f);
        float distance = (float) Math.sqrt(diffX * diffX + diffY * diffY);

        // The duration scales with the distance at 720 px per second, so a 360 px move takes 500
        // ms.
        int duration = (int) ((distance / 720.0f) * 1000);

        if (!animated) {
            duration = 0;
        }

        // Converts the target center to a top-left position: 891 - 135 = 756 in the example, which
        // leaves 54 px to the right edge.
        float newX = newPosition.x - this.localVideoView.getWidth() / 2.0f;
        float newY = newPosition.y - this.localVideoView.getHeight() / 2.0f;

        float localOffsetX = this.localVideoView.getX() - newX;
        float localOffsetY = this.localVideoView.getY() - newY;

        // pipView is shifted by the same delta as the preview, so its position relative to the
        // preview is kept.
        float pipOffsetX = this.pipView.getX() - localOffsetX;
        float pipOffsetY = this.pipView.getY() - localOffsetY;

        this.localVideoView.animate().x(newX).y(newY).setDuration(duration).start();

        this.pipView.animate().x(pipOffsetX).y(pipOffsetY).setDuration(duration).start();
    }

    // Returns the sign (-1, 0 or 1) of the local view center relative to the screen center on each axis.
    private Point computeDragDirection() {

        float screenWidth = DesignConstants.DISPLAY_WIDTH;
        float screenHeight = DesignConstants.DISPLAY_HEIGHT;

        float centerScreenX = screenWidth / 2.0f;
        float centerScreenY = screenHeight / 2.0f;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            screenWidth = DesignConstants.DISPLAY_HEIGHT;
            screenHeight = DesignConstants.DISPLAY_WIDTH;

            centerScreenX = screenWidth / 2.0f;
            centerScreenY = screenHeight / 2.0f;
        }

        // Offset of the preview center from the screen center, in the same orientation-adjusted
        // frame that animateLocalView uses.
        float relativeX = this.localVideoView.getX() + (this.localVideoView.getWidth() / 2.0f) - centerScreenX;
        float relativeY = this.localVideoView.getY() + (this.localVideoView.getHeight() / 2.0f) - centerScreenY;
        // A zero offset gives 0/0 = NaN, and casting NaN to int yields 0, so that axis stays
        // centered.
        int directionX = (int) (relativeX / Math.abs(relativeX));
        int directionY = (int) (relativeY / Math.abs(relativeY));

        return new Point(directionX, directionY);
    }

    /**
     * Flips the local flag and icon, then asks CallService to apply the change through an intent
     * whose action and boolean extra are both named cameraMute.
     */
    private void toggleCameraMute() {

        if (this.cameraMuted) {
            this.cameraMuteImageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.video_mute_action_off, null));
            this.cameraMuted = false;
        } else {
            this.cameraMuteImageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.video_mute_action_on, null));
            this.cameraMuted = true;
        }

        final Intent intent = new Intent(this, CallService.class);
        intent.setAction("cameraMute");
        intent.putExtra("cameraMute", this.cameraMuted);
        startService(intent);

        // Restarting only when controls are visible keeps shown controls up for another 4 s,
        // without bringing hidden ones back.
        if (this.controlsVisible) {
            scheduleHideControls();
        }
    }

    /**
     * Only asks CallService to switch. The new facing comes back through onCameraStateUpdate,
     * which resets zoom and mirroring.
     */
    private void switchCamera() {

        final Intent intent = new Intent(this, CallService.class);
        intent.setAction("switchCamera");
        startService(intent);

        if (this.controlsVisible) {
            scheduleHideControls();
        }
    }

    /**
     * Removing the pending post first turns this into a restart, so the controls hide 4 s after
     * the last call, not the first.
     */
    private void scheduleHideControls() {

        this.handler.removeCallbacks(this.hideControlsRunnable);
        this.handler.postDelayed(this.hideControlsRunnable, 4000);
    }

    /**
     * Shows or hides the back button, menu and zoom column together. A call with the current state
     * returns at once, so it does not restart the hide timer either. Hiding leaves any pending
     * post in place; when that post runs later, it calls this with false and simply returns.
     */
    private void setControlsVisible(boolean visible) {

        if (this.controlsVisible == visible) {
            return;
        }

        this.controlsVisible = visible;
        if (visible) {
            this.backClickableView.setVisibility(View.VISIBLE);
            this.menuView.setVisibility(View.VISIBLE);
            this.zoomView.setVisibility(View.VISIBLE);

            scheduleHideControls();
        } else {
            this.backClickableView.setVisibility(View.GONE);
            this.menuView.setVisibility(View.GONE);
            this.zoomView.setVisibility(View.GONE);
        }
    }

    //
    // Override AbstractCallActivity methods
    //

    @Override
    protected void toggleMicroMute() {

        // After the inherited toggle, restarts the hide timer when controls are shown, following
        // the same rule as the camera actions.
        super.toggleMicroMute();

        if (this.controlsVisible) {
            scheduleHideControls();
        }
    }

    @Override
    protected void toggleSpeaker() {

        // Same timer rule as toggleMicroMute, applied to the speaker.
        super.toggleSpeaker();

        if (this.controlsVisible) {
            scheduleHideControls();
        }
    }

    @Override
    protected void updateViews() {

        super.updateViews();

        // Nothing below can run before initViews has found the views, or while there is no call
        // connection.
        if (!this.viewsCreated || this.callConnection == null) {

            return;
        }

        // The avatar ring is shown only while the call is ringing in either direction, never for a
        // video bell, and only once an avatar bitmap exists.
        if (!videoBell && (this.callState == CallService.CallState.INCOMING_CALL || this.callState == CallService.CallState.OUTGOING_CALL) && this.avatar != null) {
            this.avatarBorderView.setVisibility(View.VISIBLE);
            this.avatarView.setImageBitmap(this.avatar);
        }

        // Name and message are made visible outside IN_CALL; this method only ever shows them.
        if (this.callState != CallService.CallState.IN_CALL) {
            this.messageView.setVisibility(View.VISIBLE);
            this.nameView.setVisibility(View.VISIBLE);
        }

        final String message = this.contactName;
        if (message != null) {
            this.nameView.setText(message);
        }

        this.contentView.setVisibility(View.VISIBLE);

        // A muted local camera hides the preview container here. updateCallState shows it again
        // only when the camera is not muted.
        if (this.callConnection.isLocalVideoMuted()) {
            this.localVideoLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void updateCallState() {

        // Returning before super means the base class state handling is also deferred until the
        // views exist.
        if (!this.viewsCreated) {
            return;
        }

        super.updateCallState();

        switch (this.callState) {
            case INCOMING_CALL:
            case OUTGOING_CALL:
                break;

            // All three video states replace the ringing screen with live video and let the sensor
            // choose the orientation.
            case INCOMING_VIDEO_CALL:
            case IN_VIDEO_BELL:
            case IN_CALL:

                this.backgroundView.setVisibility(View.GONE);
                this.contentView.setVisibility(View.GONE);

                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);

                // Controls pop up on their own only in IN_CALL; TapGestureListener also lets a tap
                // show them in IN_VIDEO_BELL.
                if (this.callState == CallService.CallState.IN_CALL) {
                    setControlsVisible(true);
                }

                // This returns without attaching anything if CallService has no renderers yet, and
                // localRenderer stays null until a later call here succeeds; the null check below
                // relies on that.
                attachVideoRenderers();

                if (this.localRenderer != null && this.callConnection != null && !this.callConnection.isLocalVideoMuted()) {
                    this.localVideoLayout.setVisibility(View.VISIBLE);
                    this.localRenderer.setVisibility(View.VISIBLE);
                }

                // The pip overlay is made visible and refreshed only when it appears after being
                // GONE.
                if (this.pipView.getVisibility() == View.GONE) {
                    this.pipView.setVisibility(View.VISIBLE);
                    this.pipView.refresh();
                }
                break;

            // Reverses the video layout: the overlay and controls go, and the background and
            // content return.
            case TERMINATED:
                this.pipView.setVisibility(View.GONE);
                setControlsVisible(false);
                this.backgroundView.setVisibility(View.VISIBLE);

                this.contentView.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the whole screen and caches the views the rest of the class uses. It ends by setting
     * viewsCreated, which the update methods wait for.
     */
    @Override
    @SuppressLint({"InlinedApi", "ClickableViewAccessibility"})
    protected void initViews() {

        // Keep the screen on and show the call above the lock screen.
        final Window window = getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.flags |= (WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        window.setAttributes(layoutParams);

        // Colors are set up before any of the styling below reads the DesignConstants colors.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.video_call_activity);

        this.progressBar = (ProgressBar) findViewById(R.id.video_call_activity_progress_bar);

        this.backClickableView = findViewById(R.id.video_call_activity_back_clickable_view);
        this.backClickableView.setOnClickListener((View view) -> onBackClick(view));

        this.backgroundView = findViewById(R.id.video_call_activity_background_view);
        this.backgroundView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        this.remoteVideoLayout = (PercentFrameLayout) findViewById(R.id.video_call_activity_remote_video_layout);

        // The remote video covers the whole layout, given as (0, 0, 100, 100).
        this.remoteVideoLayout.setPosition(0, 0, 100, 100);

        this.tapDetector = new GestureDetector(this, new TapGestureListener());
        this.scaleDetector = new ScaleGestureDetector(this, new ZoomScaleListener());
        this.remoteVideoLayout.setOnTouchListener((View view, MotionEvent event) -> onVideoTouch(view, event));

        this.localVideoLayout = (PercentFrameLayout) findViewById(R.id.video_call_activity_local_video_layout);
        // Starts with the portrait placement. attachVideoRenderers sets the same values again, and
        // onConfigurationChanged switches to (2, 70, 19, 25) in landscape.
        this.localVideoLayout.setPosition(70, 2, 25, 19);

        this.localVideoView = (ViewGroup) findViewById(R.id.video_call_activity_local_video_view);

        // 0.7 and 0.25 are the first and third values passed to setPosition above, so the margin
        // is what remains to the right of them: 1080 - (756 + 270) = 54 px for a 1080 px width.
        // verticalMargin is 2% of the height, matching the second value.
        this.horizontalMargin = (float) (DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.7 + DesignConstants.DISPLAY_WIDTH * 0.25));
        this.verticalMargin = (float) ((DesignConstants.DISPLAY_HEIGHT * 2.0f) / 100.0);

        this.localVideoView.setOnTouchListener((View view, MotionEvent event) -> onLocalViewTouch(view, event));

        // The pip overlay is created in code, hidden until the first video state, added on top of
        // the root layout, and handed to the base class as overlayView.
        this.pipView = new PipFrameView(getBaseContext());
        this.pipView.setVisibility(View.GONE);
        this.overlayView = this.pipView;
        final RelativeLayout parentView = (RelativeLayout) findViewById(R.id.video_call_activity_view);
        parentView.addView(this.pipView);

        // Both layout listeners call the same onGlobalLayout. It keeps pipView in sync, checks
        // permissions once and places the call animation.
        this.localVideoLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        this.contentView = findViewById(R.id.video_call_activity_content_view);

        this.avatarBorderView = findViewById(R.id.video_call_activity_avatar_border_view);
        this.avatarView = (ImageView) findViewById(R.id.video_call_activity_avatar_view);

        this.callAnimationView = (CallAnimationView) findViewById(R.id.video_call_activity_animation_view);
        this.callAnimationView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        // An incoming call for a video bell uses the second name and message views with the fonts
        // swapped; every other case uses the first pair.
        if (this.callState == CallService.CallState.INCOMING_CALL || this.callState == CallService.CallState.INCOMING_VIDEO_CALL) {
            if (videoBell) {
                this.nameView = (TextView) findViewById(R.id.video_call_activity_name2_view);
                this.nameView.setTypeface(DesignConstants.FONT_MEDIUM.typeface);
                this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_MEDIUM.size);
                this.nameView.setTextColor(DesignConstants.TEXT_COLOR);
                this.messageView = (TextView) findViewById(R.id.video_call_activity_message2_view);
                this.messageView.setTypeface(DesignConstants.FONT_LARGE.typeface);
                this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_LARGE.size);
                this.messageView.setTextColor(DesignConstants.TEXT_COLOR);
            } else {
                this.nameView = (TextView) findViewById(R.id.video_call_activity_name1_view);
                this.nameView.setTypeface(DesignConstants.FONT_LARGE.typeface);
                this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_LARGE.size);
                this.nameView.setTextColor(DesignConstants.TEXT_COLOR);
                this.messageView = (TextView) findViewById(R.id.video_call_activity_message1_view);
                this.messageView.setTypeface(DesignConstants.FONT_MEDIUM.typeface);
                this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_MEDIUM.size);
                this.messageView.setTextColor(DesignConstants.TEXT_COLOR);
            }
        } else {
            this.nameView = (TextView) findViewById(R.id.video_call_activity_name1_view);
            this.nameView.setTypeface(DesignConstants.FONT_LARGE.typeface);
            this.nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_LARGE.size);
            this.nameView.setTextColor(DesignConstants.TEXT_COLOR);
            this.messageView = (TextView) findViewById(R.id.video_call_activity_message1_view);
            this.messageView.setTypeface(DesignConstants.FONT_MEDIUM.typeface);
            this.messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_MEDIUM.size);
            this.messageView.setTextColor(DesignConstants.TEXT_COLOR);
        }

        this.menuView = findViewById(R.id.video_call_activity_menu_view);

        // The menu size is given in design units scaled by the width and height ratios, then
        // pinned bottom-center above a scaled 46 unit margin. bringToFront keeps it drawn above
        // its siblings.
        final int menuWidth = (int) (750 * DesignConstants.WIDTH_RATIO);
        final int menuHeight = (int) (250 * DesignConstants.HEIGHT_RATIO);

        PercentRelativeLayout.LayoutParams layoutParams1 = new PercentRelativeLayout.LayoutParams(menuWidth, menuHeight);

        layoutParams1.bottomMargin = (int) (46 * DesignConstants.HEIGHT_RATIO);
        layoutParams1.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        this.menuView.setLayoutParams(layoutParams1);
        this.menuView.bringToFront();

        this.actionView = findViewById(R.id.video_call_activity_action_view);

        // The action row is ACTION_VIEW_HEIGHT tall and four times that wide.
        ViewGroup.LayoutParams layoutParams2 = this.actionView.getLayoutParams();
        layoutParams2.height = AbstractCallActivity.ACTION_VIEW_HEIGHT;
        layoutParams2.width = AbstractCallActivity.ACTION_VIEW_HEIGHT * 4;

        findViewById(R.id.video_call_activity_switch_camera_view).setOnClickListener((View view) -> onSwitchCameraClick(view));

        final CircularImageView switchCameraBackgroundImageView = (CircularImageView) findViewById(R.id.video_call_activity_switch_camera_background_view);
        switchCameraBackgroundImageView.setImages(this, DesignConstants.SHADOW, new BitmapConfig(this.buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));

        findViewById(R.id.video_call_activity_micro_mute_view).setOnClickListener((View view) -> onMicroMuteClick(view));

        this.microMuteBackgroundView = (CircularImageView) findViewById(R.id.video_call_activity_micro_mute_background_view);
        this.microMuteBackgroundView.setImages(this, DesignConstants.SHADOW, new BitmapConfig(this.buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));
        this.microMuteImageView = (ImageView) findViewById(R.id.video_call_activity_micro_mute_image_view);

        findViewById(R.id.video_call_activity_camera_mute_view).setOnClickListener((View view) -> onCameraMuteClick(view));

        final CircularImageView cameraMuteBackgroundImageView = (CircularImageView) findViewById(R.id.video_call_activity_camera_mute_background_view);
        cameraMuteBackgroundImageView.setImages(this, DesignConstants.SHADOW, new BitmapConfig(this.buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));
        this.cameraMuteImageView = (ImageView) findViewById(R.id.video_call_activity_camera_mute_image_view);

        findViewById(R.id.video_call_activity_speaker_on_view).setOnClickListener((View view) -> onSpeakerClick(view));

        this.speakerOnBackgroundView = (CircularImageView) findViewById(R.id.video_call_activity_speaker_on_background_view);
        this.speakerOnBackgroundView.setImages(this, DesignConstants.SHADOW, new BitmapConfig(this.buttonColor, 0.5f, 0.5f, DesignConstants.SHADOW.strokeScale));
        this.speakerOnImageView = (ImageView) findViewById(R.id.video_call_activity_speaker_on_image_view);

        this.answerCallView = findViewById(R.id.video_call_activity_answer_call_view);
        this.cancelViewContainer = findViewById(R.id.video_call_activity_cancel_view_container);
        this.closeView = findViewById(R.id.video_call_activity_close_view);

        final int answerHeight = AbstractCallActivity.ANSWER_VIEW_HEIGHT;

        ViewGroup.LayoutParams layoutParams3 = this.answerCallView.getLayoutParams();
        layoutParams3.height = answerHeight;

        ViewGroup.LayoutParams layoutParams4 = this.cancelViewContainer.getLayoutParams();
        layoutParams4.height = answerHeight;

        ViewGroup.LayoutParams layoutParams5 = findViewById(R.id.video_call_activity_hangup_view_container).getLayoutParams();
        layoutParams5.height = AbstractCallActivity.BUTTON_HEIGHT;

        final View acceptButtonView = findViewById(R.id.video_call_activity_accept_button_view);
        final int acceptButtonHeight = AbstractCallActivity.BUTTON_HEIGHT;

        acceptButtonView.setOnClickListener(new AbstractCallActivity.AcceptCallListener());

        // Each button gets its own GradientDrawable, so its color and radius are set for that
        // button alone.
        GradientDrawable acceptShapeDrawable = new GradientDrawable();
        acceptShapeDrawable.mutate();
        acceptShapeDrawable.setColor(DesignConstants.ACCEPT_COLOR);
        acceptShapeDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(acceptButtonView, acceptShapeDrawable);

        // The radius is half the button height times the display density, which gives rounded
        // ends. The decline, cancel and hangup buttons reuse the same value.
        final float acceptRadius = acceptButtonHeight / 2.f * Resources.getSystem().getDisplayMetrics().density;
        acceptShapeDrawable.setCornerRadius(acceptRadius);

        final TextView acceptLabelView = (TextView) findViewById(R.id.video_call_activity_accept_label_view);
        acceptLabelView.setTypeface(DesignConstants.FONT_BUTTON.typeface);
        acceptLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_BUTTON.size);
        acceptLabelView.setTextColor(DesignConstants.TEXT_COLOR);

        final View declineButtonView = findViewById(R.id.video_call_activity_decline_button_view);
        declineButtonView.setOnClickListener(new AbstractCallActivity.DeclineCallListener());

        GradientDrawable declineShapeDrawable = new GradientDrawable();
        declineShapeDrawable.mutate();
        declineShapeDrawable.setColor(DesignConstants.DECLINE_COLOR);
        declineShapeDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(declineButtonView, declineShapeDrawable);

        declineShapeDrawable.setCornerRadius(acceptRadius);

        final TextView declineLabelView = (TextView) findViewById(R.id.video_call_activity_decline_label_view);
        declineLabelView.setTypeface(DesignConstants.FONT_BUTTON.typeface);
        declineLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_BUTTON.size);
        declineLabelView.setTextColor(DesignConstants.TEXT_COLOR);

        final View cancelButtonView = findViewById(R.id.video_call_activity_cancel_button_view);
        cancelButtonView.setOnClickListener(new AbstractCallActivity.CancelCallListener());

        GradientDrawable cancelShapeDrawable = new GradientDrawable();
        cancelShapeDrawable.mutate();
        cancelShapeDrawable.setColor(DesignConstants.DECLINE_COLOR);
        cancelShapeDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(cancelButtonView, cancelShapeDrawable);

        cancelShapeDrawable.setCornerRadius(acceptRadius);

        final TextView cancelLabelView = (TextView) findViewById(R.id.video_call_activity_cancel_label_view);
        cancelLabelView.setTypeface(DesignConstants.FONT_BUTTON.typeface);
        cancelLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_BUTTON.size);
        cancelLabelView.setTextColor(DesignConstants.TEXT_COLOR);

        final View hangupButtonView = findViewById(R.id.video_call_activity_hangup_button_view);
        hangupButtonView.setOnClickListener(new AbstractCallActivity.HangupCallListener());

        GradientDrawable hangupShapeDrawable = new GradientDrawable();
        hangupShapeDrawable.mutate();
        hangupShapeDrawable.setColor(DesignConstants.DECLINE_COLOR);
        hangupShapeDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(hangupButtonView, hangupShapeDrawable);

        hangupShapeDrawable.setCornerRadius(acceptRadius);

        this.chronometerView = (Chronometer) findViewById(R.id.video_call_activity_chronometer_view);
        this.chronometerView.setTypeface(DesignConstants.FONT_BUTTON.typeface);
        this.chronometerView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_BUTTON.size);

        this.zoomView = findViewById(R.id.video_call_activity_zoom_view);

        this.zoomSeekBar = (SeekBar) findViewById(R.id.video_call_activity_zoom_seekbar);
        // Touching the seek bar sets the zoom from the touch height; see onZoomSeekTouch.
        this.zoomSeekBar.setOnTouchListener((View v, MotionEvent event) -> onZoomSeekTouch(v, event));

        final Button zoomInButton = (Button) findViewById(R.id.video_call_activity_zoom_in_button);
        zoomInButton.setTypeface(DesignConstants.ZOOM_FONT.typeface);
        zoomInButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ZOOM_FONT.size);
        zoomInButton.setOnClickListener((View view) -> onZoomInClick(view));

        final Button zoomOutButton = (Button) findViewById(R.id.video_call_activity_zoom_out_button);
        zoomOutButton.setTypeface(DesignConstants.ZOOM_FONT.typeface);
        zoomOutButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ZOOM_FONT.size);
        zoomOutButton.setOnClickListener((View view) -> onZoomOutClick(view));

        this.terminatedView = (TextView) findViewById(R.id.video_call_activity_terminated_view);
        this.terminatedView.setTypeface(DesignConstants.FONT_LARGE.typeface);
        this.terminatedView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.FONT_LARGE.size);
        this.terminatedView.setTextColor(DesignConstants.TEXT_COLOR);

        // Set last, so the update methods never see a half-built screen.
        this.viewsCreated = true;
    }

    /**
     * Moves the renderers owned by CallService into this screen. It returns without changing
     * anything until both exist, so localRenderer stays null and the drag and snap code does
     * nothing.
     */
    private void attachVideoRenderers() {

        final SurfaceViewRenderer localRenderer = CallService.getLocalRenderer();
        final SurfaceViewRenderer remoteRenderer = CallService.getRemoteRenderer();

        if (localRenderer == null || remoteRenderer == null) {
            return;
        }

        this.localRenderer = localRenderer;
        this.remoteRenderer = remoteRenderer;

        // A view can have only one parent, so each renderer is detached from wherever it was shown
        // before the addView calls below.
        if (localRenderer.getParent() != null) {
            ((ViewGroup) localRenderer.getParent()).removeView(localRenderer);
        }
        if (remoteRenderer.getParent() != null) {
            ((ViewGroup) remoteRenderer.getParent()).removeView(remoteRenderer);
        }

        // Placement is reset to the same defaults used in initViews before the renderers are
        // added.
        this.localVideoLayout.setPosition(70, 2, 25, 19);

        this.remoteVideoLayout.setPosition(0, 0, 100, 100);

        localRenderer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        remoteRenderer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // The local preview is mirrored, and its surface is ordered as a media overlay so it draws
        // above the remote surface.
        this.localRenderer.setMirror(true);
        this.localRenderer.setZOrderMediaOverlay(true);

        this.localRenderer.setX(0.0f);
        this.localRenderer.setY(0.0f);

        // X and Y are reset to 0 so the preview is placed by its layout position before the size
        // check below.
        this.localVideoView.setX(0.0f);
        this.localVideoView.setY(0.0f);

        this.localVideoView.addView(this.localRenderer);
        this.remoteVideoLayout.addView(this.remoteRenderer);

        // The remote video fills the screen and may be cropped, while the local preview fits
        // inside its box without cropping.
        this.remoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
        this.remoteRenderer.setEnableHardwareScaler(true /* enabled */);
        this.remoteRenderer.setMirror(false);
        this.remoteRenderer.requestLayout();

        this.localRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        this.localRenderer.setEnableHardwareScaler(true);
        this.localRenderer.setMirror(true);
        this.localRenderer.setZOrderMediaOverlay(true);
        this.localRenderer.requestLayout();

        this.remoteVideoLayout.requestLayout();

        // When the preview size differs from the last synced size, pipView is reset to the
        // preview's layout frame. The preview's layout position is then copied into X and Y, which
        // the drag and snap code read.
        if (this.lastViewWidth != this.localVideoView.getWidth() || this.lastViewHeight != this.localVideoView.getHeight()) {

            this.pipView.setX(0.0f);
            this.pipView.setY(0.0f);

            this.pipView.setFrame(localVideoView.getLeft(), localVideoView.getTop(), localVideoView.getWidth(), localVideoView.getHeight());

            this.lastViewWidth = this.localVideoView.getWidth();
            this.lastViewHeight = this.localVideoView.getHeight();

            this.localVideoView.setX(this.localVideoView.getLeft());
            this.localVideoView.setY(this.localVideoView.getTop());
        }
    }

    /**
     * Switches the preview's percent placement and margins to the new orientation. The preview is
     * not snapped again here.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {

        super.onConfigurationChanged(configuration);

        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

            // The landscape values swap the axes of the portrait ones: x 2, y 70, width 19, height
            // 25.
            this.localVideoLayout.setPosition(2, 70, 19, 25);

            // The margins swap too: the 5% term goes to verticalMargin and the 2% term to
            // horizontalMargin, both still computed from the DesignConstants display values.
            this.verticalMargin = (float) (DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.7 + DesignConstants.DISPLAY_WIDTH * 0.25));
            this.horizontalMargin = (float) ((DesignConstants.DISPLAY_HEIGHT * 2.0f) / 100.0);

        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {

            this.localVideoLayout.setPosition(70, 2, 25, 19);

            this.horizontalMargin = (float) (DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.7 + DesignConstants.DISPLAY_WIDTH * 0.25));
            this.verticalMargin = (float) ((DesignConstants.DISPLAY_HEIGHT * 2.0f) / 100.0);
        }
    }

    /**
     * videoCall and videoBell are set from the launch intent before super.onCreate, so base class
     * creation already sees them. videoBell defaults to false.
     */
    @Override
    protected void onCreate(Bundle bundle) {

        final Intent intent = getIntent();
        videoCall = true;
        videoBell = intent.getBooleanExtra("org.evroren.device.android.twinme.VideoBell", false);

        super.onCreate(bundle);
    }

    //
    // Interface ViewTreeObserver.OnGlobalLayoutListener
    //

    @Override
    public void onGlobalLayout() {

        // Runs on every layout of either observed view. The size check makes the pip sync happen
        // only when the preview has actually changed size.
        if (this.localRenderer != null && (this.lastViewWidth != this.localVideoView.getWidth() || this.lastViewHeight != this.localVideoView.getHeight())) {

            this.lastViewWidth = this.localVideoView.getWidth();
            this.lastViewHeight = this.localVideoView.getHeight();

            this.pipView.setX(0.0f);
            this.pipView.setY(0.0f);

            this.pipView.setFrame(localVideoView.getLeft(), localVideoView.getTop(), localVideoView.getWidth(), localVideoView.getHeight());

            this.localVideoView.setX(this.localVideoView.getLeft());
            this.localVideoView.setY(this.localVideoView.getTop());
        }

        // Permissions are checked once, on the first layout. If checkPermissions reports both
        // granted, the call may start right here.
        if (!permissionsRequested) {
            permissionsRequested = true;
            if (checkPermissions(new Permissions.Permission[]{Permissions.Permission.CAMERA, Permissions.Permission.RECORD_AUDIO})) {
                this.permissionsGranted = true;
                if (canStartCall()) {
                    startCall();
                }
            }
        }

        if (this.callAnimationView == null || this.avatarBorderView == null) {
            return;
        }

        // Centers the call animation vertically on the avatar ring: a 600 px animation around a
        // 300 px ring at y 400 is placed at 400 - 150 = 250.
        final float diffY = this.callAnimationView.getHeight() - this.avatarBorderView.getHeight();
        this.callAnimationView.setY(this.avatarBorderView.getY() - 0.5f * diffY);

        // The null check on animatorSet makes the pulse start only once. It does not start during
        // IN_CALL, while the activity is inactive, or after animationStopped is set.
        if (this.animatorSet == null && !animationStopped && active && this.callState != CallService.CallState.IN_CALL) {
            startAvatarPulse();
            this.callAnimationView.start();
        }
    }

    /**
     * Looks for both CAMERA and RECORD_AUDIO in the list, since the call needs both. If either is
     * missing, an alert is shown whose OK ends the call with GENERAL_ERROR and closes the screen.
     */
    @Override
    public void onRequestPermissions(Permissions.Permission[] permissions) {

        boolean hasCamera = false;
        boolean hasRecord = false;
        for (Permissions.Permission permission : permissions) {
            switch (permission) {
                case CAMERA:
                    hasCamera = true;
                    break;
                case RECORD_AUDIO:
                    hasRecord = true;
                    break;
                default:
                    break;
            }
        }

        if (hasCamera && hasRecord) {
            this.permissionsGranted = true;
            if (canStartCall()) {
                startCall();
            }
        } else {
            showAlertMessage(getString(R.string.application_denied_permissions), 0, new Permissions.DialogAction(R.string.application_ok) {
                @Override
                public void onAction() {
                    terminateCall(PeerConnectionService.ErrorCode.GENERAL_ERROR);
                    VideoCallActivity.this.finish();
                }
            });
        }
    }

    /**
     * Applies a mute state reported by CallService without sending another intent, unlike
     * toggleCameraMute. The icon changes only when the state differs.
     */
    @Override
    protected void onCameraMuteUpdate(Intent intent) {

        if (!this.viewsCreated) {
            return;
        }

        final boolean cameraMuteState = intent.getBooleanExtra("cameraMuteState", false);

        if (cameraMuteState != cameraMuted) {
            cameraMuted = cameraMuteState;

            if (cameraMuted) {
                this.cameraMuteImageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.video_mute_action_on, null));
            } else {
                this.cameraMuteImageView.setImageDrawable(ResourcesCompat.getDrawable(this.getResources(), R.drawable.video_mute_action_off, null));
            }
        }
    }

    /**
     * After a camera change, zoom goes back to 0 on screen only; no setZoom is sent here. The
     * preview is mirrored only for the FRONT camera.
     */
    @Override
    protected void onCameraStateUpdate(Intent intent) {

        if (!this.viewsCreated) {
            return;
        }

        this.cameraFacing = (CallService.CameraFacing) intent.getSerializableExtra("cameraState");
        this.zoomValue = 0.0f;

        this.zoomSeekBar.setZoomValue(this.zoomValue);
        this.zoomSeekBar.updateZoom();

        if (this.localRenderer != null) {
            this.localRenderer.setMirror(this.cameraFacing == CallService.CameraFacing.FRONT);
        }
    }

    /**
     * Shared gate for both permission paths: permissions must be granted, the activity must be
     * active, and the call connection must report ready.
     */
    @Override
    protected boolean canStartCall() {

        if (!this.permissionsGranted) {
            return false;
        }

        return active && this.callConnection != null && this.callConnection.isReady();
    }

    /**
     * Single taps, confirmed as not part of a double tap, toggle the controls only in IN_CALL or
     * IN_VIDEO_BELL. In other states the tap is consumed and ignored.
     */
    private class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            if (callState == CallService.CallState.IN_CALL || callState == CallService.CallState.IN_VIDEO_BELL) {
                setControlsVisible(!controlsVisible);
            }

            return true;
        }
    }

    /**
     * Pinch zoom multiplies the current value by the gesture's scale factor: 20 with a factor of
     * 1.1 gives 22, and 0 with 1.1 gives 1.1.
     */
    private class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            // Below 1, the smallest step setZoom can send, scaling starts from 1.
            zoomValue = Math.max(zoomValue, 1.0f) * detector.getScaleFactor();
            if (zoomValue >= 100.0f) {
                zoomValue = 100.0f;

            } else if (zoomValue <= 0.0f) {
                zoomValue = 0.0f;
            }

            zoomSeekBar.setZoomValue(zoomValue);
            setControlsVisible(true);
            zoomSeekBar.updateZoom();

            if (peerConnectionId != null) {
                getTwinmeContext().getPeerConnectionService().setZoom(peerConnectionId, (int) zoomValue);
            }

            return true;
        }

        /**
         * Returning true accepts the pinch. Returning false would stop the detector from reporting
         * this gesture to onScale.
         */
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            return true;
        }
    }
}
