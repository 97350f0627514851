/*
 * Writes a record with two optional strings after the base header. createFactory builds the
 * serializer for a given schema id and version. The type can only be written: deserialize throws
 * SerializationException, while serialize has the base serializer write its part first and then
 * writes firstValue and secondValue in turn.
 */
package app.transfer.serializers;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class PairInfo extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new PairInfoSerializer(uuid, version);
    }

    @Nullable
    final String firstValue;
    @Nullable
    final String secondValue;

    /**
     * Takes the parent as a long offset, unlike the read-only types here, which take a parent
     * packet.
     */
    PairInfo(BinaryPacketIQ.BinaryPacketIQSerializer factory, long parentOffset,
             @Nullable String firstValue, @Nullable String secondValue) {
        super(factory, parentOffset);

        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    private static class PairInfoSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        PairInfoSerializer(@NonNull UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, PairInfo.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            throw new SerializationException();
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter stream, @NonNull Object object) {

            // The base part goes out first, so the two strings follow it in the stream.
            super.serialize(context, stream, object);
            PairInfo pairInfo = (PairInfo)object;

            // firstValue is written before secondValue, and a reader must take them in the same
            // order.
            stream.writeString(pairInfo.firstValue);
            stream.writeString(pairInfo.secondValue);
        }
    }
}
