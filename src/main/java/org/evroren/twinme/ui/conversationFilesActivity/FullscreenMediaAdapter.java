package org.evroren.twinme.ui.conversationFilesActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.evroren.twinme.ui.baseItemActivity.BaseItem;

import app.resources.PrimaryResourceIds;

/**
 * Adapter for the fullscreen media items. Keeps track of the video holders to pause and release them.
 */
public class FullscreenMediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * currentHolder is the video holder most recently attached, and the mute, pause and release
     * calls act only on it. boundHolders keeps every video holder created, so all of them can be
     * released when the adapter leaves its RecyclerView.
     */
    private final FullscreenMediaActivity activity;
    private List items;
    private FullscreenVideoViewHolder currentHolder;
    private final Set<FullscreenVideoViewHolder> boundHolders = new HashSet<>();

    FullscreenMediaAdapter(FullscreenMediaActivity activity, List items) {
        this.activity = activity;
        this.items = items;
        setHasStableIds(false);
    }

    public void setMuted(boolean muted) {
        if (currentHolder != null) {
            currentHolder.setMuted(muted);
        }
    }

    public void pauseCurrent() {
        if (currentHolder != null) {
            currentHolder.pause();
        }
    }

    public void removeItemAt(int position) {
        // Only notifies RecyclerView; the item must already be removed from the list the adapter
        // holds, or the count and the rows will disagree.
        notifyItemRemoved(position);
    }

    public void replaceItems(List items) {
        this.items = items;
        // Reports every position of the new list as changed, not inserted or removed, so the new
        // list is expected to be as long as the old one.
        notifyItemRangeChanged(0, getItemCount());
    }

    public void releaseHolders() {
        // Only the current video holder is released; other video holders are released when they
        // detach or when the adapter is detached.
        if (currentHolder != null) {
            currentHolder.release();
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return ((BaseItem) items.get(position)).getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 covers own and peer images, and every other type is treated as video (1).
        // onCreateViewHolder and the getItemViewType() checks rely on these two values.
        BaseItem item = (BaseItem) items.get(position);
        if (item.getFileType() == BaseItem.ConversationFileType.IMAGE
                || item.getFileType() == BaseItem.ConversationFileType.PEER_IMAGE) {
            return 0;
        }
        return 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            ((FullscreenImageViewHolder) holder).bind((BaseItem) items.get(position));
        } else {
            FullscreenVideoViewHolder vh = (FullscreenVideoViewHolder) holder;
            BaseItem item = (BaseItem) items.get(position);
            // A video starts as active only when its position is the activity's current index;
            // onViewAttachedToWindow later rebinds it as active anyway.
            boolean active = (activity.getCurrentIndex() == position);
            vh.bind(item, activity, active, activity.isSoundEnabled());
        }
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Detaching releases a video's player resources, or resets the zoom for an image, so items
        // scrolled off screen do not keep playing or stay zoomed.
        if (holder.getItemViewType() == 1) {
            ((FullscreenVideoViewHolder) holder).release();
        } else {
            ((FullscreenImageViewHolder) holder).recycle();
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.fullscreen_media_image_item, parent, false);
            return new FullscreenImageViewHolder(view, activity);
        } else {
            View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.fullscreen_media_item, parent, false);
            FullscreenVideoViewHolder holder = new FullscreenVideoViewHolder(view, activity);
            // Added to the set when created and removed only by onDetachedFromRecyclerView, so the
            // set grows with each video holder created.
            boundHolders.add(holder);
            return holder;
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        // Pauses the previous video before a newly attached one takes over as current, so two
        // videos do not play at once.
        pauseCurrent();
        if (holder.getItemViewType() == 1) {
            FullscreenVideoViewHolder vh = (FullscreenVideoViewHolder) holder;
            BaseItem item = (BaseItem) items.get(vh.getBindingAdapterPosition());
            // The attached video is rebound as active with the activity's current sound setting
            // and becomes the target of later setMuted, pauseCurrent and releaseHolders calls.
            vh.bind(item, activity, true, activity.isSoundEnabled());
            currentHolder = vh;
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Releases every video holder ever created, not only the current one, then empties the
        // set.
        for (FullscreenVideoViewHolder holder : boundHolders) {
            holder.release();
        }
        boundHolders.clear();
    }
}
