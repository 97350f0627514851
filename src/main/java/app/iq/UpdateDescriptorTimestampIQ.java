/*
 * Carries one timestamp update for a descriptor: which kind of timestamp (READ, DELETE or
 * PEER_DELETE), the descriptor reference and the new value. The nested serializer writes the base
 * IQ fields, a fixed numeric code for the kind, the twincode id, the sequence and the timestamp.
 * Its deserialize reads these back in the same order into a new packet. appendTo and toString
 * render the three fields after the base ones for readable output.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import org.evroren.evroren.ConversationService;
import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;
import serialization.SerializationException;
import serialization.SerializerContext;
import app.util.IQ;

class UpdateDescriptorTimestampIQ extends IQ {

    /**
     * Single shared instance, registered under
     * ConversationSchemas.UPDATE_DESCRIPTOR_TIMESTAMP_SCHEMA_ID with version 1.
     */
    static final UpdateDescriptorTimestampSerializer SERIALIZER = new UpdateDescriptorTimestampSerializer();

    final DescriptorImpl.TimestampType timestampType;
    final ConversationService.DescriptorRef descriptorId;
    final long timestamp;

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

        // Base fields are printed first. Each added field then gets its own line starting with a
        // space, for example " timestamp=42".
        super.appendTo(stringBuilder);

        stringBuilder.append(" timestampType=");
        stringBuilder.append(timestampType);
        stringBuilder.append("\n");

        stringBuilder.append(" descriptorId=");
        stringBuilder.append(descriptorId);
        stringBuilder.append("\n");

        stringBuilder.append(" timestamp=");
        stringBuilder.append(timestamp);
        stringBuilder.append("\n");
    }

    @NonNull
    @Override
    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("UpdateDescriptorTimestampIQ\n");
        appendTo(stringBuilder);

        return stringBuilder.toString();
    }

    /**
     * Builds a packet from explicit values, passing the literal type and action strings to IQ. The
     * private constructor below instead copies an IQ that was already decoded.
     */
    UpdateDescriptorTimestampIQ(@NonNull String id, @NonNull String from, long to, int majorVersion, int minorVersion,
                                @NonNull DescriptorImpl.TimestampType timestampType,
                                @NonNull ConversationService.DescriptorRef descriptorId,
                                long timestamp) {

        super(id, from, to, "conversation", "update-descriptor-timestamp", majorVersion, minorVersion);

        this.timestampType = timestampType;
        this.descriptorId = descriptorId;
        this.timestamp = timestamp;
    }

    /**
     * Used only by deserialize, which has already decoded the base IQ part.
     */
    private UpdateDescriptorTimestampIQ(@NonNull IQ updateDescriptorTimestampIQ,
                                        @NonNull DescriptorImpl.TimestampType timestampType,
                                        @NonNull ConversationService.DescriptorRef descriptorId,
                                        long timestamp) {

        super(updateDescriptorTimestampIQ);

        this.timestampType = timestampType;
        this.descriptorId = descriptorId;
        this.timestamp = timestamp;
    }

    static class UpdateDescriptorTimestampSerializer extends IQ.IQSerializer {

        UpdateDescriptorTimestampSerializer() {

            super(ConversationSchemas.UPDATE_DESCRIPTOR_TIMESTAMP_SCHEMA_ID, 1, UpdateDescriptorTimestampIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource binaryDecoder) throws SerializationException {

            // The base IQ part is decoded first, because serialize writes the super fields before
            // its own.
            final IQ updateDescriptorTimestampIQ = (IQ) super.deserialize(serializerFactory, binaryDecoder);

            final DescriptorImpl.TimestampType timestampType;
            // The mapping is spelled out instead of indexing values(), so the wire codes stay
            // fixed even if the enum constants are reordered. A code of 3 or a negative code ends
            // decoding with SerializationException.
            final int ordinal = binaryDecoder.readEnum();
            switch (ordinal) {
                case 0:
                    timestampType = DescriptorImpl.TimestampType.READ;
                    break;

                case 1:
                    timestampType = DescriptorImpl.TimestampType.DELETE;
                    break;

                case 2:
                    timestampType = DescriptorImpl.TimestampType.PEER_DELETE;
                    break;

                default:
                    throw new SerializationException();
            }

            // Read as UUID, then sequence, then timestamp, the exact order serialize writes them.
            final UUID twincodeOutboundId = binaryDecoder.readUUID();
            final long sequenceId = binaryDecoder.readLong();
            final long timestamp = binaryDecoder.readLong();

            // Only twincodeId and sequence of the reference are on the wire, so the reference is
            // rebuilt from those two with 0 as its first argument.
            return new UpdateDescriptorTimestampIQ(updateDescriptorTimestampIQ, timestampType,
                    new ConversationService.DescriptorRef(0, twincodeOutboundId, sequenceId), timestamp);
        }

        //
        // Override Serializer methods
        //

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(serializerFactory, binaryEncoder, object);

            UpdateDescriptorTimestampIQ updateDescriptorTimestampIQ = (UpdateDescriptorTimestampIQ) object;
            // Must stay the exact inverse of the decoding switch: READ is 0, DELETE is 1,
            // PEER_DELETE is 2. A new constant needs a case in both switches.
            switch (updateDescriptorTimestampIQ.timestampType) {
                case READ:
                    binaryEncoder.writeEnum(0);
                    break;

                case DELETE:
                    binaryEncoder.writeEnum(1);
                    break;

                case PEER_DELETE:
                    binaryEncoder.writeEnum(2);
                    break;

                default:
                    break;
            }
            // The reference is flattened to its twincode id and sequence, followed by the
            // timestamp, matching the read order in deserialize.
            binaryEncoder.writeUUID(updateDescriptorTimestampIQ.descriptorId.twincodeId);
            binaryEncoder.writeLong(updateDescriptorTimestampIQ.descriptorId.sequence);
            binaryEncoder.writeLong(updateDescriptorTimestampIQ.timestamp);
        }
    }
}
