/*
 * Glide model loader that turns Image2 models into Bitmaps through an ImageService. The Factory
 * takes the service from an AvatarLoader on each build. Each load request produces a LoadData that
 * pairs a cache key with a BitmapFetcher, and the avatar request option decides whether the full
 * image or a thumbnail is fetched.
 */
package app.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;

import org.evroren.evroren.ImageService;

import p8.Image2;

import core.AvatarLoader;

public class BitmapModelLoader implements ModelLoader<Image2, Bitmap> {

    @NonNull
    private final ImageService service;

    @SuppressWarnings("WeakerAccess")
    BitmapModelLoader(@NonNull ImageService service) {

        this.service = service;
    }

    @Override
    public boolean handles(@NonNull Image2 model) {

        return acceptsModel(model);
    }

    @Nullable
    @Override
    public LoadData<Bitmap> buildLoadData(@NonNull Image2 model, int width, int height, @NonNull Options options) {

        return buildBitmapData(model, width, height, options);
    }

    /**
     * Accepts every model, so Glide never skips this loader for an Image2.
     */
    public boolean acceptsModel(@NonNull Image2 model) {

        return true;
    }

    @NonNull
    public LoadData<Bitmap> buildBitmapData(@NonNull Image2 model, int width, int height, @NonNull Options options) {

        // Without the avatar option, only the thumbnail is loaded.
        Boolean useOriginal = options.get(GlideOptions.avatarKey);
        // Boolean.TRUE.equals also covers an absent value: null or FALSE gives thumbnail true, and
        // only a request carrying avatarOption yields false.
        boolean thumbnail = !Boolean.TRUE.equals(useOriginal);
        // The key joins the model's string form with the flag, so thumbnail and full bitmaps of
        // one image are cached apart; for example, model m requested with avatarOption gives the
        // key "m.false".
        return new LoadData<>(new ObjectKey(model + "." + thumbnail), new BitmapFetcher(this.service, model, thumbnail));
    }

    public static class Factory implements ModelLoaderFactory<Image2, Bitmap> {
        private final AvatarLoader imageServices;
        
        private Factory(@NonNull AvatarLoader imageServices) {

            this.imageServices = imageServices;
        }

        @NonNull
        public static Factory of(@NonNull AvatarLoader imageServices) {

            return new Factory(imageServices);
        }

        @NonNull
        @Override
        public ModelLoader<Image2, Bitmap> build(@NonNull MultiModelLoaderFactory multiFactory) {

            return new BitmapModelLoader(this.imageServices.getImageService());
        }

        @Override
        public void teardown() {

        }
    }
}
