package org.evroren.twinme.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

/**
 * Solid shape whose corner radius is half its shorter side: a circle when the view is square, a
 * pill when it is wider or taller. An optional ring is drawn on its edge.
 */
public class RoundedView extends View {

    private final Paint paint;
    private final Paint borderPaint;
    private final RectF bounds = new RectF();

    private float borderWidth = 0.0f;

    public RoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    public void setColor(int color) {

        paint.setColor(color);
        invalidate();
    }

    /**
     * The width is in dp: 1 gives a 3 px ring at density 3. A width of 0 draws no ring.
     */
    public void setBorder(float width, int color) {

        borderWidth = width * Resources.getSystem().getDisplayMetrics().density;
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        float radius = 0.5f * Math.min(getWidth(), getHeight());
        bounds.set(0.0f, 0.0f, getWidth(), getHeight());
        canvas.drawRoundRect(bounds, radius, radius, paint);

        if (borderWidth > 0.0f) {
            // The ring is inset by half its width so that the whole stroke stays inside the view.
            float inset = 0.5f * borderWidth;
            bounds.inset(inset, inset);
            canvas.drawRoundRect(bounds, radius - inset, radius - inset, borderPaint);
        }
    }
}
