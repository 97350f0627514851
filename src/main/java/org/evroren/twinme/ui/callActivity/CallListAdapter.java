/*
 * Shows a list of call items in a RecyclerView, with one CallListHolder per row inflated from the
 * call_list_item layout. The list reference passed to the constructor is kept as is, and setItems
 * swaps it for another one. Binding, click lookup and the item count all read that current list.
 * Each row tap is sent to the OnCallItemClickListener with the item at the row's current position.
 * Recycled rows are released through the holder.
 */
package org.evroren.twinme.ui.callActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.resources.PrimaryResourceIds;

public class CallListAdapter extends RecyclerView.Adapter {

    /**
     * Callback that receives the list item behind a tapped row.
     */
    public interface OnCallItemClickListener {

        void onItemClick(CallListItem item);
    }

    private final CallActivity activity;
    private final CallListAdapter.OnCallItemClickListener itemClickListener;
    private List<CallListItem> items;

    CallListAdapter(CallActivity callActivity, CallListAdapter.OnCallItemClickListener onCallItemClickListener, List<CallListItem> callListItems) {

        activity = callActivity;
        itemClickListener = onCallItemClickListener;
        items = callListItems;
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        // Every holder this adapter creates is a CallListHolder, so this cast holds for views it
        // created.
        CallListHolder callListHolder = (CallListHolder) holder;
        releaseHolder(callListHolder);
    }

    public void bindItem(CallListHolder holder, int position) {

        // The second argument is true only for the final row. For example, with 3 items, position
        // 2 gives 2 + 1 == 3, which is true.
        holder.onBind(items.get(position), position + 1 == items.size());
    }

    @Override
    public CallListHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.call_list_item, parent, false);
        final CallListHolder holder = new CallListHolder(view);

        view.setOnClickListener(view1 -> {
            // This reads the position when the tap happens rather than when the listener is
            // created, so rows that have moved still report the right item. A negative value means
            // the holder is no longer bound, and the tap is dropped.
            int position = holder.getBindingAdapterPosition();
            if (position >= 0) {
                CallListItem callListItem = items.get(position);
                itemClickListener.onItemClick(callListItem);
            }
        });

        return holder;
    }

    public void releaseHolder(CallListHolder holder) {

        holder.release();
    }

    public void setItems(List<CallListItem> list) {

        // This replaces the list reference, and the full refresh below makes every row rebind
        // against the new list.
        items = list;

        synchronized (this) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        bindItem((CallListHolder) holder, position);
    }
}
