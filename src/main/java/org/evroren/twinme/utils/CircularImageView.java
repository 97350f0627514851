/*
 * Draws a bitmap clipped to a circle, optionally with a shadow bitmap behind it and a stroked ring
 * around it, all placed by fractions of the view size. setImages clamps those fractions, builds
 * shader paints for the images and a stroke paint for the ring, and marks the view ready.
 * updateScale turns the fractions into scale factors and offsets for the current size; it is
 * called from setImages once the view is laid out and from onSizeChanged. onDraw only replays
 * those transforms, and releaseBitmaps drops the paints and clears ready until setImages runs
 * again.
 */
package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.style.BitmapConfig;
import app.style.Metrics;

public class CircularImageView extends View {

    private RectF shadowRect;
    private Paint shadowPaint;
    private float shadowTranslateX;
    private float shadowTranslateY;
    /**
     * The point in the shadow bitmap, given as fractions of its size, that is placed on the image
     * centre.
     */
    private float shadowOffsetX;
    private float shadowOffsetY;
    /**
     * The fraction of the shadow bitmap's size that lines up with the image radius, clamped to
     * 0..0.5.
     */
    private float shadowRadius;
    private float shadowScale;
    private boolean hasShadow = false;
    private RectF imageRect;
    private Paint imagePaint;
    /**
     * The image centre and radius as fractions of the view width and height; the radius is clamped
     * to 0..0.5 so the circle fits inside the view.
     */
    private float imageX;
    private float imageY;
    private float imageRadius;
    private float imageScale;
    private float imageOffsetX;
    private float imageOffsetY;
    private RectF borderRect;
    private Paint borderPaint;
    /**
     * The ring's stroke width and its inset from the image edge, both as fractions of the view
     * width.
     */
    private float borderWidth;
    private float borderInset;
    private float borderOffsetX;
    private float borderOffsetY;
    private float borderScale;
    private boolean hasBorder = false;
    /**
     * Set by setImages and cleared by releaseBitmaps; onDraw and onSizeChanged do nothing without
     * it, since the rects and paints they use may be null.
     */
    private boolean ready = false;
    private int colorFilterColor;

    public CircularImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Needs the rects set by setImages (imageRect, plus shadowRect or borderRect when those are
     * enabled) and a non-zero size.
     */
    private void updateScale() {
        if (hasShadow) {
            // The shadow is scaled so that shadowRadius of its size matches imageRadius of the
            // view, then translated so its offset point lands on the image centre. Example: a 200
            // px view, imageRadius 0.5, shadowRadius 0.4 and a 250 px shadow give scale 1; with
            // offset 0.5 the translation is 100 - 125 = -25.
            shadowScale = Math.min(getWidth() * imageRadius / (shadowRadius * shadowRect.width()), getHeight() * imageRadius / (shadowRadius * shadowRect.height()));
            shadowTranslateX = getWidth() * imageX - shadowRect.width() * shadowOffsetX * shadowScale;
            shadowTranslateY = getHeight() * imageY - shadowRect.height() * shadowOffsetY * shadowScale;

            float overflowX = Math.max(shadowTranslateX < 0 ? -shadowTranslateX : 0, shadowTranslateX + shadowRect.width() * shadowScale - getWidth());
            float overflowY = Math.max(shadowTranslateY < 0 ? -shadowTranslateY : 0, shadowTranslateY + shadowRect.height() * shadowScale - getHeight());
            overflowX = (float) Math.ceil(overflowX);
            overflowY = (float) Math.ceil(overflowY);
        }

        float radius = imageRadius;
        if (hasBorder) {
            // With a ring, the image radius shrinks by the inset plus the stroke width. Example: a
            // 200 px view with imageRadius 0.5 and inset and width both 0.05 gives an image radius
            // of 0.4 (80 px). The 128-unit ring box scales by 200 * 0.45 * 2 / 128 = 1.40625 to
            // 180 px, at offset 10.
            radius = imageRadius - borderInset - borderWidth;

            float borderRadius = imageRadius - borderInset;
            borderScale = Math.min(getWidth() * borderRadius * 2.0f / borderRect.width(), getHeight() * borderRadius * 2.0f / borderRect.height());
            borderOffsetX = getWidth() * imageX - borderRect.width() * borderScale * 0.5f;
            borderOffsetY = getHeight() * imageY - borderRect.height() * borderScale * 0.5f;
        }

        // Taking the smaller scale of the two axes keeps the whole bitmap inside a square of twice
        // the radius, centred on the image point. Example: a 100 px bitmap in a 200 px view with
        // radius 0.5 gives scale 2 and offset 0.
        imageScale = Math.min(getWidth() * radius * 2.0f / imageRect.width(), getHeight() * radius * 2.0f / imageRect.height());
        imageOffsetX = getWidth() * imageX - imageRect.width() * imageScale * 0.5f;
        imageOffsetY = getHeight() * imageY - imageRect.height() * imageScale * 0.5f;
    }

    /**
     * The paints hold the bitmap shaders, so dropping them drops this view's references to the
     * bitmaps. imageRect is nulled too, which is why ready must become false; otherwise
     * updateScale would read it.
     */
    public void releaseBitmaps() {
        shadowPaint = null;
        imagePaint = null;
        borderPaint = null;
        imageRect = null;
        ready = false;
    }

