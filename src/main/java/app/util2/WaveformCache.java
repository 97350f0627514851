/*
 * Decodes an audio file's first audio track with MediaExtractor and MediaCodec, reduces it to
 * sampleCount peak values, and caches them beside the audio file in a ".dat" file. load() stores
 * the path and count, then either reads the cache through readCacheFile or deletes it and calls
 * generateWaveform, which decodes, normalizes, encodes and writes the cache. The result is
 * sampleCount big-endian floats in the range 0 to 1, returned by getWaveform. A null waveform
 * means loading failed. The cache file begins with a line holding "v" plus the app's version name.
 */
package app.util2;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.util.Log;

import java.util.Objects;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/** Extract the waveform of an audio file. */
public class WaveformCache {
    /**
     * Set only by load; generateWaveform and cachePath read it, so load must run before either.
     */
    private String audioPath;
    /**
     * Number of peak buckets requested; each bucket takes 4 bytes in the encoded waveform.
     */
    private int sampleCount = 0;
    private byte[] waveform;

    /**
     * Decodes to 16-bit PCM, keeps the first channel of each frame, and splits the frames into
     * buckets by an estimated stride, storing each bucket's peak absolute value. On success it
     * writes the cache; any exception nulls waveform.
     */
    private void generateWaveform(Context context) {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;

        try {
            extractor.setDataSource(audioPath);
            int trackCount = extractor.getTrackCount();
            MediaFormat format = null;
            // Selects the first track whose MIME type starts with "audio/".
            for (int i = 0; i < trackCount; i++) {
                format = extractor.getTrackFormat(i);
                String mimeType = format.getString(MediaFormat.KEY_MIME);
                if (mimeType != null && mimeType.startsWith("audio/")) {
                    extractor.selectTrack(i);
                    break;
                }
            }
            if (format == null) {
                return;
            }

            // KEY_DURATION is in microseconds, hence the conversion by TimeUnit below.
            long duration = format.getLong(MediaFormat.KEY_DURATION);
            int channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            String mimeType = format.getString(MediaFormat.KEY_MIME);

            if (mimeType == null) {
                return;
            }

            codec = MediaCodec.createDecoderByType(mimeType);

            // A zero duration releases both objects and returns, leaving waveform as it was.
            if (duration == 0) {
                codec.release();
                extractor.release();
                return;
            }

            codec.configure(format, null, null, 0);
            codec.start();

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

            // Example: 3,000,000 µs at 44,100 Hz gives 132,300 frames; with sampleCount 100 the
            // stride is 1,323.
            int lengthInSamples = (int) (((float)duration / TimeUnit.SECONDS.toMicros(1)) * sampleRate);
            int sampleStride = lengthInSamples / sampleCount;
            short maxValue = 0;
            short[] sampledMax = new short[sampleCount];
            short peak = 0;
            int counter = 0;
            int idx = 0;

            boolean sawEOS = false;
            boolean inputDone = false;
            while (!sawEOS) {
                // After end of stream is queued, input is skipped (-1) while output is still
                // drained until the decoder reports EOS. The 5000 µs timeouts let the loop
                // alternate between feeding and draining.
                int inputBufferIndex = inputDone ? -1 : codec.dequeueInputBuffer(5000L);
                if (inputBufferIndex >= 0) {
                    ByteBuffer inputBuffer = codec.getInputBuffer(inputBufferIndex);
                    if (inputBuffer != null) {
                        inputBuffer.clear();
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            // An empty buffer flagged END_OF_STREAM makes the decoder emit a final
                            // output buffer with the same flag, which ends the loop.
                            codec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(inputBufferIndex, 0, sampleSize, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }

                int outputBufferIndex = codec.dequeueOutputBuffer(info, 5000L);
                if (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = codec.getOutputBuffer(outputBufferIndex);
                    if (outputBuffer != null && info.size > 0) {
                        // Restricts the view to the valid bytes, so index 0 of the ShortBuffer is
                        // the first decoded sample.
                        outputBuffer.position(info.offset);
                        outputBuffer.limit(info.offset + info.size);

                        // Frames are interleaved, so index i * channelCount reads only the first
                        // channel of frame i.
                        ShortBuffer shortBuffer = outputBuffer.order(ByteOrder.nativeOrder()).asShortBuffer();
                        int frameCount = shortBuffer.remaining() / channelCount;
                        for (int i = 0; i < frameCount; i++) {
                            counter++;
                            short absPeak = (short)Math.abs(shortBuffer.get(i * channelCount));
                            maxValue = (short)Math.max(maxValue, absPeak);
                            peak = (short)Math.max(peak, absPeak);
                            // A bucket closes when counter passes the stride, so each bucket spans
                            // stride + 1 frames (1,324 in the example). The break only leaves this
                            // buffer's loop, and later buffers are still decoded.
                            if (counter > sampleStride) {
                                if (idx >= sampleCount) {
                                    break;
                                }
                                sampledMax[idx] = peak;
                                idx++;
                                peak = 0;
                                counter = 0;
                            }
                        }
                    }

                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        sawEOS = true;
                    }
                }
            }

            // store the last peak value
            if (counter > 0 && idx < sampleCount) {
                // Stores the partial last bucket. Buckets never reached stay 0.
                sampledMax[idx] = peak;
            }

            codec.stop();
            codec.release();
            extractor.release();

            waveform = new byte[this.sampleCount];

            // Normalize the peaks of the samples relative to the loudest sample
            float[] normalizedMax = new float[this.sampleCount];
            for (int k = 0; k < sampleCount; k++) {
                // maxValue covers every decoded frame, including those after the buckets filled.
                // For silent input it stays 0, and every entry becomes 0 instead of being divided
                // by zero. Example: a peak of 8,000 against a max of 16,000 gives 0.5.
                float f = maxValue == 0 ? 0f : (float)sampledMax[k] / (float)maxValue;
                normalizedMax[k] = f;
            }
            // Yields 4 * sampleCount bytes, the length load requires from a cache.
            waveform = floatsToBytes(normalizedMax);

            // Cache the waveform to disk
            String outPath = cachePath(audioPath);
            File cacheFile = new File(outPath);
            // readCacheFile only checks that this line starts with "v". A different version name
            // is still accepted.
            String version = "v" + getVersionName(context) + "\n";
            try (FileOutputStream outputStream = new FileOutputStream(cacheFile)) {
                outputStream.write(version.getBytes(StandardCharsets.UTF_8));
                outputStream.write(waveform);
            } catch(Exception e){
                // A failed write also discards the in-memory result, so load ends with a null
                // waveform.
                waveform = null;
            }
        } catch (IOException e) {
            // I/O failures are dropped silently. Other exceptions below are logged first.
            releaseDecoder(codec, extractor);
            waveform = null;
        } catch(Exception e){
            Log.e("AudioTrack", "Exception: ", e);
            releaseDecoder(codec, extractor);
            waveform = null;
        }
    }

    /**
     * stop() throws IllegalStateException when the codec was never started, for example on a
     * failure before start. It is ignored so that release() still runs.
     */
    private void releaseDecoder(MediaCodec codec, MediaExtractor extractor) {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException ignored) {
            }
            codec.release();
        }
        extractor.release();
    }

    /**
     * Example: "/music/song.mp3" becomes "/music/song.dat". A path with no dot just gets ".dat"
     * appended.
     */
    private String cachePath(String path) {
        int dot = path.lastIndexOf('.');
        return (dot >= 0 ? path.substring(0, dot) : path) + ".dat";
    }

    private int waveformLength() {
        // -1 separates a null waveform from an empty one in equals and hashCode.
        return waveform == null ? -1 : waveform.length;
    }

    /**
     * Returns "" when the package lookup fails, so the header is then just "v".
     */
    private String getVersionName(Context context){
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            if(packageInfo == null)
                return "";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
        return packageInfo.versionName;
    }

    /**
     * The first pass only rejects empty or unreadable files. The second pass returns everything
     * after the first '\n', provided that header line starts with "v" after trimming. A file
     * without a newline gives null.
     */
    private byte[] readCacheFile(String path) {
        File f=new File(path);
        int size = (int)f.length();
        byte[] bytes = new byte[size];

        try (FileInputStream fileInputStream = new FileInputStream(f)) {
            BufferedInputStream buf = new BufferedInputStream(fileInputStream);
            buf.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            bytes = null;
        }

        if(bytes == null || bytes.length == 0)
            return null;

        // check version header
        try (FileInputStream inputStream = new FileInputStream(f)) {
            BufferedInputStream buf = new BufferedInputStream(inputStream);
            ByteArrayOutputStream currentLine = new ByteArrayOutputStream( );
            while (true) {
                int nextByte = buf.read( );
                if (nextByte==-1) {
                    return null;
                }
                if (nextByte == '\n') {
                    byte[] bytesOnCurrentLine = currentLine.toByteArray();
                    String s = new String(bytesOnCurrentLine, StandardCharsets.UTF_8);
                    if (!s.trim().startsWith("v")) {
                        return null;
                    }
                    break;
                }
                currentLine.write(nextByte);
            }

            ByteArrayOutputStream content = new ByteArrayOutputStream( );
            while (true) {
                int nextByte = buf.read();
                if (nextByte == -1) {
                    break;
                }
                content.write( nextByte);
            }

            bytes = content.toByteArray();
        } catch(Exception e){
            bytes = null;
        }

        return bytes;
    }

    private byte[] floatsToBytes(float[] floats) {
        // ByteBuffer.allocate defaults to big-endian, so each float becomes 4 big-endian bytes in
        // the backing array.
        ByteBuffer byteBuffer = ByteBuffer.allocate(4 * floats.length);
        FloatBuffer floatBuffer = byteBuffer.asFloatBuffer();
        floatBuffer.put(floats);

        return byteBuffer.array();
    }

    public byte[] getWaveform() {
        // Returns the internal array itself, or null until a load succeeds.
        return waveform;
    }

    public void load(String audioPath, int sampleCount, Context context) {
        this.audioPath = audioPath;
        this.sampleCount = sampleCount;
        // if waveform exists then read it, otherwise create it
        String fileName = cachePath(this.audioPath);
        File f = new File(fileName);

        // check if waveform cache data exists
        if(f.exists()) {
            // read existing data file
            waveform = readCacheFile(fileName);
            // A cache is accepted only if its payload is exactly 4 * sampleCount bytes. For
            // sampleCount 100 that means 400 bytes, so changing the count forces regeneration.
            if (waveform != null && waveform.length != 4 * sampleCount) {
                waveform = null;
            }

            // if cache failed to load, then remake
            if(waveform == null) {
                // delete old cache (if exists)
                f.delete();
                // The result of delete() is ignored. generateWaveform recreates the file at the
                // same path.
                generateWaveform(context);
            }
        }
        else {
            // generate waveform
            generateWaveform(context);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        WaveformCache that = (WaveformCache) o;
        // Compares the path, the sample count and the waveform length, not the waveform contents.
        // For the same path and count, a failed load (-1) differs from a successful one (4 *
        // sampleCount).
        return (sampleCount == that.sampleCount) && (Objects.equals(audioPath, that.audioPath)) && (waveformLength() == that.waveformLength());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, keeping the two consistent.
        return Objects.hash(sampleCount, audioPath, waveformLength());
    }

}
