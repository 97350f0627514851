package views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * An image that pulses a fading frame around a target rectangle (the small video of the call
 * screen, set by setTargetBounds) or around its own edges when no target is set. clearAnimation
 * stops the pulse; startAnimating starts it again.
 */
public class PulseView extends ImageView {

    private static final long DURATION = 1500;
    private static final float SPREAD = 0.08f;

    private final Paint paint;
    private final RectF targetBounds = new RectF();
    private final RectF frame = new RectF();
    private boolean hasTarget = false;
    @Nullable
    private ValueAnimator animator;
    private float progress = 0.0f;

    /**
     * The overlay created by code fills its parent, so the target rectangle is in the parent's
     * coordinates.
     */
    public PulseView(Context context) {
        this(context, null);

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public PulseView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
    }

    public void setTargetBounds(int left, int top, int width, int height) {

        targetBounds.set(left, top, left + width, top + height);
        hasTarget = width > 0 && height > 0;
        invalidate();
    }

    /**
     * A second call while the pulse runs does nothing.
     */
    public void startAnimating() {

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
    public void clearAnimation() {
        super.clearAnimation();

        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0.0f;
        invalidate();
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

        if (hasTarget) {
            frame.set(targetBounds);
        } else {
            frame.set(0, 0, getWidth(), getHeight());
        }
        float size = Math.min(frame.width(), frame.height());
        if (size <= 0) {
            return;
        }

        // Around a target the frame grows outwards; around the view itself it shrinks inwards,
        // since nothing is drawn outside the view. It fades as it moves away.
        float offset = SPREAD * size * progress;
        if (hasTarget) {
            frame.inset(-offset, -offset);
        } else {
            frame.inset(offset, offset);
        }
        paint.setStrokeWidth(0.02f * size);
        paint.setAlpha((int) (255 * (1.0f - progress)));
        float radius = 0.1f * size;
        canvas.drawRoundRect(frame, radius, radius, paint);
    }
}
