package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;

import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * A member of a group: the group and the member's twincode. It stands in the group's lists as an
 * originator named by its twincode.
 */
public class PeerInfo implements Contact {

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

    @NonNull
    @Override
    public UUID getId() {

        return twincode.getId();
    }

    @NonNull
    @Override
    public List<AttributeNameValue> getAttributes() {

        return twincode.getAttributes();
    }

    /**
     * The member's twincode in the group.
     */
    @NonNull
    public UUID getTwincodeId() {

        return twincode.getId();
    }

    @Nullable
    @Override
    public String getName() {

        return twincode.getName();
    }

    @Nullable
    public Image2 getAvatarId() {

        return twincode.getAvatarId();
    }

    /**
     * The member's group still stands.
     */
    public boolean isActive() {

        return !(subject instanceof Group2) || !((Group2) subject).isDeleted();
    }

    /**
     * What the member belongs to: the group.
     */
    @NonNull
    public Contact getContact() {

        return subject;
    }
}
