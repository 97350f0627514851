package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * A member of a group: the group and the member's twincode.
 */
public class PeerInfo {

    @NonNull
    private final Contact subject;
    @NonNull
    private final TwincodeOutbound twincode;

    public PeerInfo(@NonNull Contact subject, @NonNull TwincodeOutbound twincode) {

        this.subject = subject;
        this.twincode = twincode;
    }

    @NonNull
    public Contact getSubject() {

        return subject;
    }

    /**
     * The member's twincode, made by the member's factory for the group.
     */
    @NonNull
    public UUID getFactoryId() {

        return twincode.getId();
    }

    /**
     * The member's twincode in the group.
     */
    @NonNull
    public UUID getTwincodeId() {

        return twincode.getId();
    }

    @Nullable
    public String getName() {

        return twincode.getName();
    }

    @Nullable
    public Image2 getAvatarId() {

        return twincode.getAvatarId();
    }

    /**
     * What the member belongs to: the group.
     */
    @NonNull
    public Contact getContact() {

        return subject;
    }
}
