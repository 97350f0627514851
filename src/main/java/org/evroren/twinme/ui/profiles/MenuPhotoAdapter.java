/*
 * Backs a two-row photo menu with fixed titles. The rows are plain centered TextViews built in
 * code, and a tap reports the row's position to the listener, which decides what choosing or
 * removing does.
 */
package org.evroren.twinme.ui.profiles;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;
import app.util2.ActivityHost;

/**
 * The rows of MenuPhotoView: row 0 chooses a photo, row 1 removes it.
 */
public class MenuPhotoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface PhotoMenuListener {

        void onItemClick(int position);
    }

    /**
     * The row order is fixed by this array, and getItemCount follows its length.
     */
    private static final int[] TITLES = { R.string.application_choose_photo, R.string.application_remove };

    @NonNull
    private final ActivityHost activity;
    @NonNull
    private final PhotoMenuListener listener;

    public MenuPhotoAdapter(@NonNull ActivityHost activity, @NonNull PhotoMenuListener listener) {

        this.activity = activity;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The ActivityHost serves as the Context of the row view.
        TextView textView = new TextView(activity);
        textView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DesignConstants.MENU_ITEM_HEIGHT));
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        return new RecyclerView.ViewHolder(textView) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        ((TextView) holder.itemView).setText(TITLES[position]);
        // The position is read when the tap happens, not captured at bind time, so it matches the
        // row even after a rebind.
        holder.itemView.setOnClickListener(view -> listener.onItemClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {

        return TITLES.length;
    }
}
