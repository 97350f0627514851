/*
 * Reads a time-stamped binary payload into an immutable object. createFactory builds the
 * serializer for a given schema id and version. Its deserialize reads the base header, then the
 * payload bytes, a timestamp, a version number and an expiry, and links the header to the result
 * as its parent. The type can only be read: its serialize throws SerializationException, passed
 * through sneakyThrow because serialize declares no checked exception.
 */
package app.transfer.serializers;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class TimedBlob extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new TimedBlobSerializer(uuid, version);
    }

    @NonNull
    final byte[] payload;
    final long timestamp;
    /**
     * This version is read from the record body and is separate from the schema version given to
     * createFactory.
     */
    final int version;
    final long expiry;

    TimedBlob(BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ parentSerializer, @NonNull byte[] payload,
             long timestamp, int version, long expiry) {
        super(factory, parentSerializer);

        this.payload = payload;
        this.timestamp = timestamp;
        this.version = version;
        this.expiry = expiry;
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

    private static class TimedBlobSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        TimedBlobSerializer(@NonNull UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, TimedBlob.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            // The header comes first in the stream, so it is read before any field of this record.
            final BinaryPacketIQ serializer = (BinaryPacketIQ) super.deserialize(context, stream);
            // The fields are read in the order payload, timestamp, version, expiry; for example,
            // the timestamp is the long right after the payload data. Changing this order would
            // misread every later field.
            final byte[] payload = stream.readData(null).array();
            final long timestamp = stream.readLong();
            final int version = stream.readInt();
            final long expiry = stream.readLong();

            return new TimedBlob(this, serializer, payload, timestamp, version, expiry);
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
