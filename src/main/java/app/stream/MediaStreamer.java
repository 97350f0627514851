/*
 * Serves a media file read from a content URI to the peers of the active calls, in chunks of up to
 * 8192 bytes cached in a set ordered by start offset. open() opens the stream, builds the local
 * StreamPlayer when metadata is present and announces the stream through startStreaming(), which
 * also registers a PlaybackInfo for each call whose streaming status is supported. Peers then ask
 * for data by offset through onBufferRequest() and report their player state through
 * onStreamingRequest(); replies come from the cache or from reading forward with readChunk() on
 * the executor. Pause, resume and seek broadcast a StreamingMessage to the calls and adjust the
 * local player, and close() releases the stream, drops the cache and detaches the player.
 */
package app.stream;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ResultCallback;
import org.evroren.evroren.SliderViewHolder;
import org.evroren.twinme.calls.CallObserver;
import org.evroren.twinme.calls.CallSession;
import org.evroren.twinme.utils.MediaMetaData;

public final class MediaStreamer implements StreamSource {
    private static final String LOG_TAG = "Streamer";

    /**
     * Playback information associated with each participant that need to receive the audio/video stream.
     */
    static final class PlaybackInfo {

        /**
         * Wall-clock time in milliseconds of the peer's last report; it stays 0 until the first
         * report, and pausePlayback and resumePlayback skip entries at 0.
         */
        long timestamp;
        long position;
        /**
         * Last usable delay in milliseconds reported by the peer; it only changes when the report
         * is below 1000, so a stored delay always stays below 1000.
         */
        int delay;
        boolean paused;

        /**
         * Extrapolates the peer's position at now: frozen while paused, otherwise advanced by the
         * time since the last report plus the delay. Example: position 5000, timestamp 10000,
         * delay 40 and now 10500 give 5540.
         */
        long getCurrentPosition(long now) {

            return paused ? position : position + (now - timestamp) + delay;
        }
    }

    private final CallSession callService;
    /**
     * Cached chunks ordered by startOffset through StreamBufferComparator; readChunk is the only
     * place that adds to it and close() empties it.
     */
    private final TreeSet buffers;
    /**
     * Playback state keyed by peer connection id, filled by startStreaming; reports from a peer
     * without an entry are ignored.
     */
    private final Map<UUID, PlaybackInfo> clientStates;
    @Nullable
    private final MediaMetaData metaData;
    private final long streamId;
    private final Handler handler;
    private final ScheduledExecutorService executor;

    private StreamPlayer player;

    /**
     * Offset in the stream of the next byte readChunk will read; open() resets it to 0.
     */
    private long streamOffset;
    private final boolean isVideo;
    private InputStream inputStream;
    /**
     * Set once a read returns no data or throws, after which readChunk stops reading and only
     * answers from the cache.
     */
    private boolean endOfStream;

    public MediaStreamer(@NonNull CallSession callService, long randomId, MediaMetaData metaData,
                          @NonNull ScheduledExecutorService executor) {

        this.callService = callService;
        this.handler = callService.getMainHandler();
        this.executor = executor;
        this.buffers = new TreeSet(new StreamBufferComparator());
        this.clientStates = new HashMap<>();
        this.metaData = metaData;
        this.streamId = randomId;
        // With no metadata the stream is treated as audio.
        this.isVideo = (metaData != null) && (metaData.type == MediaMetaData.MediaType.VIDEO);
    }

    //
    // Override StreamSource methods
    //

    /**
     * Return the player stream.
     *
     * @return the player stream.
     */
    @Override
    @Nullable
    public PlaybackListener getStream() {

        return player;
    }

    /**
     * Runs pausePlayback on the executor, so peers are told to pause and the local player is
     * paused some time after this returns.
     */
    @Override
    public void start() {
        final StreamPlayer localPlayer = player;
        if (localPlayer != null) {
            localPlayer.getPosition();
        }

        executor.execute(this::pausePlayback);
    }

    /**
     * Runs resumePlayback on the executor, which tells peers to resume and resumes the local
     * player.
     */
    @Override
    public void stop() {
        final StreamPlayer localPlayer = player;
        if (localPlayer != null) {
            localPlayer.getPosition();
        }

        executor.execute(this::resumePlayback);
    }

