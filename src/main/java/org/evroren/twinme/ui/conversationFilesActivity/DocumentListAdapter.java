/*
 * Lists the items of a single ConversationFileGroup, drawing document rows with FileViewHolder
 * when the activity filter is DOCUMENT and link rows with LinkViewHolder otherwise. As in the grid
 * adapter, the row type comes from the activity filter and not from the item. Row taps are wired
 * once when each holder is created and send the tapped item to the activity's onItemClick.
 * setDocuments swaps the group and redraws everything.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.files.ConversationFileGroup;

import org.evroren.twinme.ui.baseItemActivity.BaseItem;

import app.resources.PrimaryResourceIds;

public class DocumentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * May be null until setDocuments runs; getItemCount then reports 0, so the other methods are
     * never called for a position.
     */
    private ConversationFileGroup documents;
    private final ConversationFilesActivity activity;

    public DocumentListAdapter(@NonNull ConversationFilesActivity activity) {
        this.activity = activity;
        setHasStableIds(true);

    }

    @Override
    public int getItemCount() {
        if (this.documents == null) {
            return 0;
        }

        return this.documents.getCount();
    }

    public long getItemId(int position) {

        // Item ids back the stable ids turned on in the constructor.
        return this.documents.getItems().get(position).getItemId();
    }

    @Override
    public int getItemViewType(int position) {
        if(this.activity.getFilterKind() == FilterItem.FilterKind.DOCUMENT){
            return DocumentLinkType.DOCUMENT.ordinal();
        } else {
            return DocumentLinkType.LINK.ordinal();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if(getItemViewType(position) == DocumentLinkType.LINK.ordinal()){
            ((LinkViewHolder) holder).bind(this.documents.getItems().get(position), this.activity);
        } else {
            ((FileViewHolder) holder).bind(this.documents.getItems().get(position), this.activity);
        }
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = this.activity.getLayoutInflater();
        if(viewType == DocumentLinkType.LINK.ordinal()){
            View view = layoutInflater.inflate(PrimaryResourceIds.conversation_files_link_list_entry, parent, false);
            LinkViewHolder fileViewHolder = new LinkViewHolder(view);
            // The position is read when the tap happens, not when the holder is created, because a
            // holder is reused for different rows; a negative value means NO_POSITION, and the tap
            // is then ignored.
            view.setOnClickListener(view1 -> {
                int position = fileViewHolder.getBindingAdapterPosition();
                if (position >= 0) {
                    this.activity.onItemClick(this.documents.getItems().get(position));
                }
            });
            return fileViewHolder;
        } else {
            View view = layoutInflater.inflate(PrimaryResourceIds.conversation_files_file_list_entry, parent, false);
            FileViewHolder fileViewHolder = new FileViewHolder(view);
            view.setOnClickListener(view1 -> {
                int position = fileViewHolder.getBindingAdapterPosition();
                if (position >= 0) {
                    this.activity.onItemClick(this.documents.getItems().get(position));
                }
            });
            return fileViewHolder;
        }
    }

    public void onViewRecycled(RecyclerView.ViewHolder holder) {

        int position = holder.getBindingAdapterPosition();

        // Rebinds only while the holder still maps to a row; getItemViewType does not use the
        // position, so calling it here cannot fail.
        if (position != RecyclerView.NO_POSITION) {
            if(getItemViewType(position) == DocumentLinkType.LINK.ordinal()){
                ((LinkViewHolder) holder).bind(this.documents.getItems().get(position), this.activity);
            } else {
                ((FileViewHolder) holder).bind(this.documents.getItems().get(position), this.activity);
            }
        }
    }

    public void setDocuments(ConversationFileGroup documents) {
        // Null is accepted and empties the list, because getItemCount returns 0 for it.
        this.documents = documents;
        notifyDataSetChanged();
    }

    private enum DocumentLinkType {
        DOCUMENT,
        LINK
    }
}
