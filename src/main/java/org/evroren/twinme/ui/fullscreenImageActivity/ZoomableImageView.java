/*
 * Image view that draws its drawable through a Matrix: at zoom 1 the image is fitted and centred,
 * pinches scale it between 1 and 3, and a single finger pans it. contentWidth and contentHeight
 * hold the fitted size at zoom 1 and zoomScale multiplies it, so contentWidth * zoomScale is the
 * on-screen width used by every bounds check. onMeasure and resetZoom set up the fit; onTouch
 * passes each event to the ScaleGestureDetector and then handles dragging, tap detection and
 * whether the parent may intercept. After every change clampTranslation pulls the image back
 * inside its allowed range, and a listener hears when a zoom starts and a touch ends.
 */
package org.evroren.twinme.ui.fullscreenImageActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

public class ZoomableImageView extends AppCompatImageView {

    //
    // Constructor
    //

    public ZoomableImageView(Context context,  AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    //
    // Private methods
    //

    @SuppressLint("ClickableViewAccessibility")
    private void init(Context context) {

        // MATRIX scale type is needed for setImageMatrix to take effect, and clickability lets
        // onTouch deliver taps through performClick.
        super.setClickable(true);
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleListener());
        matrix = new Matrix();
        m = new float[9];
        setImageMatrix(matrix);
        setScaleType(ImageView.ScaleType.MATRIX);

        setOnTouchListener(this::onTouch);
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {

            float scaleFactor = detector.getScaleFactor();
            float origScale = zoomScale;

            // The factor is cut so the product stays in range: at 2.5 a factor of 1.5 would give
            // 3.75, so zoomScale becomes 3 and the factor 3 / 2.5 = 1.2.
            zoomScale *= scaleFactor;

            if (zoomScale > MAX_ZOOM) {

                zoomScale = MAX_ZOOM;
                scaleFactor = MAX_ZOOM / origScale;

            } else if (zoomScale < MIN_ZOOM) {

                zoomScale = MIN_ZOOM;
                scaleFactor = MIN_ZOOM / origScale;
            }

            // While the scaled image fits the view on either axis, it scales about the view
            // centre; once it overflows both, about the finger focus.
            if (contentWidth * zoomScale <= viewWidth || contentHeight * zoomScale <= viewHeight) {

                matrix.postScale(scaleFactor, scaleFactor, viewWidth / 2, viewHeight / 2);
            } else {

                matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            }

            clampTranslation();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {

            // ZOOM makes the ACTION_MOVE branch skip dragging during a pinch.
            touchMode = ZOOM;
            if (touchListener != null) {
                touchListener.onZoomStart();
            }
            return true;
        }
    }

    private boolean onTouch(View v, MotionEvent event) {

        // The detector sees every event first, so a pinch is handled before the single-finger
        // logic below.
        scaleGestureDetector.onTouchEvent(event);

        PointF cur = new PointF(event.getX(), event.getY());
        int touchAction = event.getAction();

        switch (touchAction) {

            case MotionEvent.ACTION_DOWN:

                lastTouch.set(cur);
                downPoint.set(lastTouch);
                touchMode = DRAG;
                // The parent is stopped from intercepting so a drag starting here is not taken as
                // a parent scroll.
                disableParentTouch();
                break;

            case MotionEvent.ACTION_MOVE:

                if (touchMode == DRAG) {
                    float deltaX = cur.x - lastTouch.x;
                    float deltaY = cur.y - lastTouch.y;
                    // axisDelta drops movement along any axis where the scaled image fits the
                    // view.
                    float fixTransX = axisDelta(deltaX, viewWidth, contentWidth * zoomScale);
                    float fixTransY = axisDelta(deltaY, viewHeight, contentHeight * zoomScale);
                    matrix.postTranslate(fixTransX, fixTransY);
                    clampTranslation();
                    lastTouch.set(cur.x, cur.y);

                    // m still holds the translation from before clampTranslation's correction, so
                    // edgeX is the correction just applied and edgeX + fixTransX is the net
                    // horizontal move. Example: a -20 px drag against the right edge is corrected
                    // by +20, giving 0 and releasing the touch to the parent.
                    float edgeX = edgeCorrection(m[Matrix.MTRANS_X], viewWidth, contentWidth * zoomScale);

                    // Give the touch back to the parent when the drag is stopped at a horizontal edge
                    boolean isCloseFromLeftEdge = ((int) (edgeX + fixTransX) == 0);

                    if (!isCloseFromLeftEdge) {

                        disableParentTouch();
                    } else {

                        enableParentTouch();
                    }
                }
                break;

            case MotionEvent.ACTION_POINTER_UP:

                // Lifting one finger of a pinch sets NONE, so the remaining finger does not pan
                // until a new ACTION_DOWN.
                touchMode = NONE;
                if (touchListener != null) {
                    touchListener.onTouchEnd();
                }
                break;

            case MotionEvent.ACTION_UP:

                touchMode = NONE;
                if (touchListener != null) {
                    touchListener.onTouchEnd();
                }

                int xDiff = (int) Math.abs(cur.x - downPoint.x);
                int yDiff = (int) Math.abs(cur.y - downPoint.y);
                // Lifting within CLICK (3) pixels of the down point on both axes counts as a tap.
                if (xDiff < CLICK && yDiff < CLICK) {
                    performClick();
                }

                enableParentTouch();
                break;
        }

        // The matrix is reapplied and the view redrawn after every event, which is then consumed.
        setImageMatrix(matrix);
        invalidate();
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Sizes are taken from the measure specs; zero sizes skip the fit.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (!((lastHeight == viewWidth) && (lastHeight == viewHeight)) && (viewWidth != 0) && (viewHeight != 0)) {
            lastHeight = viewHeight;
            // The fit is recomputed only at zoom 1; a zoomed image keeps its matrix and is only
            // clamped.
            if (zoomScale == 1.0f) {

                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }

                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();

                float scaleX = (float) viewWidth / (float) bmWidth;
                float scaleY = (float) viewHeight / (float) bmHeight;
                // The smaller ratio fits the whole image: view 1080x1920 and bitmap 2000x1000 give
                // scaleX 0.54 and scaleY 1.92, so 0.54 and a 1080x540 image.
                float scale = Math.min(scaleX, scaleY);
                matrix.setScale(scale, scale);

                float redundantYSpace = viewHeight - (scale * bmHeight);
                float redundantXSpace = viewWidth - (scale * bmWidth);

                // Dividing by scale * 2 and multiplying by scale again leaves half the leftover
                // space: 1380 spare vertical pixels put the image 690 down.
                redundantYSpace /= scale * 2.0f;
                redundantXSpace /= scale * 2.0f;

                matrix.postTranslate(redundantXSpace * scale, redundantYSpace * scale);

                contentWidth = viewWidth - (2.0f * redundantXSpace * scale);
                contentHeight = viewHeight - (2.0f * redundantYSpace * scale);
                setImageMatrix(matrix);
            }
            clampTranslation();
        }
    }

