package org.evroren.twinme.ui.conversationFilesActivity;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;

/**
 * ViewHolder for a full-screen video item: the active page plays its video in a loop, muted or
 * not, and keeps the screen on while it plays.
 */
public class FullscreenVideoViewHolder extends RecyclerView.ViewHolder {

    private final VideoView videoView;
    @Nullable
    private MediaPlayer mediaPlayer;
    /**
     * The stored path of the video in the view, relative to the app files directory.
     */
    @Nullable
    private String path;
    private boolean muted;

    FullscreenVideoViewHolder(View view, FullscreenMediaActivity activity) {
        super(view);
        view.setBackgroundColor(Color.BLACK);

        this.videoView = view.findViewById(R.id.fullscreen_item_video_view);
        this.videoView.setOnPreparedListener(player -> {
            this.mediaPlayer = player;
            player.setLooping(true);
            applyVolume();
        });
        // A tap shows or hides the overlays, as on the image pages.
        view.setOnClickListener(v -> activity.toggleOverlays());
    }

    public void bind(BaseItem item, FullscreenMediaActivity activity, boolean active, boolean soundEnabled) {
        this.muted = !soundEnabled;
        String filePath = item.getFilePath();
        // The video is loaded again only when the holder shows another file.
        if (filePath != null && !filePath.equals(this.path)) {
            this.path = filePath;
            this.mediaPlayer = null;
            this.videoView.setVideoPath(new File(activity.getTwinmeContext().getFilesDir(), filePath).getPath());
        }
        if (active) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            this.videoView.start();
        } else {
            pause();
        }
        applyVolume();
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
        applyVolume();
    }

    public void pause() {
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
        }
    }

    public void release() {
        this.videoView.stopPlayback();
        this.mediaPlayer = null;
        this.path = null;
    }

    private void applyVolume() {
        if (this.mediaPlayer != null) {
            float volume = this.muted ? 0f : 1f;
            this.mediaPlayer.setVolume(volume, volume);
        }
    }
}
