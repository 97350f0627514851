/*
 * Fills one page per picked file from the FileInfo list it shares with PreviewFileActivity, and
 * keeps every holder it creates so that the activity can pause or release all players at once.
 * onBindViewHolder first resets a reused holder and then shows the new file, with Glide loading
 * the picture or video frame straight from the FileInfo. release and onPause walk the kept
 * holders, not just the ones bound on screen.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.FileInfo;

/**
 * The pages of the preview screen, one per picked file: an image, a video that a tap plays or
 * pauses, or the name of any other file.
 */
class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

    @NonNull
    private final PreviewFileActivity activity;
    @NonNull
    private final List<FileInfo> files;
    /**
     * Grows by one for each holder that RecyclerView creates and is never trimmed, so release and
     * onPause also reach holders that are off screen or waiting to be reused.
     */
    private final List<FileViewHolder> holders = new ArrayList<>();

    FileAdapter(@NonNull PreviewFileActivity activity, @NonNull List<FileInfo> files) {

        this.activity = activity;
        this.files = files;
    }

    @Override
    public int getItemCount() {

        return files.size();
    }

    @NonNull
    @Override
    public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        FileViewHolder holder = new FileViewHolder(activity.getLayoutInflater().inflate(R.layout.preview_file_item, parent, false));
        holders.add(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {

        FileInfo info = files.get(position);
        // A recycled holder may still be playing the previous page's video, so playback stops
        // before the views are switched to the new file.
        holder.videoView.stopPlayback();
        holder.videoView.setVisibility(info.isVideo() ? View.VISIBLE : View.GONE);
        holder.nameView.setText(info.getName());
        // The name shows only for files that are neither image nor video; a video shows both the
        // VideoView and the Glide frame in the image view.
        holder.nameView.setVisibility(info.isImage() || info.isVideo() ? View.GONE : View.VISIBLE);
        if (info.isVideo()) {
            holder.videoView.setVideoURI(info.getUri());
        }
        if (info.isImage() || info.isVideo()) {
            Glide.with(activity).load(info).into(holder.imageView);
        } else {
            // Clearing first cancels any Glide load still aimed at this reused ImageView, which
            // could otherwise replace the file icon when it finishes.
            Glide.with(activity).clear(holder.imageView);
            holder.imageView.setImageResource(R.drawable.notification_file_message_icon);
        }
    }

    /**
     * The videos stop and the pictures are let go, when the screen closes.
     */
    void release() {

        for (FileViewHolder holder : holders) {
            holder.videoView.stopPlayback();
            Glide.with(activity).clear(holder.imageView);
        }
    }

    /**
     * Pauses rather than stops, so each video keeps its place and a later tap resumes it from
     * there.
     */
    void onPause() {

        for (FileViewHolder holder : holders) {
            holder.videoView.pause();
        }
    }

    /**
     * The pages are laid out again for the new screen size.
     */
    void onConfigurationChanged() {

        notifyDataSetChanged();
    }

    static class FileViewHolder extends RecyclerView.ViewHolder {

        final ImageView imageView;
        final VideoView videoView;
        final TextView nameView;

        FileViewHolder(@NonNull View view) {

            super(view);

            imageView = view.findViewById(R.id.preview_file_item_image_view);
            videoView = view.findViewById(R.id.preview_file_item_video_view);
            nameView = view.findViewById(R.id.preview_file_item_name_view);
            // Nothing in binding calls start, so a video plays only after the user taps it.
            videoView.setOnClickListener(v -> {
                if (videoView.isPlaying()) {
                    videoView.pause();
                } else {
                    videoView.start();
                }
            });
        }
    }
}
