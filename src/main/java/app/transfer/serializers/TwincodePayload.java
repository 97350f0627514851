/*
 * Reads a record that carries a single twincode UUID into an immutable object. createFactory
 * builds the serializer for a given schema id and version. Its deserialize reads the base header
 * through the base serializer, then the UUID that follows it, and keeps the header as the result's
 * parent. The type can only be read: its serialize throws SerializationException, passed through
 * sneakyThrow because serialize declares no checked exception.
 */
package app.transfer.serializers;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class TwincodePayload extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new TwincodePayloadSerializer(uuid, version);
    }

    @NonNull
    final UUID twincodeId;

    TwincodePayload(BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ parentSerializer, @NonNull UUID twincodeId) {
        super(factory, parentSerializer);

        this.twincodeId = twincodeId;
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

    private static class TwincodePayloadSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        TwincodePayloadSerializer(@NonNull UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, TwincodePayload.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            // The base header must be consumed before the UUID, because the UUID follows it in the
            // stream.
            final BinaryPacketIQ serializer = (BinaryPacketIQ) super.deserialize(context, stream);
            // twincodeId is the only field after the header, so this read completes the record's
            // body.
            final UUID twincodeId = stream.readUUID();
            return new TwincodePayload(this, serializer, twincodeId);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter stream, @NonNull Object object) {

            throw sneakyThrow(new SerializationException());
        }

        // Throws a checked exception from a method that does not declare it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(@NonNull Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
