/*
 * Defines a binary packet that carries one chunk of named, timestamped payload data, together with
 * its serializer. On read, the superclass fields come first, then name, UUID and timestamp once,
 * then one or more flag/data pairs. Each pair becomes a chunk that shares those header values, and
 * the chunks are linked through next. toPacket turns one chunk's flags and bytes into a Payload.
 */
package app.codec;

import java.nio.ByteBuffer;
import java.util.UUID;

import androidx.annotation.NonNull;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.Payload;
import serialization.SerializationException;
import serialization.SerializerContext;

class PayloadChunk extends BinaryPacketIQ {

    String name;
    final UUID uuid;
    long timestamp;
    final int flags;
    final byte[] data;
    final int length;
    /**
     * Points to the chunk read before this one in the same message, or null for the first chunk
     * read.
     */
    final PayloadChunk next;

    public static BinaryPacketIQ.BinaryPacketIQSerializer newSerializer(@NonNull UUID schemaId, int schemaVersion) {
        return new PayloadChunkSerializer(schemaId, schemaVersion);
    }

    PayloadChunk(@NonNull BinaryPacketIQSerializer serializer, long sequence, String name, @NonNull UUID uuid,
                 long timestamp, int flags, byte[] data, int length, PayloadChunk next) {

        super(serializer, sequence);

        this.name = name;
        this.uuid = uuid;
        this.timestamp = timestamp;
        this.flags = flags;
        this.data = data;
        this.length = length;
        this.next = next;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

    }

    @NonNull
    public Payload toPacket() {

        // Bit 0x40 marks the first chunk and bits 8–15 carry the id. For example, flags 0x0340
        // give first = true and id = 3.
        boolean first = (flags & 0x40) != 0;
        int id = (flags & 0x0000ff00) >> 8;
        return new Payload(data, length, first, id);
    }

    @NonNull
    public String toString() {

        return "";
    }

    private static class PayloadChunkSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        PayloadChunkSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, PayloadChunk.class);
        }

        public @NonNull
        Object deserialize(@NonNull SerializerContext serializerContext,
                           @NonNull StreamSource streamSource) throws SerializationException {

            BinaryPacketIQ previous = (BinaryPacketIQ) super.deserialize(serializerContext, streamSource);
            String name = streamSource.readString();
            UUID uuid = streamSource.readUUID();
            long timestamp = streamSource.readLong();

            // The 0x10000 flag marks that another chunk follows.
            PayloadChunk next = null;
            // A pair with the continuation bit becomes the new head of the chain, stored with that
            // bit cleared. The pair without the bit ends the loop and is returned, linked to the
            // earlier chunks. With two pairs, the returned chunk is the second one read and its
            // next is the first.
            do {
                int flags = streamSource.readInt();
                ByteBuffer dataBuffer = streamSource.readData(null);
                // array() returns the buffer's whole backing array, and its full size becomes the
                // chunk length.
                byte[] data = dataBuffer.array();
                if ((flags & 0x00010000) != 0) {
                    // The sequence comes from the request id of the packet read by the superclass.
                    next = new PayloadChunk(this, previous.getRequestId(), name, uuid, timestamp,
                            flags & ~0x00010000, data, data.length, next);
                } else {
                    return new PayloadChunk(this, previous.getRequestId(), name, uuid, timestamp,
                            flags, data, data.length, next);
                }
            } while (true);
        }

        /**
         * Writes the header fields, then this chunk's flags and the first length bytes of data, in
         * the order deserialize reads them.
         */
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter,
                              @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            PayloadChunk chunk = (PayloadChunk) object;
            binaryWriter.writeString(chunk.name);
            binaryWriter.writeUUID(chunk.uuid);
            binaryWriter.writeLong(chunk.timestamp);
            binaryWriter.writeInt(chunk.flags);
            binaryWriter.writeData(chunk.data, 0, chunk.length);
        }
    }
}
