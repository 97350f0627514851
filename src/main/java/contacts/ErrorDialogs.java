package contacts;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import app.util2.ActivityHost;

/**
 * The error dialogs the screens share.
 */
public class ErrorDialogs {

    /**
     * The service could not do what the screen asked.
     */
    public static void showServiceError(@NonNull ActivityHost activity) {

        activity.showError(activity.getString(R.string.internal_error_message));
    }
}
