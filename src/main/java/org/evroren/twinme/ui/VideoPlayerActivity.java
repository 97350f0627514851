/*
 * Plays one video file, found under the files directory of the app context, full screen, with
 * play/pause, 5-second rewind and forward, a progress bar and a close button. initViews builds and
 * scales the controls, creates the MediaPlayer and prepares it asynchronously; onPrepared then
 * starts playback, sizes the surface and arms a polling Runnable. The fields playing, prepared,
 * position and duration are shared by the listeners, the buttons and that Runnable, and every
 * button does nothing until prepared is set. The screen is kept on while playing and allowed to
 * sleep on pause, error and completion; finish and onDestroy stop and release the player and drop
 * pending callbacks.
 */
package org.evroren.twinme.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;

import org.evroren.device.android.twinme.R;


import core.AvatarLoader;
import app.util2.ClipboardUtils;
import app.style.DesignConstants;

public class VideoPlayerActivity extends Activity implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private SurfaceView surfaceView;
    private TextView durationView;
    private TextView counterView;
    private ImageView playButton;
    private View rewindButton;
    private View forwardButton;
    private SeekBar seekBar;
    private View backgroundView;
    private Button closeButton;

    /**
     * Milliseconds moved by one rewind or forward tap.
     */
    private final int seekStepMillis = 5000;
    private MediaPlayer mediaPlayer;
    /**
     * Set only after start() in onPrepared or onPlayPauseClick; clearing it is what stops
     * progressUpdater from rescheduling itself.
     */
    private boolean playing = false;
    /**
     * Gates the button handlers; set in onPrepared and cleared in onError.
     */
    private boolean prepared = false;
    /**
     * Both in milliseconds, as returned by MediaPlayer; position is also moved by rewind and
     * forward.
     */
    private double position = 0;
    private double duration = 0;

    /**
     * Created while the activity is constructed on the main thread, so posted Runnables run on
     * that thread and may touch views.
     */
    private final android.os.Handler handler = new android.os.Handler();
    /**
     * Polls the player every 100 ms while playing and reposts itself each time; once playing is
     * false or the player is gone it stops by not reposting.
     */
    private final Runnable progressUpdater = new Runnable() {
        @Override
        @SuppressLint("DefaultLocale")
        public void run() {
            if (mediaPlayer != null) {
                if (playing) {
                    position = mediaPlayer.getCurrentPosition();
                    // Truncates to whole seconds: 65432 ms gives 65.432 and then 65.
                    int durationSec = (int) (position / 1000f);
                    counterView.setText(ClipboardUtils.formatTime(durationSec, "mm:ss"));
                    // The seek bar's range is the duration in milliseconds, so the position maps
                    // one to one onto progress.
                    seekBar.setProgress((int)position);
                    handler.postDelayed(this, 100);
                }
            }
        }
    };

    //
    // Override Activity methods
    //

    @SuppressLint({"DefaultLocale", "SetTextI18n"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared before pausing so the next progressUpdater tick does not repost itself.
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
        runOnUiThread(this::allowScreenSleepOnPause);
    }

    @Override
    public void finish() {
        playing = false;
        // Nulling the player makes later listener calls and onDestroy skip it; removing callbacks
        // cancels any pending progressUpdater tick.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacksAndMessages(null);
        }
        super.finish();
    }

    @Override
    public void onDestroy() {
        playing = false;
        if (mediaPlayer != null) {
            // Runs only when the player still exists, that is when finish has not already released
            // it.
            runOnUiThread(this::allowScreenSleepOnDestroy);
            mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            handler.removeCallbacksAndMessages(null);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        // Also called directly from onPrepared. Landscape fills the screen height and derives the
        // width from the video's aspect ratio: a 1280x720 video on a 1080-pixel-high screen gets
        // 1280/720*1080 = 1920 by 1080. Portrait fills the width: on a 1080-pixel-wide screen the
        // height is 720/1280*1080 = 607.5, truncated to 607.
        if (mediaPlayer != null && surfaceView != null) {
            int mWidth = mediaPlayer.getVideoWidth();
            int mHeight = mediaPlayer.getVideoHeight();

            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;

            ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = (int) ((((float) mWidth) / mHeight) * screenHeight);
                params.height = screenHeight;
            } else {
                params.width = screenWidth;
                params.height = (int) ((((float) mHeight) / mWidth) * screenWidth);
            }

            surfaceView.setLayoutParams(params);
        }
    }

    //
    // Implement MediaPlayer listeners
    //

    @Override
    public void onPrepared(MediaPlayer mp) {

        // Set before the null check, so the buttons also treat a player that was released before
        // preparation finished as prepared; they return early on the null player anyway.
        prepared = true;

        if (mediaPlayer == null) {

            return;
        }

        try {

            // This call is what starts playback on first open, because the play click from
            // surfaceCreated is ignored until prepared is set.
            mp.start();

            runOnUiThread(this::keepScreenOnPrepared);

            // Sizes the surface now that the video dimensions are known.
            if (mp.getVideoWidth() > 0 && mp.getVideoHeight() > 0) {
                onConfigurationChanged(getResources().getConfiguration());
            }

            playButton.setImageResource(R.drawable.player_pause);

            // Same steps as resuming in onPlayPauseClick: read duration and position, show the
            // duration, seek to the current position and fit the seek bar range to the duration. A
            // duration of 125000 ms is shown as 125 seconds.
            duration = mediaPlayer.getDuration();
            position = mediaPlayer.getCurrentPosition();

            int durationSec = (int) (duration / 1000f);
            durationView.setText(ClipboardUtils.formatTime(durationSec, "mm:ss"));

            mediaPlayer.seekTo((int)position);

            seekBar.setMax((int) duration);
            seekBar.setProgress((int)position);
            seekBar.setMax(mediaPlayer.getDuration());

            playing = true;

            // First progress tick after 100 ms; progressUpdater then keeps itself going.
            handler.postDelayed(progressUpdater, 100);
        } catch (Exception exception) {

            // On failure playing stays false, so no progress polling is started.
            Log.e("VideoPlayerActivity", "Exception: " + exception);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        // Stops polling and disables the buttons by clearing prepared. Returning true marks the
        // error as handled, so MediaPlayer does not go on to call onCompletion.
        playing = false;
        prepared = false;
        handler.removeCallbacksAndMessages(null);
        playButton.setImageResource(R.drawable.player_play);
        runOnUiThread(this::allowScreenSleep);
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {

        // Rewinds to the start and resets the counter and seek bar, so the next play tap plays
        // from 0.
        position = 0;
        playing = false;
        handler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(0);
        }
        seekBar.setProgress(0);
        counterView.setText(ClipboardUtils.formatTime(0, "mm:ss"));
        playButton.setImageResource(R.drawable.player_play);

        runOnUiThread(this::allowScreenSleepOnCompletion);
    }

    //
    // Private methods
    //

    private void initViews() {

        setContentView(R.layout.video_player_activity_layout);

        playButton = findViewById(R.id.video_player_activity_item_play);

        View controlView = findViewById(R.id.video_player_activity_items_control);
        View informationvView = findViewById(R.id.video_player_activity_items_information);

        ViewGroup.LayoutParams layoutParams = controlView.getLayoutParams();
        // Sizes are design values scaled to the screen: with a heightScale of 0.5 the control bar
        // is 70 px high with a 30 px bottom margin.
        layoutParams.height = (int) (140 * DesignConstants.heightScale);
        controlView.setLayoutParams(layoutParams);

        // The cast requires the parent layout to give this view MarginLayoutParams, otherwise a
        // ClassCastException is thrown here.
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) controlView.getLayoutParams();
        marginLayoutParams.bottomMargin = (int) (60 * DesignConstants.heightScale);
        controlView.setLayoutParams(marginLayoutParams);

        layoutParams = informationvView.getLayoutParams();
        layoutParams.height = (int) (26 * DesignConstants.heightScale);
        informationvView.setLayoutParams(layoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) informationvView.getLayoutParams();
        marginLayoutParams.bottomMargin = (int) (20 * DesignConstants.heightScale);
        informationvView.setLayoutParams(marginLayoutParams);

        durationView = findViewById(R.id.video_player_activity_video_item_duration);
        durationView.setTypeface(DesignConstants.textStyle.typeface);
        durationView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.textStyle.size);
        durationView.setTextColor((Color.WHITE));

        counterView = findViewById(R.id.video_player_activity_video_item_counter);
        counterView.setTypeface(DesignConstants.textStyle.typeface);
        counterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.textStyle.size);
        counterView.setTextColor((Color.WHITE));

        rewindButton = findViewById(R.id.video_player_activity_item_rewind);

        forwardButton = findViewById(R.id.video_player_activity_item_forward);

        seekBar = findViewById(R.id.video_player_activity_video_item_seek_bar);
        // A transparent thumb and no clicks make the seek bar display-only; seeking is done only
        // through the rewind and forward buttons.
        seekBar.setThumb(new ColorDrawable(Color.TRANSPARENT));
        seekBar.setClickable(false);

        closeButton = findViewById(R.id.video_player_activity_close_button);
        closeButton.setOnClickListener(this::onCloseClick);

        layoutParams = closeButton.getLayoutParams();
        // Both dimensions use widthScale, so the close button stays square.
        layoutParams.width = (int) (134 * DesignConstants.widthScale);
        layoutParams.height = (int) (134 * DesignConstants.widthScale);
        closeButton.setLayoutParams(layoutParams);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) closeButton.getLayoutParams();
        marginLayoutParams.rightMargin = (int) (26 * DesignConstants.widthScale);
        marginLayoutParams.topMargin = (int) (36 * DesignConstants.heightScale);
        closeButton.setLayoutParams(marginLayoutParams);

        // The extra holds a path relative to the files directory; without it, and on each failed
        // lookup below, the activity finishes before any player exists.
        String relativePath = getIntent().getStringExtra("org.evroren.device.android.twinme.VideoPath");
        if (relativePath == null) {

            finish();
            return;
        }

        AvatarLoader twinmeContext = TwinmeApplicationImpl.getTwinmeContext(this);
        if (twinmeContext == null) {

            finish();
            return;
        }

        AvatarLoader fileStorage = twinmeContext;
        if (fileStorage == null) {

            finish();
            return;
        }

        File repository = fileStorage.getFilesDir();
        if (repository == null) {

            finish();
            return;
        }

        Uri video = Uri.fromFile(new File(repository, relativePath));
        // prepareAsync returns at once and onPrepared follows later. If setup throws, the player
        // is released and nulled, and the activity stays open with controls that do nothing.
        mediaPlayer = new MediaPlayer();
        try {

            mediaPlayer.setDataSource(getApplicationContext(), video);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.prepareAsync();
        } catch (Exception exception) {

            exception.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        backgroundView = findViewById(R.id.video_player_activity_item_background_view);

        surfaceView = findViewById(R.id.video_player_activity_surface_view);
        surfaceView.setClickable(true);
        surfaceView.setOnClickListener(this::toggleControlsVisibility);
        // When the surface exists the player is bound to it with setDisplay. Sizing matches
        // onConfigurationChanged, but orientation is inferred by comparing the screen width and
        // height.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                if (mediaPlayer != null) {
                    int mWidth = mediaPlayer.getVideoWidth();
                    int mHeight = mediaPlayer.getVideoHeight();

                    Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    int screenWidth = size.x;
                    int screenHeight = size.y;

                    ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

                    if (mWidth == 0 || mHeight == 0) {
                        // Video size not known yet; onPrepared sizes the surface.
                    } else if (screenWidth > screenHeight) {
                        params.width = (int) ((((float) mWidth) / mHeight) * screenHeight);
                        params.height = screenHeight;
                    } else {
                        params.width = screenWidth;
                        params.height = (int) ((((float) mHeight) / mWidth) * screenWidth);
                    }

                    surfaceView.setLayoutParams(params);

                    mediaPlayer.setDisplay(holder);
                }
                // Goes through onPlayPauseClick, which does nothing until the player is prepared.
                // Playback on first display therefore relies on onPrepared calling start() itself.
                // Skipped while already playing, so playback started by onPrepared is not paused.
                if (!playing) {
                    playButton.performClick();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });

        // Set in onCreate, before the surface can be created, so the performClick in
        // surfaceCreated reaches onPlayPauseClick.
        playButton.setOnClickListener(this::onPlayPauseClick);
        rewindButton.setOnClickListener(this::onRewindClick);
        forwardButton.setOnClickListener(this::onForwardClick);
    }

    private void toggleControlsVisibility(View view) {

        // The play button's visibility stands for the state of the whole control set; all eight
        // views are switched together.
        if (playButton.getVisibility() == View.VISIBLE) {
            playButton.setVisibility(View.INVISIBLE);
            rewindButton.setVisibility(View.INVISIBLE);
            forwardButton.setVisibility(View.INVISIBLE);
            durationView.setVisibility(View.INVISIBLE);
            counterView.setVisibility(View.INVISIBLE);
            seekBar.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.INVISIBLE);
            closeButton.setVisibility(View.INVISIBLE);
        } else {

            playButton.setVisibility(View.VISIBLE);
            rewindButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
            durationView.setVisibility(View.VISIBLE);
            counterView.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.VISIBLE);
            backgroundView.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("DefaultLocale")
    private void onPlayPauseClick(View view) {

        if (mediaPlayer == null || !prepared) {
            return;
        }

        // Decides from the player's own isPlaying state, not from the playing field.
        if (mediaPlayer.isPlaying()) {
            runOnUiThread(this::allowScreenSleep);
            mediaPlayer.pause();
            playButton.setImageResource(R.drawable.player_play);
            playing = false;

        } else {
            runOnUiThread(this::keepScreenOn);
            mediaPlayer.start();

            playButton.setImageResource(R.drawable.player_pause);

            duration = mediaPlayer.getDuration();
            position = mediaPlayer.getCurrentPosition();

            int durationSec = (int) (duration / 1000f);
            durationView.setText(ClipboardUtils.formatTime(durationSec, "mm:ss"));

            // Seeking to the current position leaves playback where it is; after onCompletion that
            // position is 0.
            mediaPlayer.seekTo((int)position);

            seekBar.setMax((int) duration);
            seekBar.setProgress((int)position);
            seekBar.setMax(mediaPlayer.getDuration());

            playing = true;

            // Restarts polling, which pausing ended by clearing playing.
            handler.postDelayed(progressUpdater, 100);
        }
    }

    @SuppressLint("DefaultLocale")
    private void onRewindClick(View view) {

        if (mediaPlayer == null || !prepared) {
            return;
        }

        // From 12000 ms a tap moves to 7000. From 3000, or exactly 5000, the difference is not
        // above 0, so the else branch clamps to 0.
        if ((int)position - seekStepMillis > 0) {
            position = position - seekStepMillis;
            mediaPlayer.seekTo((int)position);
            seekBar.setProgress((int)position);

            int durationSec = (int) (position / 1000f);
            counterView.setText(ClipboardUtils.formatTime(durationSec, "mm:ss"));

        } else {
            position = 0;
            mediaPlayer.seekTo((int)position);
            seekBar.setProgress((int)position);
            counterView.setText(ClipboardUtils.formatTime(0, "mm:ss"));
        }
    }

    @SuppressLint("DefaultLocale")
    private void onForwardClick(View view) {

        // Holds the current position in milliseconds, truncated, not seconds; it is read only in
        // the bounds check below.
        int durationSec = (int)position;

        if (mediaPlayer == null || !prepared) {
            return;
        }

        // Moves only when a whole step fits inside the duration: with 60000 ms, 55000 goes to
        // 60000, but 57000 stays because 62000 exceeds it.
        if (durationSec + seekStepMillis <= duration) {
            position = position + seekStepMillis;
            mediaPlayer.seekTo((int)position);
            seekBar.setProgress((int)position);

            durationSec = (int) (position / 1000f);
            counterView.setText(ClipboardUtils.formatTime(durationSec, "mm:ss"));
        }
    }

    private void onCloseClick(View view) {

        // finish stops and releases the player before closing.
        finish();
    }

    /**
     * Each of these helpers only adds or clears FLAG_KEEP_SCREEN_ON, so the screen stays on
     * exactly while playback runs; callers invoke them through runOnUiThread.
     */
    private void keepScreenOnPrepared() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenSleepOnPause() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenSleepOnDestroy() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void keepScreenOn() {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenSleep() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenSleepOnCompletion() {

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
