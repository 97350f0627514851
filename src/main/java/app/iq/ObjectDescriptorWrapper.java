/*
 * Carries one DescriptorImpl inside a BinaryPacketIQ and converts it to and from bytes through the
 * nested serializer. On the way out, the base serializer writes its part first. The nested
 * serializer then adds the descriptor's common fields, the descriptor's own details and the copy
 * flag. On the way in, deserialize reads the id and the same common fields, then uses the embedded
 * schema id and version to build a file, clear or plain object descriptor. PushObjectTask builds
 * wrappers with the static version 5 serializer for peers at 2.12 or later.
 */
package app.iq;

import androidx.annotation.NonNull;

import serialization.SerializerContext;
import serialization.SerializationException;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.StreamSource;

/**
 * {@link BinaryPacketIQ} wrapping an object descriptor: a message, or a file whose bytes follow in
 * chunks.
 */
class ObjectDescriptorWrapper extends BinaryPacketIQ {

    /**
     * Set once by the constructor. serialize reads its fields, and deserialize fills it with a
     * FileDescriptorImpl, ClearDescriptorImpl or ObjectDescriptorImpl depending on the embedded
     * schema.
     */
    @NonNull
    final DescriptorImpl objectDescriptor;

    //
    // Override Object methods
    //

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    /**
     * appendTo adds nothing here, so this always returns an empty string.
     */
    @Override
    @NonNull
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    //
    // Package specific Methods
    //

    @NonNull
    static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        // Each call builds a new serializer bound to the given schema id and version; the static
        // field below keeps the version 5 one.
        return new ObjectDescriptorWrapperSerializer(schemaId, schemaVersion);
    }

    /**
     * The id goes to the base packet; PushObjectTask passes the send timestamp as this id.
     */
    ObjectDescriptorWrapper(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long id, @NonNull DescriptorImpl objectDescriptor) {

        super(serializer, id);

        this.objectDescriptor = objectDescriptor;
    }

    //
    // Package specific static Attributes
    //

    static final UUID SCHEMA_ID = UUID.fromString("26e3a3bd-7db0-4fc5-9857-bbdb2032960e");

    static final int SCHEMA_VERSION_5 = 5;

    /**
     * Shared instance used when building wrappers to send; deserialize passes itself as the
     * serializer of each wrapper it returns.
     */
    @NonNull
    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = ObjectDescriptorWrapper.createSerializer(ObjectDescriptorWrapper.SCHEMA_ID, ObjectDescriptorWrapper.SCHEMA_VERSION_5);

    static class ObjectDescriptorWrapperSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ObjectDescriptorWrapperSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ObjectDescriptorWrapper.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) throws SerializationException {

            // The id comes first, then the common fields in the order serialize writes them after
            // the base part.
            final long id = streamSource.readLong();
            final UUID twincodeId = streamSource.readUUID();
            final long timestamp = streamSource.readLong();
            final UUID sendTo = streamSource.readOptionalUUID();
            // Matches the tag that serialize writes: 0 for no reference, or 1 followed by a
            // twincode id and a sequence.
            final ConversationService.DescriptorRef replyTo = DescriptorImpl.DescriptorRefSerializer.read(streamSource);
            final long sequenceId = streamSource.readLong();
            // Read on every path to keep the stream aligned, but only the plain object descriptor
            // keeps it; serialize writes 0 here for other kinds.
            final long resetTime = streamSource.readLong();
            final long sentSequence = streamSource.readLong();

            // These two values decide how the remaining bytes are parsed, checked in the order
            // file, clear, plain object.
            final UUID schemaId = streamSource.readUUID();
            final int schemaVersion = streamSource.readInt();

            // A file's details come under the file schema, version 1.
            if (FileDescriptorImpl.SCHEMA_ID.equals(schemaId) && schemaVersion == 1) {
                // The reference gets 0 as its first value plus the sender's twincode id and
                // sequence id. readFields consumes the file details, and the trailing copy flag is
                // read afterwards.
                final FileDescriptorImpl fileDescriptor = FileDescriptorImpl.readFields(new ConversationService.DescriptorRef(0, twincodeId, sequenceId),
                        timestamp, sentSequence, sendTo, replyTo, false, streamSource);
                fileDescriptor.setCopyAllowed(streamSource.readBoolean());
                return new ObjectDescriptorWrapper(this, id, fileDescriptor);
            }

            // A reset for both sides has no field of its own.
            if (ClearDescriptorImpl.SCHEMA_ID.equals(schemaId) && schemaVersion == 1) {
                // The trailing copy flag is consumed and dropped so reading ends where serialize
                // stopped. The clear descriptor keeps no recipient, reply reference or reset time.
                streamSource.readBoolean();
                return new ObjectDescriptorWrapper(this, id, new ClearDescriptorImpl(new ConversationService.DescriptorRef(0, twincodeId, sequenceId),
                        timestamp, sentSequence));
            }

            // The embedded descriptor schema must be ObjectDescriptorSchema.SCHEMA_ID at version 1.
            // Anything else aborts decoding with SerializationException.
            if (!ObjectDescriptorSchema.SCHEMA_ID.equals(schemaId) || schemaVersion != 1) {
                throw new SerializationException();
            }
            // For the plain object schema, only the content string and the copy flag follow.
            final String content = streamSource.readString();
            final boolean copyAllowed = streamSource.readBoolean();

            ObjectDescriptorImpl objectDescriptor = new ObjectDescriptorImpl(twincodeId, timestamp,
                    sentSequence, sendTo, replyTo, content, copyAllowed, sequenceId, resetTime);

            return new ObjectDescriptorWrapper(this, id, objectDescriptor);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            // The base part is written before the descriptor fields, which is why deserialize
            // reads the id first.
            super.serialize(serializationContext, binaryWriter, object);

            final ObjectDescriptorWrapper descriptorWrapper = (ObjectDescriptorWrapper) object;
            DescriptorImpl descriptorImpl = descriptorWrapper.objectDescriptor;

            // Fields after the id are written as twincode id, timestamp, recipient, reply reference,
            // sequence id, reset time and sent sequence, then the details and the copy flag.
            binaryWriter.writeUUID(descriptorImpl.getTwincodeOutboundId());
            binaryWriter.writeLong(descriptorImpl.getCreatedTimestamp());
            binaryWriter.writeOptionalUUID(descriptorImpl.getSendTo());

            final ConversationService.DescriptorRef replyTo = descriptorImpl.getReplyTo();
            if (replyTo == null) {
                binaryWriter.writeEnum(0);
            } else {
                binaryWriter.writeEnum(1);
                binaryWriter.writeUUID(replyTo.twincodeId);
                binaryWriter.writeLong(replyTo.sequence);
            }

            binaryWriter.writeLong(descriptorImpl.getSequenceId());
            // Only ObjectDescriptorImpl has a reset time; any other kind writes 0 so the field
            // layout stays the same for every descriptor.
            binaryWriter.writeLong(descriptorImpl instanceof ObjectDescriptorImpl ? ((ObjectDescriptorImpl) descriptorImpl).getResetTime() : 0);
            binaryWriter.writeLong(descriptorImpl.getSentSequence());

            // Each descriptor kind writes its own details here, and deserialize reads a schema id
            // and version at this point to choose the parsing branch.
            descriptorImpl.writeDetails(binaryWriter);

            // The copy flag comes last for every kind, so each deserialize branch reads one final
            // boolean.
            binaryWriter.writeBoolean(descriptorImpl.isCopyAllowed());
        }
    }
}
