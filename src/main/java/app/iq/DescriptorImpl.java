/*
 * Base of every descriptor kind, holding the shared fields and the binary format they travel in. A
 * subclass adds its own fields through writeDetails, and readDescriptor reads them back by type to
 * build the matching subclass. DescriptorSerializer frames a descriptor as header, shared fields,
 * reply ref, copy flag, then details; its deserialize follows the same order before calling
 * readDescriptor. A descriptor read from the wire carries local id 0 until setDescriptorId gives
 * it the id it is stored under.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;
import serialization.SerializationException;
import serialization.SerializerContext;

/**
 * The fields that every descriptor shares: its ref, its creation time, who it is sent to and what
 * it replies to, and the times of its push, of the peer's answer and of its reading.
 */
public abstract class DescriptorImpl implements Descriptor {

    /**
     * Not final because setDescriptorId swaps it for a copy with a new local id; the twincode id
     * and sequence stay.
     */
    @NonNull
    private DescriptorRef descriptorRef;
    private long creationTime;
    private final long sentSequence;
    @Nullable
    private final UUID sendTo;
    @Nullable
    private final DescriptorRef replyTo;
    private long pushTime;
    private long responseTime;
    private long readTime;
    /**
     * A linked descriptor set from outside; DescriptorSerializer does not write it.
     */
    @Nullable
    private Descriptor ref;

    DescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo) {

        this.descriptorRef = descriptorRef;
        this.creationTime = creationTime;
        this.sentSequence = sentSequence;
        this.sendTo = sendTo;
        this.replyTo = replyTo;
    }

    //
    // Implement Descriptor methods
    //

    @Override
    @NonNull
    public DescriptorRef getDescriptorId() {

        return descriptorRef;
    }

    @Override
    @NonNull
    public UUID getTwincodeOutboundId() {

        // The sender's twincode id and the sequence come straight from the ref, so they change
        // only with it.
        return descriptorRef.twincodeId;
    }

    @Override
    public long getSequenceId() {

        return descriptorRef.sequence;
    }

    @Override
    public long getCreatedTimestamp() {

        return creationTime;
    }

    //
    // Public methods
    //

    /**
     * Gives the descriptor the local id under which it is stored.
     */
    public void setDescriptorId(long id) {

        // The ref is rebuilt, not changed, keeping its twincode id and sequence: a ref read as (0,
        // T, 7) becomes (42, T, 7) after setDescriptorId(42).
        descriptorRef = new DescriptorRef(id, descriptorRef.twincodeId, descriptorRef.sequence);
    }

    public void setCreationTime(long creationTime) {

        this.creationTime = creationTime;
    }

    public long getSentSequence() {

        return sentSequence;
    }

    @Nullable
    public UUID getSendTo() {

        return sendTo;
    }

    @Nullable
    public DescriptorRef getReplyTo() {

        return replyTo;
    }

    @Override
    @Nullable
    public Descriptor getRef() {

        return ref;
    }

    public void setRef(@Nullable Descriptor ref) {

        this.ref = ref;
    }

    /**
     * Only a message has content.
     */
    @Nullable
    public String getContent() {

        return null;
    }

    /**
     * Only a message may forbid or allow the peer to copy it.
     */
    public boolean isCopyAllowed() {

        // FileDescriptorImpl overrides this with its stored flag. DescriptorSerializer writes
        // whatever the subclass returns, and readDescriptor passes the flag only to object and
        // file descriptors.
        return false;
    }

    public long getPushTime() {

        return pushTime;
    }

    public void setPushTime(long pushTime) {

        this.pushTime = pushTime;
    }

    public long getResponseTime() {

        return responseTime;
    }

    public void setResponseTime(long responseTime) {

        this.responseTime = responseTime;
    }

    public long getReadTime() {

        return readTime;
    }

    public void setReadTime(long readTime) {

        this.readTime = readTime;
    }

    /**
     * Writes what is proper to the kind of descriptor; readDescriptor reads it back.
     */
    public abstract void writeDetails(@NonNull BinaryWriter writer);

    /**
     * Rebuilds a descriptor from the shared fields and the details that writeDetails wrote; null
     * for a type that is not kept this way.
     */
    @Nullable
    public static DescriptorImpl readDescriptor(@NonNull Type type, @NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence,
                                                @Nullable UUID sendTo, @Nullable DescriptorRef replyTo, boolean copyAllowed,
                                                @NonNull StreamSource source) {

        // Each case reads the details in the order its writeDetails writes them. The object, clear
        // and file cases first check a schema id and version 1 and give null on any other, which
        // DescriptorSerializer turns into SerializationException.
        switch (type) {
            case OBJECT_DESCRIPTOR:
                if (!ObjectDescriptorSchema.SCHEMA_ID.equals(source.readUUID()) || source.readInt() != 1) {
                    return null;
                }
                return new ObjectDescriptorImpl(descriptorRef, creationTime, sentSequence, sendTo, replyTo, source.readString(), copyAllowed);

            case GEOLOCATION_DESCRIPTOR:
                return new GeolocationImpl(descriptorRef, creationTime, sentSequence, source.readDouble(), source.readDouble(),
                        source.readDouble(), source.readDouble(), source.readDouble());

            case TWINCODE_DESCRIPTOR:
                return new TwincodeOutboundImpl(descriptorRef, creationTime, source.readLong(), sendTo, replyTo, source.readUUID(),
                        source.readUUID(), source.readOptionalString(), source.readBoolean());

            case INVITATION_DESCRIPTOR:
                return new InvitationDescriptor(descriptorRef, creationTime, sentSequence, sendTo, replyTo, source.readUUID(), source.readOptionalString());

            case IMAGE_DESCRIPTOR:
            case VIDEO_DESCRIPTOR:
            case NAMED_FILE_DESCRIPTOR:
            case AUDIO_DESCRIPTOR:
                // All four file kinds go through one reader, which builds the subclass named by
                // the kind stored in the details.
                return FileDescriptorImpl.read(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, source);

            case CALL_DESCRIPTOR:
                return new CallDescriptorImpl(descriptorRef, creationTime, sentSequence, sendTo, replyTo, source.readBoolean(),
                        source.readLong(), source.readInt());

            case CLEAR_DESCRIPTOR:
                if (!ClearDescriptorImpl.SCHEMA_ID.equals(source.readUUID()) || source.readInt() != 1) {
                    return null;
                }
                return new ClearDescriptorImpl(descriptorRef, creationTime, sentSequence);
        }
        // A type with no case here gives null.
        return null;
    }

    /**
     * What happened to a descriptor at a given time.
     */
    public enum TimestampType {
        READ,
        DELETE,
        PEER_DELETE
    }

    /**
     * Writes a descriptor nested in a legacy IQ: its schema id and version, the shared fields and
     * its details; reads it back as a descriptor of the given type.
     */
    static class DescriptorSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        @NonNull
        private final Type type;

        DescriptorSerializer(@NonNull UUID schemaId, int version, @NonNull Type type, @NonNull Class<?> clazz) {

            super(schemaId, version, clazz);

            this.type = type;
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext, @NonNull BinaryWriter writer, @NonNull Object object) {

            DescriptorImpl descriptor = (DescriptorImpl) object;
            // The header and the shared fields come first, in the order deserialize reads them.
            writer.writeUUID(schemaId);
            writer.writeInt(version);
            // Only the ref's twincode id and sequence are sent; the local id stays on this device.
            writer.writeUUID(descriptor.getTwincodeOutboundId());
            writer.writeLong(descriptor.getSequenceId());
            writer.writeLong(descriptor.getCreatedTimestamp());
            writer.writeLong(descriptor.getSentSequence());
            writer.writeOptionalUUID(descriptor.getSendTo());
            DescriptorRef replyTo = descriptor.getReplyTo();
            // The reply ref is a 0 flag alone when absent, or a 1 flag followed by its twincode id
            // and sequence, which DescriptorRefSerializer reads back.
            if (replyTo == null) {
                writer.writeEnum(0);
            } else {
                writer.writeEnum(1);
                writer.writeUUID(replyTo.twincodeId);
                writer.writeLong(replyTo.sequence);
            }
            writer.writeBoolean(descriptor.isCopyAllowed());
            // The subclass's details come last, so readDescriptor finds them right after the copy
            // flag.
            descriptor.writeDetails(writer);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext serializerContext, @NonNull StreamSource source) throws SerializationException {

            // Reads nothing of the schema id and version that serialize writes first; the stream
            // is taken to start at the twincode id.
            UUID twincodeId = source.readUUID();
            // The local id is 0 until setDescriptorId is called.
            DescriptorRef descriptorRef = new DescriptorRef(0, twincodeId, source.readLong());
            long creationTime = source.readLong();
            long sentSequence = source.readLong();
            UUID sendTo = source.readOptionalUUID();
            DescriptorRef replyTo = DescriptorRefSerializer.read(source);
            boolean copyAllowed = source.readBoolean();
            // The type comes from this serializer, fixed when it was built, not from the stream.
            DescriptorImpl descriptor = readDescriptor(type, descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, source);
            if (descriptor == null) {
                throw new SerializationException();
            }
            return descriptor;
        }
    }

    /**
     * An optional ref on the wire: a 0 flag alone, or a 1 flag, the twincode id and the sequence.
     */
    static class DescriptorRefSerializer {

        @Nullable
        static DescriptorRef read(@NonNull StreamSource source) {

            if (source.readEnum() == 0) {
                return null;
            }
            UUID twincodeId = source.readUUID();
            return new DescriptorRef(0, twincodeId, source.readLong());
        }
    }
}
