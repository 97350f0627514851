/*
 * Draws a coach mark over the screen: a dimmed layer with a clear rounded hole over one area when
 * the config asks for it, and a wrapped, centred message beside that area. openCoachMark stores
 * the config and copies its position and size into highlightRect, and both onDraw and onTouchEvent
 * read that rectangle. Until openCoachMark has run, nothing is drawn and touches are not handled.
 * On each finger lift, the listener learns whether the tap asks for the action or for closing.
 */
package org.evroren.twinme.utils.coachmark;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import coachmarks.CoachMarkConfig;

/**
 * Overlay that highlights one area of the screen and explains it with a message. The message goes
 * below the area when the area is in the upper half of the view, above it otherwise.
 */
public class CoachMarkView extends View {

    public interface Listener {

        void onCoachMarkShown();

        void onCoachMarkAction();

        void onCoachMarkClose();
    }

    @Nullable
    private Listener listener;
    @Nullable
    private CoachMarkConfig config;
    private final Paint overlayPaint;
    private final TextPaint textPaint;
    private final Path overlayPath = new Path();
    private final RectF highlightRect = new RectF();

    public CoachMarkView(Context context, AttributeSet attrs) {
        super(context, attrs);

        overlayPaint = new Paint();
        overlayPaint.setAntiAlias(true);
        overlayPaint.setColor(Color.argb(178, 0, 0, 0));

        textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        // 16 scaled pixels, so the message follows the user's font size; at scaledDensity 3 the
        // text is 48 px.
        textPaint.setTextSize(16 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setOnCoachMarkViewListener(@Nullable Listener listener) {

        this.listener = listener;
    }

    public void openCoachMark(@NonNull CoachMarkConfig config) {

        this.config = config;
        // The rectangle is in this view's coordinates: position (100, 200) with size 300 by 80
        // gives left 100, top 200, right 400, bottom 280.
        highlightRect.set(config.getPosition().x, config.getPosition().y, config.getPosition().x + config.getWidth(), config.getPosition().y + config.getHeight());
        invalidate();

        if (listener != null) {
            listener.onCoachMarkShown();
        }
    }

    /**
     * A tap on the highlighted area runs the action when the config allows it; any other tap
     * closes the coach mark.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Before openCoachMark the touch is not consumed and goes on to other views.
        if (config == null) {
            return false;
        }

        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            if (config.isActionOnTap() && highlightRect.contains(event.getX(), event.getY())) {
                listener.onCoachMarkAction();
            } else {
                listener.onCoachMarkClose();
            }
        }

        // Every event is consumed once a config is set; claiming ACTION_DOWN is what lets the view
        // receive the later ACTION_UP, and the views under the overlay get nothing.
        return true;
    }

    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        super.onDraw(canvas);

        if (config == null) {
            return;
        }

        // Even-odd filling leaves the highlighted area clear inside the darkened view.
        if (config.isDimBackground()) {
            overlayPath.reset();
            overlayPath.setFillType(Path.FillType.EVEN_ODD);
            overlayPath.addRect(0.0f, 0.0f, getWidth(), getHeight(), Path.Direction.CW);
            overlayPath.addRoundRect(highlightRect, config.getRadius(), config.getRadius(), Path.Direction.CW);
            canvas.drawPath(overlayPath, overlayPaint);
        }

        // The margin equals the text size in pixels, 48 at the density above, and is used both at
        // the sides and between the area and the message.
        int margin = (int) textPaint.getTextSize();
        int textWidth = Math.max(getWidth() - 2 * margin, 1);
        StaticLayout textLayout = StaticLayout.Builder.obtain(config.getMessage(), 0, config.getMessage().length(), textPaint, textWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .build();

        float textTop;
        // Example: view height 1000 and an area from 200 to 280 (centre 240) put the text top at
        // 280 + 48 = 328; an area centred at 700 puts the text's bottom 48 px above the area's
        // top.
        if (highlightRect.centerY() < 0.5f * getHeight()) {
            textTop = highlightRect.bottom + margin;
        } else {
            textTop = highlightRect.top - margin - textLayout.getHeight();
        }

        canvas.save();
        canvas.translate(margin, textTop);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
