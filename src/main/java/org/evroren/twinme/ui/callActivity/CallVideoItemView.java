/*
 * Shows one call tile that displays either a participant's avatar or the current call session's
 * shared WebRTC renderer. The setters only store the name, avatar, mute flag and avatar choice;
 * nothing changes on screen until updateState reads them and sets the visibility of the tile,
 * avatar, renderer frame, icons and resize button. When video should show, updateState calls
 * attachRenderer, which moves the session's renderer into this tile's frame and then calls
 * updateZOrder to decide whether its surface stacks as a media overlay. applyScale keeps a clamped
 * zoom percentage, and dispatchDraw clips the tile to a rounded rectangle and outlines it in the
 * small local-video layout.
 */
package org.evroren.twinme.ui.callActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import org.evroren.twinme.calls.CallParticipant;
import org.evroren.twinme.calls.CallService;
import org.evroren.twinme.calls.CallSession;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.utils.RoundedView;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

class CallVideoItemView extends ActionViewHolder {

    /**
     * Avatar image that updateState puts into avatarView each time it takes the avatar branch. It
     * may be null if setAvatarBitmap was never called.
     */
    private Bitmap avatarBitmap;
    private String participantName;
    /**
     * Starts true, so a new tile shows the avatar and never touches the renderer until
     * setShowingAvatar(false) is followed by updateState.
     */
    private boolean showingAvatar = true;
    /**
     * Read only by updateState to toggle mutedIcon. Setting it alone changes nothing on screen.
     */
    private boolean muted = false;

    /**
     * Moves the single renderer owned by the current CallSession into rendererFrame. It returns
     * silently when there is no session or renderer. If the renderer already sits in this frame,
     * only the z-order is refreshed, so repeated updateState calls do not re-add it.
     */
    protected void attachRenderer() {

        CallSession session = CallService.getCurrentSession();
        if (session == null) {

            return;
        }

        final SurfaceViewRenderer renderer = session.getRenderer();
        if (renderer == null) {

            return;
        }

        // Mirroring follows the active camera even when the renderer is already attached, so
        // switching cameras takes effect on the next updateState.
        renderer.setMirror(session.isFrontCamera());
        ViewParent parent = renderer.getParent();
        if (parent != rendererFrame) {
            // A View can have only one parent, and addView throws if the renderer is still
            // attached elsewhere, so it is detached from its old container first.
            if (parent != null) {

                ViewGroup group = (ViewGroup) parent;
                group.removeView(renderer);
            }

            // Example: with videoWidth 200, roundedHeight is 180/200*100 = 90 and halfCurrentWidth
            // is (100-90)*0.5 = 5, which gives an offset of 5 and a span of 90 in percent units.
            // The same steps use videoHeight for the second pair.
            if (mode == 2 && displayMode == DisplayMode.SMALL_LOCALE_VIDEO && CallStatus.isVideo(call)) {
                // Shrink the renderer by 20 pixels in each direction and center it.
                float roundedHeight = (videoWidth - 20) / (float)(videoWidth)*100;
                float roundedWidth = (videoHeight - 20) / (float)(videoHeight)*100;

                int halfCurrentWidth = (int) ((100 - roundedHeight) * 0.5f);
                int halfCurrentHeight = (int) ((100 - roundedWidth) * 0.5f);
                rendererFrame.setPosition(halfCurrentWidth, halfCurrentHeight, (int) roundedHeight, (int) roundedWidth);

            } else {
                // Every other layout fills the whole frame: offset 0, span 100.
                rendererFrame.setPosition(0, 0, 100, 100);
            }

            // Fresh MATCH_PARENT params replace any params the renderer carried from its previous
            // container.
            renderer.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

            rendererFrame.addView(renderer);

            renderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
            renderer.setEnableHardwareScaler(true);
            // The renderer is mirrored again after it is re-added and its scaling is reconfigured.
            renderer.setMirror(session.isFrontCamera());

            // Z-order is set before layout, while the surface is newly attached.
            updateZOrder();

            renderer.requestLayout();

            Handler handler = new Handler(Looper.getMainLooper());
            // After 500 ms on the main thread the renderer's background is cleared. Until then its
            // background is left as it is, so the surface can deliver frames before it becomes
            // see-through.
            handler.postDelayed(() -> renderer.setBackgroundColor(Color.TRANSPARENT), 500);
        } else {

            updateZOrder();
        }
    }


