package core;

import android.app.Service;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.ServiceContext;
import org.evroren.twinme.calls.CallStatus;

import app.model.Contact;
import app.twinme.core.models.CallConnection;

/**
 * Shows the app's notifications; the application creates it for the context. The call
 * notifications keep the call service in the foreground and return the id they are shown under.
 */
public interface NotificationCenter {

    void onPreferencesReset();

    int createIncomingCallNotification(@NonNull Service service, @NonNull CallConnection callInfo, boolean video, boolean videoBell);

    int createIncomingCallNotification(@NonNull Service service, @NonNull Contact contact, boolean video, boolean videoBell);

    int createOutgoingCallNotification(@NonNull Service service, @NonNull CallConnection callInfo, boolean video, boolean videoBell);

    int updateCallNotification(@NonNull Service service, @NonNull CallStatus callStatus, @NonNull CallConnection callInfo, boolean audio,
                               boolean video, boolean videoBell);

    /**
     * Shown while the service starts for a call whose contact is not known yet.
     */
    int createStartNotification(@NonNull Service service, @Nullable PeerConnectionService.NotificationType type);

    void missedCallNotification(@NonNull CallConnection callInfo, boolean video);

    void cancelNotification(int notificationId);

    /**
     * A notification the app keeps (a message, an invitation...) also shows outside the app.
     */
    void show(@NonNull ServiceContext notification);

    boolean isAudioCallVibrate();

    boolean isVideoCallVibrate();
}
