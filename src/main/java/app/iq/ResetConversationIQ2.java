/*
 * Asks a peer to reset a conversation as a binary packet IQ that carries the conversation id, the
 * peer id and a timestamp. Its serializer writes these three after super.serialize and reads them
 * back in the same order after the request id. SERIALIZER is a shared version 2 instance built
 * through createSerializer.
 */
package app.iq;

import serialization.SerializerContext;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

class ResetConversationIQ2 extends BinaryPacketIQ {

    final UUID conversationId;
    final UUID peerId;
    final long timestamp;

    ResetConversationIQ2(BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, UUID conversationId, UUID peerId, long timestamp) {
        super(serializer, requestId);

        this.conversationId = conversationId;
        this.peerId = peerId;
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

    static class ResetConversationIQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ResetConversationIQSerializer(UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, ResetConversationIQ2.class);
        }

        @Override
        public Object deserialize(SerializerContext encoderDecoder,
                                  StreamSource binaryDecoder) {

            // Fixed layout with no optional field or flag: request id, conversation id, peer id,
            // timestamp.
            final long requestId = binaryDecoder.readLong();
            final UUID conversationId = binaryDecoder.readUUID();
            final UUID peerId = binaryDecoder.readUUID();
            final long timestamp = binaryDecoder.readLong();

            return new ResetConversationIQ2(this, requestId, conversationId, peerId, timestamp);
        }

        @Override
        public void serialize(SerializerContext encoderDecoder,
                              BinaryWriter binaryEncoder, Object object) {

            super.serialize(encoderDecoder, binaryEncoder, object);

            final ResetConversationIQ2 resetConversationIQ = (ResetConversationIQ2) object;
            // Must stay in the order deserialize reads. Both ids are UUIDs, so swapping these two
            // lines would exchange conversation and peer ids on the reading side without any
            // error.
            binaryEncoder.writeUUID(resetConversationIQ.conversationId);
            binaryEncoder.writeUUID(resetConversationIQ.peerId);
            binaryEncoder.writeLong(resetConversationIQ.timestamp);
        }
    }

    //
    // Package specific Members
    //

    static final UUID SCHEMA_ID = UUID.fromString("3b5dc8a2-2679-43f2-badf-ec61c7eed9f0");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER;

    static {
        // Static initializers run in declaration order, and SCHEMA_ID is computed at runtime, not
        // a compile-time constant. Moving its declaration below this block would pass null here.
        SERIALIZER = ResetConversationIQ2.createSerializer(SCHEMA_ID, 2);
    }

    /**
     * Returns a new serializer on each call; the class keeps its own shared one in SERIALIZER.
     */
    static BinaryPacketIQ.BinaryPacketIQSerializer createSerializer(UUID schemaId, int schemaVersion) {

        return new ResetConversationIQSerializer(schemaId, schemaVersion);
    }
}
