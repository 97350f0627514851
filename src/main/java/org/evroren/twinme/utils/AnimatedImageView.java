package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Plays an animated image (GIF) in a loop, scaled to fit the view and centred, with its corners
 * rounded by the given radii.
 */
public class AnimatedImageView extends View {

    @Nullable
    private Movie movie;
    private int imageWidth;
    private int imageHeight;
    private float[] radii = new float[8];
    private long startTime = 0;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width and height are the image's own size. The radii are the x/y pairs of
     * Path.addRoundRect, from the top-left corner clockwise; zeros give square corners.
     */
    public void setMovie(@Nullable Movie movie, int width, int height, float[] radii) {

        this.movie = movie;
        this.imageWidth = width;
        this.imageHeight = height;
        this.radii = radii.clone();
        this.startTime = SystemClock.uptimeMillis();
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (movie == null || imageWidth <= 0 || imageHeight <= 0) {
            return;
        }

        // Fit inside the view. Example: a 400x200 image in a 1000x1000 view is scaled by 2.5 and
        // placed 250 px from the top.
        float scale = Math.min((float) getWidth() / imageWidth, (float) getHeight() / imageHeight);
        float left = 0.5f * (getWidth() - imageWidth * scale);
        float top = 0.5f * (getHeight() - imageHeight * scale);
        bounds.set(left, top, left + imageWidth * scale, top + imageHeight * scale);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);

        // A movie without a duration (a single frame) stays on its first frame.
        int duration = movie.duration();
        movie.setTime(duration > 0 ? (int) ((SystemClock.uptimeMillis() - startTime) % duration) : 0);

        canvas.save();
        canvas.clipPath(clipPath);
        canvas.translate(left, top);
        // The movie is drawn at its own size, which may differ from the given image size.
        canvas.scale(imageWidth * scale / Math.max(movie.width(), 1), imageHeight * scale / Math.max(movie.height(), 1));
        movie.draw(canvas, 0, 0);
        canvas.restore();

        if (duration > 0) {
            postInvalidateOnAnimation();
        }
    }
}
