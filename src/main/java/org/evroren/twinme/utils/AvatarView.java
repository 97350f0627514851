package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * Avatar drawn as a circle filling the smaller side of the view, centre-cropped. setAvatar adds a
 * background colour behind it and a ring around it.
 */
public class AvatarView extends AppCompatImageView {

    @Nullable
    private Bitmap avatar;
    private final Paint imagePaint;
    private final Paint backgroundPaint;
    private final Paint borderPaint;
    private final Matrix matrix = new Matrix();
    private boolean hasBorder = false;

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        imagePaint.setFilterBitmap(true);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * A plain avatar: no background and no ring.
     */
    @Override
    public void setImageBitmap(Bitmap bitmap) {

        hasBorder = false;
        setAvatarBitmap(bitmap);
        super.setImageBitmap(bitmap);
    }

    /**
     * A border width of 0 draws the ring one pixel wide, as a Paint stroke of width 0 does.
     */
    public void setAvatar(Bitmap bitmap, int backgroundColor, float borderWidth, int borderColor) {

        hasBorder = true;
        backgroundPaint.setColor(backgroundColor);
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColor);
        setAvatarBitmap(bitmap);
        super.setImageBitmap(bitmap);
    }

    private void setAvatarBitmap(@Nullable Bitmap bitmap) {

        avatar = bitmap;
        imagePaint.setShader(bitmap == null ? null : new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {

        if (avatar == null || avatar.getWidth() == 0 || avatar.getHeight() == 0) {
            super.onDraw(canvas);
            return;
        }

        float centerX = 0.5f * getWidth();
        float centerY = 0.5f * getHeight();
        float radius = 0.5f * Math.min(getWidth(), getHeight());

        // Centre crop: the bitmap's smaller side is scaled to the circle's diameter. Example: a
        // 200x100 bitmap in a 50 px circle is scaled by 0.5 and shifted 25 px to the left.
        float scale = 2.0f * radius / Math.min(avatar.getWidth(), avatar.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate(centerX - 0.5f * avatar.getWidth() * scale, centerY - 0.5f * avatar.getHeight() * scale);
        imagePaint.getShader().setLocalMatrix(matrix);

        if (hasBorder) {
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint);
        }

        canvas.drawCircle(centerX, centerY, radius, imagePaint);

        if (hasBorder) {
            float inset = 0.5f * Math.max(borderPaint.getStrokeWidth(), 1.0f);
            canvas.drawCircle(centerX, centerY, radius - inset, borderPaint);
        }
    }
}