    //
    // Packages specific Methods
    //

    @Nullable
    synchronized StreamBuffer findBuffer(long from) {

        // floor gives the buffer with the greatest startOffset at or before from, and callers get
        // its startOffset back. The result is null when nothing starts at or before from, or when
        // that buffer ends at or before from.
        final StreamBuffer buffer = (StreamBuffer) buffers.floor(new StreamBuffer(from));
        // Example: a chunk at 8192 of length 8192 covers 8192 to 16383; for from 16384 floor still
        // finds it, but 8192 + 8192 <= 16384, so null is returned.
        if (buffer != null && buffer.startOffset + buffer.getLength() <= from) {
            return null;
        }
        return buffer;
    }

    /**
     * Maps a streaming status to a media event dispatched with a null first argument; statuses not
     * listed dispatch nothing.
     */
    void onStreamingStatus(@NonNull StreamingMessage.StreamingStatus status, long duration) {

        final boolean error;
        final MediaPlayerEvent audioPlayerEvent;
        switch (status) {
            case STREAMING_STATUS_PLAYING:
                audioPlayerEvent = MediaPlayerEvent.EVENT_PLAYING;
                error = false;
                break;

            case STREAMING_STATUS_PAUSED:
                audioPlayerEvent = MediaPlayerEvent.EVENT_PAUSED;
                error = false;
                break;

            case STREAMING_STATUS_COMPLETED:
                audioPlayerEvent = MediaPlayerEvent.EVENT_COMPLETED;
                error = false;
                break;

            case STREAMING_STATUS_STOPPED:
                audioPlayerEvent = MediaPlayerEvent.EVENT_STOP;
                error = false;
                break;

            case STREAMING_STATUS_ERROR:
                audioPlayerEvent = MediaPlayerEvent.EVENT_ERROR;
                error = true;
                break;

            case STREAMING_STATUS_UNSUPPORTED:
                audioPlayerEvent = MediaPlayerEvent.EVENT_UNSUPPORTED;
                error = true;
                break;

            default:
                audioPlayerEvent = null;
                error = false;
                break;

        }

        if (audioPlayerEvent != null) {
            callService.dispatchMediaEvent(null, audioPlayerEvent);
        }

        // Only ERROR and UNSUPPORTED set error, so only they also call stopMediaLoad(true).
        if (error) {
            callService.stopMediaLoad(true);
        }
    }

    /**
     * Answers the tracker on the executor, from the cache or by reading forward with readChunk.
     * Every path calls the tracker once: with the requested offset, the start of the chunk that
     * covers it (which can lie before it) and its data, or with the requested offset twice and
     * null data when nothing covers it.
     */
    void requestBuffer(long startOffset, @NonNull final StreamTracker tracker) {

        executor.execute(() -> {

            // Read the data fragment and notify the player.
            StreamBuffer buffer = findBuffer(startOffset);
            if (buffer != null) {
                // buffer.data is the whole backing array, which for a short last chunk is longer
                // than getLength().
                tracker.onBufferRead(startOffset, buffer.startOffset, buffer.data);

            } else {
                readChunk(startOffset, (errorCode, buf) -> {
                    StreamBuffer buffer1 = (StreamBuffer) buf;
                    if (buffer1 != null) {
                        tracker.onBufferRead(startOffset, buffer1.startOffset, buffer1.data);

                    } else {
                        tracker.onBufferRead(startOffset, startOffset, null);
                    }
                });
            }
        });
    }

    //
    // Application specific methods
    //

