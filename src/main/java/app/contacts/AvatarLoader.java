package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.ImageService;

import app.model.ContactInfo;
import app.model.Profile;

/**
 * Loads the avatar of a profile for one view, from the context's image service, and hands it to
 * the view on the UI thread; after dispose nothing more is handed.
 */
public class AvatarLoader {

    /**
     * What the view that shows a profile is told.
     */
    public interface AvatarLoadListener {

        void onAvatarLoaded(@Nullable Bitmap bitmap);

        void onProfileLoaded(@NonNull ContactInfo profileContact, @Nullable Bitmap avatar);

        void onProfileUpdated(@NonNull Profile profile);
    }

    @NonNull
    private final Activity activity;
    @NonNull
    private final core.AvatarLoader context;
    @Nullable
    private AvatarLoadListener listener;

    public AvatarLoader(@NonNull Activity activity, @NonNull core.AvatarLoader context, @NonNull AvatarLoadListener listener) {

        this.activity = activity;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Loads the profile's avatar: the callback, or the listener's onAvatarLoaded when there is no
     * callback, gets it, or null when the profile has none.
     */
    public void load(@NonNull Profile profile, @Nullable core.AvatarLoader.AvatarCallback callback) {

        if (profile.getAvatarId() == null) {
            deliver(null, callback);
            return;
        }
        context.getImageService().loadImage(profile.getAvatarId(), ImageService.Kind.THUMBNAIL, (result, image) -> deliver(image, callback));
    }

    public void dispose() {

        listener = null;
    }

    private void deliver(@Nullable Bitmap image, @Nullable core.AvatarLoader.AvatarCallback callback) {

        activity.runOnUiThread(() -> {
            AvatarLoadListener listener = this.listener;
            if (listener == null) {
                return;
            }
            if (callback != null) {
                callback.accept(image);
            } else {
                listener.onAvatarLoaded(image);
            }
        });
    }
}
