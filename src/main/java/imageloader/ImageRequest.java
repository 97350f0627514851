package imageloader;

import android.graphics.Bitmap;
import android.graphics.Movie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.ConversationService;

/**
 * The image of a descriptor to load: its thumbnail when the size is negative, the whole image when
 * it is 0, or the image scaled down to fit the size. Once loaded it holds the image's path, the
 * bitmap and, for an animated image, the movie.
 */
public class ImageRequest<T> {

    @NonNull
    final T tag;
    @NonNull
    final ConversationService.DescriptorRef descriptorId;
    final int maxWidth;
    final int maxHeight;
    @Nullable
    String imagePath;
    @Nullable
    Bitmap bitmap;
    @Nullable
    Movie movie;

    public ImageRequest(@NonNull T tag, @NonNull ConversationService.DescriptorRef descriptorId, int maxWidth, int maxHeight) {

        this.tag = tag;
        this.descriptorId = descriptorId;
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight;
    }

    @Nullable
    public String getImagePath() {

        return imagePath;
    }

    @Nullable
    public Bitmap getBitmap() {

        return bitmap;
    }

    public boolean isAnimated() {

        return movie != null;
    }

    @Nullable
    public Movie getMovie() {

        return movie;
    }
}
