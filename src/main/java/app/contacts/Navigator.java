package app.contacts;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.ui.callActivity.CallActivity;
import org.evroren.twinme.ui.EditProfileActivity;

/**
 * Moves between the screens: the static helpers the screens call.
 */
public final class Navigator {

    private Navigator() {
    }

    /**
     * The profile, to edit.
     */
    public static void openProfile(@NonNull Activity activity, @NonNull UUID profileId) {

        Intent intent = new Intent(activity, EditProfileActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ProfileId", profileId.toString());
        activity.startActivity(intent);
    }

    /**
     * My twincode in a relation is published again: the user is told the peer sees the change.
     */
    public static void showTwincode(@NonNull Activity activity, @NonNull UUID twincodeId) {

        Toast.makeText(activity, R.string.navigator_twincode_updated, Toast.LENGTH_SHORT).show();
    }

    /**
     * The object the screen shows was deleted: the screen closes.
     */
    public static void handleObjectDeleted(@NonNull Activity activity, @NonNull UUID objectId) {

        activity.finish();
    }

    /**
     * Starts an audio call with the contact.
     */
    public static void startCallActivity(@NonNull Activity activity, @NonNull UUID contactId) {

        Intent intent = new Intent(activity, CallActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
        intent.putExtra("org.evroren.device.android.twinme.CallMode", CallStatus.OUTGOING_CALL);
        activity.startActivity(intent);
    }
}
