package org.evroren.twinme.ui.baseItemActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * The rows of an item screen, one per item, oldest first. Text messages, images, videos, files,
 * voice messages and the contacts that the peer shares are the rows it has holders for.
 */
public class ItemAdapter extends RecyclerView.Adapter<ItemViewHolder2> {

    @NonNull
    private final BaseItemActivity activity;
    @NonNull
    private List<BaseItem> items;

    public ItemAdapter(@NonNull BaseItemActivity activity, @NonNull List<BaseItem> items) {

        this.activity = activity;
        this.items = items;
        setHasStableIds(true);
        activity.itemAdapter = this;
    }

    public void setItems(@NonNull List<BaseItem> items) {

        this.items = items;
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

    public void refreshDescriptor(@NonNull DescriptorRef descriptorRef) {

        for (int position = 0; position < items.size(); position++) {
            if (items.get(position).getDescriptorId().equals(descriptorRef)) {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {

        return items.size();
    }

    @Override
    public long getItemId(int position) {

        return items.get(position).getItemId();
    }

    @Override
    public int getItemViewType(int position) {

        return items.get(position).getFileType().ordinal();
    }

    @NonNull
    @Override
    public ItemViewHolder2 onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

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

            default:
                break;
        }
        if (type == BaseItem.ConversationFileType.PEER_TWINCODE) {
            View view = activity.getLayoutInflater().inflate(R.layout.profile_item_view, parent, false);
            return new ProfileItemViewHolder(activity, view, true, true);
        }
        throw new IllegalArgumentException("No row for " + type);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder2 holder, int position) {

        holder.bind(items.get(position));
    }

    @Override
    public void onViewRecycled(@NonNull ItemViewHolder2 holder) {

        holder.unbind();
    }
}
