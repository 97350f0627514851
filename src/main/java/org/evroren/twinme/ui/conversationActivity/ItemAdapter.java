/*
 * Shows reaction items in a RecyclerView, where every row is a ReactionItemViewHolder bound with
 * the activity, the item and the shared reaction style. The list is untyped, so each element must
 * be a ReactionItem or the casts in binding and getItemId throw.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import items.ReactionItem;
import items.ReactionItemViewHolder;
import app.resources.PrimaryResourceIds;
import app.style.DesignConstants;

import org.evroren.twinme.ui.baseItemActivity.BaseItemActivity;

import java.util.List;

public class ItemAdapter extends RecyclerView.Adapter {

    private final BaseItemActivity activity;

    private List items;

    public ItemAdapter(BaseItemActivity activity, List items) {

        this.activity = activity;
        this.items = items;
        // Ids come from ReactionItem.getId, so they must be unique within the list for stable ids
        // to work.
        setHasStableIds(true);
    }

    public void bindItem(ReactionItemViewHolder viewHolder, int position) {

        ReactionItem item = (ReactionItem) items.get(position);
        // True only for the final row; with 3 items, only position 2.
        boolean lastSection = position + 1 == items.size();
        viewHolder.onBind(this.activity, item, DesignConstants.REACTION_ITEM_STYLE, lastSection);
    }

    @NonNull
    @Override
    public ReactionItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = activity.getLayoutInflater().inflate(PrimaryResourceIds.conversation_reaction_item, parent, false);
        return new ReactionItemViewHolder(itemView);
    }

    public void setItems(List items) {

        // Keeps the caller's list itself and redraws every row.
        this.items = items;

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {

        return ((ReactionItem) items.get(position)).getId();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ReactionItemViewHolder) holder, position);
    }
}
