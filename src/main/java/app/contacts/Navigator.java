package app.contacts;

import android.app.Activity;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.device.android.twinme.R;

/**
 * Where the screens go next.
 */
public class Navigator {

    /**
     * The profile's twincode is published again with its changes: the user is told the contacts
     * see them.
     */
    public static void navigate(@NonNull Activity activity, @NonNull UUID twincodeId) {

        Toast.makeText(activity, R.string.navigator_profile_published, Toast.LENGTH_SHORT).show();
    }
}
