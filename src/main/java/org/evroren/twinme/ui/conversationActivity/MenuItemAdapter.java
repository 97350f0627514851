/*
 * Turns a fixed list of MenuItem entries into rows and passes each row tap, with its item, to the
 * MenuItemListener. Binding gives every row a start delay so the rows fade in one after another.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.PrimaryResourceIds;

import java.util.List;

public class MenuItemAdapter extends RecyclerView.Adapter {

    public interface MenuItemListener {
        void onItemClick(@NonNull MenuItem item);
    }

    @NonNull
    private final ConversationActivity activity;

    @NonNull
    private final List items;
    @NonNull
    private final MenuItemListener listener;

    MenuItemAdapter(@NonNull ConversationActivity conversationActivity, @NonNull MenuItemListener l, @NonNull List list) {

        activity = conversationActivity;
        listener = l;
        // The list is kept as given; getItemCount and the click handler read it directly.
        items = list;
    }

    public void bindItem(@NonNull MenuItemViewHolder holder, int position) {

        final MenuItem item = (MenuItem) items.get(position);
        // Lower rows get shorter delays, so the list fades in from the bottom. With 7 items,
        // position 0 waits 7 × 20 + 100 = 240 ms and position 6 waits 120 ms.
        final int delay = (items.size() - position) * 20 + 100;
        holder.bind(activity, item, delay);
    }

    @NonNull
    @Override
    public MenuItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View itemView = activity.getLayoutInflater().inflate(PrimaryResourceIds.conversation_menu_item, parent, false);
        final MenuItemViewHolder holder = new MenuItemViewHolder(itemView);
        // One listener per created holder. The position is read at click time, so a recycled
        // holder reports the item it shows now.
        itemView.setOnClickListener(view -> {

            final int position = holder.getBindingAdapterPosition();
            // Clicks with a negative result from holder.getBindingAdapterPosition() are ignored.
            if (position >= 0) {
                final MenuItem item = (MenuItem) items.get(position);
                listener.onItemClick(item);
            }
        });

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MenuItemViewHolder) holder, position);
    }

}
