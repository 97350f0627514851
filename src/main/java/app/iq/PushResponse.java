/*
 * Carries the acknowledgment of a pushed or updated descriptor: the request id of the packet it
 * answers, a sequence number and a timestamp. IqManager builds one for each push or update it
 * receives and matches incoming ones to its pending descriptors by request id. The serializer's
 * reader must take the fields in the order its writer emits them.
 */
package app.iq;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

class PushResponse extends BinaryPacketIQ {
    /**
     * Filled from IqManager.getVersion by the sending side.
     */
    final int sequence;
    /**
     * Time the sender recorded for the descriptor, or -1 when a geolocation update found no stored
     * geolocation.
     */
    final long timestamp;

    PushResponse(BinaryPacketIQ.BinaryPacketIQSerializer serializerBase, long requestId, int sequence, long timestamp) {
        super(serializerBase, requestId);
        this.sequence = sequence;
        this.timestamp = timestamp;
    }

    @Override
    protected void appendTo(StringBuilder stringBuilder) {

    }

    @Override
    public String toString() {
        return "";
    }

    static BinaryPacketIQ.BinaryPacketIQSerializer createSerializer(UUID schema, int version) {
        return new PushResponse.Serializer(schema, version);
    }
    static class Serializer extends BinaryPacketIQ.BinaryPacketIQSerializer {
        Serializer(UUID schema, int version) {
            super(schema, version, PushResponse.class);
        }

        @Override
        public Object deserialize(SerializerContext context, StreamSource source) {
            // The request id is read first; sequence and then timestamp follow, in the order
            // serialize writes them after the base fields.
            long requestId = source.readLong();
            int sequence = source.readInt();
            long timestamp = source.readLong();

            return new PushResponse(this, requestId, sequence, timestamp);
        }

        @Override
        public void serialize(SerializerContext context, BinaryWriter writer, Object object) {
            super.serialize(context, writer, object);
            PushResponse packet = (PushResponse)object;

            writer.writeInt(packet.sequence);
            writer.writeLong(packet.timestamp);
        }
    }
}
