/*
 * Plays a stream received during a call through ExoPlayer, reading its bytes from a single
 * StreamTracker that also receives the control messages routed by onStreamUpdate. The constructor
 * builds the player with small buffers and posts prepareStream on the call's main handler, which
 * starts playback and a position sampling loop that repeats every 5 seconds. Pause, resume, seek
 * and stop requests become tasks posted on that handler, while a lock on this object guards the
 * playing, paused, position, positionTime and player fields. Player state changes, errors and ask
 * requests become status reports, pushed to the peer as StreamingMessages when a CallObserver
 * exists and otherwise passed to the MediaStreamer callback.
 */
package app.stream;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

import org.evroren.evroren.IqProtocol;
import org.evroren.twinme.calls.CallObserver;
import org.evroren.twinme.calls.CallSession;
import org.evroren.twinme.utils.MediaMetaData;

/**
 * Plays a received stream with ExoPlayer, the stream data being provided by a StreamTracker.
 */
public final class StreamPlayer implements PlaybackListener, Player.Listener {

    private static final String LOG_TAG = "StreamPlayer";

    private final StreamTracker tracker;
    private final long streamId;
    private final CallSession callService;
    private final boolean video;
    private final Handler handler;
    private final MediaStreamer statusCallback;
    private final CallObserver callObserver;
    private final Runnable positionRunnable;
    /**
     * Volatile because handler tasks and public methods read it without the lock; stopPlayback and
     * the ended state set it to null, after which every path that uses the player returns early.
     */
    private volatile ExoPlayer player;

    /**
     * Becomes true on the first ready state and false on stop or end; pause, resume and seek
     * requests are ignored while it is false.
     */
    private boolean playing;
    /**
     * pausePlayback sets this even before playback starts, so a later resumePlayback still finds a
     * pause to undo once playing is true.
     */
    private boolean paused;
    private long position;
    /**
     * Wall-clock time of the last position sample; 0 means no sample yet, which computePosition
     * reports as position 0.
     */
    private long positionTime;
    private MediaMetaData metaData;

    public StreamPlayer(long streamId, long position, boolean video, @NonNull CallSession callService, @Nullable CallObserver callObserver, @Nullable MediaStreamer statusCallback) {

        this.handler = callService.getMainHandler();
        this.positionRunnable = () -> updatePosition();

        this.tracker = new StreamTracker(streamId, callService, callObserver, statusCallback, this);
        this.streamId = streamId;
        this.callService = callService;
        this.video = video;
        this.playing = false;
        this.paused = false;
        this.callObserver = callObserver;
        this.statusCallback = statusCallback;

        final DefaultLoadControl.Builder builder = new DefaultLoadControl.Builder();
        // Allocates buffer memory in 64 KiB segments and trims it when the player resets.
        builder.setAllocator(new DefaultAllocator(true, 64 * 1024));
        // Minimum buffer 1 s, maximum 1.5 s, and 1 s needed before starting or after a rebuffer,
        // so playback stays close to the incoming data.
        builder.setBufferDurationsMs(1000, 1500, 1000, 1000);

        final ExoPlayer player = new ExoPlayer.Builder(callService.getContext()).setLoadControl(builder.build()).build();

        player.addListener(this);
        this.player = player;

        // Posted rather than called directly, so player setup runs on the handler thread once
        // construction is complete.
        handler.post(this::prepareStream);
    }

