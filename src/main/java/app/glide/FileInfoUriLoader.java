package app.glide;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import org.evroren.twinme.utils.FileInfo;

import r4.n_2;
import r4.o_2;
import r4.r_2;

/**
 * Serves a FileInfo by passing its Uri on, so it handles whatever Uris the delegate loader
 * handles.
 */
@SuppressWarnings("WeakerAccess")
public class FileInfoUriLoader implements n_2<FileInfo, InputStream> {

    @NonNull
    private final n_2<Uri, InputStream> delegate;

    @SuppressWarnings("WeakerAccess")
    FileInfoUriLoader(@NonNull n_2<Uri, InputStream> delegate) {

        this.delegate = delegate;
    }

    @Override
    public boolean a(@NonNull FileInfo info) {

        return acceptsInfo(info);
    }

    @Nullable
    @Override
    public n_2.a_2<InputStream> b(@NonNull FileInfo info, int width, int height, @NonNull l4.h_2 options) {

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
    public n_2.a_2<InputStream> loadInfo(@NonNull FileInfo info, int width, int height, @NonNull l4.h_2 options) {

        return this.delegate.b(info.getUri(), width, height, options);
    }

    public static class Factory implements o_2<FileInfo, InputStream> {

        private Factory() {

        }

        @NonNull
        public static Factory of() {

            return new Factory();
        }

        @NonNull
        @Override
        public n_2<FileInfo, InputStream> d(r_2 multiFactory) {

            // The Uri to InputStream delegate is looked up once, when this factory builds the
            // loader.
            return new FileInfoUriLoader(multiFactory.d(Uri.class, InputStream.class));
        }
    }
}