    /**
     * Builds the tile from call_activity_video_item_view. While the constructor runs, getParent()
     * is still null, so inflate returns the inflated view unattached and it is added explicitly.
     * initViews then expects every id in that layout to exist.
     */
    public CallVideoItemView(Context context) {

        super(context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {

            View view = inflater.inflate(R.layout.call_activity_video_item_view, (ViewGroup) getParent());
            addView(view);
        }

        initViews();
    }

    /**
     * Looks up the child views and gives them sizes and margins from the static ActionViewHolder
     * metrics. It also wires the zoom and resize clicks to listener, which must be set before
     * either is tapped.
     */
    protected void initViews() {

        setBackgroundColor(android.graphics.Color.TRANSPARENT);

        backgroundView = findViewById(R.id.call_activity_video_item_view_background);

        avatarView = findViewById(R.id.call_activity_video_item_view_avatar);

        frameView = findViewById(R.id.call_activity_video_item_view_frame);
        frameView.getLayoutParams().height = ActionViewHolder.frameHeight;
        // The eight values are x/y radius pairs for the four corners, used as the outer radii of a
        // black rounded frame. Both null arguments mean no inset and no inner hole.
        float[] inner = {24, 24, 24, 24, 24, 24, 24, 24};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(inner, null, null));
        ShapeDrawable background = shapeDrawable;
        background.getPaint().setColor(android.graphics.Color.BLACK);
        frameView.setBackground(background);
        ViewGroup.MarginLayoutParams frameParams = (ViewGroup.MarginLayoutParams) frameView.getLayoutParams();
        frameParams.leftMargin = ActionViewHolder.frameMargin;
        frameParams.rightMargin = ActionViewHolder.frameMargin;
        frameParams.bottomMargin = ActionViewHolder.frameMargin;
        frameParams.setMarginStart(ActionViewHolder.frameMargin);
        frameParams.setMarginEnd(ActionViewHolder.frameMargin);

        nameView = findViewById(R.id.call_activity_video_item_view_name);
        DesignConstants.applyFont(nameView, DesignConstants.NAME_FONT);
        nameView.setTextColor(android.graphics.Color.WHITE);
        ViewGroup.MarginLayoutParams nameParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
        nameParams.leftMargin = ActionViewHolder.nameMargin;
        nameParams.rightMargin = ActionViewHolder.nameMargin;
        nameParams.setMarginStart(ActionViewHolder.nameMargin);
        nameParams.setMarginEnd(ActionViewHolder.nameMargin);

        rendererFrame = findViewById(R.id.call_activity_video_item_view_renderer_frame);
        // Clipping keeps the renderer drawn inside rendererFrame when setPosition shrinks its
        // area.
        rendererFrame.setClipChildren(true);

        mutedIcon = findViewById(R.id.call_activity_video_item_view_mute_icon);
        ViewGroup.LayoutParams layoutParams = mutedIcon.getLayoutParams();
        layoutParams.height = ActionViewHolder.iconSize;
        ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams) mutedIcon.getLayoutParams();
        buttonParams.rightMargin = ActionViewHolder.iconMargin;
        buttonParams.topMargin = ActionViewHolder.iconMargin;
        buttonParams.setMarginEnd(ActionViewHolder.iconMargin);

        cameraIcon = findViewById(R.id.call_activity_video_item_view_camera_icon);
        cameraIcon.getLayoutParams().height = ActionViewHolder.iconSize;
        buttonParams = (ViewGroup.MarginLayoutParams) cameraIcon.getLayoutParams();
        buttonParams.rightMargin = ActionViewHolder.iconMargin;
        buttonParams.topMargin = ActionViewHolder.iconMargin;
        buttonParams.setMarginEnd(ActionViewHolder.iconMargin);

        zoomIcon = findViewById(R.id.call_activity_video_item_view_zoom_icon);
        zoomIcon.setColorFilter(DesignConstants.iconTint);
        zoomIcon.setVisibility(View.GONE);
        ViewGroup.LayoutParams zoomParams = zoomIcon.getLayoutParams();
        zoomParams.height = ActionViewHolder.iconSize;
        buttonParams = (ViewGroup.MarginLayoutParams) zoomIcon.getLayoutParams();
        buttonParams.leftMargin = ActionViewHolder.iconMargin;
        buttonParams.topMargin = ActionViewHolder.iconMargin;
        buttonParams.setMarginStart(ActionViewHolder.iconMargin);
        // The zoom icon starts hidden, and this class never shows it.
        zoomIcon.setOnClickListener(v -> listener.onZoomClick());

        resizeButton = findViewById(R.id.call_activity_video_item_view_scale);
        resizeButton.setOnClickListener(v -> listener.onResizeClick());
        resizeButton.getLayoutParams().height = ActionViewHolder.controlSize;

