package services;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import org.evroren.evroren.BaseService.CopyResult;

import app.contacts.IdentityService;
import app.contacts.ImageLoader;
import app.model.ContactInfo;
import app.model.Profile;
import core.AvatarLoader;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeBaseActivity;

/**
 * Presenter of the profile creation: the context creates the profile and publishes its twincode,
 * then the picked avatar is stored with it and the screen is told.
 */
public class ProfileService extends ImageLoader {
    private static final String LOG_TAG = "ProfileService";

    private static final int CREATE_PROFILE = 1;

    public interface ProfileObserver extends ImageLoader.Listener {

        void onProfileCreated(Profile profile);

        default void onProfileUpdate(ContactInfo contactInfo) {
        }
    }

    @Nullable
    private Bitmap avatar;
    @Nullable
    private File avatarFile;

    public ProfileService(@NonNull TwinmeBaseActivity activity, @NonNull AppState appState, @NonNull ProfileObserver observer) {

        super(LOG_TAG, activity, activity.getTwinmeContext(), observer);

        loaderObserver = new ImageObserver() {

            @Override
            public void onCreateProfile(long requestId, @NonNull Profile profile) {

                if (finishRequest(requestId) != null) {
                    onProfileCreated(profile);
                }
            }
        };
        avatarLoader.addObserver(loaderObserver);
    }

    /**
     * Creates the profile named name (defaultName when it is empty) with the description and the
     * avatar picked in avatarFile.
     */
    public void createProfile(@NonNull String defaultName, @NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        this.avatar = avatar;
        this.avatarFile = avatarFile;
        final String profileName = name.trim().isEmpty() ? defaultName : name.trim();
        avatarLoader.createProfile(newOperation(CREATE_PROFILE), profileName, description);
    }

    private void onProfileCreated(@NonNull Profile profile) {

        if (avatar == null) {
            notifyCreated(profile);
            return;
        }
        IdentityService.saveProfile(avatarLoader, profile, profile.getName() == null ? "" : profile.getName(), profile.getDescription(), avatar, avatarFile, (result, saved) -> {
            if (saved == null) {
                onOperationError(CREATE_PROFILE, result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, null);
                return;
            }
            notifyCreated(saved);
        });
    }

    private void notifyCreated(@NonNull Profile profile) {

        runOnUi(() -> {
            if (listener instanceof ProfileObserver) {
                ((ProfileObserver) listener).onProfileCreated(profile);
            }
        });
    }
}
