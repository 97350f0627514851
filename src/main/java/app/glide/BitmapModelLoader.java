package app.glide;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.ImageService;

import p8.Image2;

import r4.n_2;
import r4.o_2;
import r4.r_2;
import core.AvatarLoader;

/**
 * Loads Image2 models as bitmaps through ImageService; every model is accepted.
 */
public class BitmapModelLoader implements n_2<Image2, Bitmap> {

    @NonNull
    private final ImageService service;

    @SuppressWarnings("WeakerAccess")
    BitmapModelLoader(@NonNull ImageService service) {

        this.service = service;
    }

    @Override
    public boolean a(@NonNull Image2 model) {

        return acceptsModel(model);
    }

    @Nullable
    @Override
    public a_2<Bitmap> b(@NonNull Image2 model, int width, int height, @NonNull l4.h_2 options) {

        return buildBitmapData(model, width, height, options);
    }

    public boolean acceptsModel(@NonNull Image2 model) {

        return true;
    }

    @NonNull
    public a_2<Bitmap> buildBitmapData(@NonNull Image2 model, int width, int height, @NonNull l4.h_2 options) {

        // Without the avatar option, only the thumbnail is loaded.
        Boolean useOriginal = (Boolean) options.c(GlideOptions.avatarKey);
        // A missing or FALSE avatar option both mean thumbnail.
        boolean thumbnail = !Boolean.TRUE.equals(useOriginal);
        // The key ends with the thumbnail flag, so both sizes of one image stay separate entries:
        // model text plus ".true" or ".false".
        return new n_2.a_2<>(new f5.b_2(model + "." + thumbnail), new BitmapFetcher(this.service, model, thumbnail));
    }

    public static class Factory implements o_2<Image2, Bitmap> {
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
        public n_2<Image2, Bitmap> d(@NonNull r_2 multiFactory) {

            // ImageService is read from AvatarLoader each time a loader is built.
            return new BitmapModelLoader(this.imageServices.getImageService());
        }
    }
}
