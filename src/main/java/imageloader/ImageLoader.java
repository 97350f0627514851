/*
 * Loads the bitmap of each requested image descriptor, and for GIF files also a Movie, on
 * avatarLoader's executor, storing the results in the ImageRequest itself. It then posts to the
 * main looper to hand the request's tag to the listener. The listener is told after every load,
 * also when the descriptor is not an image or its file is missing, in which case the request's
 * bitmap stays null. After stop, no listener call happens, even for loads still running.
 */
package imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Movie;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import core.AvatarLoader;
import org.evroren.evroren.ConversationService;

/**
 * Loads the images of descriptors on the services' thread and tells the listener on the main thread,
 * until it is stopped.
 */
public class ImageLoader<T> {

    @NonNull
    private final AvatarLoader avatarLoader;
    @NonNull
    private final ImageLoaderListener<T> listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that the write in stop is seen by the check in the posted runnable.
     */
    private volatile boolean stopped = false;

    public ImageLoader(@NonNull Context context, @NonNull AvatarLoader avatarLoader, @NonNull ImageLoaderListener<T> listener) {

        this.avatarLoader = avatarLoader;
        this.listener = listener;
    }

    public void addRequest(@NonNull ImageRequest<T> request) {

        avatarLoader.execute(() -> {
            load(request);
            handler.post(() -> {
                if (!stopped) {
                    listener.onImageLoaded(Collections.singletonList(request.tag));
                }
            });
        });
    }

    public void stop() {

        stopped = true;
        // Drops delivery runnables already queued; ones posted later are caught by the stopped
        // check.
        handler.removeCallbacksAndMessages(null);
    }

    private void load(@NonNull ImageRequest<T> request) {

        ConversationService.Descriptor descriptor = avatarLoader.getConversationService().getDescriptor(request.descriptorId);
        if (!(descriptor instanceof ConversationService.ImageDescriptor)) {
            return;
        }
        ConversationService.ImageDescriptor imageDescriptor = (ConversationService.ImageDescriptor) descriptor;
        request.imagePath = imageDescriptor.getPath();
        // A negative maxWidth picks the service's thumbnail file; 0 or more reads the full file
        // under the files directory.
        File file = request.maxWidth < 0 ? avatarLoader.getConversationService().getThumbnailFile(imageDescriptor)
                : new File(avatarLoader.getFilesDir(), imageDescriptor.getPath());
        if (file == null || !file.exists()) {
            return;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        int sampleSize = 1;
        // The bounds-only decode reads the size without allocating pixels, then the sample size
        // doubles while halving again still leaves a side at or above its limit. For 4000x3000
        // with limits 1000x1000, the halvings to 2000 and 1000 pass and the next (500 and 375)
        // fails, so the sample is 4 and the bitmap 1000x750. A maxWidth of 0 skips the loop and
        // decodes at full size.
        while (request.maxWidth > 0 && (options.outWidth / (sampleSize * 2) >= request.maxWidth || options.outHeight / (sampleSize * 2) >= request.maxHeight)) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        request.bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        // Thumbnails never get a movie, and a movie is tried only when the still bitmap decoded.
        if (request.bitmap != null && request.maxWidth >= 0 && isGif(file)) {
            request.movie = Movie.decodeFile(file.getPath());
        }
    }

    private static boolean isGif(@NonNull File file) {

        byte[] header = new byte[4];
        try (InputStream input = new FileInputStream(file)) {
            // Matches the first four bytes of the GIF signature, shared by GIF87a and GIF89a; a
            // short read or an I/O error counts as not GIF.
            return input.read(header) == 4 && header[0] == 'G' && header[1] == 'I' && header[2] == 'F' && header[3] == '8';
        } catch (IOException exception) {
            return false;
        }
    }
}