    /**
     * Build the media source fed by the stream tracker and start the playback.
     */
    private void prepareStream() {
        final ExoPlayer player = this.player;
        if (player != null) {
            // The factory returns the same tracker on every open, so all media bytes ExoPlayer
            // reads come from this one tracker.
            final DataSource.Factory dataSourceFactory = () -> tracker;
            final ProgressiveMediaSource media = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(Uri.parse("webrtc://stream")));
            final AudioAttributes.Builder audioBuilder = new AudioAttributes.Builder();
            // Usage: media.
            audioBuilder.setUsage(1);
            // Content type: music.
            audioBuilder.setContentType(2);
            // false tells ExoPlayer not to manage audio focus for this stream.
            player.setAudioAttributes(audioBuilder.build(), false);
            player.setMediaSource(media);
            player.prepare();
            player.play();
            // Takes the first position sample and starts the 5-second sampling loop.
            updatePosition();
        }
    }

    /**
     * Regular refresh of the position every 5s, scheduled on the handler.
     */
    private void updatePosition() {
        final ExoPlayer p = player;
        if (p == null) {
            return;
        }
        final long currentPosition = p.getCurrentPosition();
        synchronized (this) {
            this.position = currentPosition;
            this.positionTime = System.currentTimeMillis();
        }
        // Reposts itself, forming a loop that pausePlayback and stopPlayback break with
        // removeCallbacks.
        handler.postDelayed(positionRunnable, 5000);
    }

    /**
     * Compute the current streaming position.
     *
     * @param timestamp the current timestamp.
     * @return the current streaming position.
     */
    public long computePosition(long timestamp) {
        long pos;
        long postTime;

        synchronized (this) {
            pos = position;
            postTime = positionTime;
        }
        if (postTime == 0) {
            return 0;
        }

        // Extrapolate from the last known position.
        final long timeDiff = (timestamp - postTime);
        // Example: with position 10000 sampled at time 1000, a timestamp of 3500 gives 10000 +
        // 2500 = 12500.
        return pos + timeDiff;
    }

    private void notifyStatus(@NonNull StreamingMessage.StreamingStatus status, long position) {
        if (callObserver != null) {
            // The tracker's count travels in the message beside the extrapolated position.
            final int pos = tracker.getCount();
            final long timestamp = System.currentTimeMillis();
            long streamPosition = computePosition(timestamp);
            final StreamingMessage message = new StreamingMessage(StreamingMessage.TYPE, callService.nextMessageId(), streamId, status,
                    position, timestamp, streamPosition, pos);
            callObserver.pushObject(message, IqProtocol.IqType.IQ_SET_PUSH_OBJECT);

            // Only these statuses raise a local media event; the pause event is raised in
            // pausePlayback, and stop and ask statuses raise none.
            switch (status) {
                case STREAMING_STATUS_READY:
                    callService.dispatchMediaEvent(callObserver.getCallId(), MediaPlayerEvent.EVENT_START);
                    break;

                case STREAMING_STATUS_PLAYING:
                    callService.dispatchMediaEvent(callObserver.getCallId(), MediaPlayerEvent.EVENT_PLAYING);
                    break;

                case STREAMING_STATUS_COMPLETED:
                    callService.dispatchMediaEvent(callObserver.getCallId(), MediaPlayerEvent.EVENT_COMPLETED);
                    break;

                case STREAMING_STATUS_ERROR:
                    callService.dispatchMediaEvent(callObserver.getCallId(), MediaPlayerEvent.EVENT_ERROR);
                    break;

                case STREAMING_STATUS_UNSUPPORTED:
                    callService.dispatchMediaEvent(callObserver.getCallId(), MediaPlayerEvent.EVENT_UNSUPPORTED);
                    break;

                default:
                    break;
            }

        } else if (statusCallback != null) {
            statusCallback.onStreamingStatus(status, position);
        }
    }

    private void schedulePause(long timestamp) {
        // Delays the pause until local playback reaches the requested time: for time 20000 and
        // position 18500 the wait is 1500 ms, and a position already past 20000 pauses at once.
        final long timeout = timestamp - getPosition();
        pausePlayback(timeout < 0 ? 0 : timeout);
    }

    private void scheduleResume(long timestamp) {
        // Waits while local playback is ahead of the requested time: for position 20000 and time
        // 19000 the resume waits 1000 ms, and it resumes at once when behind.
        final long timeout = getPosition() - timestamp;
        resumePlayback(timeout < 0 ? 0 : timeout);
    }

    public long getStreamId() {
        return streamId;
    }


    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public MediaMetaData getMetaData() {
        return metaData;
    }

    @Override
    public StreamSource getStatusCallback() {
        return statusCallback;
    }

    public void setMetaData(String path, String thumbnailPath, String thumbnailType, Bitmap thumbnail, long duration) {
        // The media type follows the video flag given to the constructor.
        this.metaData = new MediaMetaData(this.video ? MediaMetaData.MediaType.VIDEO : MediaMetaData.MediaType.AUDIO, thumbnailType, thumbnailPath, path, thumbnail, duration, null);
    }

    public void onStreamCommand(@NonNull StreamingMessage message) {
        if (message.streamId != streamId) {
            return;
        }
        switch (message.command) {
            case PAUSE_STREAMING:
                // Posted so that getPosition reads the player on the handler thread.
                handler.post(() -> { schedulePause(message.time); });
                break;

            case RESUME_STREAMING:
                handler.post(() -> { scheduleResume(message.time); });
                break;

            default:
                break;
        }
    }

    public void onStreamUpdate(@NonNull StreamControlMessage controlMessage) {
        if (controlMessage.streamId != streamId) {
            return;
        }

        tracker.handleControl(controlMessage);
    }

    public void pausePlayback(long timeout) {
        synchronized (this) {
            // When not yet playing or already paused, only the flag is recorded and no pause task
            // is scheduled.
            if (!this.playing || paused) {
                paused = true;
                return;
            }

            paused = true;
        }

        handler.postDelayed(() -> {
            if (callObserver != null) {
                callService.dispatchMediaEvent(callObserver.getCallId(), MediaPlayerEvent.EVENT_PAUSED);
                notifyStatus(StreamingMessage.StreamingStatus.STREAMING_STATUS_PAUSED, 0);
            }

            final ExoPlayer p = player;
            if (p != null) {
                try {
                    p.pause();

                    // Stops the sampling loop while paused; resumePlayback starts it again.
                    handler.removeCallbacks(positionRunnable);
                } catch (Exception exception) {
                    Log.e(LOG_TAG, "Exception: ", exception);
                }
            }
        }, timeout);
    }

    public void resumePlayback(long timeout) {
        synchronized (this) {
            // Resuming needs both an active playback and a pending pause, so a repeated resume
            // does nothing.
            if (!this.playing || !paused) {
                return;
            }

            paused = false;
        }

        handler.postDelayed(() -> {
            if (callObserver != null) {
                notifyStatus(StreamingMessage.StreamingStatus.STREAMING_STATUS_PLAYING, 0);
            }

            final ExoPlayer p = player;
            if (p != null) {
                try {
                    // Cancels any pending sample before restarting the loop, so only one loop
                    // runs.
                    handler.removeCallbacks(positionRunnable);
                    updatePosition();
                    p.play();
                } catch (Exception exception) {
                    Log.e(LOG_TAG, "Exception: ", exception);
                }
            }
        }, timeout);
    }

    public void seekPlayback(long position) {
        synchronized (this) {
            if (!this.playing) {
                return;
            }
        }

        handler.post(() -> {
            final ExoPlayer p = player;
            if (p != null) {
                try {
                    p.seekTo(position);
                } catch (Exception exception) {
                    Log.e(LOG_TAG, "Exception: ", exception);
                }
            }
        });
    }

    public void stopPlayback(boolean terminate) {
        if (terminate) {
            // The stopped status is sent even when the player has already been released.
            notifyStatus(StreamingMessage.StreamingStatus.STREAMING_STATUS_STOPPED, 0);
        }

        final ExoPlayer p;
        synchronized (this) {
            p = this.player;
            if (p == null) {
                return;
            }
            this.playing = false;
            // Clearing the field under the lock lets only one caller take the player and release
            // it.
            this.player = null;
        }

        // Stop and release run on the handler thread, after any earlier posted tasks.
        handler.post(() -> {
            try {
                handler.removeCallbacks(positionRunnable);
                p.stop();
                p.release();
            } catch (Exception exception) {
                Log.e(LOG_TAG, "Exception: " + exception);
            }
        });
    }

    /**
     * Refreshes the stored sample as a side effect, so computePosition extrapolates from a fresh
     * value.
     */
    long getPosition() {
        final ExoPlayer p = player;
        if (p == null) {
            return 0;
        }
        final long currentPosition = p.getCurrentPosition();
        final long timestamp = System.currentTimeMillis();
        synchronized (this) {
            this.position = currentPosition;
            this.positionTime = timestamp;
            return position;
        }
    }

    //
    // Implement Player.Listener interface
    //

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        StreamingMessage.StreamingStatus notify = null;
        ExoPlayer p = null;
        synchronized (this) {
            // 4: playback ended.
            if (playbackState == 4) {
                playing = false;
                p = player;
                // Detaching the player here makes a later stopPlayback return early, so the
                // release below happens once.
                player = null;
                notify = StreamingMessage.StreamingStatus.STREAMING_STATUS_COMPLETED;

            // 3: player ready.
            } else if (playbackState == 3 && !playing) {
                // The playing check keeps a return to the ready state, such as after a rebuffer,
                // from sending another playing status.
                playing = true;
                notify = StreamingMessage.StreamingStatus.STREAMING_STATUS_PLAYING;
            }
        }

        if (notify != null) {
            notifyStatus(notify, 0);
        }

        if (p != null) {
            final ExoPlayer player = p;
            handler.post(player::release);
        }
    }

    @Override
    public void onPlayerError(@NonNull PlaybackException playbackError) {
        StreamingMessage.StreamingStatus status;
        switch (playbackError.errorCode) {
            // Unsupported container, manifest or decoding format.
            case 3003:
            case 3004:
            case 4005:
                status = StreamingMessage.StreamingStatus.STREAMING_STATUS_UNSUPPORTED;
                break;
            // Any other error code is reported as a general error.
            default:
                status = StreamingMessage.StreamingStatus.STREAMING_STATUS_ERROR;
                break;
        }
        notifyStatus(status, 0);
    }

    @Override
    public void askPause() {
        // Refreshes the position sample so the message carries an up-to-date stream position.
        getPosition();
        notifyStatus(StreamingMessage.StreamingStatus.ASK_PAUSE_STREAMING, 0);
    }

    @Override
    public void askResume() {
        getPosition();
        notifyStatus(StreamingMessage.StreamingStatus.ASK_RESUME_STREAMING, 0);
    }

    @Override
    public void askStop() {
        // No position refresh here, so the message extrapolates from the last sample.
        notifyStatus(StreamingMessage.StreamingStatus.ASK_STOP_STREAMING, 0);
    }
}