    public void onStreamingRequest(@NonNull CallObserver callObserver, @NonNull StreamingMessage streamingMessage) {

        // Messages for another stream, calls without a peer connection id and peers not registered
        // by startStreaming are all dropped.
        if (streamingMessage.streamId != streamId) {
            return;
        }

        final long now = System.currentTimeMillis();
        final UUID peerConnectionId = callObserver.getPeerConnectionId();

        if (peerConnectionId == null) {
            return;
        }

        final PlaybackInfo playbackInfo = (PlaybackInfo) clientStates.get(peerConnectionId);
        if (playbackInfo == null) {
            return;
        }

        playbackInfo.timestamp = now;
        // Delays of 1000 ms or more are ignored and the previous delay is kept.
        if (streamingMessage.delay < 1000) {
            playbackInfo.delay = streamingMessage.delay;
        }
        // Unless the peer reports paused, the stored position is moved forward by the delay, and
        // getCurrentPosition adds the delay again on top. Example: playerPosition 3000 with delay
        // 50 stores 3050.
        if (streamingMessage.status != StreamingMessage.StreamingStatus.STREAMING_STATUS_PAUSED) {
            playbackInfo.position = streamingMessage.playerPosition + playbackInfo.delay;

        } else {
            playbackInfo.position = streamingMessage.playerPosition;
        }

        // Report statuses update the paused flag and the call's streaming status; the ASK_
        // statuses are commands from the peer, run here or posted to the main handler.
        switch (streamingMessage.status) {
            case STREAMING_STATUS_PLAYING:
                playbackInfo.paused = false;
                callObserver.setStreamingStatus(CallTerminateReason.PLAYING);
                break;

            case STREAMING_STATUS_READY:
            case STREAMING_STATUS_COMPLETED:
                playbackInfo.paused = false;
                callObserver.setStreamingStatus(CallTerminateReason.READY);
                break;

            case STREAMING_STATUS_PAUSED:
                playbackInfo.paused = true;
                callObserver.setStreamingStatus(CallTerminateReason.PAUSED);
                break;

            case STREAMING_STATUS_UNSUPPORTED:
                callObserver.setStreamingStatus(CallTerminateReason.UNSUPPORTED);
                break;

            case STREAMING_STATUS_ERROR:
                callObserver.setStreamingStatus(CallTerminateReason.ERROR);
                break;

            case ASK_STOP_STREAMING:
                callService.stopMediaLoad(true);
                break;

            case ASK_SEEK_STREAMING:
                // Posted to the main handler; seek then broadcasts SEEK_STREAMING and moves the
                // local player on the executor.
                handler.post(() -> seek(streamingMessage.position));
                break;

            case ASK_PAUSE_STREAMING:
                // ASK_PAUSE_STREAMING maps to start(), which runs pausePlayback.
                handler.post(this::start);
                break;

            case ASK_RESUME_STREAMING:
                // ASK_RESUME_STREAMING maps to stop(), which runs resumePlayback.
                handler.post(this::stop);
                break;

            default:
                break;
        }
    }

    /**
     * Replies to a peer's request for the data at an offset with a StreamControlMessage carrying
     * the chunk, the local playback position, the peer's timestamp echoed back and the time spent
     * answering. A cached chunk is sent at once; otherwise the reply is built after readChunk runs
     * on the executor.
     */
    public void onBufferRequest(@NonNull CallObserver callObserver, @NonNull final BufferRequest bufferRequest) {

        if (bufferRequest.streamId != streamId) {
            return;
        }

        final long now = System.currentTimeMillis();

        final UUID peerConnectionId = callObserver.getPeerConnectionId();

        if (peerConnectionId == null) {
            return;
        }
        final PlaybackInfo playbackInfo = (PlaybackInfo) clientStates.get(peerConnectionId);
        if (playbackInfo == null) {
            return;
        }

        playbackInfo.timestamp = now;
        if (bufferRequest.delay < 1000) {
            playbackInfo.delay = bufferRequest.delay;
        }
        // Here the delay is added according to the stored paused flag, whereas onStreamingRequest
        // decides from the reported status.
        if (playbackInfo.paused) {
            playbackInfo.position = bufferRequest.playerPosition;

        } else {
            playbackInfo.position = bufferRequest.playerPosition + playbackInfo.delay;
        }
        final long startOffset = bufferRequest.offset;
        final StreamBuffer buffer = findBuffer(startOffset);
        if (buffer != null) {
            final long reply = System.currentTimeMillis();
            final long position = getPlaybackPosition(reply);

            // (int) (reply - now) is the handling time in milliseconds, and only bytes 0 to
            // getLength() of the chunk array are sent.
            final StreamControlMessage streamControlMessage = new StreamControlMessage(StreamControlMessage.SERIALIZER, bufferRequest.getRequestId(), bufferRequest.streamId, buffer.startOffset, position, bufferRequest.timestamp, (int) (reply - now), buffer.data, 0, buffer.getLength());
            callObserver.sendMessage(streamControlMessage, ConversationService.RequestType.IQ_SET_PUSH_OBJECT);
            return;
        }

        executor.execute(() -> readChunk(bufferRequest.offset, (errorCode, buf) -> {
            final StreamBuffer buffer1 = (StreamBuffer) buf;
            final long reply = System.currentTimeMillis();
            final long position = getPlaybackPosition(reply);

            final StreamControlMessage streamControlMessage1;
            if (buffer1 != null) {
                streamControlMessage1 = new StreamControlMessage(StreamControlMessage.SERIALIZER, bufferRequest.getRequestId(), bufferRequest.streamId, buffer1.startOffset, position, bufferRequest.timestamp, (int) (reply - now), buffer1.data, 0, buffer1.getLength());

            } else {
                // When nothing covers the offset, the reply carries the requested offset with no
                // data and length 0.
                streamControlMessage1 = new StreamControlMessage(StreamControlMessage.SERIALIZER, bufferRequest.getRequestId(), bufferRequest.streamId, bufferRequest.offset, position, bufferRequest.timestamp, (int) (reply - now), null, 0, 0);
            }

            callObserver.sendMessage(streamControlMessage1, ConversationService.RequestType.IQ_SET_PUSH_OBJECT);
        }));
    }

