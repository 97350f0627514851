/*
 * Shows one remote call participant as a rounded tile that holds either its live WebRTC video or
 * an avatar or initials, with badges for mute, pause, camera control, remote video and zoom. On
 * each call, updateDisplay reads the participant and the inherited call state to set which
 * subviews are visible. It calls attachRenderer, which moves the participant's SurfaceViewRenderer
 * into videoContainerView and sets its z-order. updateVideoSize fits the video's aspect ratio into
 * the available area and stores the result in scaledWidth/scaledHeight and
 * checkBaseWidth/checkBaseHeight. updateSize and updateScale read those fields to center and
 * resize the tile, and pendingResize postpones a resize until video dimensions arrive.
 * setCallParticipant must come before updateDisplay, getName and the size methods, because they
 * use callParticipant without a null check.
 */
package org.evroren.twinme.ui.callActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.core.content.res.ResourcesCompat;

import app.model.Contact;
import app.model.TransferMode;
import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;

import org.evroren.twinme.utils.RoundedView;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;


/**
 * Uses fields inherited from ActionViewHolder, such as callStatus, participantCount, displayMode,
 * isMainView, containerWidth and containerHeight, and fills in the view references that
 * ActionViewHolder declares.
 */
class CallParticipantView extends ActionViewHolder {

    /**
     * Width of the hold action button in pixels, scaled from a 74-unit design value. updateDisplay
     * adds it to the name margin so the name pill sits to the right of the button.
     */
    private static final int ActionButtonWidth = (int) (74.0f * DesignConstants.widthRatio);

    /**
     * The zoom button margins scale with the width ratio, while the button and icon sizes below
     * scale with the height ratio.
     */
    private static final int ZoomButtonTopMargin = (int) (16 * DesignConstants.widthRatio);
    private static final int ZoomButtonLeftMargin = (int) (16 * DesignConstants.widthRatio);
    private static final int ZoomButtonSize = (int) (90 * DesignConstants.heightRatio);
    private static final int IconSize = (int) (45 * DesignConstants.heightRatio);

    /**
     * A value of -1 leaves the initials background as it is. Any other value is painted as an oval
     * behind the initials when no avatar is shown.
     */
    private int avatarBackgroundColor;

    /**
     * Video size fitted to the available area by updateVideoSize. A value of 0 means not yet
     * computed, and updateSize, updateScale, updateDisplay and isFullSize treat it as unknown.
     */
    private int scaledWidth = 0;
    private int scaledHeight = 0;

    /**
     * The area the video is fitted into: the display width minus both side margins (or the
     * container width in landscape) by the container height. updateScale also uses it as the 100%
     * reference for zoom.
     */
    private int checkBaseWidth = 0;
    private int checkBaseHeight = 0;

    /**
     * Set by updateSize when the video dimensions are not yet known. While it is set,
     * attachRenderer and the video size listener call updateSize again.
     */
    private boolean pendingResize = false;

    private org.evroren.twinme.calls.CallParticipant callParticipant;

    /**
     * zoomButton switches fullscreen on and off, and iconView inside it shows the matching enter
     * or exit icon.
     */
    private View zoomButton;
    private ImageView iconView;

    public CallParticipantView(Context context) {
        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // During construction this view has no parent, so getParent() returns null and the
            // layout is inflated without being attached. It is then added as this view's child.
            View itemView = inflater.inflate(PrimaryResourceIds.call_participant_view, (ViewGroup) getParent());

            addView(itemView);
        }

