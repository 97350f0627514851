/*
 * Packet holding one long timestamp after the base packet fields. TimestampSerializer writes and
 * reads it in that order and builds the result through the private constructor from the decoded
 * base packet.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializerContext;
import serialization.SerializationException;

class TimestampIQ extends BinaryPacketIQ {

    final long timestamp;

    public static BinaryPacketIQ.BinaryPacketIQSerializer createFactory(@NonNull UUID schemaId, int schemaVersion) {

        return new TimestampIQ.TimestampSerializer(schemaId, schemaVersion);
    }

    TimestampIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, long id, long timestamp) {

        super(factory, id);

        this.timestamp = timestamp;
    }

    /**
     * Used after decoding: builds from the decoded base packet instead of from a request id.
     */
    private TimestampIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ iq, long timestamp) {

        super(factory, iq);

        this.timestamp = timestamp;
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    static class TimestampSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        TimestampSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, TimestampIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource source) throws SerializationException {

            BinaryPacketIQ iq = (BinaryPacketIQ) super.deserialize(serializerContext, source);

            long timestamp = source.readLong();

            return new TimestampIQ(this, iq, timestamp);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            TimestampIQ iq = (TimestampIQ) object;

            // Stays after super.serialize because deserialize reads the base fields first and the
            // timestamp last.
            binaryWriter.writeLong(iq.timestamp);
        }
    }
}