    /**
     * The target position is passed both as the position and as the last argument of notifyCalls.
     * The player is read again inside the task because close() can clear it in between.
     */
    public void seek(long position) {

        notifyCalls(StreamingMessage.StreamingStatus.SEEK_STREAMING, position, System.currentTimeMillis(), position);

        if (player != null) {
            executor.execute(() -> {
                final StreamPlayer localPlayer = player;
                if (localPlayer != null) {
                    localPlayer.seekPlayback(position);
                }
            });
        }
    }

    /**
     * Opens the URI on the executor. While a stream is already open, the newly opened one is
     * closed and nothing is announced. Any exception, including a failing openInputStream,
     * dispatches EVENT_ERROR after EVENT_START has already been dispatched.
     */
    public void open(@NonNull ContentResolver resolver, @NonNull Uri uri) {

        executor.execute(() -> {
            callService.dispatchMediaEvent(null, MediaPlayerEvent.EVENT_START);
            try {
                final InputStream fileInputStream = resolver.openInputStream(uri);

                synchronized (MediaStreamer.this) {
                    if (inputStream != null) {
                        if (fileInputStream != null) {
                            fileInputStream.close();
                        }
                        return;
                    }
                    inputStream = fileInputStream;
                    streamOffset = 0;
                    endOfStream = false;
                    if (metaData != null) {
                        player = new StreamPlayer(streamId, 0L, isVideo, callService, null, this);
                        player.setMetaData(metaData.title,
                                metaData.album,
                                metaData.artist, metaData.artwork, metaData.duration);
                    }
                }

                // Runs outside the lock; it sends the start messages and registers the peers in
                // clientStates.
                startStreaming(resolver, 0L);
            } catch (Exception exception) {
                Log.e(LOG_TAG, "Exception ", exception);
                callService.dispatchMediaEvent(null, MediaPlayerEvent.EVENT_ERROR);
            }
        });
    }

    /**
     * Under the lock, closes and forgets the input stream, empties the cache and detaches the
     * player. STOP_STREAMING is broadcast only when stop is true and a stream was open, while
     * EVENT_STOP is dispatched on every call.
     */
    public void close(boolean stop) {

        final StreamPlayer localPlayer;

        synchronized (this) {
            if (inputStream != null) {
                try {
                    inputStream.close();

                } catch (Exception exception) {
                    Log.d(LOG_TAG, "Close error", exception);
                }
                inputStream = null;

            } else {
                stop = false;
            }

            buffers.clear();
            localPlayer = player;
            player = null;
        }

        if (stop) {
            notifyCalls(StreamingMessage.StreamingStatus.STOP_STREAMING, 0L, 0L, 0L);
        }

        // The detached player is stopped outside the lock.
        if (localPlayer != null) {
            localPlayer.stopPlayback(false);
        }

        callService.dispatchMediaEvent(null, MediaPlayerEvent.EVENT_STOP);
    }

    //
    // Private methods
    //

