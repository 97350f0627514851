package app.twinme.core.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.model.Group;
import p8.Image2;

/**
 * What a call with a contact needs: the contact, the conversation the call is recorded in, my
 * twincode and the peer's twincode in the relation.
 */
public class CallConnection {

    @NonNull
    private final UUID id;
    @Nullable
    private final String name;
    @Nullable
    private final UUID applicationId;
    @Nullable
    private final UUID connectionId;
    @Nullable
    private final UUID peerTwincodeOutboundId;

    public CallConnection(@NonNull Group contact, @Nullable UUID conversationId) {

        this.id = contact.getId();
        this.name = contact.getName();
        this.applicationId = conversationId;
        this.connectionId = contact.getTwincodeOutboundId();
        this.peerTwincodeOutboundId = contact.getPeerTwincodeOutboundId();
    }

    /**
     * The contact id.
     */
    @NonNull
    public UUID getId() {

        return id;
    }

    @Nullable
    public String getName() {

        return name;
    }

    /**
     * The conversation with the contact.
     */
    @Nullable
    public UUID getApplicationId() {

        return applicationId;
    }

    /**
     * My twincode in the relation.
     */
    @Nullable
    public UUID getConnectionId() {

        return connectionId;
    }

    @Nullable
    public UUID getPeerTwincodeOutboundId() {

        return peerTwincodeOutboundId;
    }

    /**
     * Contacts carry no avatar yet.
     */
    @Nullable
    public Image2 getAvatarId() {

        return null;
    }
}
