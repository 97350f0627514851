package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Vertical zoom bar: a line along the view with a knob whose height shows the zoom value, 0 at
 * the bottom and 100 at the top. The call screens read touches on it and set the value.
 */
public class SeekBar extends View {

    private final Paint paint;

    private int mHeight = 0;
    private float zoomValue = 0.0f;

    public SeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
    }

    public int getMHeight() {

        return mHeight;
    }

    public float getZoomValue() {

        return zoomValue;
    }

    /**
     * Only stores the value; updateZoom redraws the bar.
     */
    public void setZoomValue(float zoomValue) {

        this.zoomValue = zoomValue;
    }

    public void updateZoom() {

        invalidate();
    }

    public void setColor(int color) {

        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float centerX = 0.5f * getWidth();
        float radius = 0.5f * getWidth();

        paint.setStrokeWidth(0.1f * getWidth());
        canvas.drawLine(centerX, 0.0f, centerX, mHeight, paint);

        // A touch at y gives 100 - y * 100 / height, so the knob sits at the same y. It is kept
        // inside the view at both ends. Example: height 400 and zoom 25 put it at y = 300.
        float knobY = mHeight - zoomValue * mHeight / 100.0f;
        knobY = Math.max(radius, Math.min(knobY, mHeight - radius));
        canvas.drawCircle(centerX, knobY, radius, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        mHeight = h;
    }
}