    private void pausePlayback() {

        // Takes the furthest position of any peer that has reported, never behind the local
        // position ref, and the smallest positive delay. It broadcasts PAUSE_STREAMING with that
        // position and ref, then pauses the local player with an offset of max + delay - ref,
        // clamped at 0.
        final long now = System.currentTimeMillis();
        final long ref = getPlaybackPosition(now);
        long max = ref;
        int delay = Integer.MAX_VALUE;
        for (PlaybackInfo playbackInfo : clientStates.values()) {
            if (playbackInfo.timestamp <= 0) {
                continue;
            }

            final long position = playbackInfo.getCurrentPosition(now);
            if (max < position) {
                max = position;
            }
            if (playbackInfo.delay > 0 && delay > playbackInfo.delay) {
                delay = playbackInfo.delay;
            }
        }

        // Delay above 1000 only happens when no peer has a positive delay, leaving
        // Integer.MAX_VALUE, because stored delays stay below 1000. Example: ref 10000 and peers
        // at 10200 and 9900 with delays 30 and 60 give max 10200, delay 30 and offset 230.
        if (delay > 1000) {
            delay = 0;
        }

        notifyCalls(StreamingMessage.StreamingStatus.PAUSE_STREAMING, max, now, ref);

        callService.dispatchMediaEvent(null, MediaPlayerEvent.EVENT_PAUSED);

        //
        // Have the player emulate a pausePlayback.
        //
        final StreamPlayer localPlayer = player;
        if (localPlayer != null) {
            long offset = max + delay - ref;
            localPlayer.pausePlayback((offset >= 0) ? offset : 0);
        }
    }

    private void resumePlayback() {

        // Mirror of pausePlayback: takes the position of the peer furthest behind, never ahead of
        // ref, and the largest delay, broadcasts RESUME_STREAMING, then resumes the local player
        // with an offset of ref - max + delay, clamped at 0. Example: ref 10000 and one peer at
        // 9800 with delay 40 give offset 240.
        final long now = System.currentTimeMillis();
        final long ref = getPlaybackPosition(now);
        long max = ref;
        int delay = 0;
        for (PlaybackInfo playbackInfo : clientStates.values()) {
            if (playbackInfo.timestamp <= 0) {
                continue;
            }

            final long position = playbackInfo.getCurrentPosition(now);
            if (max > position) {
                max = position;
            }

            if (delay < playbackInfo.delay) {
                delay = playbackInfo.delay;
            }
        }

        notifyCalls(StreamingMessage.StreamingStatus.RESUME_STREAMING, max, now, ref);

        callService.dispatchMediaEvent(null, MediaPlayerEvent.EVENT_PLAYING);

        //
        // Have the player emulate a resume but also compensate the possible drift.
        //
        final StreamPlayer localPlayer = player;
        if (localPlayer != null) {
            long offset = ref - max + delay;
            localPlayer.resumePlayback((offset >= 0) ? offset : 0);
        }
    }

    /**
     * Returns 0 when there is no player, as after an open() without metadata or after close().
     */
    private long getPlaybackPosition(long now) {

        final StreamPlayer localPlayer = player;
        return (localPlayer == null) ? 0 : localPlayer.computePosition(now);
    }

    /**
     * Reads 8192-byte chunks forward from streamOffset until one covers startOffset or the stream
     * ends, caching each, then answers from the cache with SUCCESS and the chunk, or
     * ITEM_NOT_FOUND and null. Reading only moves forward, so an offset behind streamOffset is
     * answered only from chunks still cached.
     */
    private void readChunk(final long startOffset, ResultCallback operationListener) {

        final InputStream localInputStream;
        synchronized (this) {
            localInputStream = inputStream;
        }

        // With no open stream, as before open() or after close(), the answer is ITEM_NOT_FOUND
        // right away.
        if (localInputStream == null) {
            operationListener.onResult(BaseService.CopyResult.ITEM_NOT_FOUND, null);
            return;
        }

        final int BUFFER_SIZE = 8192;

        // Read the data fragment and notify the player.
        while (!endOfStream && streamOffset <= startOffset) {
            try {
                // Each chunk gets a fresh array because the cache keeps it, and a short read keeps
                // the full array with size as its length. Example: from streamOffset 0 with
                // startOffset 20000, full reads cache chunks at 0, 8192 and 16384 and leave
                // streamOffset at 24576.
                final byte[] localBuffer = new byte[BUFFER_SIZE];
                final long chunkOffset = streamOffset;
                final int size = localInputStream.read(localBuffer);
                // read returns -1 at the end of the stream; a zero-byte read also ends reading.
                if (size <= 0) {
                    endOfStream = true;

                } else {
                    final StreamBuffer buffer = new StreamBuffer(chunkOffset, localBuffer, size);
                    synchronized (this) {
                        buffers.add(buffer);
                    }
                    streamOffset += size;
                }
            } catch (Exception exception) {
                Log.e(LOG_TAG, "Exception", exception);
                endOfStream = true;
                break;
            }
        }

        final StreamBuffer buffer = findBuffer(startOffset);

        if (buffer != null) {
            operationListener.onResult(BaseService.CopyResult.SUCCESS, buffer);
        } else {
            operationListener.onResult(BaseService.CopyResult.ITEM_NOT_FOUND, null);
        }
    }

