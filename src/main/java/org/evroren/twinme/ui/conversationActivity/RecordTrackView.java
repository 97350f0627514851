/*
 * Draws a growing row of vertical bars, one per recorded amplitude sample, as a single white
 * stroked path. addSample appends a bar centred vertically with a length proportional to the
 * sample, then moves the x position right by a fixed step. reset clears the path, and
 * onSizeChanged supplies the height that the bars are scaled to.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;

public class RecordTrackView extends View {

    @NonNull
    private Paint paint;
    private int viewHeight = 0;
    @NonNull
    private Path path;
    /**
     * The x position of the next bar in pixels, so getStartLine reports how far the track has
     * grown.
     */
    private int startLine = 0;

    public RecordTrackView(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);

        path = new Path();
        initPaint();
    }

    private void initPaint() {

        setWillNotDraw(false);

        float scale = getContext().getResources().getDisplayMetrics().density;
        int strokeWidth = (int) (4f * scale);

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(Color.WHITE);
    }

    public void addSample(int r) {

        float scale = getContext().getResources().getDisplayMetrics().density;
        int sampleWidth = (int) (8f * scale);
        int strokeWidth = (int) (4f * scale);
        // Scale a 16-bit amplitude to the available height.
        float factor = (float) ((viewHeight - strokeWidth) / 32767.0);

        if (startLine == 0) {
            // Starting half a stroke in keeps the first bar's stroke inside the left edge.
            startLine = (int) (0.5f * strokeWidth);
        }

        int size = (int) ((float)r * factor);
        // A zero sample still draws a 1 px mark so each step stays visible.
        if (size == 0) {
            size = 1;
        }
        int y = (viewHeight - size) / 2;

        path.moveTo(startLine, y);
        path.lineTo(startLine, y + size);
        startLine += sampleWidth;

        invalidate();
    }

    public void reset() {

        float scale = getContext().getResources().getDisplayMetrics().density;
        int strokeWidth = (int) (4f * scale);
        startLine = (int) (0.5f * strokeWidth);
        path = new Path();
        invalidate();
    }

    public int getStartLine() {

        return startLine;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        viewHeight = height;
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }
}
