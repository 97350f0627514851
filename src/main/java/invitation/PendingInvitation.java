package invitation;

import androidx.annotation.NonNull;

import java.util.UUID;

import models.Invitation;

/**
 * A row of the invitation codes screen: my invitation with the code the server issued for it and
 * the date (seconds) at which the code expires.
 */
public class PendingInvitation {

    @NonNull
    private final Invitation invitation;
    @NonNull
    private final String code;
    private final long expirationDate;

    public PendingInvitation(@NonNull Invitation invitation, @NonNull String code, long expirationDate) {

        this.invitation = invitation;
        this.code = code;
        this.expirationDate = expirationDate;
    }

    @NonNull
    public UUID getId() {

        return invitation.getId();
    }

    /**
     * What the invitation is known by on the screen: its code.
     */
    @NonNull
    public String getName() {

        return code;
    }

    @NonNull
    public String getCode() {

        return code;
    }

    public long getExpirationDate() {

        return expirationDate;
    }
}
