/*
 * Binds one media or file row and turns taps on it into actions. bind reads the item's file
 * descriptor and sets the thumbnail, the play button and the caption by file type. While a menu or
 * selection mode is open, onContentClick hands the tap to the base holder. Otherwise it opens the
 * image or video screen, toggles audio, or hands other files to an outside viewer through a
 * FileProvider URI. A single MediaPlayer per holder is the shared state: play creates it, and
 * stopPlayer releases it on completion, on a second tap, or when the row is unbound, so recycling
 * a row stops its sound.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.AudioDescriptor;
import org.evroren.evroren.DescriptorService.FileDescriptor;
import org.evroren.evroren.DescriptorService.NamedFileDescriptor;
import org.evroren.evroren.DescriptorService.VideoDescriptor;
import org.evroren.twinme.ui.VideoPlayerActivity;
import org.evroren.twinme.ui.fullscreenImageActivity.FullscreenImageActivity;
import org.evroren.twinme.utils.FileInfo;
import org.evroren.twinme.utils.RoundedImageView;

import app.glide.GlideOptions;

/**
 * The row of an image, a video, a file or a voice message: the picture of an image or a video,
 * the icon and name of a file, the length of a video or a voice message. A tap opens the image
 * or the video full screen, the file in the app that views its type, and plays or pauses the
 * voice message; a file still on its way does nothing.
 */
class FileDescriptorViewHolder extends ItemViewHolder2 {

    private final RoundedImageView imageView;
    private final ImageView playView;
    private final TextView nameView;
    /**
     * Non-null only while audio plays; play checks it to decide between starting and stopping.
     */
    @Nullable
    private MediaPlayer player;

    FileDescriptorViewHolder(@NonNull BaseItemActivity activity, @NonNull View itemView) {

        super(activity, itemView, R.id.file_item_layout, R.id.file_item_container, R.id.file_item_overlay, R.id.file_item_selector, R.id.file_item_state);

        imageView = itemView.findViewById(R.id.file_item_image_view);
        playView = itemView.findViewById(R.id.file_item_play_view);
        nameView = itemView.findViewById(R.id.file_item_name_view);
        // Returning true consumes the long press, so no click follows it.
        getMainView().setOnLongClickListener(view -> {
            activity.onItemLongPress(getDescriptor());
            return true;
        });
    }

    @Override
    void bind(@NonNull BaseItem item) {

        super.bind(item);

        FileDescriptor file = item.getFileDescriptor();
        // For an item without a file, the image and caption views keep whatever they showed
        // before.
        if (file == null) {
            return;
        }
        imageView.setCornerRadii(getCornerRadii());
        // The play image is set on each bind, so a reused row never starts out showing pause.
        playView.setVisibility(file instanceof AudioDescriptor ? View.VISIBLE : View.GONE);
        playView.setImageResource(R.drawable.player_play);
        nameView.setVisibility(View.VISIBLE);
        switch (item.getFileType()) {
            case IMAGE:
            case PEER_IMAGE:
            case VIDEO:
            case PEER_VIDEO:
                Glide.with(imageView).load(file).apply(GlideOptions.thumbnailOption).into(imageView);
                if (file instanceof VideoDescriptor) {
                    // formatElapsedTime reads the value as seconds, so 75 shows as 01:15.
                    nameView.setText(DateUtils.formatElapsedTime(((VideoDescriptor) file).getDuration()));
                } else {
                    nameView.setVisibility(View.GONE);
                }
                break;

            case AUDIO:
            case PEER_AUDIO:
                // Clearing the Glide request stops an earlier image load from landing in this
                // reused view after it is emptied.
                Glide.with(imageView).clear(imageView);
                imageView.setImageDrawable(null);
                // Relies on the AUDIO types always carrying an AudioDescriptor; the caption is the
                // audio title, a space, then a length such as 00:42.
                nameView.setText(getString(R.string.audio_item_title) + " " + DateUtils.formatElapsedTime(((AudioDescriptor) file).getDuration()));
                break;

            default:
                Glide.with(imageView).clear(imageView);
                imageView.setImageResource(FileDescriptorItem.getFileIconResId(file.getPath()));
                // Rows of other types rely on a NamedFileDescriptor; the caption is the name, a
                // newline, then the formatted size.
                nameView.setText(((NamedFileDescriptor) file).getName() + "\n" + Formatter.formatFileSize(getActivity(), file.getLength()));
                break;
        }
    }

    @Override
    void unbind() {

        stopPlayer();
        super.unbind();
    }

    @Override
    protected void onContentClick() {

        BaseItem item = getDescriptor();
        FileDescriptor file = item == null ? null : item.getFileDescriptor();
        // In these cases the tap gets the base holder's handling and opens nothing.
        if (getActivity().isMenuOpen() || getActivity().isSelectItemMode() || file == null) {
            super.onContentClick();
            return;
        }
        if (!file.isAvailable()) {
            return;
        }

        BaseItemActivity activity = getActivity();
        switch (item.getFileType()) {
            case IMAGE:
            case PEER_IMAGE:
                Intent imageIntent = new Intent(activity, FullscreenImageActivity.class);
                imageIntent.putExtra("org.evroren.device.android.twinme.DescriptorId", item.getDescriptorId().toString());
                imageIntent.putExtra("org.evroren.device.android.twinme.ImagePath", file.getPath());
                // Images of my own can always be saved; the peer's can be saved only when the
                // sender allowed copy.
                imageIntent.putExtra("org.evroren.device.android.twinme.CanSave", item.isCopyAllowed() || !item.isPeer());
                activity.startActivity(imageIntent);
                break;

            case VIDEO:
            case PEER_VIDEO:
                Intent videoIntent = new Intent(activity, VideoPlayerActivity.class);
                videoIntent.putExtra("org.evroren.device.android.twinme.VideoPath", file.getPath());
                activity.startActivity(videoIntent);
                break;

            case AUDIO:
            case PEER_AUDIO:
                play(file);
                break;

            default:
                // Paths are relative to the app's files directory. getUriForFile throws
                // IllegalArgumentException if the authority or path is not one the FileProvider is
                // configured for.
                Uri uri = FileProvider.getUriForFile(activity, "org.evroren.device.android.twinme.fileprovider",
                        new File(activity.getFilesDir(), file.getPath()));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, new FileInfo(activity, uri).getMimeType());
                // The read grant lets the receiving app open the content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(activity, R.string.application_feature_not_implemented, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /**
     * Plays the voice message, or stops it when it plays.
     */
    private void play(@NonNull FileDescriptor file) {

        // A second tap while playing stops playback. The next tap builds a new player, so playback
        // always restarts from the beginning.
        if (player != null) {
            stopPlayer();
            return;
        }
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(new File(getActivity().getFilesDir(), file.getPath()).getPath());
            // Completion releases the player and restores the play image, so the next tap starts
            // again.
            mediaPlayer.setOnCompletionListener(completed -> stopPlayer());
            // prepare is synchronous and runs on the thread that delivered the tap.
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException | RuntimeException exception) {
            // A player that failed partway is released so it holds no resources.
            mediaPlayer.release();
            Toast.makeText(getActivity(), R.string.file_not_found_message, Toast.LENGTH_SHORT).show();
            return;
        }
        // Assigned only after start succeeds, so a failed attempt leaves player null and the next
        // tap tries again.
        player = mediaPlayer;
        playView.setImageResource(R.drawable.player_pause);
    }

    private void stopPlayer() {

        if (player != null) {
            player.release();
            player = null;
            playView.setImageResource(R.drawable.player_play);
        }
    }
}
