package app.glide;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import org.evroren.twinme.utils.FileInfo;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

/**
 * Serves a FileInfo by passing its Uri on, so it handles whatever Uris the delegate loader
 * handles.
 */
@SuppressWarnings("WeakerAccess")
public class FileInfoUriLoader implements ModelLoader<FileInfo, InputStream> {

    @NonNull
    private final ModelLoader<Uri, InputStream> delegate;

    @SuppressWarnings("WeakerAccess")
    FileInfoUriLoader(@NonNull ModelLoader<Uri, InputStream> delegate) {

        this.delegate = delegate;
    }

    @Override
    public boolean handles(@NonNull FileInfo info) {

        return acceptsInfo(info);
    }

    @Nullable
    @Override
    public ModelLoader.LoadData<InputStream> buildLoadData(@NonNull FileInfo info, int width, int height, @NonNull com.bumptech.glide.load.Options options) {

        return loadInfo(info, width, height, options);
    }

    /**
     * Infos that do not report themselves Uri-loadable are refused, and loadInfo is not reached
     * for them.
     */
    public boolean acceptsInfo(@NonNull FileInfo info) {

        return info.isUriLoadable();
    }

    /**
     * Loads the file through the loader registered for its Uri.
     *
     * @param info information about the original file and its state.
     * @param width the requested width of the final data.
     * @param height the requested height of the final data.
     * @param options the set of options which can affect how the loader loads the data.
     * @return the load data given by the Uri loader.
     */
    @Nullable
    public ModelLoader.LoadData<InputStream> loadInfo(@NonNull FileInfo info, int width, int height, @NonNull com.bumptech.glide.load.Options options) {

        return this.delegate.buildLoadData(info.getUri(), width, height, options);
    }

    public static class Factory implements ModelLoaderFactory<FileInfo, InputStream> {

        private Factory() {

        }

        @NonNull
        public static Factory of() {

            return new Factory();
        }

        @NonNull
        @Override
        public ModelLoader<FileInfo, InputStream> build(MultiModelLoaderFactory multiFactory) {

            // The Uri to InputStream delegate is looked up once, when this factory builds the
            // loader.
            return new FileInfoUriLoader(multiFactory.build(Uri.class, InputStream.class));
        }

        @Override
        public void teardown() {
        }
    }
}
