package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * A twincode shared in a conversation: the twincode of its factory, its inbox, its name and
 * whether it may still be used.
 */
public class TwincodeOutboundImpl extends DescriptorImpl {

    static final UUID SCHEMA_ID = TwincodeDescriptorSchema.SCHEMA_ID;

    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = new DescriptorSerializer(SCHEMA_ID, 1, Type.TWINCODE_DESCRIPTOR,
            TwincodeOutboundImpl.class);

    private final long modificationDate;
    @NonNull
    private final UUID factoryId;
    @NonNull
    private final UUID inboxId;
    @Nullable
    private final String name;
    private final boolean enabled;
    private long publicDate;
    private long privateDate;

    public TwincodeOutboundImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long modificationDate, @Nullable UUID sendTo,
                                @Nullable DescriptorRef peerRef, @NonNull UUID factoryId, @NonNull UUID inboxId, @Nullable String name,
                                boolean enabled) {

        super(descriptorRef, creationTime, 0, sendTo, peerRef);

        this.modificationDate = modificationDate;
        this.factoryId = factoryId;
        this.inboxId = inboxId;
        this.name = name;
        this.enabled = enabled;
    }

    /**
     * A twincode as the peer pushed it: the push names it by the sender's twincode alone.
     */
    TwincodeOutboundImpl(@NonNull UUID id, long creationTime, long modificationDate, @Nullable UUID sendTo, @Nullable DescriptorRef peerRef,
                         @NonNull UUID factoryId, @NonNull UUID inboxId, @Nullable String name, boolean enabled, long publicDate,
                         long privateDate) {

        this(new DescriptorRef(0, id, 0), creationTime, modificationDate, sendTo, peerRef, factoryId, inboxId, name, enabled);

        this.publicDate = publicDate;
        this.privateDate = privateDate;
    }

    @Override
    @NonNull
    public Type getType() {

        return Type.TWINCODE_DESCRIPTOR;
    }

    @NonNull
    public UUID getId() {

        return getTwincodeOutboundId();
    }

    public long getModificationDate() {

        return modificationDate;
    }

    @NonNull
    public UUID getFactoryId() {

        return factoryId;
    }

    @NonNull
    public UUID getInboxId() {

        return inboxId;
    }

    @Nullable
    public String getName() {

        return name;
    }

    public boolean isEnabled() {

        return enabled;
    }

    public long getPublicDate() {

        return publicDate;
    }

    public long getPrivateDate() {

        return privateDate;
    }

    @Override
    public void writeDetails(@NonNull BinaryWriter writer) {

        writer.writeLong(modificationDate);
        writer.writeUUID(factoryId);
        writer.writeUUID(inboxId);
        writer.writeOptionalString(name);
        writer.writeBoolean(enabled);
    }
}
