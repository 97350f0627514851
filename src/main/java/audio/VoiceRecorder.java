package audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * Records a voice message with the microphone into a file of the cache, and plays it back. A
 * recording may be suspended and started again; playing it ends it, and a start after that
 * records anew. finish hands the file to the observer, stop drops it; both end with
 * onRecordCompleted (a null file for stop).
 */
public class VoiceRecorder {

    public enum ErrorCode {
        RECORD_FAILED,
        PLAYBACK_FAILED
    }

    public interface Observer {

        void onPlaybackStarted();

        void onPlaybackCompleted();

        void onRecordError(@NonNull ErrorCode code, @Nullable String file, @Nullable Exception exception);

        void onRecordCompleted(@Nullable File file);

        void onRecordPaused();

        void onRecordStarted();

        /**
         * While recording: the length so far in milliseconds and the loudness since the last call.
         */
        void onRecordProgress(long duration, int volume);
    }

    private static final long PROGRESS_INTERVAL = 100;

    @NonNull
    private final Context context;
    @NonNull
    private final Observer observer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    @Nullable
    private File file;
    @Nullable
    private MediaRecorder recorder;
    @Nullable
    private MediaPlayer player;
    private boolean recording;
    /**
     * The length recorded before the current start, and when that start was.
     */
    private long duration;
    private long startTime;

    private final Runnable progress = new Runnable() {

        @Override
        public void run() {

            if (recording && recorder != null) {
                observer.onRecordProgress(getDuration(), recorder.getMaxAmplitude());
                handler.postDelayed(this, PROGRESS_INTERVAL);
            }
        }
    };

    public VoiceRecorder(@NonNull Context context, @NonNull Observer observer) {

        this.context = context;
        this.observer = observer;
    }

    /**
     * Records, going on with a suspended recording.
     */
    public void start() {

        if (recording) {
            return;
        }
        boolean created = recorder == null;
        try {
            if (recorder == null) {
                stopPlayer();
                deleteFile();
                duration = 0;
                file = File.createTempFile("voice", ".m4a", context.getCacheDir());
                recorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                recorder.setOutputFile(file.getPath());
                recorder.prepare();
                recorder.start();
            } else {
                recorder.resume();
            }
        } catch (IOException | RuntimeException exception) {
            if (created && recorder != null) {
                recorder.release();
                recorder = null;
            }
            observer.onRecordError(ErrorCode.RECORD_FAILED, file == null ? null : file.getPath(), exception);
            return;
        }
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        observer.onRecordStarted();
        handler.post(progress);
    }

    /**
     * Suspends the recording, which a start goes on with, or the playing.
     */
    public void suspend() {

        if (recording && recorder != null) {
            recorder.pause();
            duration = getDuration();
            recording = false;
            handler.removeCallbacks(progress);
            observer.onRecordPaused();
        } else {
            pause();
        }
    }

    /**
     * Suspends the recording, so that the record button goes on with it.
     */
    public void pauseRecording() {

        suspend();
    }

    /**
     * Plays the recording, from where its playing was paused.
     */
    public void play() {

        suspend();
        if (!endRecording() || file == null) {
            return;
        }
        try {
            if (player == null) {
                player = new MediaPlayer();
                player.setDataSource(file.getPath());
                player.setOnCompletionListener(mediaPlayer -> observer.onPlaybackCompleted());
                player.prepare();
            }
            player.start();
        } catch (IOException | RuntimeException exception) {
            stopPlayer();
            observer.onRecordError(ErrorCode.PLAYBACK_FAILED, file.getPath(), exception);
            return;
        }
        observer.onPlaybackStarted();
    }

    /**
     * Pauses the playing.
     */
    public void pause() {

        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    /**
     * Ends the recording and hands its file to the observer, which keeps it from then on.
     */
    public void finish() {

        suspend();
        stopPlayer();
        if (!endRecording()) {
            return;
        }
        File recorded = file;
        file = null;
        observer.onRecordCompleted(recorded);
    }

    /**
     * Drops the recording.
     */
    public void stop() {

        suspend();
        endRecording();
        stopPlayer();
        deleteFile();
        duration = 0;
        observer.onRecordCompleted(null);
    }

    /**
     * Lets the microphone and the player go; a recording that was not handed over is dropped.
     */
    public void release() {

        handler.removeCallbacks(progress);
        recording = false;
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        stopPlayer();
        deleteFile();
    }

    /**
     * The length recorded, in milliseconds.
     */
    public long getDuration() {

        return duration + (recording ? SystemClock.elapsedRealtime() - startTime : 0);
    }

    /**
     * Where the playing is, in milliseconds.
     */
    public long getPosition() {

        return player == null ? 0 : player.getCurrentPosition();
    }

    public boolean isActive() {

        return recording || (player != null && player.isPlaying());
    }

    /**
     * Ends a recording that is going on or suspended, so that its file is complete; false when
     * that failed (the observer heard why).
     */
    private boolean endRecording() {

        if (recorder == null) {
            return true;
        }
        try {
            recorder.stop();
            return true;
        } catch (RuntimeException exception) {
            observer.onRecordError(ErrorCode.RECORD_FAILED, file == null ? null : file.getPath(), exception);
            return false;
        } finally {
            recorder.release();
            recorder = null;
        }
    }

    private void stopPlayer() {

        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void deleteFile() {

        if (file != null) {
            file.delete();
            file = null;
        }
    }
}
