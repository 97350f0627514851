package imageloader;

import java.util.List;

/**
 * Told on the main thread of the tags of the requests that are loaded.
 */
public interface ImageLoaderListener<T> {

    void onImageLoaded(List<T> images);
}
