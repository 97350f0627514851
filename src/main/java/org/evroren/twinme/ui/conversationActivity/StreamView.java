/*
 * Shows a floating music-stream card (album art over a player strip) that can be dragged, shrunk
 * into a round bubble and grown back. The constructor inflates the layout and attaches a
 * DragListener; setDescriptorInfo loads art and text, then calls setupInitialLayout, which sizes
 * the card to 48% width and, on the next layout pass, publishes its measured width to
 * ConversationActivity.streamViewWidth for the resize animations. Dragging is clamped by
 * getDragDirection, a drop over the close area calls activity.closeStream, a pinch-in shrinks the
 * card, and a tap on the bubble grows it. minimize and restore drive the same animations from
 * outside, sharing isMinimized, savedX/savedY and albumArt, so setDescriptorInfo must run before
 * any of them.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.percentlayout.widget.PercentLayoutHelper;
import androidx.percentlayout.widget.PercentRelativeLayout;

import java.util.Arrays;

import app.style.DesignConstants;
import app.style.FontSpec;
import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.twinme.utils.RoundedView;
import org.evroren.twinme.utils.StreamRoundedImageView;

public class StreamView extends PercentRelativeLayout {

    /**
     * Base corner radius of the expanded card, scaled by the design height ratio; the resize
     * animations blend from it toward half the art size to make a circle.
     */
    private static final float cornerRadius = 38f * DesignConstants.HEIGHT_RATIO;

    private ConversationActivity activity;
    private Bitmap albumArt;
    /**
     * True while the card is the small bubble; set only when a shrink finishes, and cleared by
     * restore, a tap or the grow animation once its width passes 18%.
     */
    private boolean isMinimized = false;
    /**
     * Guards the fade-in of the close area so it starts only once per entry while dragging.
     */
    private boolean isCloseContentShown = false;
    /**
     * Stays true from touch down until the finger moves more than 4 px on either axis; an up event
     * with it still set counts as a tap.
     */
    private boolean clickCandidate;
    private float touchDownX, touchDownY;
    /**
     * Last bubble position after a drag; -1 means none is saved yet, so the next shrink uses the
     * default top-right spot.
     */
    private float savedX = -1, savedY = -1;

    public enum DragDirection {
        VERTICAL,
        HORIZENTAL,
        VERTICAL_HORIZENTAL
    }

    private View draggableView;
    private View closeContentView;
    /**
     * Display size taken once at construction; the centering and bubble-corner translations are
     * computed from these.
     */
    private int height = DesignConstants.DISPLAY_HEIGHT;
    private int width = DesignConstants.DISPLAY_WIDTH;

    private StreamRoundedImageView albumArtImageView;
    private View playerView;
    private TextView durationView;
    private TextView counterView;
    private SeekBar seekBar;

    private TextView artistView;
    private TextView titleView;

    private View playView;
    private View stopView;

    class MinimizeAnimation extends Animation
    {
        /**
         * The view argument only matters for the width read below; every other value comes from
         * fields of the enclosing StreamView.
         */
        MinimizeAnimation(View v) {
            int initialWidth = v.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Mutating the percent info directly and calling requestLayout is how the card's width
            // is animated inside the PercentRelativeLayout.
            PercentLayoutHelper.PercentLayoutInfo info =
                    ((PercentRelativeLayout.LayoutParams) draggableView.getLayoutParams()).getPercentLayoutInfo();
            int estimatedSize, newSize;
            float newWidth;
            Bitmap newAlbumArt = albumArt;
            float[] radii = new float[8];

            // When already minimized only the fade below runs, so the card just disappears without
            // resizing.
            if(!isMinimized) {
                estimatedSize = ConversationActivity.streamViewWidth;
                // Shrinks the art from full width to 37% of it: size = W * (1 - 0.63 t). With W =
                // 400, t = 0 gives 400, t = 0.5 gives 274, t = 1 gives 148.
                newSize = (int) (estimatedSize - (estimatedSize - (estimatedSize * 0.37f)) * interpolatedTime);

                // Corner radius moves from cornerRadius to half the current size, so at t = 1 a
                // 148 px bitmap gets radius 74 and becomes a circle.
                Arrays.fill(radii, (float) (cornerRadius + (double)interpolatedTime * (((double)newSize/2) - (double)cornerRadius)));
                newAlbumArt = Bitmap.createScaledBitmap(newAlbumArt, newSize, newSize, false);
                albumArtImageView.setBitmap(newAlbumArt, radii);

                // Width percent goes linearly from 0.48 at t = 0 to 0.18 at t = 1; at t = 0.5 it
                // is 0.33.
                newWidth = 0.18f + (1 - interpolatedTime) * (0.48f - 0.18f);
                info.widthPercent = newWidth;
                draggableView.requestLayout();
                // Height keeps the card at a width-to-height ratio of 0.84, using the width from
                // the last measure pass, so it trails the new percent by one layout; a width of
                // 400 gives a height of 476.
                draggableView.getLayoutParams().height = (int) (draggableView.getMeasuredWidth() / 0.84f);
                draggableView.requestLayout();
            }

            // Fades the card out over the same time as it shrinks, ending fully transparent.
            draggableView.setAlpha(1 - interpolatedTime);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Drives both directions of the bubble transition: expand = true shrinks the card into the
     * bubble (same math as MinimizeAnimation, without fading), expand = false grows it back to 48%
     * width.
     */
    class ResizeAnimation extends Animation
    {
        final boolean expand;

        ResizeAnimation(View v, boolean expand) {
            this.expand = expand;
            int initialWidth = v.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            PercentLayoutHelper.PercentLayoutInfo info =
                    ((PercentRelativeLayout.LayoutParams) draggableView.getLayoutParams()).getPercentLayoutInfo();
            int estimatedSize, newSize;
            float newWidth;

            if(expand) {
                Bitmap newAlbumArt = albumArt;
                float[] radii = new float[8];

                estimatedSize = ConversationActivity.streamViewWidth;
                newSize = (int) (estimatedSize - (estimatedSize - (estimatedSize*0.37f)) * interpolatedTime);

                Arrays.fill(radii, (float) (cornerRadius + (double)interpolatedTime * (((double)newSize/2) - (double)cornerRadius)));

                newAlbumArt = Bitmap.createScaledBitmap(newAlbumArt, newSize, newSize, false);
                albumArtImageView.setBitmap(newAlbumArt, radii);

                newWidth = 0.18f + (1 - interpolatedTime) * (0.48f - 0.18f);
                info.widthPercent = newWidth;
                draggableView.requestLayout();
                draggableView.getLayoutParams().height = (int) (draggableView.getMeasuredWidth() / 0.84f);
                draggableView.requestLayout();
            }
            else {
                Bitmap newAlbumArt = albumArt;
                // Grow path: width percent rises as 0.48 t but is applied only once it exceeds the
                // bubble's 0.18, i.e. after t = 0.375, so the card never drops below bubble size
                // on the way up.
                newWidth = 0.48f * interpolatedTime;

                if (0.18f < newWidth) {
                    // Clearing the flag here, during the animation, lets the next drag or pinch
                    // treat the card as expanded even before the grow finishes.
                    isMinimized = false;
                    info.widthPercent = newWidth;
                    draggableView.requestLayout();
                    draggableView.getLayoutParams().height = (int) (draggableView.getMeasuredWidth() / 0.84f);

                    float[] radii = new float[8];
                    // Radius starts at W/2 (a circle) and drops by |W/2 - cornerRadius| per unit
                    // of t; with W = 400 and cornerRadius 38 it goes from 200 at t = 0 to 38 at t
                    // = 1.
                    Arrays.fill(radii, (float) (((double)ConversationActivity.streamViewWidth)/2 - Math.abs((double)ConversationActivity.streamViewWidth/2 - (double)cornerRadius) * (double)interpolatedTime));
                    // Art is scaled to the currently measured card width so it fills the card at
                    // each step.
                    newAlbumArt = Bitmap.createScaledBitmap(newAlbumArt, draggableView.getMeasuredWidth(), draggableView.getMeasuredWidth(), false);
                    albumArtImageView.setBitmap(newAlbumArt, radii);
                }
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Plays on the close area after the card has been minimized into it: optionally shrinks it to
     * nothing, then hides it and resets its scale.
     */
    class CloseContentAnimation extends Animation
    {
        final boolean scaleDown;

        CloseContentAnimation(View v, boolean scaleDown) {
            this.scaleDown = scaleDown;
            int initialWidth = v.getWidth();
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float newWidth;

            // On the last frame the area is made invisible and its scale restored to 1, so the
            // next time it fades in during a drag it appears full size.
            if(interpolatedTime == 1) {
                closeContentView.setAlpha(0);
                closeContentView.setScaleX(1.0f);
                closeContentView.setScaleY(1.0f);
                return;
            }
            if(scaleDown) {
                // Scale falls linearly with time: t = 0.25 gives 0.75, t = 0.5 gives 0.5.
                newWidth = 1 - interpolatedTime;
                closeContentView.setScaleX(newWidth);
                closeContentView.setScaleY(newWidth);
            }
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Handles both dragging of the card and the pinch gesture that shrinks it into a bubble.
     */
    private class DragListener implements OnTouchListener, ScaleGestureDetector.OnScaleGestureListener {
        /**
         * Difference between the card's position and the raw touch point at touch down, so the
         * card keeps the same grab point under the finger.
         */
        private float offsetX;
        private float offsetY;
        float scaleFactor;

        private final ScaleGestureDetector scaleDetector =
                new ScaleGestureDetector(StreamView.this.getContext(), this);

        DragListener() {}

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            // Records the scale factor at the start of the pinch; onScaleEnd compares against it
            // to tell a pinch-in from a pinch-out.
            scaleFactor = scaleGestureDetector.getScaleFactor();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
            return false;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
            // A final factor below the starting one means the fingers moved together, which is the
            // gesture that shrinks an expanded card.
            if(!isMinimized && scaleGestureDetector.getScaleFactor() < scaleFactor) {
                Animation a = new ResizeAnimation(draggableView, true);
                a.setDuration(300);
                draggableView.startAnimation(a);
                setPlayerHidden(true, (ViewGroup) draggableView);

                // The listener is attached right after startAnimation; the animation only begins
                // on the next draw, so its start callback still fires.
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationEnd(Animation arg0) {
                        // Set only after the shrink completes, so a tap during the animation is
                        // not treated as a tap on the bubble.
                        isMinimized = true;
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        if(savedX > -1 && savedY > -1) {
                            draggableView.animate().setDuration(500).translationX(savedX)
                                    .translationY(savedY).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                        else {
                            // Default bubble spot: the left edge at 82% of the display width with
                            // no vertical offset, e.g. 885.6 px on a 1080 px wide display.
                            draggableView.animate().setDuration(500).translationX(width - width*0.18f)
                                    .translationY(0).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                        }
                    }
                });
            }
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    offsetX = view.getX() - event.getRawX();
                    offsetY = view.getY() - event.getRawY();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    clickCandidate = true;
                    // Each new touch resets the close-area flag so it can fade in again on this
                    // drag.
                    isCloseContentShown = false;

                    break;
                case MotionEvent.ACTION_MOVE:
                    // While the card overlaps the close area it is dimmed to half opacity as a
                    // hint that releasing will close the stream.
                    if(isOverCloseContent()) {
                        draggableView.setAlpha(0.5f);
                        if(!isCloseContentShown) {
                            isCloseContentShown = true;
                            closeContentView.animate().alpha(1.0f).setDuration(400);
                        }
                    }
                    else {
                        draggableView.setAlpha(1.0f);
                        closeContentView.setAlpha(0.0f);
                        isCloseContentShown = false;
                    }
                    // Each axis is moved only while it stays inside the allowed area; at an edge
                    // only the other axis follows the finger, so the card slides along the border
                    // instead of leaving the screen.
                    if (getDragDirection(event.getRawX() + offsetX, event.getRawY() + offsetY) != null) {
                        switch (getDragDirection(event.getRawX() + offsetX, event.getRawY() + offsetY)) {
                            case VERTICAL_HORIZENTAL:
                                view.setY(event.getRawY() + offsetY);
                                view.setX(event.getRawX() + offsetX);

                                break;
                            case HORIZENTAL:
                                view.setX(event.getRawX() + offsetX);

                                break;
                            case VERTICAL:
                                view.setY(event.getRawY() + offsetY);

                                break;
                        }
                    }

                    if(clickCandidate) {
                        if(Math.abs(touchDownX - event.getX()) > 4 ||
                           Math.abs(touchDownY - event.getY()) > 4)
                            clickCandidate = false;
                    }

                    break;

                case MotionEvent.ACTION_UP:
                    // Releasing over the close area hands off to the activity instead of placing
                    // the card.
                    if(isOverCloseContent()) {
                        activity.closeStream();
                    }
                    else {
                        closeContentView.animate().alpha(0.0f).setDuration(500);

                        if (getDragDirection(event.getRawX() + offsetX, event.getRawY() + offsetY) != null) {
                            switch (getDragDirection(event.getRawX() + offsetX, event.getRawY() + offsetY)) {
                                case VERTICAL_HORIZENTAL:
                                    view.setY(event.getRawY() + offsetY);
                                    view.setX(event.getRawX() + offsetX);

                                    break;
                                case HORIZENTAL:
                                    view.setX(event.getRawX() + offsetX);

                                    break;
                                case VERTICAL:
                                    view.setY(event.getRawY() + offsetY);

                                    break;
                            }

                            // Only bubble positions are remembered; the expanded card is always
                            // recentered when it grows back.
                            if (isMinimized) {
                                savedX = view.getX();
                                savedY = view.getY();
                            }
                        }
                        // A tap on the bubble grows it back to the centered card and shows the
                        // player again once the grow ends.
                        if (clickCandidate && isMinimized) {
                            isMinimized = false;
                            Animation a = new ResizeAnimation(draggableView, false);
                            a.setDuration(300);
                            a.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation arg0) {
                                    setPlayerHidden(false, (ViewGroup) draggableView);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                    draggableView.animate().setDuration(500).translationX((width - width * 0.48f) * 0.5f)
                                            .translationY((height - height * 0.48f / 0.84f) * 0.5f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                                }
                            });
                            draggableView.startAnimation(a);
                        }
                    }

                    break;

                default:
                    // Actions other than down, move and up are not consumed and are not passed to
                    // the scale detector.
                    return false;
            }

            // Feeding every handled event to the detector lets a pinch be recognised alongside the
            // drag handling above.
            scaleDetector.onTouchEvent(event);

            return true;
        }
    }

    public StreamView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // getParent() is still null while the constructor runs, so inflate returns the
            // unattached layout root, which is then added explicitly with MATCH_PARENT params.
            View v = inflater.inflate(R.layout.conversation_activity_stream_view, (ViewGroup) getParent());

            ViewGroup.LayoutParams params = new PercentRelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            v.setLayoutParams(params);
            addView(v);
        }
        draggableView = findViewById(R.id.conversation_activity_music_stream_draggable_view);
        draggableView.setOnTouchListener(new DragListener());
        albumArtImageView = findViewById(R.id.conversation_activity_stream_album_art_image_view);
        playerView = findViewById(R.id.conversation_activity_stream_player);
        durationView = findViewById(R.id.conversation_activity_stream_duration);
        counterView = findViewById(R.id.conversation_activity_stream_counter);
        seekBar = findViewById(R.id.conversation_activity_stream_seek_bar);
        closeContentView = findViewById(R.id.conversation_activity_close_stream_content);

        RoundedView roundedView = findViewById(R.id.conversation_activity_close_stream_background);
        roundedView.setColor(DesignConstants.CLOSE_COLOR);

        // The view must be created with a ConversationActivity as its context; any other context
        // fails this cast.
        activity = (ConversationActivity) context;

        playView = findViewById(R.id.conversation_activity_stream_play);
        stopView = findViewById(R.id.conversation_activity_stream_stop);

        playView.setOnClickListener(this::onPlayClicked);
        stopView.setOnClickListener(this::onStopClicked);

        artistView = findViewById(R.id.conversation_activity_stream_artist);
        titleView = findViewById(R.id.conversation_activity_stream_title);
    }

    private boolean isOverCloseContent() {
        // True when the top of the close area lies above the card's bottom edge, computed from the
        // card's Y plus its layout-params height.
        return closeContentView.getY() < draggableView.getY() + draggableView.getLayoutParams().height;
    }

    /**
     * Sets the card to 48% width and animates it to the centered spot; the styling that needs the
     * measured width runs later in a one-shot global layout listener.
     */
    private void setupInitialLayout() {
        draggableView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @SuppressLint("NewApi")
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself first so it runs once per call; the two
                        // branches are the same removal under its newer and older API names.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            draggableView.getViewTreeObserver()
                                    .removeOnGlobalLayoutListener(this);
                        } else {
                            draggableView.getViewTreeObserver()
                                    .removeGlobalOnLayoutListener(this);
                        }
                        // Publishes the measured card width as the full size that the resize
                        // animations shrink from and grow toward.
                        ConversationActivity.streamViewWidth = draggableView.getMeasuredWidth();

                        Bitmap newAlbumArt = albumArt;
                        float[] radii = new float[8];
                        Arrays.fill(radii, 0);
                        // Only the first four radius entries get the corner radius and the rest
                        // stay 0, complementing the player background below, which rounds entries
                        // 4 to 7.
                        radii[0] = cornerRadius;
                        radii[1] = cornerRadius;
                        radii[2] = cornerRadius;
                        radii[3] = cornerRadius;
                        newAlbumArt = Bitmap.createScaledBitmap(newAlbumArt, ConversationActivity.streamViewWidth, ConversationActivity.streamViewWidth, false);
                        albumArtImageView.setBitmap(newAlbumArt, radii);

                        GradientDrawable shape = new GradientDrawable();
                        shape.mutate();
                        shape.setColor(Color.WHITE);
                        shape.setShape(GradientDrawable.RECTANGLE);
                        float[] outerRadii = new float[8];
                        Arrays.fill(outerRadii, 0);
                        // In GradientDrawable's radii order, entries 4 to 7 are the bottom-right
                        // and bottom-left corners, so the player strip is rounded only at the
                        // bottom.
                        outerRadii[4] = cornerRadius;
                        outerRadii[5] = cornerRadius;
                        outerRadii[6] = cornerRadius;
                        outerRadii[7] = cornerRadius;
                        shape.setCornerRadii(outerRadii);
                        ViewCompat.setBackground(playerView, shape);

                        FontSpec stylePlayerDuration = DesignConstants.DURATION_FONT;
                        durationView.setTypeface(stylePlayerDuration.typeface);
                        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, stylePlayerDuration.size);
                        counterView.setTypeface(stylePlayerDuration.typeface);
                        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, stylePlayerDuration.size);

                        durationView.setTextColor(Color.rgb(204, 204, 204));
                        counterView.setTextColor(Color.rgb(204, 204, 204));

                        // A transparent thumb plus a listener that consumes every touch keeps the
                        // SeekBar from reacting to input, so it only displays progress.
                        seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
                        seekBar.setOnTouchListener((view, event) -> true);
                    }
                });

        ((PercentRelativeLayout.LayoutParams) draggableView.getLayoutParams()).getPercentLayoutInfo().widthPercent = 0.48f;
        draggableView.requestLayout();

        // Moves the card by half of the space left beside a 48% width and a height of height *
        // 0.48 / 0.84; on 1080 x 1920 that is about 280.8 px right and 411.4 px down.
        draggableView.animate().setDuration(500).translationX((width - width * 0.48f) * 0.5f)
                .translationY((height - height * 0.48f / 0.84f) * 0.5f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
        // The close area stays invisible until a drag brings the card over it.
        closeContentView.setAlpha(0);
    }

    /**
     * Chooses which axes may follow the finger for a proposed top-left position. Height is bounded
     * by the visible window frame, width by the display width; both axes use strict bounds, so 0
     * itself is outside. Example: y inside but x negative returns VERTICAL; neither inside returns
     * null and the card stays put.
     */
    private DragDirection getDragDirection(float x, float y) {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int screenHeight = r.bottom - r.top;
        if(y > 0 && y < screenHeight - draggableView.getLayoutParams().height && x > 0 && x < width - draggableView.getLayoutParams().width) {
            return DragDirection.VERTICAL_HORIZENTAL;
        }
        else if(y > 0 && y < screenHeight - draggableView.getLayoutParams().height) {
            return DragDirection.VERTICAL;
        }
        else if(x > 0 && x < width - draggableView.getLayoutParams().width) {
            return DragDirection.HORIZENTAL;
        }
        return null;
    }

    /**
     * Only swaps the visible button; no playback call is made here.
     */
    private void onPlayClicked(View view) {
        showStopButton();

    }

    private void onStopClicked(View view) {
        showPlayButton();

    }

    private void showStopButton() {
        playView.setVisibility(INVISIBLE);
        stopView.setVisibility(VISIBLE);
    }

    private void showPlayButton() {
        playView.setVisibility(VISIBLE);
        stopView.setVisibility(INVISIBLE);
    }

    private void setPlayerHidden(boolean hidden, ViewGroup parent) {
        if(hidden) {
            // GONE also removes the player from layout, so only the album art takes space while
            // the card is a bubble.
            playerView.setVisibility(GONE);
        }
        else {
            playerView.setVisibility(VISIBLE);
        }
    }

    /**
     * Shrinks and fades the card while flying it to the close area's position, then hides the card
     * and plays the close area's shrink-out.
     */
    public void minimize() {
        Animation a = new MinimizeAnimation(draggableView);
        a.setDuration(600);
        draggableView.startAnimation(a);
        setPlayerHidden(true, (ViewGroup) draggableView);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                isMinimized = true;
                Animation a = new CloseContentAnimation(closeContentView, true);
                a.setDuration(500);
                a.setFillAfter(false);
                closeContentView.startAnimation(a);
                // After this the card stays GONE until restore makes it visible again.
                draggableView.setVisibility(View.GONE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
                draggableView.animate().setDuration(300).translationX(closeContentView.getX())
                        .translationY(closeContentView.getY()).setInterpolator(new AccelerateDecelerateInterpolator()).start();
            }
        });
    }

    /**
     * Brings the card back centered; a minimized card grows out of the bubble, otherwise the full
     * initial layout is set up again.
     */
    public void restore() {
        draggableView.setVisibility(View.VISIBLE);
        draggableView.setAlpha(1.0f);
        draggableView.animate().setDuration(500).translationX((width - width*0.48f) * 0.5f)
                .translationY((height - height*0.48f/0.84f) * 0.5f).setInterpolator(new AccelerateDecelerateInterpolator()).start();

        if(isMinimized) {
            Animation a = new ResizeAnimation(draggableView, false);
            a.setDuration(300);

            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation arg0) {
                    setPlayerHidden(false, (ViewGroup) draggableView);
                }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                    draggableView.animate().setDuration(500).translationX((width - width * 0.48f) * 0.5f)
                            .translationY((height - height * 0.48f / 0.84f) * 0.5f).setInterpolator(new AccelerateDecelerateInterpolator()).start();
                }
            });
            draggableView.startAnimation(a);
        }
        else {
            // Re-registers the global layout listener, so width, art and player styling are
            // recomputed from the current layout.
            setupInitialLayout();
        }
    }

    public void setDescriptorInfo(ConversationService.StreamDescriptor descriptor) {
        // A missing art bitmap falls back to a bundled default, so albumArt is never null once
        // this has run and the scaling in the animations has a source.
        Bitmap newAlbumArt = descriptor.getAlbumArt();
        if(newAlbumArt != null) {
            albumArt = newAlbumArt;
        }
        else {
            albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.default_album_art_background);
        }

        FontSpec styleTitle = DesignConstants.TITLE_FONT;
        titleView.setTypeface(styleTitle.typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleTitle.size);
        titleView.setTextColor(Color.rgb(99, 99, 99));

        titleView.setText(descriptor.getTitle());

        FontSpec styleArtist = DesignConstants.ARTIST_FONT;
        artistView.setTypeface(styleArtist.typeface);
        artistView.setTextSize(TypedValue.COMPLEX_UNIT_PX, styleArtist.size);
        // Artist text uses an alpha of 96 out of 255, so it shows fainter than the title.
        artistView.setTextColor(Color.argb(96, 77, 77, 77));
        artistView.setText(descriptor.getArtist());
        // Run last so the freshly set albumArt is what the layout listener scales into the card.
        setupInitialLayout();
    }
}
