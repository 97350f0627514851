/*
 * Describes an invitation as a descriptor of type INVITATION_DESCRIPTOR, holding the group's
 * twincode id and an optional name. sendTo and replyTo pass straight to DescriptorImpl.
 * writeDetails writes the twincode id and then the name. The serializer registers the class under
 * a public schema id, version 1.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * An invitation to join a group, sent in a conversation: the group's twincode and its name.
 */
public class InvitationDescriptor extends DescriptorImpl implements org.evroren.evroren.DescriptorService.InvitationDescriptor {

    public static final UUID SCHEMA_ID = UUID.fromString("2e6c8b35-7f09-4d1a-95e3-c4a1b8d07f52");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new DescriptorSerializer(SCHEMA_ID, 1, Type.INVITATION_DESCRIPTOR,
            InvitationDescriptor.class);

    @NonNull
    private final UUID groupTwincodeId;
    @Nullable
    private final String name;

    /**
     * groupTwincodeId must not be null, since writeDetails writes it with writeUUID; name may be
     * null.
     */
    public InvitationDescriptor(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                         @Nullable DescriptorRef replyTo, @NonNull UUID groupTwincodeId, @Nullable String name) {

        super(descriptorRef, creationTime, sentSequence, sendTo, replyTo);

        this.groupTwincodeId = groupTwincodeId;
        this.name = name;
    }

    /**
     * The group that the invitation asks to join.
     */
    @NonNull
    public UUID getGroupTwincodeId() {

        return groupTwincodeId;
    }

    /**
     * The group's name, as the inviter wrote it.
     */
    @Nullable
    public String getName() {

        return name;
    }

    @Override
    @NonNull
    public Type getType() {

        return Type.INVITATION_DESCRIPTOR;
    }

    @Override
    public void writeDetails(@NonNull BinaryWriter writer) {

        writer.writeUUID(groupTwincodeId);
        // writeOptionalString takes a null name, so an invitation without a name is still written;
        // the id always comes before the name.
        writer.writeOptionalString(name);
    }
}
