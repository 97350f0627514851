package media;

import android.content.ContentUris;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.twinme.utils.MediaMetaData;

/**
 * One track of the device's music library: its content Uri, as a string, and its metadata. The
 * streaming audio screen fills the metadata with the title in name, the file path in path and the
 * artist and album in their own fields.
 */
public class AudioItem {

    @NonNull
    private final String uri;
    @NonNull
    private final MediaMetaData metaData;

    public AudioItem(@NonNull String uri, @NonNull MediaMetaData metaData) {

        this.uri = uri;
        this.metaData = metaData;
    }

    @NonNull
    public String getUri() {

        return uri;
    }

    @NonNull
    public MediaMetaData getMetaData() {

        return metaData;
    }

    /**
     * @return the media store id that ends the content Uri, or -1 when the Uri ends otherwise.
     */
    public long getId() {

        try {
            return ContentUris.parseId(Uri.parse(uri));

        } catch (RuntimeException exception) {

            return -1;
        }
    }

    /**
     * @param keyword a lower case text.
     * @return true when the title, the artist or the album contains the keyword, whatever its case.
     */
    public boolean matches(@NonNull String keyword) {

        return contains(metaData.name, keyword) || contains(metaData.artist, keyword) || contains(metaData.album, keyword);
    }

    private static boolean contains(@Nullable String text, @NonNull String keyword) {

        return text != null && text.toLowerCase().contains(keyword);
    }

    @Override
    public boolean equals(Object object) {

        return object instanceof AudioItem && uri.equals(((AudioItem) object).uri);
    }

    @Override
    public int hashCode() {

        return uri.hashCode();
    }
}
