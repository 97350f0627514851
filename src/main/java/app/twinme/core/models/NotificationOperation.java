package app.twinme.core.models;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.evroren.PeerConnectionService;

/**
 * A call announced to this device before the call service runs: its session and kind.
 */
public class NotificationOperation {

    @NonNull
    private final UUID peerConnectionId;
    @NonNull
    private final PeerConnectionService.NotificationType type;

    public NotificationOperation(@NonNull UUID peerConnectionId, @NonNull PeerConnectionService.NotificationType type) {

        this.peerConnectionId = peerConnectionId;
        this.type = type;
    }

    @NonNull
    public UUID getPeerConnectionId() {

        return peerConnectionId;
    }

    @NonNull
    public PeerConnectionService.NotificationType getType() {

        return type;
    }
}
