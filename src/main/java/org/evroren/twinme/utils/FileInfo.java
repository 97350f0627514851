package org.evroren.twinme.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * A file picked or captured for a message: its Uri, name, MIME type and size. A local file is a
 * file: Uri inside the application's files or cache directory; only local files are ever
 * deleted. Copies are written to files/tmp, the directory served by the file provider.
 */
public class FileInfo implements Parcelable {

    /**
     * Quality given to copyMedia, the ordinal of AppState.MediaQuality: STANDARD images are
     * scaled down and recompressed, any other value copies the file as it is.
     */
    private static final int STANDARD_QUALITY = 0;

    /**
     * A STANDARD image keeps at most this many pixels on its longer side.
     */
    private static final int STANDARD_IMAGE_SIZE = 1600;
    private static final int STANDARD_IMAGE_COMPRESSION = 80;

    public interface ConvertObserver {

        /**
         * @param file the converted file, or null when the video could not be converted.
         */
        void onConverted(@Nullable File file);
    }

    @NonNull
    private final Uri uri;
    @Nullable
    private final String path;
    @Nullable
    private final String name;
    @Nullable
    private final String mimeType;
    private final long size;
    private final boolean localFile;

    public FileInfo(@NonNull Context context, @NonNull Uri uri) {

        this.uri = uri;

        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme()) && uri.getPath() != null) {
            File file = new File(uri.getPath());
            this.path = file.getPath();
            this.name = file.getName();
            this.size = file.exists() ? file.length() : -1;
            this.mimeType = guessMimeType(this.name);
            this.localFile = isInside(context.getFilesDir(), file) || isInside(context.getCacheDir(), file);

        } else {
            String displayName = null;
            long length = -1;
            ContentResolver resolver = context.getContentResolver();
            try (Cursor cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    displayName = getString(cursor, OpenableColumns.DISPLAY_NAME);
                    int index = cursor.getColumnIndex(OpenableColumns.SIZE);
                    if (index >= 0 && !cursor.isNull(index)) {
                        length = cursor.getLong(index);
                    }
                }
            } catch (RuntimeException exception) {
                // The provider does not answer: name and size stay unknown.
            }
            if (displayName == null) {
                displayName = uri.getLastPathSegment();
            }
            String type = null;
            try {
                type = resolver.getType(uri);
            } catch (RuntimeException exception) {
                // Unknown type.
            }
            this.path = null;
            this.name = displayName;
            this.size = length;
            this.mimeType = type != null ? type : guessMimeType(displayName);
            this.localFile = false;
        }
    }

    /**
     * The info of a file made from another one, such as a converted video: it keeps the name
     * and, when the new file's extension tells none, the MIME type of the original.
     */
    public FileInfo(@NonNull FileInfo info, @NonNull File file) {

        String type = guessMimeType(file.getName());

        this.uri = Uri.fromFile(file);
        this.path = file.getPath();
        this.name = info.name;
        this.size = file.length();
        this.mimeType = type != null ? type : info.mimeType;
        this.localFile = true;
    }

    protected FileInfo(@NonNull Parcel in) {

        this.uri = Uri.parse(in.readString());
        this.path = in.readString();
        this.name = in.readString();
        this.mimeType = in.readString();
        this.size = in.readLong();
        this.localFile = in.readInt() == 1;
    }

    @NonNull
    public Uri getUri() {

        return uri;
    }

    /**
     * @return the file path, or null when the file is only known by a content Uri.
     */
    @Nullable
    public String getPath() {

        return path;
    }

    /**
     * @return the name the file is shown under, or null when it is not known.
     */
    @Nullable
    public String getName() {

        return name;
    }

    @Nullable
    public String getMimeType() {

        return mimeType;
    }

    /**
     * @return the size in bytes, or -1 when it is not known.
     */
    public long getSize() {

        return size;
    }

    public boolean isLocalFile() {

        return localFile;
    }

    public boolean isImage() {

        return mimeType != null && mimeType.startsWith("image/");
    }

    public boolean isVideo() {

        return mimeType != null && mimeType.startsWith("video/");
    }

    /**
     * Images are decoded by the loader registered for their Uri.
     */
    public boolean isUriLoadable() {

        return isImage();
    }

    /**
     * Videos have their preview fetched from a frame.
     */
    public boolean isFetchable() {

        return isVideo();
    }

    /**
     * Deletes the file if it is local; files of other applications are never touched.
     */
    public boolean delete() {

        return localFile && path != null && new File(path).delete();
    }

    /**
     * Copies the file as it is to files/tmp.
     *
     * @return the info of the copy, or null if it could not be read or written.
     */
    @Nullable
    public FileInfo copyFile(@NonNull Context context) {

        File file = newTmpFile(context, getExtension(name));
        if (file == null) {
            return null;
        }
        try (InputStream input = openInputStream(context); OutputStream output = new FileOutputStream(file)) {
            if (input == null) {
                file.delete();
                return null;
            }
            byte[] buffer = new byte[16384];
            int count;
            while ((count = input.read(buffer)) > 0) {
                output.write(buffer, 0, count);
            }
        } catch (IOException | RuntimeException exception) {
            file.delete();
            return null;
        }
        return new FileInfo(this, file);
    }

    /**
     * Copies an image or a video to files/tmp. At STANDARD quality an image is scaled down so
     * that its longer side is at most 1600 pixels and saved as JPEG; videos and other qualities
     * are copied as they are.
     *
     * @return the info of the copy, or null if the file could not be read, decoded or written.
     */
    @Nullable
    public FileInfo copyMedia(@NonNull Context context, int quality) {

        if (quality != STANDARD_QUALITY || !isImage()) {
            return copyFile(context);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream input = openInputStream(context)) {
            BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }

        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / (sampleSize * 2) >= STANDARD_IMAGE_SIZE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try (InputStream input = openInputStream(context)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException exception) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int longerSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longerSide > STANDARD_IMAGE_SIZE) {
            float scale = STANDARD_IMAGE_SIZE / (float) longerSide;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
            bitmap.recycle();
            bitmap = scaled;
        }

        File file = newTmpFile(context, "jpg");
        if (file == null) {
            bitmap.recycle();
            return null;
        }
        try (OutputStream output = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, STANDARD_IMAGE_COMPRESSION, output)) {
                file.delete();
                return null;
            }
        } catch (IOException exception) {
            file.delete();
            return null;
        } finally {
            bitmap.recycle();
        }
        return new FileInfo(this, file);
    }

    /**
     * Writes the video's tracks into a new MP4 file in files/tmp; the samples are copied without
     * being encoded again. The observer is called once, on the calling thread, with the new file
     * or with null when the video could not be read or written.
     */
    public void convertVideo(@NonNull Context context, @NonNull ConvertObserver observer) {

        File file = newTmpFile(context, "mp4");
        if (file == null) {
            observer.onConverted(null);
            return;
        }

        MediaExtractor extractor = new MediaExtractor();
        MediaMuxer muxer = null;
        boolean done = false;
        try {
            extractor.setDataSource(context, uri, null);
            muxer = new MediaMuxer(file.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            int trackCount = extractor.getTrackCount();
            int[] tracks = new int[trackCount];
            int bufferSize = 1024 * 1024;
            for (int i = 0; i < trackCount; i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                tracks[i] = -1;
                if (mime != null && (mime.startsWith("video/") || mime.startsWith("audio/"))) {
                    extractor.selectTrack(i);
                    tracks[i] = muxer.addTrack(format);
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = Math.max(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                    }
                }
            }

            muxer.start();
            ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            while (true) {
                int sampleSize = extractor.readSampleData(buffer, 0);
                if (sampleSize < 0) {
                    break;
                }
                int track = extractor.getSampleTrackIndex();
                if (track >= 0 && tracks[track] >= 0) {
                    bufferInfo.offset = 0;
                    bufferInfo.size = sampleSize;
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                    bufferInfo.flags = (extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0;
                    muxer.writeSampleData(tracks[track], buffer, bufferInfo);
                }
                extractor.advance();
            }
            muxer.stop();
            done = true;

        } catch (IOException | RuntimeException exception) {
            done = false;

        } finally {
            extractor.release();
            if (muxer != null) {
                try {
                    muxer.release();
                } catch (RuntimeException exception) {
                    done = false;
                }
            }
        }

        if (done && file.length() > 0) {
            observer.onConverted(file);
        } else {
            file.delete();
            observer.onConverted(null);
        }
    }

    //
    // Cursor helpers
    //

    /**
     * @return the column's value in the cursor's current row, or null when the cursor has no such
     * column or the value is null.
     */
    @Nullable
    public static String getString(@NonNull Cursor cursor, @NonNull String column) {

        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    /**
     * @return the column's value in the cursor's current row, or 0 when it is missing or null.
     */
    public static long getLong(@NonNull Cursor cursor, @NonNull String column) {

        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    /**
     * @return the column's value in the cursor's current row, or 0 when it is missing or null.
     */
    public static int getInt(@NonNull Cursor cursor, @NonNull String column) {

        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? 0 : cursor.getInt(index);
    }

    //
    // Private methods
    //

    @Nullable
    private InputStream openInputStream(@NonNull Context context) throws IOException {

        if (path != null) {
            return new FileInputStream(path);
        }
        return context.getContentResolver().openInputStream(uri);
    }

    @Nullable
    private static File newTmpFile(@NonNull Context context, @Nullable String extension) {

        File directory = new File(context.getFilesDir(), "tmp");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        String fileName = UUID.randomUUID().toString();
        if (extension != null) {
            fileName = fileName + "." + extension;
        }
        return new File(directory, fileName);
    }

    @Nullable
    private static String getExtension(@Nullable String fileName) {

        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        if (dot < 0 || dot == fileName.length() - 1) {
            return null;
        }
        return fileName.substring(dot + 1).toLowerCase();
    }

    @Nullable
    private static String guessMimeType(@Nullable String fileName) {

        String extension = getExtension(fileName);
        if (extension == null) {
            return null;
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        if (type == null) {
            type = URLConnection.guessContentTypeFromName(fileName.toLowerCase());
        }
        return type;
    }

    private static boolean isInside(@Nullable File directory, @NonNull File file) {

        if (directory == null) {
            return false;
        }
        try {
            String directoryPath = directory.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(directoryPath);
        } catch (IOException exception) {
            return false;
        }
    }

    // What follows is code for Parcelable.
    @Override
    public int describeContents() {

        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int flags) {

        parcel.writeString(uri.toString());
        parcel.writeString(path);
        parcel.writeString(name);
        parcel.writeString(mimeType);
        parcel.writeLong(size);
        parcel.writeInt(localFile ? 1 : 0);
    }

    public static final Parcelable.Creator<FileInfo> CREATOR = new Parcelable.Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };
}
