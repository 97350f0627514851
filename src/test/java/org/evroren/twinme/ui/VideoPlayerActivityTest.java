/*
 * Plays a stored video using Robolectric's shadow media player, which must be given the media's
 * length for the exact data source before the activity opens it. Both tests register 61 000 ms for
 * a file URI under the files directory and pass the matching relative path as VideoPath. They then
 * idle the main looper so the player is prepared. The second test fires the fake surface holder's
 * created callbacks only afterwards and checks that the play button shows the pause icon.
 */
package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * A stored video (extra VideoPath, relative to the files directory) plays with its length shown;
 * forward moves the counter by the 5 s step.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheStoredVideo() {

        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conversations/v.mp4");
        // MediaInfo(61000, 0) gives a 61 000 ms length and no preparation delay. The entry is
        // keyed by this exact data source, so the URI must match the one the player is given.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(61000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.VideoPath", "conversations/v.mp4");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // 61 000 ms is 61 s, shown as minutes and seconds: 01:01.
        assertEquals("01:01", ((TextView) activity.findViewById(R.id.video_player_activity_video_item_duration)).getText().toString());
        // Forward from the start moves the counter by one 5 s step, to 00:05.
        activity.findViewById(R.id.video_player_activity_item_forward).performClick();
        assertEquals("00:05", ((TextView) activity.findViewById(R.id.video_player_activity_video_item_counter)).getText().toString());
    }

    /**
     * A stored video is often ready before its surface: it keeps playing when the surface comes.
     */
    @Test
    public void keepsPlayingWhenTheSurfaceComesAfterThePlayer() {

        File video = new File(RuntimeEnvironment.getApplication().getFilesDir(), "conversations/w.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)),
                new ShadowMediaPlayer.MediaInfo(61000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayerActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.VideoPath", "conversations/w.mp4");
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        // The surface view's fake holder keeps the callbacks the activity registered. Calling
        // surfaceCreated on each simulates the surface arriving after the player was prepared.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.video_player_activity_surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }

        // The play button's drawable must be the pause icon, meaning playback is still running
        // after the surface arrived.
        assertEquals(R.drawable.player_pause, shadowOf(((ImageView) activity.findViewById(R.id.video_player_activity_item_play)).getDrawable()).getCreatedFromResId());
    }
}
