package app.contacts;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.ContactInfo;
import org.evroren.twinme.ui.TwinmeBaseActivity;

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
}
