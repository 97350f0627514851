/*
 * Lists the clean-up actions as rows of text and turns a tap on a row into a call on the Listener.
 * Rows are chosen by position alone: each row number is also its adapter position, and the
 * activity's isSpaceCleanUp() decides whether the last row exists.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import text.TextViewHolder;

/**
 * The rows of TypeCleanUpActivity: clean-up, local clean-up and, for a contact or a group, the
 * reset of the conversation.
 */
public class FullscreenMediaAdapter extends RecyclerView.Adapter<TextViewHolder> {

    /**
     * Row numbers double as adapter positions and as row counts, so the reset row must stay last.
     */
    private static final int CLEAN_UP_ROW = 0;
    private static final int LOCAL_CLEAN_UP_ROW = 1;
    private static final int RESET_ROW = 2;

    public interface Listener {

        void onCleanUpClick();

        void onResetClick();

        void onLocalCleanUpClick();
    }

    @NonNull
    private final TypeCleanUpActivity activity;
    @NonNull
    private final Listener listener;

    public FullscreenMediaAdapter(@NonNull TypeCleanUpActivity activity, @NonNull Listener listener) {

        this.activity = activity;
        this.listener = listener;
    }

    /**
     * A space has no conversation of its own to reset.
     */
    @Override
    public int getItemCount() {

        // RESET_ROW is 2, so a space gets two rows (clean-up and local clean-up), and a contact or
        // group gets three.
        return activity.isSpaceCleanUp() ? RESET_ROW : RESET_ROW + 1;
    }

    @NonNull
    @Override
    public TextViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = activity.getLayoutInflater().inflate(R.layout.type_clean_up_activity_text_view_cell, parent, false);
        return new TextViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TextViewHolder holder, int position) {

        // One view type serves every row, so only the text and the click target differ by
        // position.
        if (position == CLEAN_UP_ROW) {
            holder.onBind(activity.getString(R.string.myspace_view_list_item_clean_up), false);
            holder.itemView.setOnClickListener(view -> listener.onCleanUpClick());
        } else if (position == LOCAL_CLEAN_UP_ROW) {
            holder.onBind(activity.getString(R.string.myspace_view_list_item_local_clean_up), false);
            holder.itemView.setOnClickListener(view -> listener.onLocalCleanUpClick());
        } else {
            holder.onBind(activity.getString(R.string.type_clean_up_activity_reset), false);
            holder.itemView.setOnClickListener(view -> listener.onResetClick());
        }
    }
}
