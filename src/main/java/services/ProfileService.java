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
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeBaseActivity;

/**
 * Presenter of the profile creation: the identity presenter creates the profile, publishes its
 * twincode and stores the picked avatar with it, then the screen is told.
 */
public class ProfileService {

    public interface ProfileObserver extends ImageLoader.Listener {

        void onProfileCreated(Profile profile);

        default void onProfileUpdate(ContactInfo contactInfo) {
        }
    }

    @NonNull
    private final IdentityService identityService;

    public ProfileService(@NonNull TwinmeBaseActivity activity, @NonNull AppState appState, @NonNull ProfileObserver observer) {

        identityService = new IdentityService(activity, activity.getTwinmeContext(), new IdentityService.IdentityObserver() {

            @Override
            public void onCreateProfile(@NonNull Profile profile) {

                observer.onProfileCreated(profile);
            }

            @Override
            public void showErrorMessage(CopyResult errorCode) {

                observer.showErrorMessage(errorCode);
            }
        });
    }

    /**
     * Creates the profile named name (defaultName when it is empty) with the description and the
     * avatar picked in avatarFile.
     */
    public void createProfile(@NonNull String defaultName, @NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        identityService.createProfile(name.trim().isEmpty() ? defaultName : name.trim(), description, avatar, avatarFile);
    }

    public void dispose() {

        identityService.dispose();
    }
}