    private void clampTranslation() {

        // m is filled here and also read by onTouch afterwards.
        matrix.getValues(m);

        float transX = m[Matrix.MTRANS_X];
        float transY = m[Matrix.MTRANS_Y];

        float fixTransX = edgeCorrection(transX, viewWidth, contentWidth * zoomScale);
        float fixTransY = edgeCorrection(transY, viewHeight, contentHeight * zoomScale);
        if (fixTransX != 0 || fixTransY != 0) {
            matrix.postTranslate(fixTransX, fixTransY);
        }
    }

    /**
     * Returns 0 when the content fits the view, so that axis cannot be dragged.
     */
    private float axisDelta(float delta, float view, float content) {
        if (content <= view) {
            return 0;
        }
        return delta;
    }

    /**
     * Returns the shift that brings trans into range. Content larger than the view may move
     * between view - content and 0: with view 1080 and content 3240, the range is -2160 to 0, and
     * trans 50 returns -50. Content that fits must stay inside the view, between 0 and view -
     * content.
     */
    private float edgeCorrection(float trans, float view, float content) {
        float minTrans, maxTrans;
        if (content <= view) {
            minTrans = 0;
            maxTrans = view - content;
        } else {
            minTrans = view - content;
            maxTrans = 0;
        }

        if (trans < minTrans) {
            return -trans + minTrans;
        } else if (trans > maxTrans) {
            return -trans + maxTrans;
        }
        return 0;
    }

    private void enableParentTouch() {
        // Needs a parent, so it works only while the view is attached.
        getParent().requestDisallowInterceptTouchEvent(false);
    }

    private void disableParentTouch() {
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    public void resetZoom() {

        // zoomScale is set to 1 even when there is no drawable to fit, in which case the matrix is
        // left unchanged.
        zoomScale = 1.0f;
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
            return;
        }
        int bmWidth = drawable.getIntrinsicWidth();
        int bmHeight = drawable.getIntrinsicHeight();
        float scaleX = (float) viewWidth / (float) bmWidth;
        float scaleY = (float) viewHeight / (float) bmHeight;
        float scale = Math.min(scaleX, scaleY);
        matrix.setScale(scale, scale);
        float redundantYSpace = viewHeight - (scale * bmHeight);
        float redundantXSpace = viewWidth - (scale * bmWidth);
        // Same centring as onMeasure, halving the leftover space directly, using the last measured
        // size.
        redundantYSpace /= 2;
        redundantXSpace /= 2;
        matrix.postTranslate(redundantXSpace, redundantYSpace);
        contentWidth = viewWidth - (2 * redundantXSpace);
        contentHeight = viewHeight - (2 * redundantYSpace);
        setImageMatrix(matrix);
        clampTranslation();
    }

    public void setOnZoomImageTouchListener(OnZoomImageTouchListener l) {

        touchListener = l;
    }

    //
    // Private fields
    //

    private static final int NONE = 0;

    private static final int DRAG = 1;

    private static final int ZOOM = 2;

    private static final float MAX_ZOOM = 3.0f;

    private static final float MIN_ZOOM = 1.0f;

    /**
     * NONE, DRAG or ZOOM; only DRAG lets ACTION_MOVE pan the image.
     */
    private int touchMode;

    private final PointF lastTouch = new PointF();

    private final PointF downPoint = new PointF();

    private static final int CLICK = 3;

    /**
     * Zoom relative to the fitted size, kept between MIN_ZOOM and MAX_ZOOM by onScale.
     */
    private float zoomScale = 1.0f;

    private Matrix matrix;

    private float[] m;

    /**
     * lastHeight is the height recorded at the last refit, which onMeasure compares before fitting
     * again.
     */
    private int viewWidth, viewHeight, lastHeight;

    private ScaleGestureDetector scaleGestureDetector;

    /**
     * Fitted image size at zoom 1, set by onMeasure and resetZoom.
     */
    private float contentWidth, contentHeight;

    private OnZoomImageTouchListener touchListener;

    /**
     * onZoomStart fires when a pinch begins, and onTouchEnd on every ACTION_UP or
     * ACTION_POINTER_UP.
     */
    public interface OnZoomImageTouchListener {

        void onZoomStart();

        void onTouchEnd();
    }
}
