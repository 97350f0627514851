package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import org.evroren.twinme.utils.FileInfo;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Builds load data whose fetcher reads the file at the requested width and height.
 */
@SuppressWarnings("WeakerAccess")
public class FileInfoFetchLoader implements ModelLoader<FileInfo, InputStream> {

    @NonNull
    private final Context context;

    @SuppressWarnings("WeakerAccess")
    FileInfoFetchLoader(@NonNull Context context) {

        this.context = context;
    }

    @Override
    public boolean handles(@NonNull FileInfo info) {

        return acceptsInfo(info);
    }

    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull FileInfo info, int width, int height, @NonNull com.bumptech.glide.load.Options options) {

        return buildFetchData(info, width, height, options);
    }

    public boolean acceptsInfo(@NonNull FileInfo info) {

        // Only fetchable infos are accepted.
        return info.isFetchable();
    }

    @Nullable
    public LoadData<InputStream> buildFetchData(@NonNull FileInfo info, int width, int height, @NonNull com.bumptech.glide.load.Options options) {

        return new ModelLoader.LoadData<>(new com.bumptech.glide.signature.ObjectKey(info.getUri() + "." + width + "." + height), new FileInfoFetcher(info, this.context, width, height));
    }

    public static class Factory implements ModelLoaderFactory<FileInfo, InputStream> {

        private final Context context;

        private Factory(@NonNull Context context) {

            this.context = context;
        }

        @NonNull
        public static Factory of(@NonNull Context context) {

            return new Factory(context);
        }

        @NonNull
        @Override
        public ModelLoader<FileInfo, InputStream> build(MultiModelLoaderFactory multiFactory) {

            // The passed factory is not used; this loader needs only the context.
            return new FileInfoFetchLoader(this.context);
        }

        @Override
        public void teardown() {
        }
    }
}
