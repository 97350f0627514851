/*
 * Carries one action on a descriptor (read, delete or peer delete) and the time it happened, as a
 * binary packet IQ. The nested serializer turns the packet into bytes and back. After the request
 * id come the sender's twincode id and sequence, the action as an enum code, then the timestamp.
 * Only those two parts of the sender reference travel, so a decoded reference always has 0 as its
 * first constructor value. SERIALIZER holds the shared version 2 instance.
 */
package app.iq;

import serialization.SerializationException;
import serialization.SerializerContext;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;

/**
 * IQ to act on the descriptor represented by the serialized DescriptorRef.
 * <p>
 * Schema ID: b814c454-299b-48c0-aa40-19afa72ccef8
 */
class DescriptorActionIQ extends BinaryPacketIQ {

    /**
     * Only twincodeId and sequence of this reference are written, so any other part of it does not
     * survive serialize and deserialize.
     */
    final DescriptorRef sender;
    final DescriptorImpl.TimestampType action;
    final long timestamp;

    DescriptorActionIQ(BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, DescriptorRef sender, DescriptorImpl.TimestampType action, long timestamp) {
        super(serializer, requestId);

        this.sender = sender;
        this.action = action;
        this.timestamp = timestamp;
    }

    @Override
    protected void appendTo(StringBuilder stringBuilder) {
    }

    @Override
    public String toString() {
        return "";
    }

    //
    // Inner Classes
    //

    static class DescriptorActionIQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        DescriptorActionIQSerializer(UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, DescriptorActionIQ.class);
        }

        @Override
        public Object deserialize(SerializerContext encoderDecoder, StreamSource binaryDecoder) throws SerializationException {

            // Read order must match the write order in serialize: request id, sender twincode id,
            // sender sequence, action code, timestamp.
            final long requestId = binaryDecoder.readLong();
            final UUID subjectId = binaryDecoder.readUUID();
            final long subjectSequenceId = binaryDecoder.readLong();
            // The first value is fixed at 0 because the wire carries no field for it.
            final DescriptorRef sender = new DescriptorRef(0, subjectId, subjectSequenceId);

            final DescriptorImpl.TimestampType action;
            // The wire codes are 0 for READ, 1 for DELETE and 2 for PEER_DELETE. Any other value
            // throws SerializationException instead of mapping to an action.
            switch (binaryDecoder.readEnum()) {
                case 0:
                    action = DescriptorImpl.TimestampType.READ;
                    break;

                case 1:
                    action = DescriptorImpl.TimestampType.DELETE;
                    break;

                case 2:
                    action = DescriptorImpl.TimestampType.PEER_DELETE;
                    break;

                default:
                    throw new SerializationException();
            }

            final long timestamp = binaryDecoder.readLong();
            return new DescriptorActionIQ(this, requestId, sender, action, timestamp);
        }

        @Override
        public void serialize(SerializerContext encoderDecoder, BinaryWriter binaryEncoder, Object object) {

            // The fields below follow whatever super.serialize writes, in the same order that
            // deserialize reads them after the request id.
            super.serialize(encoderDecoder, binaryEncoder, object);

            final DescriptorActionIQ descriptorAction = (DescriptorActionIQ) object;
            binaryEncoder.writeUUID(descriptorAction.sender.twincodeId);
            binaryEncoder.writeLong(descriptorAction.sender.sequence);
            // Uses the same codes as deserialize, so a READ action goes out as 0 and decodes back
            // as READ.
            switch (descriptorAction.action) {
                case READ:
                    binaryEncoder.writeEnum(0);
                    break;

                case DELETE:
                    binaryEncoder.writeEnum(1);
                    break;

                case PEER_DELETE:
                    binaryEncoder.writeEnum(2);
                    break;
            }
            binaryEncoder.writeLong(descriptorAction.timestamp);
        }
    }

    //
    // Package specific Members
    //

    static final UUID SCHEMA_ID = UUID.fromString("b814c454-299b-48c0-aa40-19afa72ccef8");

    /**
     * Built through createSerializer with schema version 2. SCHEMA_ID is declared above and static
     * fields initialize in textual order, so it is already set when this line runs.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = createSerializer(SCHEMA_ID, 2);

    static BinaryPacketIQ.BinaryPacketIQSerializer createSerializer(UUID schemaId, int schemaVersion) {

        return new DescriptorActionIQSerializer(schemaId, schemaVersion);
    }
}