    /**
     * Builds one StreamingMessage and sends it to each call whose streaming status is supported.
     * The last parameter fills the slot after the timestamp: pause and resume pass the local
     * position there, seek passes the target position and stop passes 0.
     */
    private void notifyCalls(@NonNull StreamingMessage.StreamingStatus status, long position, long timestamp, long delay) {

        final StreamingMessage streamingMessage = new StreamingMessage(StreamingMessage.SERIALIZER, callService.newRequestId(), streamId, status, position, timestamp, delay, 0);

        for (CallObserver call : (List<CallObserver>) callService.getCallsCopy()) {
            if (CallTerminateReason.isSupported(call.getStreamingStatus())) {
                call.sendMessage(streamingMessage, ConversationService.RequestType.IQ_SET_RESET_CONVERSATION);
            }
        }
    }

    /**
     * Announces the stream to each call whose streaming status is supported. It registers a fresh
     * PlaybackInfo with timestamp 0, replacing any earlier entry, so the peer is skipped in pause
     * and resume until it reports. It then sends the start message and, when metadata exists, the
     * metadata message, and marks the call READY.
     */
    private void startStreaming(@NonNull ContentResolver resolver, long position) {
        final StreamingMessage streamingMessage = new StreamingMessage(StreamingMessage.SERIALIZER, callService.newRequestId(), streamId, isVideo ? StreamingMessage.StreamingStatus.START_VIDEO_STREAMING : StreamingMessage.StreamingStatus.START_AUDIO_STREAMING, position, System.currentTimeMillis(), 0, 0);

        byte[] thumbnail = null;
        MetaDataMessage metaDataMessage = null;
        if (metaData != null) {

            // Any exception or out-of-memory error while loading or compressing the artwork leaves
            // thumbnail null, and the metadata message is still sent.
            if (metaData.artworkUri != null) {
                try {
                    final Bitmap bitmap = MediaStore.Images.Media.getBitmap(resolver, metaData.artworkUri);
                    SliderViewHolder sliderViewHolder = new SliderViewHolder();
                    thumbnail = sliderViewHolder.compress(bitmap);

                } catch (Exception exception) {
                    // Ignore invalid thumbnail file.
                } catch (OutOfMemoryError ex) {
                    // Ignore thumbnail that does not fit in memory.
                }
            }

            metaDataMessage = new MetaDataMessage(MetaDataMessage.SERIALIZER, callService.newRequestId(), streamId, metaData.title, metaData.album, metaData.artist, thumbnail, metaData.duration);
        }

        for (CallObserver call : (List<CallObserver>) callService.getCallsCopy()) {
            if (CallTerminateReason.isSupported(call.getStreamingStatus())) {
                final UUID peerConnectionId = call.getPeerConnectionId();

                clientStates.put(peerConnectionId, new PlaybackInfo());

                call.sendMessage(streamingMessage, ConversationService.RequestType.IQ_SET_PUSH_OBJECT);

                if (metaDataMessage != null) {
                    call.sendMessage(metaDataMessage, ConversationService.RequestType.IQ_SET_PUSH_OBJECT);
                }

                call.setStreamingStatus(CallTerminateReason.READY);
            }
        }
    }
}
