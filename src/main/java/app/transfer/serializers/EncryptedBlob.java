/*
 * Reads an encrypted-blob record from a binary stream into an immutable object that holds a key,
 * an index, an IV and a counter. createFactory builds the serializer for one schema id and
 * version. Its deserialize lets the base serializer read the shared header first, then reads the
 * four fields in a fixed order and wraps them together with that header. The type can only be
 * read: its serialize throws. toKeyString joins the key, the index and the IV into one string.
 */
package app.transfer.serializers;

import androidx.annotation.NonNull;

import app.util.AppUtils;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializationException;
import serialization.SerializerContext;

class EncryptedBlob extends BinaryPacketIQ {

    @NonNull
    public static BinaryPacketIQSerializer createFactory(@NonNull UUID uuid, int version) {
        return new EncryptedBlobSerializer(uuid, version);
    }

    @NonNull
    final byte[] key;
    final int index;
    @NonNull
    final byte[] iv;
    final long counter;

    EncryptedBlob(BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ parentSerializer, @NonNull byte[] key,
                  int index, @NonNull byte[] iv, long counter) {
        super(factory, parentSerializer);

        this.key = key;
        this.index = index;
        this.iv = iv;
        this.counter = counter;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    /**
     * Concatenates the hex of key, then index in decimal, then the hex of iv, with no separator.
     * For example, key bytes 01 02, index 7 and iv byte 0A give hex(01 02) + "7" + hex(0A).
     */
    String toKeyString() {

        return AppUtils.toHex(key) + index + AppUtils.toHex(iv);
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    private static class EncryptedBlobSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        EncryptedBlobSerializer(@NonNull UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, EncryptedBlob.class);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource stream) throws SerializationException {

            // The base header has to be read before the fields below, because they follow it in
            // the stream; the object it returns becomes the parent of the new blob.
            final BinaryPacketIQ serializer = (BinaryPacketIQ) super.deserialize(context, stream);

            // The fields come in the order key, index, iv, counter, and this order must match the
            // writer. Reading any of them out of order shifts every later read.
            final byte[] key = stream.readData(null).array();
            final int index = stream.readInt();

            final byte[] iv = stream.readData(null).array();
            final long counter = stream.readLong();

            return new EncryptedBlob(this, serializer, key, index, iv, counter);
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
