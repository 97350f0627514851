/*
 * Decides which swipes a list allows and reports each stage of a swipe by adapter position:
 * getMovementFlags allows no dragging and, in DELETE mode, a swipe towards the start.
 * onSelectedChanged reports a swipe starting and onSwiped reports it completing. clearView, which
 * runs when a row settles, reports a cancel unless that row was the one swiped away. onChildDraw
 * paints the optional background behind a row while it moves.
 */
package app.util2;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe handling for a list: in DELETE mode a row swiped towards the start is reported to the
 * listener with its adapter position. The row is not removed here; the owner updates the list.
 */
public class SwipeHelper extends ItemTouchHelper.Callback {

    public enum SwipeMode {
        DELETE
    }

    public interface SwipeListener {

        void onSwiped(int position);

        void onSwipeStarted(int position);

        void onSwipeCanceled(int position);
    }

    @Nullable
    private final Drawable background;
    @NonNull
    private final SwipeMode mode;
    @NonNull
    private final SwipeListener listener;
    /**
     * The last row that was swiped away. It is kept from onSwiped until that row's clearView so
     * the two can tell a completed swipe from a cancel, and is null at other times.
     */
    @Nullable
    private RecyclerView.ViewHolder swipedHolder;

    /**
     * background, when given, is drawn behind the rows while they are swiped.
     */
    public SwipeHelper(@NonNull RecyclerView recyclerView, @Nullable Drawable background, @NonNull SwipeMode mode, @NonNull SwipeListener listener) {

        this.background = background;
        this.mode = mode;
        this.listener = listener;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        // Drag flags are 0, so rows never move by dragging. START is the leading edge: left in
        // left-to-right layouts and right in right-to-left ones.
        return makeMovementFlags(0, mode == SwipeMode.DELETE ? ItemTouchHelper.START : 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {

        // Rows are never reordered; false tells the helper that no move happened.
        return false;
    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {

        super.onSelectedChanged(viewHolder, actionState);

        // This is also called for other state changes, and with a null holder when nothing is
        // selected; only the start of a swipe is reported.
        if (viewHolder != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            listener.onSwipeStarted(viewHolder.getAbsoluteAdapterPosition());
        }
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        // Stored before the listener is told, so the clearView that follows treats this row as
        // swiped away and not as canceled.
        swipedHolder = viewHolder;
        listener.onSwiped(viewHolder.getAbsoluteAdapterPosition());
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {

        super.clearView(recyclerView, viewHolder);

        // A row that went back without being swiped away reports the cancel.
        if (viewHolder != swipedHolder) {
            listener.onSwipeCanceled(viewHolder.getAbsoluteAdapterPosition());
        } else {
            // Clears the mark so that a later gesture on the same recycled holder reports a cancel
            // if it springs back.
            swipedHolder = null;
        }
    }

    @Override
    public void onChildDraw(@NonNull Canvas canvas, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        // Drawn before super moves the row by dX, so the background shows in the gap the row
        // leaves. The bounds are the row's layout bounds without translation, so they cover the
        // row's whole resting area.
        if (background != null && actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            final View itemView = viewHolder.itemView;
            background.setBounds(itemView.getLeft(), itemView.getTop(), itemView.getRight(), itemView.getBottom());
            background.draw(canvas);
        }

        super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
