/*
 * Shows conversation file groups in a RecyclerView, using a media grid cell when the activity
 * filter is IMAGE or VIDEO and a file grid cell otherwise. The view type depends only on the
 * activity's current filter, never on the item, so every row shares one layout at a time. Binding
 * the last row asks the activity to load more groups, which gives paging as the user scrolls down.
 * setFiles replaces the whole list, while updateItem redraws a single group found by equality.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.files.ConversationFileGroup;
import app.files.FileItemViewHolder;
import app.files.MediaItemViewHolder;

import java.util.List;

import app.resources.PrimaryResourceIds;

public class ConversationFilesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //
    // region Private Properties
    //

    private final ConversationFilesActivity activity;
    /**
     * Raw list holding ConversationFileGroup objects; getItemId and the bind casts fail on any
     * other element type.
     */
    private List files;

    /**
     * The ordinals, MEDIA 0 and FILE 1, serve as the RecyclerView view types.
     */
    private enum MediaFileType {
        MEDIA,
        FILE
    }

    //
    // endregion
    //

    //
    // region Constructor
    //

    public ConversationFilesAdapter(@NonNull ConversationFilesActivity activity, @NonNull List files){
        this.activity = activity;
        this.files = files;
        setHasStableIds(true);
    }

    //
    // endregion
    //

    //
    // region RecyclerView.Adapter Implementation
    //

    @Override
    public int getItemCount() {

        return this.files.size();
    }

    public long getItemId(int position) {

        // Stable ids come from the group id, so two groups with the same id would be treated by
        // RecyclerView as the same row.
        return ((ConversationFileGroup) this.files.get(position)).getId();
    }

    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = this.activity.getLayoutInflater();

        // when building media view
        if (viewType == MediaFileType.MEDIA.ordinal()) {
            View view = layoutInflater.inflate(PrimaryResourceIds.conversation_files_media_grid, parent, false);
            return new MediaItemViewHolder(view, this.activity);
        } else {
            // for file view
            View view = layoutInflater.inflate(PrimaryResourceIds.conversation_files_grid, parent, false);
            return new FileItemViewHolder(view, this.activity);
        }
    }

    public int getItemViewType(int position) {

        // Because the type follows the filter and not the item, changing the filter kind needs a
        // full refresh such as setFiles, so that holders of the new class are created.
        if(activity.getFilterKind() == FilterItem.FilterKind.IMAGE || activity.getFilterKind() == FilterItem.FilterKind.VIDEO) {
            return MediaFileType.MEDIA.ordinal();
        } else {
            return MediaFileType.FILE.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Fires each time the last position binds, not only once, so loadMoreItems is called again
        // whenever that row is rebound.
        if (position == this.files.size() - 1) {
            this.activity.loadMoreItems();
        }

        if(getItemViewType(position) == MediaFileType.MEDIA.ordinal()) {
            ((MediaItemViewHolder)holder).bind((ConversationFileGroup)this.files.get(position));
        } else {
            ((FileItemViewHolder)holder).bind((ConversationFileGroup)this.files.get(position));
        }
    }

    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // The type is read before the position check, which is harmless because it ignores the
        // position; binding then happens only while the holder still has a position.
        int position = holder.getBindingAdapterPosition();
        int viewType = getItemViewType(position);

        if (position != RecyclerView.NO_POSITION) {

            if (viewType == MediaFileType.MEDIA.ordinal()) {
                    ((MediaItemViewHolder)holder).bind((ConversationFileGroup)this.files.get(position));
            } else {
                ((FileItemViewHolder)holder).bind((ConversationFileGroup)this.files.get(position));
            }
        }
    }

    //
    // endregion
    //

    //
    // region Public Methods
    //

    public void setFiles(List files) {

        // The list reference is kept, not copied, and notifyDataSetChanged redraws every row.
        this.files = files;

        notifyDataSetChanged();
    }

    public void updateItem(@NonNull ConversationFileGroup item) {

        int index = -1;
        int position = -1;
        // Linear search by equals; position counts up from -1, so a match at the third element
        // gives index 2. If nothing matches, no notification is sent.
        for(ConversationFileGroup itemGroup : (List<ConversationFileGroup>)this.files) {
            position++;
            if (itemGroup.equals(item)) {
                index = position;
                break;
            }
        }

        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    //
    // endregion
    //
}
