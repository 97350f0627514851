/*
 * Draws a row of thin vertical bars, centered vertically, whose heights are random and scaled so
 * bars near the horizontal middle are tallest, and redraws them every 250 ms. onSizeChanged stores
 * the size and starts the loop on a Handler. refresh rebuilds the bars, invalidates and posts
 * itself again. Attaching restarts the loop and detaching removes its pending callback.
 */
package org.evroren.twinme.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class RecordingAudioView extends View {

    private final List<Rect> bars = new ArrayList<>();
    private int width;
    private int height;
    private Paint paint;
    private Handler handler;
    private Runnable updateRunnable;

    public RecordingAudioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void buildBars() {
        Rect barRect;
        float progress;
        float hMax = 100;
        Random random = new Random();
        bars.clear();
        // The step is 1.3% of the width, with a minimum of 1 pixel; for width 1000, x runs 2, 15,
        // 28 and so on, and each bar is 5 pixels wide.
        for (int x = 2; x < width; x = Math.max(x + 1, (int)(x + (width * 0.005f + width * 0.008f)))) {
            int value = random.nextInt(6) + 1;

            // Bars are tallest at the center and shrink towards the edges.
            if(x < width / 2) {
                // progress rises linearly from 0 at the left edge to 100 at the middle; for width
                // 1000 and x 250, progress is 0.2 * -250 + 100 = 50, so hMax is 0.05.
                progress = 100 / (float)(width / 2);
                progress *= x - width / 2;
                progress += 100;
                hMax = progress * 0.001f;
            } else if(x > width / 2) {
                progress = 100 / (float)(width / 2);
                progress *= (width / 2) - x;
                progress += 100;
                hMax = progress * 0.001f;
            } else {
                hMax = 0.1f;
            }

            // At the middle of width 1000 with value 6, h = 1000 * 6 * 0.1 * 0.4 = 240 pixels.
            float h = width * value * hMax * 0.4f;
            int top = (int) (height / 2.0f - (h / 2.0f));
            int left = x;
            int bottom = (int) (top + h);
            int right = x + (int)(width * 0.005f);
            barRect = new Rect(left, top, right, bottom);
            bars.add(barRect);

        }
        paint = new Paint();
        paint.setColor(Color.rgb(229, 227, 255));
    }

    private void refresh() {
        buildBars();
        invalidate();
        handler.postDelayed(updateRunnable, 250);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        for (Rect rect : bars) {
            canvas.drawRect(rect, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;

        handler = new Handler();
        updateRunnable = this::refresh;
        handler.post(updateRunnable);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // handler stays null until the first size change, so nothing is posted before then.
        if (handler != null) {
            // Removing first leaves only one pending callback, so reattaching cannot start a
            // second loop.
            handler.removeCallbacks(updateRunnable);
            handler.post(updateRunnable);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (handler != null) {
            handler.removeCallbacks(updateRunnable);
        }
        super.onDetachedFromWindow();
    }
}