        RoundedView innerFrame = findViewById(R.id.call_activity_video_item_view_inner_frame);
        innerFrame.setColor(android.graphics.Color.WHITE);
        innerFrame.getLayoutParams().height = ActionViewHolder.iconSize;

        dragIcon = findViewById(R.id.call_activity_video_item_view_drag_icon);
        dragIcon.getLayoutParams().height = ActionViewHolder.dragIconSize;

        overlayView = findViewById(R.id.call_activity_video_item_view_overlay);
        overlayView.setBackgroundColor(DesignConstants.OVERLAY_COLOR);

        ringView = findViewById(R.id.call_activity_video_item_view_ring);
        ringView.setVisibility(View.GONE);
        // Ring height and margin scale with DesignConstants.HEIGHT_RATIO. The ring stays GONE
        // here, and isRingSupported returns false.
        ringView.getLayoutParams().height = (int) (160f * DesignConstants.HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams ringParams = (ViewGroup.MarginLayoutParams) ringView.getLayoutParams();
        ringParams.bottomMargin = (int) (60 * DesignConstants.HEIGHT_RATIO);

        RoundedView scaleBackground = findViewById(R.id.call_activity_video_item_view_scale_background);
        scaleBackground.setColor(Color.BLACK);
        scaleBackground.setAlpha(0.5f);

        scaleView = findViewById(R.id.call_activity_video_item_view_scale_view);
        DesignConstants.applyFont(scaleView, DesignConstants.scaleFont);
        scaleView.setTextColor(DesignConstants.scaleTextColor);
    }

    public void setName(String name) {

        participantName = name;
    }

    /**
     * Hides the tile when a condition below holds and mode is 2 or less, so any mode above 2
     * always keeps it visible. Inside that range it is visible only when the call is not
     * connected, is audio or video, has video enabled, and mode is exactly 2.
     */
    @Override
    protected void updateState() {

        if (((call != null && call.isConnected()) || (!CallStatus.isAudio(call) && !CallStatus.isVideo(call)) || !videoEnabled || mode != 2)
                && mode <= 2) {

            setVisibility(View.GONE);
        } else {

            setVisibility(View.VISIBLE);
        }

        nameView.setText(getName());

        // The avatar is used when it was chosen or the call's camera is off. Only the video branch
        // shows the resize button and attaches the renderer.
        if (showingAvatar || CallStatus.isCameraOff(call)) {

            rendererFrame.setVisibility(View.GONE);
            avatarView.setVisibility(View.VISIBLE);
            avatarView.setImageBitmap(avatarBitmap);
            resizeButton.setVisibility(View.GONE);
        } else {

            rendererFrame.setVisibility(View.VISIBLE);
            avatarView.setVisibility(View.GONE);
            resizeButton.setVisibility(View.VISIBLE);
            attachRenderer();
        }

        if (muted) {

            mutedIcon.setVisibility(View.VISIBLE);
        } else {

            mutedIcon.setVisibility(View.GONE);
        }

        // The camera icon and overlay appear only for a connected call. A null call counts as not
        // connected.
        if (call != null && call.isConnected()) {

            cameraIcon.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);
        } else {

            cameraIcon.setVisibility(View.GONE);
            overlayView.setVisibility(View.GONE);
        }

