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
import org.evroren.twinme.ui.ShowContactActivity;

import app.model.Group;
import app.util2.ActivityHost;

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
     * The contact's card.
     */
    public static void showContact(@NonNull Activity activity, @NonNull UUID contactId) {

        Intent intent = new Intent(activity, ShowContactActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
        activity.startActivity(intent);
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

    /**
     * Shows the contact that is the group member with this twincode, when there is one.
     */
    public static void openMember(@NonNull ActivityHost activity, @NonNull UUID memberTwincodeId) {

        activity.getTwinmeContext().getContacts((result, contacts) -> {
            if (contacts == null) {
                return;
            }
            for (Group contact : contacts) {
                if (memberTwincodeId.equals(contact.getPeerTwincodeOutboundId())) {
                    activity.runOnUiThread(() -> showContact(activity, contact.getId()));
                    return;
                }
            }
        });
    }

    /**
     * The profile's twincode is published again with its changes: the user is told the contacts
     * see them.
     */
    public static void navigate(@NonNull Activity activity, @NonNull UUID twincodeId) {

        Toast.makeText(activity, R.string.navigator_profile_published, Toast.LENGTH_SHORT).show();
    }
}
