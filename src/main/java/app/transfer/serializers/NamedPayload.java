/*
 * Reads a record that carries one name into an immutable object. createFactory builds the
 * serializer for a given schema id and version. Its deserialize has the base serializer read the
 * shared header, reads the name that follows, and attaches the header to the result as its parent.
 * The type can only be read: its serialize throws SerializationException, passed through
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

class NamedPayload extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQ.BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new NamedPayloadSerializer(uuid, version);
    }

    @NonNull
    final String name;

    NamedPayload(BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ parentSerializer, @NonNull String name) {
        super(factory, parentSerializer);

        this.name = name;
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

    private static class NamedPayloadSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        NamedPayloadSerializer(@NonNull UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, NamedPayload.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            // The header must be consumed first, because the name sits after it in the stream.
            final BinaryPacketIQ serializer = (BinaryPacketIQ) super.deserialize(context, stream);
            // The name is the only field after the base header, so nothing more is read for this
            // record.
            final String name = stream.readOptionalString();

            return new NamedPayload(this, serializer, name);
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
