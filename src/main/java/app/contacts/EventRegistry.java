package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.mainActivity.ProfileHeaderFragment;

import app.model.ContactInfo;
import app.model.Profile;
import core.AvatarLoader;
import core.BaseApplication;

/**
 * What screens do on the presenters' common events.
 */
public class EventRegistry {

    /**
     * The presenter is registered with the services and ready: the screen's progress ends.
     */
    public static void registerEvents(@NonNull TwinmeBaseActivity activity) {

        activity.hideProgress();
    }

    /**
     * The space's avatar changed: the screen shows the space again.
     */
    public static void updateContactAvatar(@NonNull TwinmeBaseActivity activity, @NonNull ContactInfo contactInfo, @Nullable Bitmap avatar) {

        activity.onContactInfoUpdated(contactInfo);
    }

    /**
     * The header is registered with the context and ready: its progress ends, and each profile
     * created until it is destroyed becomes the current one, which the header shows.
     */
    public static void register(@NonNull ProfileHeaderFragment fragment) {

        fragment.hideProgress();
        final AvatarLoader context = BaseApplication.getTwinmeContext(fragment.getContext());
        if (context == null) {
            return;
        }
        final Handler handler = new Handler(Looper.getMainLooper());
        final AvatarLoader.Observer observer = new AvatarLoader.DefaultObserver() {

            @Override
            public void onCreateProfile(long requestId, @NonNull Profile profile) {

                context.setCurrentProfile(profile);
                handler.post(() -> fragment.onProfileUpdated(profile));
            }
        };
        context.addObserver(observer);
        fragment.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) {
                context.removeObserver(observer);
            }
        });
    }

    /**
     * The profile the screen edits is not stored: there is nothing to edit and the screen closes.
     */
    public static void handleRegistrationRequired(@NonNull Activity activity) {

        activity.finish();
    }

    /**
     * The presenter's operation failed: the screen's progress ends and the screen stays.
     */
    public static void onError(@NonNull TwinmeBaseActivity activity) {

        activity.hideProgress();
    }

    /**
     * The space the screen belongs to: the screen shows it.
     */
    public static void showContactInfo(@NonNull TwinmeBaseActivity activity, @NonNull ContactInfo contactInfo, @Nullable Bitmap avatar) {

        activity.onContactInfoUpdated(contactInfo);
    }
}
