/*
 * Draws a round timer dial: a dashed circle, a dashed radius pointing up, and a solid arc with a
 * second radius that sweep clockwise from the top by the fraction given to setProgress.
 * onSizeChanged stores the size and arc bounds that onDraw reads, and every stroke shares one
 * Paint whose color setColor changes.
 */
package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class EphemeralView extends View {
    private Paint paint;

    private int width = 0;
    private int height = 0;

    private RectF bounds;
    private float progress = 1.0f;

    public EphemeralView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    public void setProgress(float progress) {

        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4.0f);
        paint.setStrokeJoin(Paint.Join.ROUND);

        // One eighth of the circumference pi*height, so the circle shows eight dashes, each three
        // quarters dash and one quarter gap; with height 80 the step is about 31.4, giving dashes
        // of 23.6 and gaps of 7.9.
        float circleStep = (float) (0.5 * height * 2.0 * Math.PI / 8.0);
        float[] intervals = new float[]{0.75f * circleStep, 0.25f * circleStep};
        paint.setPathEffect(new DashPathEffect(intervals, 0.0f));
        canvas.drawCircle((float)(0.5 * width), (float)(0.5 * height), (float)(0.5 * height), paint);

        // The radius becomes a single dash of radius minus 4 followed by a 4-unit gap, so it stops
        // just short of the rim.
        intervals = new float[]{(float)(0.5 * height) - 4.0f, 4.0f};
        paint.setPathEffect(new DashPathEffect(intervals, 0.0f));
        canvas.drawLine((float)(0.5 * width), (float)(0.5 * height), (float)(0.5 * width), 0.0f, paint);

        float angle = progress * 360.0f;
        paint.setPathEffect(null);
        canvas.drawArc(bounds, 270, angle, false, paint);
        // Adding 3pi/2 makes zero point up, matching the arc start at 270 degrees; progress 0.25
        // gives 90 degrees, pathAngle 2pi, and the end point (width, height/2) on the right edge.
        float pathAngle = (float) (angle * Math.PI / 180.0f) + (float) (3.0f * Math.PI / 2.0f);
        float x = (float) (0.5 * width  + 0.5 * width * Math.cos(pathAngle));
        float y = (float) (0.5 * height + 0.5 * height * Math.sin(pathAngle));
        paint.setPathEffect(new DashPathEffect(intervals, 0.0f));
        canvas.drawLine((float)(0.5 * width), (float)(0.5 * height), x, y, paint);

        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        this.width = w;
        this.height = h;
        this.bounds = new RectF(0.0f, 0.0f, width, height);

        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void setColor(int color) {

        this.paint.setColor(color);
    }
}
