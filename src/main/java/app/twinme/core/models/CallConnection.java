package app.twinme.core.models;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.model.CallCapabilities;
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
    private final boolean audio;
    private final boolean video;
    @Nullable
    private final Image2 avatarId;

    public CallConnection(@NonNull Group contact, @Nullable UUID conversationId) {

        this.id = contact.getId();
        this.name = contact.getName();
        this.applicationId = conversationId;
        this.connectionId = contact.getTwincodeOutboundId();
        this.peerTwincodeOutboundId = contact.getPeerTwincodeOutboundId();
        CallCapabilities capabilities = contact.getCapabilities();
        this.audio = capabilities.hasAudio();
        this.video = capabilities.hasVideo();
        this.avatarId = contact.getAvatarId();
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
     * The peer takes audio calls but no video: the screen shows no local preview.
     */
    public boolean isAudioOnly() {

        return !video;
    }

    /**
     * The peer has answered the invitation (its twincode in the relation is known) and takes calls.
     */
    public boolean isCallable() {

        return peerTwincodeOutboundId != null && audio;
    }

    /**
     * The avatar the peer shows.
     */
    @Nullable
    public Image2 getAvatarId() {

        return avatarId;
    }
}
