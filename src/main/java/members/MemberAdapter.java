/*
 * Sits on a RecyclerView as an OnItemTouchListener and feeds each intercepted event to one
 * GestureDetector. When the detector reports a completed single tap, onInterceptTouchEvent finds
 * the row under the touch and asks onItemAction whether selecting is allowed. It then calls
 * onItemClick with the row's adapter position and returns that answer, so the list consumes the
 * event only when the listener says so. Long presses are reported from the detector's own
 * callback, with a Holder of the pressed view and its position.
 */
package members;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Turns taps and long presses on the rows of a list into calls to its SelectionListener with the
 * row's position.
 */
public class MemberAdapter implements RecyclerView.OnItemTouchListener {

    public interface SelectionListener {

        /**
         * The return value decides whether the list intercepts the touch.
         */
        boolean onItemClick(@NonNull RecyclerView recyclerView, int position);

        /**
         * Whether a tap on the list selects a row now.
         */
        boolean onItemAction(@NonNull RecyclerView recyclerView);

        /**
         * The long-press path ignores the return value.
         */
        boolean onItemLongClick(@NonNull RecyclerView recyclerView, int position, @Nullable Holder viewHolder);
    }

    /**
     * The row that was pressed.
     */
    public static class Holder {

        @NonNull
        public final View view;
        public final int position;

        Holder(@NonNull View view, int position) {

            this.view = view;
            this.position = position;
        }
    }

    @NonNull
    private final RecyclerView recyclerView;
    @NonNull
    private final SelectionListener listener;
    @NonNull
    private final GestureDetector gestureDetector;

    public MemberAdapter(@NonNull Context context, @NonNull RecyclerView recyclerView, @NonNull SelectionListener listener) {

        this.recyclerView = recyclerView;
        this.listener = listener;
        // Built once per adapter. The detector keeps gesture state across events, so every event
        // of a gesture has to pass through it in order.
        this.gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapUp(@NonNull MotionEvent event) {

                // Returning true marks the tap's up event as handled, and that is what lets
                // onInterceptTouchEvent go on to the row lookup.
                return true;
            }

            @Override
            public void onLongPress(@NonNull MotionEvent event) {

                // Coordinates are relative to the list. A press between rows, or on a row that has
                // no adapter position (NO_POSITION), reports nothing.
                View child = MemberAdapter.this.recyclerView.findChildViewUnder(event.getX(), event.getY());
                if (child != null) {
                    int position = MemberAdapter.this.recyclerView.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        MemberAdapter.this.listener.onItemLongClick(MemberAdapter.this.recyclerView, position, new Holder(child, position));
                    }
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {

        // Only events the detector reports as handled go on; with this listener, that is the up
        // event that ends a single tap.
        if (!gestureDetector.onTouchEvent(event)) {
            return false;
        }
        View child = view.findChildViewUnder(event.getX(), event.getY());
        // onItemAction is asked only when a row lies under the touch.
        if (child != null && listener.onItemAction(view)) {
            int position = view.getChildAdapterPosition(child);
            if (position != RecyclerView.NO_POSITION) {
                return listener.onItemClick(view, position);
            }
        }
        return false;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent event) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
