package app.glide;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.InputStream;

import org.evroren.twinme.utils.FileInfo;

import r4.n_2;
import r4.o_2;
import r4.r_2;

/**
 * Builds load data whose fetcher reads the file at the requested width and height.
 */
@SuppressWarnings("WeakerAccess")
public class FileInfoFetchLoader implements n_2<FileInfo, InputStream> {

    @NonNull
    private final Context context;

    @SuppressWarnings("WeakerAccess")
    FileInfoFetchLoader(@NonNull Context context) {

        this.context = context;
    }

    @Override
    public boolean a(@NonNull FileInfo info) {

        return acceptsInfo(info);
    }

    @Nullable
    @Override
    public a_2<InputStream> b(@NonNull FileInfo info, int width, int height, @NonNull l4.h_2 options) {

        return buildFetchData(info, width, height, options);
    }

    public boolean acceptsInfo(@NonNull FileInfo info) {

        // Only fetchable infos are accepted.
        return info.isFetchable();
    }

    @Nullable
    public a_2<InputStream> buildFetchData(@NonNull FileInfo info, int width, int height, @NonNull l4.h_2 options) {

        return new n_2.a_2<>(new f5.b_2(info.getUri() + "." + width + "." + height), new FileInfoFetcher(info, this.context, width, height));
    }

    public static class Factory implements o_2<FileInfo, InputStream> {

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
        public n_2<FileInfo, InputStream> d(r_2 multiFactory) {

            // The passed factory is not used; this loader needs only the context.
            return new FileInfoFetchLoader(this.context);
        }
    }
}
