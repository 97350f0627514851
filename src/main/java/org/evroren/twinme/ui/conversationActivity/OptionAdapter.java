/*
 * Lists OptionItem rows shown with SliderViewHolder. Each row gets its title, icon, text color,
 * enabled flag and whether it is the last row. A tap passes the row's current item to the
 * OptionListener, and recycled rows are handed back to their holder through onRecycled.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.PrimaryResourceIds;
import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

import java.util.List;

public class OptionAdapter extends RecyclerView.Adapter {

    public interface OptionListener {

        void onOptionSelected(@NonNull OptionItem item);
    }

    @NonNull
    private final TwinmeBaseActivity activity;

    @NonNull
    private List items;

    @NonNull
    private final OptionListener listener;

    OptionAdapter(@NonNull TwinmeBaseActivity twinmeActivity, @NonNull OptionListener l, @NonNull List list) {

        activity = twinmeActivity;
        listener = l;
        items = list;
    }

    public void bindItem(@NonNull SliderViewHolder holder, int position) {

        OptionItem item = (OptionItem) items.get(position);
        // True only for the final row; for example, position 4 of 5.
        boolean lastSection = position + 1 == items.size();
        // Delete options use DELETE_COLOR and every other type uses TEXT_COLOR.
        int color = item.getType() == OptionItem.Type.DELETE ? DesignConstants.DELETE_COLOR : DesignConstants.TEXT_COLOR;
        holder.onBind(item.getTitle(), ResourcesCompat.getDrawable(activity.getResources(), item.getImage(), activity.getTheme()),
                color, item.isEnabled(), lastSection);
    }

    @NonNull
    @Override
    public SliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View itemView = activity.getLayoutInflater().inflate(PrimaryResourceIds.conversation_option_item, parent, false);
        final SliderViewHolder holder = new SliderViewHolder(itemView);
        itemView.setOnClickListener((View v) -> {
            // Position is read at click time, so a recycled holder reports the item it shows now.
            final int position = holder.getBindingAdapterPosition();
            // Clicks with a negative result from holder.getBindingAdapterPosition() are ignored.
            if (position >= 0) {
                final OptionItem item = (OptionItem) items.get(position);
                listener.onOptionSelected(item);
            }
        });

        return holder;
    }

    public void unbind(@NonNull SliderViewHolder holder) {

        holder.onRecycled();
    }

    public void setItems(List list) {

        // The new list replaces the old one as given and every row is redrawn. The synchronized
        // block holds the adapter's lock only for the notification.
        items = list;
        synchronized (this) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // RecyclerView calls this when a row is set aside for reuse; it lets the holder run its
        // onRecycled.
        unbind((SliderViewHolder) holder);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((SliderViewHolder) holder, position);
    }

}
