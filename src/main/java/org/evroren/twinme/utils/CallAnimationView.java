package org.evroren.twinme.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Rings that grow from the centre to the view's edge and fade out while a call is ringing. The
 * call screens centre the view on the avatar and start it once.
 */
public class CallAnimationView extends View {

    private static final int RING_COUNT = 3;
    private static final long DURATION = 3000;

    private final Paint paint;
    @Nullable
    private ValueAnimator animator;
    private float progress = 0.0f;

    public CallAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    /**
     * A second call while the rings run does nothing.
     */
    public void start() {

        if (animator != null) {
            return;
        }

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.setDuration(DURATION);
        animator.setInterpolator(new LinearInterpolator());
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            progress = (float) animation.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (animator == null) {
            return;
        }

        float maxRadius = 0.5f * Math.min(getWidth(), getHeight());
        paint.setStrokeWidth(0.02f * maxRadius);

        // The rings are spread evenly over one cycle. With 3 rings at progress 0.5, they are at
        // 0.5, 0.83 and 0.17 of the radius, and the outer ones are the fainter.
        for (int i = 0; i < RING_COUNT; i++) {
            float ring = (progress + (float) i / RING_COUNT) % 1.0f;
            paint.setAlpha((int) (255 * (1.0f - ring)));
            canvas.drawCircle(0.5f * getWidth(), 0.5f * getHeight(), ring * maxRadius, paint);
        }
    }
}
