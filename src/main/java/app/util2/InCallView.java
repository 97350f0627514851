/*
 * Draws the ongoing call's avatar in a round framed view and moves it with the finger.
 * onTouchEvent handles the whole gesture. The down event records where the finger sits relative to
 * the view, and moves past a small threshold turn the gesture into a drag. An up event with no
 * drag calls the click listener. resetPosition puts the view back at the right edge of its parent.
 */
package app.util2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.style.DesignConstants;

/**
 * The floating view of the call in progress, shown over the screens: the avatar of the peer in a
 * round frame. It can be dragged; a tap opens the call.
 */
public class InCallView extends FrameLayout {

    public interface OnInCallClickListener {

        void onInCallClick();
    }

    private static final int TOUCH_SLOP = 10;

    @NonNull
    private final ImageView avatarView;
    @Nullable
    private OnInCallClickListener onInCallClickListener;
    private float touchX;
    private float touchY;
    private boolean dragging;

    public InCallView(@NonNull Context context) {

        super(context);

        final GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(DesignConstants.MAIN_COLOR);
        // The stroke width is in pixels and is not scaled by density.
        background.setStroke(4, Color.WHITE);
        setBackground(background);

        avatarView = new ImageView(context);
        avatarView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(avatarView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnInCallClickListener(@Nullable OnInCallClickListener listener) {

        onInCallClickListener = listener;
    }

    public void setInCallInfo(@NonNull InCallInfo inCallInfo) {

        // A null avatar clears the image, leaving only the oval background.
        avatarView.setImageBitmap(inCallInfo.getAvatar());
    }

    /**
     * Places the view at its default spot: the right edge, a quarter down its parent.
     */
    public void resetPosition() {

        final View parent = (View) getParent();
        if (parent == null) {
            return;
        }
        // Needs a laid-out parent and view; before layout both sizes are zero and the view lands
        // at the top-left corner.
        setX(parent.getWidth() - getWidth());
        setY(parent.getHeight() / 4.0f);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Offset of the finger from the view's position, kept so the same point stays
                // under the finger while dragging; returning true asks for the rest of the
                // gesture.
                touchX = event.getRawX() - getX();
                touchY = event.getRawY() - getY();
                dragging = false;
                return true;

            case MotionEvent.ACTION_MOVE:
                final float x = event.getRawX() - touchX;
                final float y = event.getRawY() - touchY;
                // Example: view at x 100, finger down at raw x 130 gives offset 30; a move to raw
                // x 135 targets 105, only 5 px away, so nothing moves; raw x 145 targets 115, past
                // the 10 px slop, and from then on every move follows.
                if (dragging || Math.abs(x - getX()) > TOUCH_SLOP || Math.abs(y - getY()) > TOUCH_SLOP) {
                    dragging = true;
                    setX(x);
                    setY(y);
                }
                return true;

            case MotionEvent.ACTION_UP:
                // A gesture that never passed the slop counts as a tap.
                if (!dragging && onInCallClickListener != null) {
                    onInCallClickListener.onInCallClick();
                }
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }
}