    public void setImages(Context context, @Nullable Metrics shadowMetrics, @Nullable BitmapConfig imageConfig) {
        // With no image, nothing changes: the shadow, the border and any earlier image stay as
        // they were.
        if (imageConfig == null || imageConfig.bitmap == null) {
            return;
        }

        if (shadowMetrics != null) {
            shadowOffsetX = Math.max(Math.min(shadowMetrics.startRatio, 1.0f), 0.0f);
            shadowOffsetY = Math.max(Math.min(shadowMetrics.endRatio, 1.0f), 0.0f);
            shadowRadius = Math.max(Math.min(shadowMetrics.width, 0.5f), 0.0f);
            try {
                // Decoding may run out of memory; in that case the view carries on without a
                // shadow.
                Bitmap shadow = BitmapFactory.decodeResource(context.getResources(), shadowMetrics.index);
                if (shadow != null) {
                    shadowRect = new RectF(0.0f, 0.0f, shadow.getWidth(), shadow.getHeight());
                    shadowPaint = new Paint();
                    shadowPaint.setAntiAlias(true);
                    shadowPaint.setDither(true);
                    shadowPaint.setShader(new BitmapShader(shadow, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
                    hasShadow = true;
                }

            } catch (OutOfMemoryError exception) {
                Log.w("CircularImageView", "Not enough memory for shadow");

                shadowRect = null;
                shadowPaint = null;
                hasShadow = false;
            }

        } else {
            shadowRect = null;
            shadowPaint = null;
            hasShadow = false;
        }

        imageX = Math.max(Math.min(imageConfig.startX, 1.0f), 0.0f);
        imageY = Math.max(Math.min(imageConfig.startY, 1.0f), 0.0f);
        imageRadius = Math.max(Math.min(imageConfig.scale, 0.5f), 0.0f);
        imageRect = new RectF(0.0f, 0.0f, imageConfig.bitmap.getWidth(), imageConfig.bitmap.getHeight());
        imagePaint = new Paint();
        imagePaint.setAntiAlias(true);
        imagePaint.setDither(true);
        imagePaint.setShader(new BitmapShader(imageConfig.bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        // The colour filter is read only here, so setColorFilter takes effect at the next
        // setImages call; SRC_IN recolours the image and keeps its alpha.
        if (colorFilterColor != 0) {
            imagePaint.setColorFilter(new PorterDuffColorFilter(colorFilterColor, PorterDuff.Mode.SRC_IN));
        }

        ready = true;
        // `flipped` turns the ring on. offsetX gives the inset and offsetY the stroke width,
        // clamped so that inset plus width never exceed imageRadius; rotation is used as the ring
        // colour.
        if (imageConfig.flipped){
            borderInset = Math.max(Math.min(imageConfig.offsetX, imageRadius), 0.0f);
            borderWidth = Math.max(Math.min(imageConfig.offsetY, imageRadius - borderInset), 0.0f);
            // A fixed 128-unit box, which updateScale scales to the ring's diameter.
            borderRect = new RectF(0.0f, 0.0f, 128.0f, 128.0f);
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStyle(Paint.Style.STROKE);
            borderPaint.setColor(imageConfig.rotation);
            hasBorder = true;
        } else {
            borderRect = null;
            borderPaint = null;
            hasBorder = false;
        }

        // Before the first layout, onSizeChanged computes the scale instead, because ready is
        // already true.
        if (getWidth() > 0 && getHeight() > 0) {
            updateScale();
        }

        invalidate();
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        if (!ready) {
            return;
        }

        if (hasShadow) {
            canvas.save();
            canvas.translate(shadowTranslateX, shadowTranslateY);
            canvas.scale(shadowScale, shadowScale);
            canvas.drawRect(shadowRect, shadowPaint);
            canvas.restore();
        }

        if (hasBorder) {
            canvas.save();
            canvas.translate(imageOffsetX, imageOffsetY);
            canvas.scale(imageScale, imageScale);
            // The oval spans the whole bitmap rect, so a square bitmap fills a circle and a
            // non-square one fills an ellipse.
            canvas.drawOval(imageRect, imagePaint);
            canvas.restore();

            canvas.save();
            canvas.translate(borderOffsetX, borderOffsetY);
            canvas.scale(borderScale, borderScale);
            // The canvas is scaled, so the stroke is divided by `borderScale`. On screen it is
            // `getWidth() * borderWidth` pixels wide.
            borderPaint.setStrokeWidth(getWidth() * borderWidth / borderScale);
            // A start angle of 360 with a sweep of 360 draws a full circle.
            canvas.drawArc(borderRect, 360.0f, 360.0f, false, borderPaint);
            canvas.restore();

        } else {
            canvas.save();
            canvas.translate(imageOffsetX, imageOffsetY);
            canvas.scale(imageScale, imageScale);
            canvas.drawOval(imageRect, imagePaint);
            canvas.restore();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (ready) {
            updateScale();
        }
    }

    /**
     * The colour is only stored here; see setImages.
     */
    public void setColorFilter(int colorFilter) {
        colorFilterColor = colorFilter;
    }

    }
