/*
 * Lets Glide load a video preview as a Bitmap. Glide calls loadData, which opens a
 * MediaMetadataRetriever on the item's uri, takes one frame and releases the retriever. It then
 * reports the frame or an error through the callback. The retriever is local to the call, so
 * cleanup and cancel have nothing to free.
 */
package app.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.request.target.Target;

import org.evroren.twinme.utils.FileInfo;

/**
 * Fetches the preview of a video file: a frame near its start, scaled to fit the requested
 * width and height when both are given.
 */
public class FileInfoFetcher implements DataFetcher<Bitmap> {

    @NonNull
    private final FileInfo info;
    @NonNull
    private final Context context;
    private final int width;
    private final int height;

    @SuppressWarnings("WeakerAccess")
    FileInfoFetcher(@NonNull FileInfo info, @NonNull Context context, int width, int height) {

        this.info = info;
        this.context = context;
        this.width = width;
        this.height = height;
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {

        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(this.context, this.info.getUri());
            // A scaled frame is asked for only with real dimensions; Target.SIZE_ORIGINAL or a
            // non-positive size takes the frame at its own size.
            if (this.width > 0 && this.height > 0 && this.width != Target.SIZE_ORIGINAL && this.height != Target.SIZE_ORIGINAL) {
                // Time 0 with OPTION_CLOSEST_SYNC takes the sync frame nearest the start.
                frame = retriever.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, this.width, this.height);
            } else {
                frame = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            }

        } catch (RuntimeException exception) {
            // A uri the retriever cannot open fails the load here; the finally block still
            // releases the retriever before the return takes effect.
            callback.onLoadFailed(exception);
            return;

        } finally {
            // Release is wrapped so that an error while freeing never replaces the result already
            // obtained.
            try {
                retriever.release();
            } catch (Exception exception) {
                // Nothing left to free.
            }
        }

        if (frame != null) {
            callback.onDataReady(frame);
        } else {
            callback.onLoadFailed(new Exception("No frame in " + this.info.getUri()));
        }
    }

    @Override
    public void cleanup() {

    }

    @Override
    public void cancel() {

    }

    @NonNull
    @Override
    public Class<Bitmap> getDataClass() {

        return Bitmap.class;
    }

    @NonNull
    @Override
    public DataSource getDataSource() {

        // LOCAL tells Glide the data came from the device, not from the network.
        return DataSource.LOCAL;
    }
}
