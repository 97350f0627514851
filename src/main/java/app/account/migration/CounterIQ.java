/*
 * Packet holding a single long counter, written after the base packet fields. CounterSerializer
 * reads the same order back and builds the result through the private constructor from the decoded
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

class CounterIQ extends BinaryPacketIQ {

    final long counter;

    public static BinaryPacketIQ.BinaryPacketIQSerializer createFactory(@NonNull UUID schemaId, int schemaVersion) {

        return new CounterIQ.CounterSerializer(schemaId, schemaVersion);
    }

    CounterIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, long id, long counter) {

        super(factory, id);

        this.counter = counter;
    }

    /**
     * Used after decoding: builds from the decoded base packet instead of from a request id.
     */
    private CounterIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ iq, long counter) {

        super(factory, iq);

        this.counter = counter;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    static class CounterSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        CounterSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, CounterIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource source) throws SerializationException {

            BinaryPacketIQ iq = (BinaryPacketIQ) super.deserialize(serializerContext, source);

            long counter = source.readLong();

            return new CounterIQ(this, iq, counter);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            CounterIQ iq = (CounterIQ) object;

            // Stays after super.serialize because deserialize reads the base fields first and the
            // counter last.
            binaryWriter.writeLong(iq.counter);
        }
    }
}
