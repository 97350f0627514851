/*
 * Draws an audio waveform as rounded vertical bars and tints the part left of a progress position
 * in a second colour. A new track from setAudioTrack, or a change of size, starts
 * generateWaveform. That method renders the bars into a bitmap on a shared background thread and
 * posts the result to the main thread, where startFadeIn animates the paint alpha from 0 to 255.
 * onDraw then draws the bitmap twice, through two rectangles split at the progress x coordinate,
 * which setProgress and onSizeChanged keep in step.
 */
package org.evroren.twinme.utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.NonNull;

import java.util.Objects;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util2.WaveformCache;

public class AudioTrackView extends View {
    /**
     * One daemon thread serves every instance, so bitmap jobs from all views run one at a time in
     * the order they were submitted and never keep the process alive.
     */
    private static final ExecutorService bitmapExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "BitmapGenerator");
        t.setDaemon(true);
        return t;
    });

    /**
     * Carries results from the worker thread back to the UI thread, the only thread that touches
     * the view's fields and the animator.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private WaveformCache audioTrack;
    private Bitmap waveformBitmap;
    private int width = 0;
    private int height = 0;
    private final Paint paint = new Paint();
    private int progress = 0;
    /**
     * True from the start of generateWaveform until the new bitmap is posted back; onDraw draws
     * nothing while it is set.
     */
    private boolean rendering = false;
    private int color;
    private int alpha = 0;

    private ColorFilter colorFilter;
    private ValueAnimator fadeAnimator;
    /**
     * The two rectangles split the view at the progress x coordinate: progressRect covers
     * progress..width and remainingRect covers 0..progress. Both are built again, not changed in
     * place, whenever progress or size changes.
     */
    private Rect progressRect = new Rect(0, 0, width, height);
    private Rect remainingRect = new Rect(0, 0, 0, height);

    public AudioTrackView(android.content.Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaint();
    }

    /**
     * Track and size are copied into locals so the background job uses the values of this call
     * even if the fields change before it runs.
     */
    private void generateWaveform() {
        rendering = true;

        WaveformCache waveform = audioTrack;
        int viewWidth = width;
        int viewHeight = height;
        // Bar width and bar spacing are converted from dp to pixels; at density 2 each bar is 8 px
        // wide and bars start 16 px apart.
        int lineWidth = (int) (4 * getContext().getResources().getDisplayMetrics().density);
        int space = (int) (8 * getContext().getResources().getDisplayMetrics().density);

        alpha = 0;
        paint.setAlpha(0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(lineWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);

        // The worker draws with its own copy, so it never shares the Paint that the fade animator
        // and onDraw change on the main thread.
        final Paint localPaint = new Paint(paint);

        // The waveform bitmap is drawn in the background and shown on the main thread.
        bitmapExecutor.execute(() -> {
            if (waveform == null || waveform.getWaveform() == null || waveform.getWaveform().length <= 0 || viewWidth <= 0 || viewHeight <= 0) {
                return;
            }

            Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            Canvas drawCanvas = new Canvas(bitmap);

            // The first bar is centred half a stroke in, so its left edge sits at x = 0; maxHeight
            // keeps one stroke width free for the round caps. Example: height 100 and stroke 8
            // give maxHeight 92.
            float x = lineWidth * 0.5f;
            float maxHeight = viewHeight - lineWidth;

            float[] samples = decodeSamples(waveform.getWaveform());

            for (float sample : samples) {
                float drawHeight = sample * maxHeight;
                // A tiny or zero sample still gets a 1 px bar, and a large value is capped at the
                // view height; at height 100 that cap applies above about 1.09.
                if (drawHeight <= 1) {
                    drawHeight = 1;
                } else if (drawHeight > viewHeight) {
                    drawHeight = viewHeight;
                }

                // Centres the bar vertically: sample 0.5 at height 100 gives drawHeight 46, so the
                // line runs from y 27 to 73.
                float yStart = (viewHeight - drawHeight) / 2f;
                drawCanvas.drawLine(x, yStart, x, yStart + drawHeight, localPaint);

                x += space;
            }

            mainHandler.post(() -> {
                waveformBitmap = bitmap;
                rendering = false;
                startFadeIn();
            });
        });
    }

    private void initPaint() {
        setWillNotDraw(false);
        paint.setAntiAlias(true);
    }

    private void startFadeIn() {
        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }

        alpha = 0;
        paint.setAlpha(alpha);

        fadeAnimator = ValueAnimator.ofInt(0, 255);
        fadeAnimator.setDuration(300);
        fadeAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        fadeAnimator.addUpdateListener(animation -> {
            alpha = (int) animation.getAnimatedValue();
            paint.setAlpha(alpha);
            invalidate();
        });

        fadeAnimator.start();
    }

    /**
     * Reads the bytes as big-endian 32-bit floats, which is ByteBuffer's default order; trailing
     * bytes that do not fill a float are ignored, so 10 bytes give 2 samples.
     */
    private float[] decodeSamples(byte[] waveform) {
        float[] samples = new float[waveform.length / 4];

        ByteBuffer byteBuffer = ByteBuffer.wrap(waveform);
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.get(samples, 0, samples.length);

        return samples;
    }

    public void setAudioTrack(WaveformCache audioTrack, int trackColor, int progressColor) {
        // A new bitmap is rendered only for a non-null track that differs by equals or comes with
        // a new track colour; a change of progress colour alone just redraws, since the filter is
        // applied at draw time.
        boolean needsRedraw = audioTrack != null && (!Objects.equals(this.audioTrack, audioTrack) || this.color != trackColor);

        this.audioTrack = audioTrack;
        this.color = trackColor;
        this.colorFilter = new PorterDuffColorFilter(progressColor, PorterDuff.Mode.SRC_IN);

        if (needsRedraw) {
            generateWaveform();
        } else if (audioTrack == null) {
            this.waveformBitmap = null;
            invalidate();
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (fadeAnimator != null && fadeAnimator.isRunning()) {
            fadeAnimator.cancel();
        }
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (waveformBitmap == null || rendering) {
            return;
        }

        // The part right of progress is drawn with the plain paint, which carries the fade alpha.
        canvas.drawBitmap(waveformBitmap, progressRect, progressRect, paint);

        // The part left of progress is drawn again through the SRC_IN filter, which keeps the
        // shape of the bars but gives them the progress colour; the filter is then removed because
        // the same paint is used for the next pass.
        if (progress > 0 && colorFilter != null) {
            paint.setColorFilter(colorFilter);
            canvas.drawBitmap(waveformBitmap, remainingRect, remainingRect, paint);
            paint.setColorFilter(null);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The rectangles are rebuilt on every call, but the bitmap is regenerated only when the
        // size really changed and is non-zero, since the bars are laid out for one fixed size.
        boolean sizeChanged = w != width || h != height;
        width = w;
        height = h;
        progressRect = new Rect(progress, 0, width, height);
        remainingRect = new Rect(0, 0, progress, height);

        if (sizeChanged && width > 0 && height > 0) {
            waveformBitmap = null;
            generateWaveform();
        }
    }

    /**
     * progress is an x coordinate in pixels, not a fraction, and it is not clamped to 0..width
     * here.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        progressRect = new Rect(progress, 0, width, height);
        remainingRect = new Rect(0, 0, progress, height);
        invalidate();
    }
}
