package org.evroren.twinme.ui.baseItemActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * The rows of an item screen, one per item, oldest first. Text messages, images, videos, files,
 * voice messages and the contacts that the peer shares are the rows it has holders for. On the
 * details screen of an item, the rows tell of the item (its time, its delivery, its content) and
 * a last row lists the reactions to it.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The view type of the reactions row, after those of the items.
     */
    private static final int REACTIONS = BaseItem.ConversationFileType.values().length;

    @NonNull
    private final BaseItemActivity activity;
    @NonNull
    private List<BaseItem> items;
    /**
     * The item whose details the rows show, or null on a conversation.
     */
    @Nullable
    private final BaseItem infoItem;
    private final boolean showAvatar;
    @NonNull
    private List reactions = new ArrayList<>();

    public ItemAdapter(@NonNull BaseItemActivity activity, @NonNull List<BaseItem> items) {

        this(activity, items, null, true);
    }

    /**
     * The rows of the details of the item; the status rows show the reader's avatar when
     * showAvatar is set.
     */
    public ItemAdapter(@NonNull BaseItemActivity activity, @NonNull List<BaseItem> items, @Nullable BaseItem infoItem, boolean showAvatar) {

        this.activity = activity;
        this.items = items;
        this.infoItem = infoItem;
        this.showAvatar = showAvatar;
        setHasStableIds(true);
        activity.itemAdapter = this;
    }

    /**
     * The items of a conversation, or, on the details screen, the reactions (ReactionItem) that
     * its last row lists.
     */
    public void setItems(@NonNull List items) {

        if (infoItem != null) {
            reactions = items;
        } else {
            this.items = items;
        }
        notifyDataSetChanged();
    }

    /**
     * Binds every row again, after the menu or the selection changed.
     */
    public void refresh() {

        notifyDataSetChanged();
    }

    /**
     * The row of the descriptor, or -1.
     */
    public int getPosition(@NonNull DescriptorRef descriptorRef) {

        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getDescriptorId().equals(descriptorRef)) {
                return position;
            }
        }
        return -1;
    }

    /**
     * The item of the descriptor, or null.
     */
    @Nullable
    public BaseItem getItem(@NonNull DescriptorRef descriptorRef) {

        int position = getPosition(descriptorRef);
        return position < 0 ? null : items.get(position);
    }

    public void refreshDescriptor(@NonNull DescriptorRef descriptorRef) {

        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getDescriptorId().equals(descriptorRef)) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {

        return items.size() + (reactions.isEmpty() ? 0 : 1);
    }

    /**
     * The rows of the details stand for parts of one item: they are told apart by their place.
     */
    @Override
    public long getItemId(int position) {

        return infoItem != null || position == items.size() ? position : items.get(position).getItemId();
    }

    @Override
    public int getItemViewType(int position) {

        return position == items.size() ? REACTIONS : items.get(position).getFileType().ordinal();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == REACTIONS) {
            RecyclerView listView = new RecyclerView(activity);
            listView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            listView.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
            return new RecyclerView.ViewHolder(listView) {
            };
        }
        BaseItem.ConversationFileType type = BaseItem.ConversationFileType.values()[viewType];
        if (type == BaseItem.ConversationFileType.MESSAGE || type == BaseItem.ConversationFileType.PEER_MESSAGE) {
            View view = activity.getLayoutInflater().inflate(R.layout.text_item_view, parent, false);
            return new TextItemViewHolder(activity, view);
        }
        switch (type) {
            case IMAGE:
            case PEER_IMAGE:
            case VIDEO:
            case PEER_VIDEO:
            case AUDIO:
            case PEER_AUDIO:
            case FILE:
            case PEER_FILE:
                return new FileDescriptorViewHolder(activity, activity.getLayoutInflater().inflate(R.layout.file_item_view, parent, false));

            case PEER_TWINCODE:
            case TWINCODE:
                View view = activity.getLayoutInflater().inflate(R.layout.profile_item_view, parent, false);
                return new ProfileItemViewHolder(activity, view, true, true);

            case STATUS:
                return new StatusItemViewHolder(activity, activity.getLayoutInflater().inflate(R.layout.status_item_view, parent, false), showAvatar);

            default:
                return new InfoItemViewHolder(activity, activity.getLayoutInflater().inflate(R.layout.info_item_view, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (position == items.size()) {
            ((RecyclerView) holder.itemView).setAdapter(new org.evroren.twinme.ui.conversationActivity.ItemAdapter(activity, reactions));
        } else if (holder instanceof ItemViewHolder2) {
            ((ItemViewHolder2) holder).bind(items.get(position));
        } else {
            ((ItemViewHolder) holder).bindDescriptor(items.get(position));
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        if (holder instanceof ItemViewHolder2) {
            ((ItemViewHolder2) holder).unbind();
        } else if (holder instanceof ItemViewHolder) {
            ((ItemViewHolder) holder).onRecycled();
        }
    }
}
