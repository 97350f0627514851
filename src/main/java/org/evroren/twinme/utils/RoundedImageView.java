package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image of an item (a picture, a video's first frame) drawn with rounded corners.
 */
public class RoundedImageView extends AppCompatImageView {

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private float[] radii = new float[8];

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The radii are the x/y pairs of Path.addRoundRect, from the top-left corner clockwise.
     */
    public void setCornerRadii(@NonNull float[] radii) {

        this.radii = radii.clone();
        invalidate();
    }

    /**
     * Shows the bitmap (none when null), with new corner radii when they are given.
     */
    public void setImage(@Nullable Bitmap bitmap, @Nullable float[] radii) {

        if (radii != null) {
            this.radii = radii.clone();
        }
        setImageBitmap(bitmap);
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        bounds.set(0, 0, getWidth(), getHeight());
        clipPath.reset();
        clipPath.addRoundRect(bounds, radii, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
