package app.contacts;

import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.twinme.ui.ShowContactActivity;

import app.model.Group;
import app.util2.ActivityHost;

/**
 * Opens the screens that presenters' callbacks lead to.
 */
public class Navigator {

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
                    activity.runOnUiThread(() -> {
                        Intent intent = new Intent(activity, ShowContactActivity.class);
                        intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
                        activity.startActivity(intent);
                    });
                    return;
                }
            }
        });
    }
}
