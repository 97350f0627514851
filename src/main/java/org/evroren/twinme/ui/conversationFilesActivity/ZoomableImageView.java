/*
 * Fits its drawable into the view, then lets the user pinch-zoom between 1x and 3x, double-tap to
 * 2x and pan, all by editing one Matrix drawn with ScaleType.MATRIX. The touch listener passes
 * each event to a ScaleGestureDetector and a GestureDetector, then pans on one-finger moves. After
 * each change, keepInBounds moves the image back into the allowed range on both axes. The scale
 * field is the zoom on top of the fitted size, which scaledWidth and scaledHeight record. While
 * the image can still pan horizontally the parent may not intercept touches; at an edge it gets
 * them back, so a surrounding pager can swipe.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {

    private static final float MAX_SCALE = 3.0f;
    private static final float MIN_SCALE = 1.0f;
    private static final float DOUBLE_TAP_SCALE = 2.0f;

    /**
     * Zoom relative to the fitted size; onScale keeps it between MIN_SCALE and MAX_SCALE.
     */
    private float scale = 1f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private Matrix imageMatrix;
    private float[] matrixValues;
    /**
     * 0 with no drag, 1 while one finger drags, 2 once a pinch has begun; moves pan only in mode
     * 1.
     */
    private int touchMode = 0;
    private final PointF lastTouch = new PointF();
    private final PointF startTouch = new PointF();
    /**
     * Size of the drawable at the fit scale, without zoom; it is multiplied by scale wherever the
     * current size is needed.
     */
    private float scaledWidth;
    private float scaledHeight;
    private int lastMeasureSize;
    private int viewWidth;
    private int viewHeight;
    private ZoomTouchListener touchListener;

    public ZoomableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    // No panning along an axis where the scaled image fits in the view.
    private float getPanDelta(float delta, float viewLength, float scaledLength) {

        // Example: an image 1080 wide at the current zoom in a 1080-wide view gets 0, while one
        // 2160 wide gets the full delta.
        if (scaledLength <= viewLength) {
            return 0.0f;
        } else {
            return delta;
        }
    }
    // Return how much we need to shift the image.
    private float computeOverflowCorrection(float current, float min, float scaledLength) {

        // Returns the shift that brings a translation into its allowed range; the min parameter is
        // the view length. If the image is no larger than the view, the offset must stay between 0
        // and view minus image. Otherwise it must stay between view minus image and 0, so the
        // image covers the view. Example: a view of 1000 and an image of 1500 allow -500 to 0, so
        // an offset of 100 gives -100 and one of -600 gives 100.
        float max;
        if (scaledLength <= min) {
            max = min - scaledLength;
            min = 0.0f;
        } else {
            max = 0.0f;
            min = min - scaledLength;
        }

        if (current < min) {
            return -current + min;
        } else if (current > max) {
            return -current + max;
        }
        return 0.0f;
    }

    private void keepInBounds() {
        // Reads the live translation and corrects both axes against the zoomed size; matrixValues
        // keeps these values as read, before any correction.
        imageMatrix.getValues(matrixValues);
        float currentX = matrixValues[Matrix.MTRANS_X];
        float currentY = matrixValues[Matrix.MTRANS_Y];

        float deltaX = this.computeOverflowCorrection(currentX, this.viewWidth, this.scaledWidth * scale);

        float deltaY = this.computeOverflowCorrection(currentY, this.viewHeight, this.scaledHeight * scale);

        if (deltaX != 0 || deltaY != 0) {
            imageMatrix.postTranslate(deltaX, deltaY);
        }
    }

    private void init(Context context) {

        // Touches are taken by the listener below, which returns true for every event.
        super.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.gestureDetector = new GestureDetector(context, new GestureListener());
        imageMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(imageMatrix);
        // The MATRIX scale type makes the view draw with imageMatrix, which every gesture edits.
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener((v, event) -> {
            // Both detectors see each event before the manual pan handling, so pinches and taps
            // are detected alongside panning.
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);

            PointF point = new PointF(event.getX(), event.getY());
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    lastTouch.set(point);
                    startTouch.set(lastTouch);
                    // A new finger down starts drag mode and keeps the parent from taking the
                    // gesture until the move handling decides otherwise.
                    touchMode = 1;
                    disallowParentTouch();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    // After a lift, and while a pinch has set mode 2, moves do not pan until a new
                    // ACTION_DOWN.
                    touchMode = 0;
                    if (touchListener != null) {
                        touchListener.onTouchEnd();
                    }
                    allowParentTouch();
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (touchMode == 1) {
                        float deltaX = point.x - lastTouch.x;
                        float deltaY = point.y - lastTouch.y;
                        float deltaXTrans = getPanDelta(deltaX, viewWidth, scaledWidth * scale);
                        float deltaYTrans = getPanDelta(deltaY, viewHeight, scaledHeight * scale);
                        // The pan is applied in screen space with postTranslate and then clamped.
                        imageMatrix.postTranslate(deltaXTrans, deltaYTrans);
                        keepInBounds();
                        lastTouch.set(point.x, point.y);
                        // Hand the gesture back to the parent when no horizontal pan is left.
                        int overflowBy = (int) (computeOverflowCorrection(matrixValues[Matrix.MTRANS_X], viewWidth, scaledWidth * scale) + deltaXTrans);
                        // The sum is the correction computed from the translation that
                        // keepInBounds read before its own fix, plus the applied horizontal delta,
                        // truncated to an int. Mid-image, a 20 px drag gives 0 + 20, so the view
                        // keeps the touch. At the left edge, a further 20 px drag moves the offset
                        // to 20, the correction is -20, the sum is 0, and the parent may take
                        // over. An image that fits gives 0 + 0 at once.
                        if (overflowBy != 0) {
                            disallowParentTouch();
                        } else {
                            allowParentTouch();
                        }
                    }
                    break;
            }
            // The matrix is reapplied and the view redrawn after every event, whether or not it
            // changed.
            setImageMatrix(imageMatrix);
            invalidate();

            return true;
        });
    }

    private void allowParentTouch() {

        getParent().requestDisallowInterceptTouchEvent(false);
    }

    // Disallow the parent from intercepting touch events
    private void disallowParentTouch() {

        getParent().requestDisallowInterceptTouchEvent(true);
    }

    /**
     * Get the zoom level
     */
    public float getScale() {

        return this.scale;
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Refits only when a nonzero size differs from lastMeasureSize, and only while unzoomed,
        // so a relayout does not undo a zoom; a zoomed image is just kept in bounds.
        if ((this.lastMeasureSize != this.viewWidth || this.lastMeasureSize != this.viewHeight) && this.viewWidth != 0 && this.viewHeight != 0) {
            this.lastMeasureSize = viewHeight;
            // Scale image for view
            if (this.scale == 1.0f) {
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }

                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();
                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // Fit example: a 2000x1000 drawable in a 1080x1920 view gives min(0.54, 1.92) =
                // 0.54, so it is drawn 1080x540 and centred with 690 px above and below, giving
                // scaledWidth 1080 and scaledHeight 540. This local fit scale shadows the field,
                // which stays 1.
                float scale = Math.min(scaleX, scaleY);
                imageMatrix.setScale(scale, scale);
                // Center the image
                float redundantYSpace = ((float) this.viewHeight - (scale * (float) bmHeight));
                float redundantXSpace = ((float) this.viewWidth - (scale * (float) bmWidth));
                redundantYSpace /= 2.0f;
                redundantXSpace /= 2.0f;
                imageMatrix.postTranslate(redundantXSpace, redundantYSpace);
                this.scaledWidth = viewWidth - 2 * redundantXSpace;
                this.scaledHeight = viewHeight - 2 * redundantYSpace;
                setImageMatrix(imageMatrix);
            }
            keepInBounds();
        }
    }

    public void resetZoom() {
        // Sets the zoom back to 1 and refits the drawable as onMeasure does, using the last
        // measured view size. Without a drawable of known size, only the scale field changes.
        this.scale = 1f;

        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }

        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();

        float scaleX = (float) viewWidth / (float) bmWidth;
        float scaleY = (float) viewHeight / (float) bmHeight;
        float scale = Math.min(scaleX, scaleY);

        imageMatrix.setScale(scale, scale);

        // Center the image
        float redundantYSpace = ((float) this.viewHeight - (scale * (float) bmHeight));
        float redundantXSpace = ((float) this.viewWidth - (scale * (float) bmWidth));
        redundantYSpace /= 2.0f;
        redundantXSpace /= 2.0f;

        imageMatrix.postTranslate(redundantXSpace, redundantYSpace);

        this.scaledWidth = viewWidth - 2 * redundantXSpace;
        this.scaledHeight = viewHeight - 2 * redundantYSpace;
        setImageMatrix(imageMatrix);
        keepInBounds();
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // Claims the gesture for the whole pinch and switches to mode 2, so one-finger moves
            // stop panning.
            getParent().requestDisallowInterceptTouchEvent(true);
            touchMode = 2;
            if (touchListener != null) {
                touchListener.onZoomStart();
            }
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // Multiplies the zoom by the detector's factor and clamps it; the factor is then
            // recomputed so the matrix lands exactly on the limit. Example: at 2.8, a factor of
            // 1.2 would give 3.36, so scale becomes 3 and the matrix is scaled by 3 / 2.8, about
            // 1.07.
            float startScale = scale;
            float scaleFactor = detector.getScaleFactor();
            scale *= scaleFactor;
            if (scale > MAX_SCALE) {
                scale = MAX_SCALE;
                scaleFactor = MAX_SCALE / startScale;
            } else if (scale < MIN_SCALE) {
                scale = MIN_SCALE;
                scaleFactor = MIN_SCALE / startScale;
            }

            // While the zoomed image still fits in either direction it grows around the view
            // centre, which keeps it centred; past that, it grows around the fingers' focus.
            if (scaledWidth * scale <= viewWidth || scaledHeight * scale <= viewHeight) {
                imageMatrix.postScale(scaleFactor, scaleFactor,
                        viewWidth / 2, viewHeight / 2);
            } else {
                imageMatrix.postScale(scaleFactor, scaleFactor,
                        detector.getFocusX(), detector.getFocusY());
            }
            keepInBounds();
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Parent interception is allowed again, and the listener gets the same onTouchEnd as
            // after a lifted finger.
            getParent().requestDisallowInterceptTouchEvent(false);
            if (touchListener != null) {
                touchListener.onTouchEnd();
            }
        }
    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            // From the unzoomed state a double tap zooms to 2x around the view centre; from any
            // other zoom it refits through resetZoom.
            if (scale == 1) {
                scale = DOUBLE_TAP_SCALE;
                imageMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
                keepInBounds();
            } else {
                resetZoom();
            }

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            if (touchListener != null) {
                touchListener.onSingleTap();
            }
			return true;
        }
    }

    /**
     * Callbacks to the view's holder for single taps, the start of a pinch, and a finger lift or
     * pinch end.
     */
    public interface ZoomTouchListener {
        void onSingleTap();

        void onZoomStart();

        void onTouchEnd();
    }

    public void setOnZoomImageTouchListener(ZoomTouchListener listener) {
        // One listener at a time; null is allowed, since every call site checks for it.
        this.touchListener = listener;
    }

}
