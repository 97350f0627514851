/*
 * Ties a schema id and version to an abstract merchant-type record and supplies a serializer that
 * can neither read nor write it. createFactory returns that serializer. Its deserialize throws
 * SerializationException at once, and its serialize runs the base serializer and the null check
 * before it fails.
 */
package app.transfer.serializers;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.Objects;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

abstract class ExternalMerchantTypeSerializer extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new ExternalMerchantTypeSerializer.ExternalMerchantTypeSerializerImpl(uuid, version);
    }

    protected ExternalMerchantTypeSerializer() {
        super(null, 0);
    }

    private static class ExternalMerchantTypeSerializerImpl extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ExternalMerchantTypeSerializerImpl(@NonNull UUID schemaId, int schemaVersion) {
            // The class given here is abstract, so only instances of its subclasses can match this
            // serializer.
            super(schemaId, schemaVersion, ExternalMerchantTypeSerializer.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            throw new SerializationException();
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter stream, @NonNull Object object) {

            // The base serializer runs before the object is checked for null.
            super.serialize(context, stream, object);
            Objects.requireNonNull(object);

            // Serializing this type always fails.
            throw null;
        }
    }
}
