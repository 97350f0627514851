package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Album art of the stream player, drawn at its own size in the centre of the view with rounded
 * corners. The stream view rescales the bitmap and the radii while it animates.
 */
public class StreamRoundedImageView extends View {

    @Nullable
    private Bitmap bitmap;
    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float[] radii = new float[8];

    public StreamRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The radii are the x/y pairs of Path.addRoundRect, from the top-left corner clockwise.
     */
    public void setBitmap(@Nullable Bitmap bitmap, float[] radii) {

        this.bitmap = bitmap;
        this.radii = radii.clone();
        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (bitmap == null) {
            return;
        }

        float left = 0.5f * (getWidth() - bitmap.getWidth());
        float top = 0.5f * (getHeight() - bitmap.getHeight());
        bounds.set(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(clipPath);
        canvas.drawBitmap(bitmap, left, top, null);
        canvas.restore();
    }
}
