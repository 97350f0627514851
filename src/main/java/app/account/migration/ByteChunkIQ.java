/*
 * Carries one chunk of bytes with an int mode, a long sequence number and an optional extra byte
 * array. The package-private constructor refers to a slice of a caller's array through offset and
 * length. The private constructor, used after decoding, always covers the whole received array
 * from offset 0. ByteChunkSerializer writes the base packet, then mode, sequence, the data slice
 * behind a presence marker and the extra bytes; createFactory builds one for a given schema id and
 * version.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializerContext;
import serialization.SerializationException;

class ByteChunkIQ extends BinaryPacketIQ {

    final int mode;
    final long sequence;
    /**
     * offset and length pick the part of data that is serialized, so only that range is sent and
     * not the whole array.
     */
    final int offset;
    final int length;
    final byte[] data;
    final byte[] extra;

    public static BinaryPacketIQ.BinaryPacketIQSerializer createFactory(@NonNull UUID schemaId, int schemaVersion) {

        return new ByteChunkSerializer(schemaId, schemaVersion);
    }

    ByteChunkIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, long id, int mode, byte[] data, int offset, long sequence, int length, byte[] extra) {

        super(factory, id);

        this.mode = mode;
        this.sequence = sequence;
        this.offset = offset;
        this.length = length;
        this.data = data;
        this.extra = extra;
    }

    private ByteChunkIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull BinaryPacketIQ iq, int mode, byte[] data, long sequence, byte[] extra) {

        super(factory, iq);

        this.mode = mode;
        if (data != null) {
            // A missing payload is recorded as length 0.
            this.length = data.length;
        } else {
            this.length = 0;
        }
        this.offset = 0;
        this.sequence = sequence;
        this.data = data;
        this.extra = extra;
    }

    @Override
    protected int estimateSize() {
        // Adds 1024 bytes to the payload for the remaining fields; for example, a 4096-byte chunk
        // estimates 5120.
        return length + 1024;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    static class ByteChunkSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ByteChunkSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ByteChunkIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource source) throws SerializationException {

            BinaryPacketIQ iq = (BinaryPacketIQ) super.deserialize(serializerContext, source);

            int mode = source.readInt();
            long sequence = source.readLong();
            // Each byte array is preceded by a marker: 1 when it is present.
            byte[] data = source.readEnum() == 1 ? source.readData(null).array() : null;
            byte[] extra = source.readEnum() == 1 ? source.readData(null).array() : null;
            return new ByteChunkIQ(this, iq, mode, data, sequence, extra);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            ByteChunkIQ iq = (ByteChunkIQ) object;

            binaryWriter.writeInt(iq.mode);
            binaryWriter.writeLong(iq.sequence);
            if (iq.data != null) {
                binaryWriter.writeEnum(1);
                // Writes only data from offset for length bytes, after the marker 1.
                binaryWriter.writeData(iq.data, iq.offset, iq.length);
            } else {
                binaryWriter.writeEnum(0);
            }
            binaryWriter.writeOptionalBytes(iq.extra);
        }
    }
}