        // Raises the resize button by controlSize when the frame's x position is below twice the
        // button's x plus its width, which keeps the button from colliding with the frame.
        // Example: button at x=10 and width 40 gives a threshold of 60, so a frame at x=50 lifts
        // it.
        int oldValue, newValue;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) resizeButton.getLayoutParams();
        oldValue = layoutParams.bottomMargin;
        if (frameView.getVisibility() == View.VISIBLE && resizeButton.getVisibility() == View.VISIBLE) {

            if (frameView.getX() < resizeButton.getX() * 2 + resizeButton.getWidth()) {

                layoutParams.bottomMargin = ActionViewHolder.controlSize;
            } else {

                layoutParams.bottomMargin = 0;
            }
        } else {

            layoutParams.bottomMargin = 0;
        }
        newValue = layoutParams.bottomMargin;

        // Layout is requested only when the margin actually changed, so repeated updateState calls
        // do not trigger needless layout passes.
        if (oldValue != newValue) {

            resizeButton.setLayoutParams(layoutParams);
            resizeButton.requestLayout();
        }
    }

    public void setAvatarBitmap(Bitmap avatarBitmap) {

        this.avatarBitmap = avatarBitmap;
    }

    @Override
    protected boolean isSwitchable() {

        return false;
    }
    @Override
    protected boolean isRingSupported() {

        return false;
    }
    @Override
    protected boolean isCameraPreview() {

        return false;
    }

    @Override
    protected boolean isMuteAllowed() {

        return false;
    }

    @Override
    protected boolean isShowingAvatar() {

        return showingAvatar;
    }

    @Override
    protected boolean isAnimated() {

        return false;
    }

    /**
     * The tile is not bound to a CallParticipant, and getParticipantId returns -1, so its identity
     * comes only from the setters.
     */
    @Override
    protected CallParticipant getCallParticipant() {

        return null;
    }

    @Override
    protected String getName() {

        return participantName;
    }

    @Override
    protected int getParticipantId() {

        return -1;
    }

    @Override
    public void onHidden() {

    }

    public void setShowingAvatar(boolean showingAvatar) {

        this.showingAvatar = showingAvatar;
    }

    /**
     * Sets the surface as a media overlay only when video is enabled and either mode is 2 outside
     * picture mode or the screen is fullscreen. Every other case, including disabled video, turns
     * the overlay off. It returns without effect when there is no session or renderer.
     */
    @Override
    protected void updateZOrder() {

        CallSession session = CallService.getCurrentSession();
        if (session == null) {
            return;
        }
        final SurfaceView renderer = session.getRenderer();
        if (renderer == null) {
            return;
        }

        if ((mode == 2 && !isInPictureMode()) || screenMode == ScreenMode.FULLSCREEN) {

            if (videoEnabled) {
                renderer.setZOrderMediaOverlay(true);

            } else {
                renderer.setZOrderMediaOverlay(false);
            }

        } else {

            renderer.setZOrderMediaOverlay(false);
        }
    }


    public void setMuted(boolean muted) {

        this.muted = muted;
    }

    @Override
    protected boolean isOverlayVisible() {

        return false;
    }

    /**
     * Scaling applies only in fullscreen, in mode 2 with SMALL_REMOTE_VIDEO, or when forced.
     */
    @Override
    protected void applyScale(float scaleFactor, boolean force) {

        if (screenMode != ScreenMode.FULLSCREEN && (mode != 2 || displayMode != DisplayMode.SMALL_REMOTE_VIDEO) && !force) {

            return;
        }
        float oldValue = scalePercent;
        scalePercent *= scaleFactor;
        // Below 15 percent the multiplicative step is replaced by a step of one point in its
        // direction. Example: 10 * 1.2 = 12 becomes 11, and 10 * 0.8 = 8 becomes 9. At 50, a
        // factor of 1.1 gives 55 unchanged.
        if (oldValue < 15f) {

            if (oldValue < scalePercent) {

                scalePercent = oldValue + 1;
            } else {

                scalePercent = oldValue - 1;
            }
        }
        // The result is clamped to the range 1 to 100 before it is displayed and passed to
        // scaleController.
        if (scalePercent >= 100) {

            scalePercent = 100;
        } else if (scalePercent <= 1) {

            scalePercent = 1;
        }
        // "%.0f%%" rounds to a whole number and appends a percent sign, for example 55.4 becomes
        // "55%".
        scaleView.setText(String.format("%.0f" + "%%", scalePercent));

        scaleController.setScale(scalePercent);
    }

    /**
     * Runs on every draw. It clips the children to a rounded rectangle, with radius 12 in the
     * small local-video layout and 24 otherwise, and repositions rendererFrame to match.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {

        int radius = 24;
        boolean visiblePIP = mode == 2 && displayMode == DisplayMode.SMALL_LOCALE_VIDEO && CallStatus.isVideo(call);
        if (visiblePIP) {

            radius = 12;
        }

        Path path = new Path();
        final RectF rect = new RectF(0, 0, getWidth(), getHeight());
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);

        super.dispatchDraw(canvas);

        if (visiblePIP) {

            // The renderer is inset one percent on each side so the stroked border drawn after the
            // children stays visible around it.
            rendererFrame.setPosition(1, 1, 98, 98);
            Paint paint = new Paint();
            paint.setColor(ActionViewHolder.borderColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            // The border is 5 percent of videoWidth, capped at 10. Example: width 160 gives 8, and
            // width 300 gives 15, which is capped to 10.
            float borderWidth = 0.05f * videoWidth;
            paint.setStrokeWidth(borderWidth > 10 ? 10 : borderWidth);
            paint.setAntiAlias(true);

            canvas.drawPath(path, paint);
        } else {
            rendererFrame.setPosition(0, 0, 100, 100);
        }

        // The background corners reuse the clip radius so the border-colored background lines up
        // with the clipped outline.
        float[] inner = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(inner, null, null));
        ShapeDrawable background = shapeDrawable;
        background.getPaint().setColor(ActionViewHolder.borderColor);
        backgroundView.setBackground(background);

        rendererFrame.requestLayout();
    }
}
