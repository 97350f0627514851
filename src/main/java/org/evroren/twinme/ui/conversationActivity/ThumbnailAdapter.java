/*
 * Shows a strip with one cell per entry of the FileInfo list shared with PreviewFileActivity, plus
 * a trailing cell for adding files, and reports taps through Listener. Which cell is marked is
 * read from activity.getCurrentPosition() at bind time, so the marking moves only when the
 * activity has the cells bound again.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.FileInfo;

/**
 * The small pictures of the picked files under the preview, the current one marked, and a last
 * cell that adds files.
 */
class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder> {

    interface Listener {

        void onSelect(int position);

        void onAdd();
    }

    @NonNull
    private final PreviewFileActivity activity;
    @NonNull
    private final List<FileInfo> files;
    @NonNull
    private final Listener listener;

    ThumbnailAdapter(@NonNull PreviewFileActivity activity, @NonNull List<FileInfo> files, @NonNull Listener listener) {

        this.activity = activity;
        this.files = files;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {

        // One extra cell for adding: three files give four cells, positions 0 to 2 for the files
        // and 3 for the add cell; an empty list still shows the add cell.
        return files.size() + 1;
    }

    @NonNull
    @Override
    public ThumbnailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        return new ThumbnailViewHolder(activity.getLayoutInflater().inflate(R.layout.preview_thumbnail_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ThumbnailViewHolder holder, int position) {

        // A holder reused from a file cell may carry a pending Glide load and half opacity, so
        // both are reset here before the plus icon is shown.
        if (position == files.size()) {
            Glide.with(activity).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.plus);
            holder.itemView.setAlpha(1f);
            holder.itemView.setOnClickListener(view -> listener.onAdd());
            return;
        }
        FileInfo info = files.get(position);
        if (info.isImage() || info.isVideo()) {
            Glide.with(activity).load(info).centerCrop().into(holder.imageView);
        } else {
            Glide.with(activity).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.notification_file_message_icon);
        }
        // Full opacity for the current file, half for the rest: with current position 1, cells 0
        // and 2 are drawn at 0.5.
        holder.itemView.setAlpha(position == activity.getCurrentPosition() ? 1f : 0.5f);
        // The position is read when the tap happens rather than captured at bind, so the reported
        // index stays right after items shift without a rebind.
        holder.itemView.setOnClickListener(view -> listener.onSelect(holder.getBindingAdapterPosition()));
    }

    static class ThumbnailViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;

        ThumbnailViewHolder(@NonNull View view) {

            super(view);

            imageView = view.findViewById(R.id.preview_thumbnail_item_image_view);
        }
    }
}
