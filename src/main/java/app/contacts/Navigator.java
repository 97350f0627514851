package app.contacts;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.ui.callActivity.CallActivity;

/**
 * Opens the screens that several screens lead to, with the extras those screens read.
 */
public final class Navigator {

    private Navigator() {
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