        // initViews looks up subviews in the inflated layout, so it must run after addView.
        initViews();
    }

    //
    // Private Methods
    //

    private Bitmap getAvatar() {
        // For an incoming call whose originator is anonymous, the default avatar replaces the
        // participant's own. getInitial and getName apply the same test, so the picture, initial
        // and name are hidden together.
        if (callStatus != null && org.evroren.twinme.calls.CallStatus.isIncoming(callStatus) && callParticipant.getCall().getOriginator() != null && callParticipant.getCall().getOriginator().getCapabilities().isAnonymous()) {
            return BitmapFactory.decodeResource(getResources(), DrawableIds.default_avatar);
        }
        return callParticipant.getAvatar();
    }

    private String getInitial() {
        if (callStatus != null && org.evroren.twinme.calls.CallStatus.isIncoming(callStatus) && callParticipant.getCall().getOriginator() != null && callParticipant.getCall().getOriginator().getCapabilities().isAnonymous()) {
            // Takes the uppercase first letter of the localized default name, matching the
            // anonymous name returned by getName.
            return getContext().getString(ResourceIds2.default_initial_name).substring(0, 1).toUpperCase();
        }

        String name = callParticipant.getName();
        // A null or empty name returns "", so the initials circle shows no letter.
        if (name != null && !name.isEmpty()) {
            return name.substring(0, 1).toUpperCase();
        }

        return "";
    }

    private boolean updateVideoSize() {

        // Both dimensions must be positive. Otherwise the method returns false and keeps the
        // previous fitted values, which also avoids a division by zero below.
        if (getCallParticipant().getVideoWidth() > 0 && getCallParticipant().getVideoHeight() > 0) {
            checkBaseWidth = DesignConstants.DISPLAY_WIDTH - (2 * SIDE_MARGIN);
            checkBaseHeight = containerHeight;
            if (isLandscape) {
                checkBaseWidth = containerWidth;
            }

            // Landscape fills the height and derives the width; portrait fills the width and
            // derives the height. Both keep the video's aspect ratio, using integer division.
            if (isLandscape) {
                // Example: a 1280x720 video with checkBaseHeight 800 gives scaledWidth
                // 1280*800/720 = 1422 and scaledHeight 800.
                scaledWidth = (getCallParticipant().getVideoWidth() * checkBaseHeight) / getCallParticipant().getVideoHeight();
                scaledHeight = checkBaseHeight;
            } else {
                scaledWidth = checkBaseWidth;
                // Example: a 640x480 video with checkBaseWidth 1000 gives scaledWidth 1000 and
                // scaledHeight 480*1000/640 = 750.
                scaledHeight = (getCallParticipant().getVideoHeight() * checkBaseWidth) / getCallParticipant().getVideoWidth();
            }

            return true;
        }

        return false;
    }

    private void toggleZoom() {
        // The listener changes the mode; the icon shown in iconView is updated on the next
        // updateDisplay.
        if (displayMode == DisplayMode.FULLSCREEN) {
            actionListener.onMinimize();
        } else {
            actionListener.onFullScreen();
        }
    }

    @Override
    protected void updateDisplay() {
        String name = getName();
        if (name != null) {
            nameView.setText(name);
        }

        // The name pill is hidden when hideName is set, when a two-party call does not ask for
        // names, or when there is no name to show.
        if (hideName || (participantCount == 2 && !showName) || name == null) {
            nameContainerView.setVisibility(View.GONE);
        } else {
            nameContainerView.setVisibility(View.VISIBLE);
        }

        // In a two-party call on hold, the main tile hides itself entirely.
        if (org.evroren.twinme.calls.CallStatus.isOnHold(callStatus) && isMainView && participantCount == 2) {
            this.setVisibility(View.GONE);
        } else {
            this.setVisibility(View.VISIBLE);
        }

        // Video is shown when the camera is not muted, the call is not terminated, and either this
        // is not the main view or the call is active. Otherwise the avatar branch below runs.
        if (!callParticipant.isCameraMuted() && (!isMainView || org.evroren.twinme.calls.CallStatus.isActive(callStatus)) && !org.evroren.twinme.calls.CallStatus.isTerminated(callStatus)) {
            videoContainerView.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            noAvatarView.setVisibility(View.GONE);
            attachRenderer();

            // The camera control badge appears only while the call is active and the participant
            // reports a positive camera control value.
            if (org.evroren.twinme.calls.CallStatus.isActive(callStatus) && callParticipant.getCameraControl() > 0) {
                cameraControlView.setVisibility(View.VISIBLE);
            } else {
                cameraControlView.setVisibility(View.GONE);
            }
        } else {
            // When the originator is a call-receiver contact and the call is active, the avatar
            // branch is skipped and initials are shown instead.
            boolean isGroupCallReceiver = callParticipant.getCall().getOriginator() != null && callParticipant.getCall().getOriginator().getType() == Contact.Type.CALL_RECEIVER;

            videoContainerView.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            cameraControlView.setVisibility(View.GONE);
            // Order of choice: the identity avatar during an incoming call, then getAvatar, then
            // the initials circle.
            if (org.evroren.twinme.calls.CallStatus.isIncoming(callStatus) && callParticipant.getIdentityAvatar() != null) {
                avatarView.setImageBitmap(callParticipant.getIdentityAvatar());
                avatarView.setVisibility(View.VISIBLE);
                noAvatarView.setVisibility(View.GONE);
            } else if ((getAvatar() != null) && (!isGroupCallReceiver || !org.evroren.twinme.calls.CallStatus.isActive(callStatus))) {
                avatarView.setImageBitmap(getAvatar());
                avatarView.setVisibility(View.VISIBLE);
                noAvatarView.setVisibility(View.GONE);
            } else {
                avatarView.setVisibility(View.GONE);
                noAvatarView.setVisibility(View.VISIBLE);

                // Builds a fresh oval in the chosen color for each update. The zero corner radii
                // have no visible effect on an oval.
                if (avatarBackgroundColor != -1) {
                    GradientDrawable gradientDrawable = new GradientDrawable();
                    gradientDrawable.mutate();
                    gradientDrawable.setShape(GradientDrawable.OVAL);
                    gradientDrawable.setCornerRadii(new float[] { 0, 0, 0, 0, 0, 0, 0, 0 });
                    gradientDrawable.setColor(avatarBackgroundColor);
                    initialsBackgroundView.setBackground(gradientDrawable);
                }

                initialsView.setText(getInitial());
            }
        }

        // Tests the call's own status rather than the callStatus field.
        if (callParticipant.isAudioMuted() && org.evroren.twinme.calls.CallStatus.isActive(callParticipant.getCall().getStatus())) {
            microphoneMuteView.setVisibility(View.VISIBLE);
        } else {
            microphoneMuteView.setVisibility(View.GONE);
        }

        // The pause badge and overlay show when either the call status or the participant's status
        // is paused.
        if ((callStatus != null && callStatus.isPaused()) || callParticipant.getStatus().isPaused()) {
            pauseView.setVisibility(View.VISIBLE);
            pauseOverlayView.setVisibility(View.VISIBLE);
        } else {
            pauseView.setVisibility(View.GONE);
            pauseOverlayView.setVisibility(View.GONE);
        }

        // isRemoteEnabled returns a Boolean. Null counts as unknown and hides the icon; the icon
        // shows only for an explicit false, with more than two participants and an active call.
        Boolean remoteEnabled = callParticipant.isRemoteEnabled();
        if (remoteEnabled != null && !remoteEnabled && participantCount > 2 && org.evroren.twinme.calls.CallStatus.isActive(callParticipant.getCall().getStatus())) {
            remoteVideoView.setVisibility(View.VISIBLE);
        } else {
            remoteVideoView.setVisibility(View.GONE);
        }

        // The zoom button appears only for a zoomable video while the call is active.
        if (getCallParticipant().isVideoZoomable() && org.evroren.twinme.calls.CallStatus.isActive(callParticipant.getCall().getStatus())) {
            zoomButton.setVisibility(View.VISIBLE);
        } else {
            zoomButton.setVisibility(View.GONE);
        }

        if (displayMode == DisplayMode.FULLSCREEN) {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.exit_fullscreen_icon, null));
        } else {
            iconView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.fullscreen_icon, null));
        }

        // In a group call on hold, the action button appears and the name moves right by the
        // button width plus an extra NAME_MARGIN. Both the start and left margins are set so the
        // change holds in either layout direction.
        ViewGroup.MarginLayoutParams nameMarginLayoutParams = (ViewGroup.MarginLayoutParams) nameContainerView.getLayoutParams();
        if (participantCount > 2 && org.evroren.twinme.calls.CallStatus.isOnHold(callParticipant.getCall().getStatus())) {
            actionView.setVisibility(View.VISIBLE);
            nameMarginLayoutParams.setMarginStart(NAME_MARGIN * 2 + ActionButtonWidth);
            nameMarginLayoutParams.leftMargin = NAME_MARGIN * 2 + ActionButtonWidth;
        } else {
            actionView.setVisibility(View.GONE);
            nameMarginLayoutParams.setMarginStart(NAME_MARGIN);
            nameMarginLayoutParams.leftMargin = NAME_MARGIN;
        }

        // The camera control is raised by CAMERA_CONTROL_HEIGHT when both it and the name pill are
        // visible and the pill starts left of twice the control's x plus its width, so the two do
        // not overlap.
        ViewGroup.MarginLayoutParams vowningMarginLayoutParams = (ViewGroup.MarginLayoutParams) cameraControlView.getLayoutParams();
        int bottomMargin = vowningMarginLayoutParams.bottomMargin;
        if (nameContainerView.getVisibility() == View.VISIBLE && cameraControlView.getVisibility() == View.VISIBLE) {
            if (nameContainerView.getX() < (cameraControlView.getX() * 2 + cameraControlView.getWidth())) {
                vowningMarginLayoutParams.bottomMargin = CAMERA_CONTROL_HEIGHT;
            } else {
                vowningMarginLayoutParams.bottomMargin = 0;
            }
        } else {
            vowningMarginLayoutParams.bottomMargin = 0;
        }
        // The layout is applied only when the bottom margin actually changed, which avoids a
        // layout pass on every update.
        if (bottomMargin != vowningMarginLayoutParams.bottomMargin) {
            cameraControlView.setLayoutParams(vowningMarginLayoutParams);
            cameraControlView.requestLayout();
        }

        // Initial fit for the main tile of an active two-party call in full-size mode: the tile is
        // centered at the fitted video size. For example, container 1000 wide and scaledWidth 800
        // give x = 500 - 400 = 100.
        if (isFullSizeMode && participantCount == 2 && isMainView && !initialSizeApplied && org.evroren.twinme.calls.CallStatus.isActive(callStatus)) {
            if (scaledWidth == 0 || scaledHeight == 0) {
                updateVideoSize();
            }

            setX(0.5f * containerWidth - 0.5f * scaledWidth);
            setY(0.5f * containerHeight - 0.5f * scaledHeight);

            ViewGroup.LayoutParams lParams = getLayoutParams();
            lParams.width = scaledWidth;
            lParams.height = scaledHeight;
            videoContainerView.requestLayout();
        }

        // initialSizeApplied is set only once the view really has the fitted size, so the block
        // above repeats on later updates until layout catches up.
        if (isFullSizeMode && isFullSize() && participantCount == 2) {
            initialSizeApplied = true;
        }
    }

    protected void attachRenderer() {

        if (callParticipant != null) {
            // Refreshes the fitted size on every attach so that a resize left pending earlier can
            // now complete.
            updateVideoSize();

            if (pendingResize) {
                updateSize();
            }

            SurfaceViewRenderer videoView = callParticipant.getRemoteRenderer();
            if (videoView != null) {
                // A View can have only one parent. Adding the renderer while it still sits in
                // another container would throw, so it is detached first.
                if (videoView.getParent() != null) {
                    ((ViewGroup) videoView.getParent()).removeView(videoView);
                }

                // The container and renderer fill the tile. SCALE_ASPECT_FILL below crops the
                // video to the tile instead of letterboxing it.
                videoContainerView.setPosition(0, 0, 100, 100);
                FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                videoView.setLayoutParams(frameLayoutParams);
                videoView.setClipToOutline(true);

                videoContainerView.addView(videoView);

                videoView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                videoView.setEnableHardwareScaler(true);
                videoView.setMirror(false);
                videoView.requestLayout();
            }

            // The z-order depends on the current layout mode and is recomputed after each attach.
            updateZOrder();
        }
    }

    protected void initViews() {

        setBackgroundColor(Color.TRANSPARENT);

        backgroundView = findViewById(ResourceIds.participant_background_view);

        avatarView = findViewById(ResourceIds.participant_avatar_view);

        noAvatarView = findViewById(ResourceIds.participant_no_avatar_view);
        // The sizes here are design values scaled by the display ratios, as with the constants
        // above.
        noAvatarView.getLayoutParams().height = (int) (180 * DesignConstants.heightRatio);

        initialsView = findViewById(ResourceIds.participant_initials_view);

        DesignConstants.setFont(initialsView, DesignConstants.initialsFont);
        initialsView.setTextColor(Color.WHITE);
        initialsBackgroundView = findViewById(ResourceIds.participant_initials_background_view);

        nameContainerView = findViewById(ResourceIds.participant_name_container_view);

        ViewGroup.LayoutParams lParams = nameContainerView.getLayoutParams();
        lParams.height = NAME_HEIGHT;

        // Eight radii give x and y for each of the four corners, producing a black pill behind the
        // name.
        float radiusValue = 24.0f;
        float[] radii = new float[]{radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        Paint p = drawable.getPaint();
        p.setColor(Color.BLACK);

        nameContainerView.setBackground(drawable);

        // Start and left margins are both set so the spacing holds in right-to-left and
        // left-to-right layouts.
        ViewGroup.MarginLayoutParams mParams = (ViewGroup.MarginLayoutParams) nameContainerView.getLayoutParams();
        mParams.setMarginStart(NAME_MARGIN);
        mParams.leftMargin = NAME_MARGIN;
        mParams.rightMargin = NAME_MARGIN;
        mParams.bottomMargin = NAME_MARGIN;
        mParams.setMarginEnd(NAME_MARGIN);

        nameView = findViewById(ResourceIds.participant_name_view);
        DesignConstants.setFont(nameView, DesignConstants.NAME_FONT);
        nameView.setTextColor(Color.WHITE);

        mParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
        mParams.setMarginStart(NAME_TEXT_MARGIN);
        mParams.leftMargin = NAME_TEXT_MARGIN;
        mParams.rightMargin = NAME_TEXT_MARGIN;
        mParams.setMarginEnd(NAME_TEXT_MARGIN);

        videoContainerView = findViewById(ResourceIds.participant_video_view);

        videoContainerView.setClipChildren(true);

        microphoneMuteView = findViewById(ResourceIds.participant_microphone_mute_view);

        lParams = microphoneMuteView.getLayoutParams();
        lParams.height = ICON_HEIGHT;
        mParams = (ViewGroup.MarginLayoutParams) microphoneMuteView.getLayoutParams();
        mParams.rightMargin = ICON_MARGIN;
        mParams.topMargin = ICON_MARGIN;
        mParams.setMarginEnd(ICON_MARGIN);

        pauseView = findViewById(ResourceIds.participant_pause_view);

        lParams = pauseView.getLayoutParams();
        lParams.height = ICON_HEIGHT;
        mParams = (ViewGroup.MarginLayoutParams) pauseView.getLayoutParams();
        mParams.rightMargin = ICON_MARGIN;
        mParams.topMargin = ICON_MARGIN;
        mParams.setMarginEnd(ICON_MARGIN);

        remoteVideoView = findViewById(ResourceIds.participant_remote_video_view);
        remoteVideoView.setColorFilter(DesignConstants.iconColor);
        // Clicks on badges go straight to actionListener, which must be set before the user can
        // tap them.
        remoteVideoView.setOnClickListener(view -> actionListener.onRemoteVideoClick());

        remoteVideoView.setVisibility(View.GONE);

        lParams = remoteVideoView.getLayoutParams();
        lParams.height = ICON_HEIGHT;
        mParams = (ViewGroup.MarginLayoutParams) remoteVideoView.getLayoutParams();
        mParams.leftMargin = ICON_MARGIN;
        mParams.topMargin = ICON_MARGIN;
        mParams.setMarginStart(ICON_MARGIN);

        cameraControlView = findViewById(ResourceIds.participant_camera_control_view);
        cameraControlView.setOnClickListener(view -> actionListener.onCameraControlClick());
        cameraControlView.getLayoutParams().height = CAMERA_CONTROL_HEIGHT;

        RoundedView roundedView = findViewById(ResourceIds.participant_camera_control_rounded_view);
        roundedView.setColor(Color.WHITE);
        roundedView.getLayoutParams().height = ICON_HEIGHT;

        cameraControlImageView = findViewById(ResourceIds.participant_camera_control_image_view);

        ViewGroup.LayoutParams wParams = cameraControlImageView.getLayoutParams();
        wParams.height = CAMERA_CONTROL_ICON_HEIGHT;

        actionView = findViewById(ResourceIds.participant_action_view);
        actionView.setOnClickListener(view -> actionListener.onActionClick());

        lParams = actionView.getLayoutParams();
        lParams.height = NAME_HEIGHT;
        lParams.width = ActionButtonWidth;

        mParams = (ViewGroup.MarginLayoutParams) actionView.getLayoutParams();
        mParams.setMarginStart(NAME_MARGIN);
        mParams.leftMargin = NAME_MARGIN;
        mParams.rightMargin = NAME_MARGIN;
        mParams.bottomMargin = NAME_MARGIN;
        mParams.setMarginEnd(NAME_MARGIN);

        View shadowView = findViewById(ResourceIds.participant_action_shadow_view);

        // The shadow radius is NAME_HEIGHT multiplied by the screen density, which is large enough
        // to round the ends fully.
        radiusValue = NAME_HEIGHT * Resources.getSystem().getDisplayMetrics().density;
        radii = new float[]{radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue};
        drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        p = drawable.getPaint();
        p.setColor(DesignConstants.shadowColor);

        shadowView.setBackground(drawable);

        pauseOverlayView = findViewById(ResourceIds.participant_pause_overlay_view);
        pauseOverlayView.setBackgroundColor(DesignConstants.overlayColor);

        zoomContainerView = findViewById(ResourceIds.participant_zoom_container_view);
        // The zoom percentage bubble starts hidden; updateScale only changes its text.
        zoomContainerView.setVisibility(View.GONE);
        zoomContainerView.getLayoutParams().height = (int) (160 * DesignConstants.heightRatio);

        mParams = (ViewGroup.MarginLayoutParams) zoomContainerView.getLayoutParams();
        mParams.bottomMargin = (int) (60 * DesignConstants.heightRatio);

        RoundedView bubbleView = findViewById(ResourceIds.participant_zoom_bubble_view);
        bubbleView.setColor(Color.BLACK);
        bubbleView.setAlpha(0.5f);

        zoomTextView = findViewById(ResourceIds.participant_zoom_text_view);
        DesignConstants.setFont(zoomTextView, DesignConstants.ZOOM_FONT);
        zoomTextView.setTextColor(DesignConstants.zoomTextColor);

        zoomButton = findViewById(ResourceIds.participant_zoom_button_view);
        zoomButton.setOnClickListener(v -> toggleZoom());
        lParams = zoomButton.getLayoutParams();
        // The zoom button is square, and so is the icon inside it.
        lParams.height = lParams.width = ZoomButtonSize;

        mParams = (ViewGroup.MarginLayoutParams) zoomButton.getLayoutParams();
        mParams.leftMargin = ZoomButtonLeftMargin;
        mParams.topMargin = ZoomButtonTopMargin;

        RoundedView zoomButtonView = findViewById(ResourceIds.participant_zoom_button_rounded_view);
        zoomButtonView.setColor(Color.WHITE);

        iconView = findViewById(ResourceIds.participant_zoom_button_icon_view);
        lParams = iconView.getLayoutParams();
        lParams.height = lParams.width = IconSize;
        iconView.setLayoutParams(lParams);
    }

    //
    // Public Methods
    //

    public void setAvatarBackgroundColor(int avatarBackgroundColor) {

        // Takes effect on the next updateDisplay that shows initials.
        this.avatarBackgroundColor = avatarBackgroundColor;
    }

    public void setCallParticipant(org.evroren.twinme.calls.CallParticipant callParticipant) {

        this.callParticipant = callParticipant;

        // The size listener is registered only for zoomable video. It acts only when updateSize
        // earlier found no dimensions and set pendingResize.
        if (callParticipant.isVideoZoomable()) {
            this.callParticipant.setVideoSizeListener(participant -> {
                if (pendingResize) {
                    updateSize();
                }
            });
        }
    }

    //
    // Override View Methods
    //

    @Override
    protected void dispatchDraw(Canvas canvas) {

        if (callParticipant != null) {
            // Default corner radius is 24. The small remote tile of an active two-party call uses
            // 12 plus a border.
            int r = 24;
            boolean drawBorder = false;
            if (participantCount == 2 && videoLayout == VideoLayout.SMALL_REMOTE_VIDEO && org.evroren.twinme.calls.CallStatus.isActive(callStatus)) {
                r = 12;
                drawBorder = true;
            }

            Path path = new Path();
            RectF rectF = new RectF(0, 0, getWidth(), getHeight());
            path.addRoundRect(rectF, r, r, Path.Direction.CW);
            // Clipping before super.dispatchDraw makes the children, including the video, draw
            // inside the rounded shape.
            canvas.clipPath(path);

            super.dispatchDraw(canvas);

            if (drawBorder) {
                // With a border, the video container is inset to leave room for the stroke drawn
                // over the clipped edge.
                videoContainerView.setPosition(1, 1, 98, 98);

                Paint paint = new Paint();
                paint.setColor(BORDER_COLOR);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                // Stroke width is 5% of viewWidth, capped at 10: a width of 150 gives 7.5, and 300
                // gives 15, which is capped to 10.
                float width = viewWidth * 0.05f;
                paint.setStrokeWidth(width > 10 ? 10 : width);
                paint.setAntiAlias(true);

                canvas.drawPath(path, paint);
            } else {
                videoContainerView.setPosition(0, 0, 100, 100);
            }

            float radiusValue = r;
            float[] radii = new float[]{radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue, radiusValue};
            ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
            Paint p = drawable.getPaint();
            p.setColor(BORDER_COLOR);

            // The background is rebuilt on every draw with the same radius as the clip, so it
            // follows the border mode.
            backgroundView.setBackground(drawable);

            videoContainerView.requestLayout();
        }
    }

    @Override
    protected org.evroren.twinme.calls.CallParticipant getCallParticipant() {

        return callParticipant;
    }

    @Override
    protected String getName() {

        if (callStatus != null && org.evroren.twinme.calls.CallStatus.isIncoming(callStatus) && callParticipant.getCall().getOriginator() != null && callParticipant.getCall().getOriginator().getCapabilities().isAnonymous()) {
            return getContext().getString(ResourceIds2.default_participant_name);
        }

        return callParticipant.getName();
    }

    @Override
    protected int getParticipantId() {

        return callParticipant.getParticipantId();
    }

    @Override
    protected void updateZOrder() {

        // Reads the field once into a local so the null check and later use see the same
        // participant.
        org.evroren.twinme.calls.CallParticipant callParticipant = this.callParticipant;
        if (callParticipant != null) {
            SurfaceView videoView = callParticipant.getRemoteRenderer();
            if (videoView != null) {
                // Only the main tile in a two-party, non-small layout or in fullscreen draws its
                // surface as a media overlay above other surfaces. Every other case puts it below.
                if ((participantCount == 2 && !isSmallView()) || displayMode == DisplayMode.FULLSCREEN) {
                    if (isMainView) {
                        videoView.setZOrderMediaOverlay(true);
                    } else {
                        videoView.setZOrderMediaOverlay(false);
                    }
                } else {
                    videoView.setZOrderMediaOverlay(false);
                }
            }
        }
    }

    @Override
    protected boolean isMuted() {

        return callParticipant.isCameraMuted();
    }

    @Override
    protected boolean isVideoEnabled() {

        // Null means the state is unknown and counts as disabled.
        if (callParticipant.isVideoEnabled() != null) {
            return Boolean.TRUE.equals(callParticipant.isVideoEnabled());
        }

        return false;
    }

    @Override
    protected boolean hasVideo() {

        // Video counts as present when either the participant or the whole call offers camera
        // control.
        return callParticipant.getCameraControl() > 0 || callParticipant.getCall().hasCameraControl();
    }

    @Override
    protected boolean hasVideoTransfer() {

        // Any transfer mode other than NEVER counts as allowing video transfer.
        return callParticipant.getTransferMode() != TransferMode.NEVER;
    }

    @Override
    protected boolean isSupported() {

        return true;
    }

    @Override
    protected boolean isLocalVideo() {

        // Reports a zoomable video as local video.
        return callParticipant.isVideoZoomable();
    }

    @Override
    protected boolean isFullSize() {

        // Both sizes zero means nothing has been fitted yet, so the tile is not full size even if
        // the view itself is 0x0.
        if (scaledWidth == 0 && scaledHeight == 0) {
            return false;
        }

        return scaledWidth == getWidth() && scaledHeight == getHeight();
    }

    @Override
    public void updateSize() {

        // Fitting is retried only when some stored size is missing. If the video dimensions are
        // still unknown, the resize is postponed through pendingResize.
        if ((checkBaseWidth == 0 || checkBaseHeight == 0 || scaledWidth == 0 || scaledHeight == 0) && !updateVideoSize()) {
            pendingResize = true;
            return;
        }

        pendingResize = false;

        // Resets any pinch zoom, so the renderer returns to scale 1 at the fitted size.
        videoScale = 1.0f;

        // Centers the tile in the container at the fitted size, using the same formula as the
        // initial fit in updateDisplay.
        setX(0.5f * containerWidth - 0.5f * scaledWidth);
        setY(0.5f * containerHeight - 0.5f * scaledHeight);

        ViewGroup.LayoutParams lParams = getLayoutParams();
        lParams.width = scaledWidth;
        lParams.height = scaledHeight;

        View videoView = callParticipant.getRemoteRenderer();
        if (videoView != null) {
            videoView.setScaleX(videoScale);
            videoView.setScaleY(videoScale);
        }

        videoContainerView.requestLayout();
    }

    @Override
    protected void updateScale(float scaleFactor, boolean defaultFactor) {
        // With camera control, the pinch changes the remote camera's zoom (1 to 100) instead of
        // the view's size.
        if (callParticipant.getCameraControl() > 0) {
            float videoFactor = cameraZoom * scaleFactor;

            float minScale = 1.0f;
            // Below 15 the zoom moves in steps of 1 in the pinch's direction, for example 10 with
            // factor 1.1 becomes 11. From 15 upward it multiplies, for example 20 with factor 1.1
            // becomes 22.
            if (cameraZoom < 15.0f) {
                minScale = cameraZoom < videoFactor ? (cameraZoom + 1.0f) : (cameraZoom - 1.0f);   // Incremental scale
                cameraZoom = minScale;
            } else {
                cameraZoom = videoFactor;
            }

            if (cameraZoom >= 100.0f) {
                cameraZoom = 100.0f;
            } else if (cameraZoom <= 1.0f) {
                cameraZoom = 1.0f;
            }

            // Shows the zoom as a whole percentage, for example 22.0 as "22%", and reports the
            // value to zoomListener.
            zoomTextView.setText(String.format("%.0f%%", cameraZoom));
            zoomListener.onCameraZoomChanged(cameraZoom);
        } else if (displayMode == DisplayMode.FULLSCREEN || (participantCount == 2 && videoLayout == VideoLayout.SMALL_LOCALE_VIDEO) || defaultFactor) {
            if ((checkBaseWidth != 0 && checkBaseHeight != 0 && scaledWidth != 0 && scaledHeight != 0) || updateVideoSize()) {

                float minScale = 1.0f;
                // For a positive videoScale this tests scaleFactor > 1: enlarging steps up by 1
                // and shrinking steps down by 1. The result is clamped to 1 to 5 first.
                if (videoScale < videoScale * scaleFactor) {
                    videoScale = videoScale + 1.0f;
                } else {
                    videoScale = videoScale - 1.0f;
                }

                if (videoScale >= 5.0f) {
                    videoScale = 5.0f;
                } else if (videoScale <= minScale) {
                    videoScale = minScale;
                }

                int maxWidth = (int) (getWidth() * videoScale);
                int maxHeight = (int) (getHeight() * videoScale);
                // At scale 1 the raw pinch factor sizes the tile, which allows it to shrink below
                // the container area.
                if (videoScale == 1.0f) {
                    maxWidth = (int) (getWidth() * scaleFactor);
                    maxHeight = (int) (getHeight() * scaleFactor);
                }

                // The width checks cap the tile at checkBaseWidth and turn the excess into
                // videoScale. Example: width 1000, scale 2, base 1000 gives maxWidth 2000, then
                // videoScale 2.0 and maxWidth 1000. A tile narrower than scaledWidth is held at
                // scaledWidth.
                int baseWidthMax = checkBaseWidth * 5;
                int baseHeightMax = checkBaseHeight * 5;

                if (maxWidth > checkBaseWidth && baseWidthMax < maxWidth) {
                    maxWidth = checkBaseWidth;
                    videoScale = baseWidthMax / (float) checkBaseWidth;
                } else {
                    if (maxWidth > checkBaseWidth) {
                        videoScale = maxWidth / (float) checkBaseWidth;
                        maxWidth = checkBaseWidth;
                    } else if (maxWidth < scaledWidth) {
                        videoScale = maxWidth / (float) checkBaseWidth;
                        maxWidth = scaledWidth;
                    }
                }

                // The height checks run last, so when both the width and height checks set
                // videoScale, the height result is the one kept.
                if (maxHeight > checkBaseHeight && baseHeightMax < maxHeight) {
                    maxHeight = checkBaseHeight;
                    videoScale = baseHeightMax / (float) checkBaseHeight;
                } else {
                    if (maxHeight > checkBaseHeight) {
                        videoScale = maxHeight / (float) checkBaseHeight;
                        maxHeight = checkBaseHeight;
                    } else if (maxHeight < scaledHeight) {
                        videoScale = maxHeight / (float) checkBaseHeight;
                        maxHeight = scaledHeight;
                    }
                }

                // Lowest zoom is the fitted height over the base height, for example 750/1500 =
                // 0.5, which displays as "50%".
                minScale = scaledHeight / (float) checkBaseHeight;

                if (videoScale >= 5.0f) {
                    videoScale = 5.0f;
                } else if (videoScale <= minScale) {
                    videoScale = minScale;
                }

                zoomTextView.setText(String.format("%.0f%%", videoScale * 100));

                // A reset sizes the tile to the full base area, while videoScale keeps the value
                // computed above.
                if (defaultFactor) {
                    maxWidth = checkBaseWidth;
                    maxHeight = checkBaseHeight;
                }

                // Centers the new size in the container in the same way as updateSize.
                setX(0.5f * containerWidth - 0.5f * maxWidth);
                setY(0.5f * containerHeight - 0.5f * maxHeight);

                ViewGroup.LayoutParams lParams = getLayoutParams();
                lParams.width = maxWidth;
                lParams.height = maxHeight;

                View videoView = callParticipant.getRemoteRenderer();
                if (videoView != null) {
                    // The renderer is never scaled below 1; zoom levels under 100% only shrink the
                    // tile.
                    videoView.setScaleX(videoScale > 1.0f ? videoScale : 1.0f);
                    videoView.setScaleY(videoScale > 1.0f ? videoScale : 1.0f);
                }

                videoContainerView.requestLayout();

                // Only two-party calls report full-size mode. A reset always leaves it, and a
                // pinch enters it when the view matches the fitted size.
                if (participantCount == 2) {
                    if (defaultFactor) {
                        isFullSizeMode = false;
                    } else {
                        isFullSizeMode = isFullSize();
                    }

                    zoomListener.onFullSizeChanged(isFullSizeMode);
                }
            }
        }
    }

}
