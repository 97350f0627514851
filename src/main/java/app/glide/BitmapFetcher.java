/*
 * Adapts the callback-based ImageService to Glide's DataFetcher contract for Bitmaps. The
 * constructor fixes the model and the size kind to load, and loadData starts the service call and
 * forwards its outcome to Glide's callback.
 */
package app.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ImageService;

import p8.Image2;

public class BitmapFetcher implements com.bumptech.glide.load.data.DataFetcher<Bitmap> {

    @NonNull
    private final ImageService service;
    @NonNull
    private final ImageService.Kind type;
    @NonNull
    private final Image2 model;

    @SuppressWarnings("WeakerAccess")
    BitmapFetcher(@NonNull ImageService service, @NonNull Image2 model, boolean thumbnail) {

        this.service = service;
        this.model = model;
        // The thumbnail flag alone decides the kind, and false selects NORMAL.
        if (thumbnail) {
            this.type = ImageService.Kind.THUMBNAIL;
        } else {
            this.type = ImageService.Kind.NORMAL;
        }
    }

    @Override
    public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super Bitmap> callback) {

        // Success needs both a SUCCESS result and a non-null bitmap. Anything else, including
        // SUCCESS with a null bitmap, reports a failure whose message names the result.
        this.service.loadImage(this.model, this.type, (result, object) -> {
            Bitmap data = object;
            if (result == BaseService.CopyResult.SUCCESS && data != null) {
                callback.onDataReady(data);
            } else {
                callback.onLoadFailed(new Exception("Error " + result));
            }
        });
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
    public com.bumptech.glide.load.DataSource getDataSource() {

        // Glide consults this value when it decides how to cache the loaded data.
        return com.bumptech.glide.load.DataSource.MEMORY_CACHE;
    }
}
