/*
 * Holds a title, a UUID, a time, a kind and a byte payload, and encodes them after the base header
 * in that order through its nested serializer. Decoding gives the new object the header's request
 * id as its date. toPayload derives the restricted bit and the payload type from kind rather than
 * from a separate flags field.
 */
package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.Payload;
import serialization.SerializerContext;
import serialization.SerializationException;

class TimedPayload extends BinaryPacketIQ {
    final UUID id;
    final int kind;
    final byte[] data;
    /**
     * Number of bytes of data that make up the payload. Decoding sets it to the whole array
     * length, and encoding writes only that many bytes.
     */
    final int length;
    String title;
    long time;

    TimedPayload(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long date, @Nullable String title, @NonNull UUID id, long time, int kind, byte[] data, int length) {

        super(serializer, date);

        this.title = title;
        this.id = id;
        this.time = time;
        this.kind = kind;
        this.data = data;
        this.length = length;
    }

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new TimedPayloadSerializer(schemaId, schemaVersion);
    }

    public Payload toPayload() {

        // Bit 0x40 of the kind marks a restricted payload, bits 8 to 15 hold its type.
        boolean restricted = (this.kind & 0x40) != 0;
        // For kind 0x1240, (0x1240 & 0xFF00) >> 8 gives 0x12, which is type 18, and bit 0x40 is
        // set, so restricted is true. For kind 0x0005, the two values are false and 0.
        int type = (this.kind & 0x0000FF00) >> 8;

        return new Payload(this.data, this.length, restricted, type);

    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

    }

    @NonNull
    public String toString() {

        return "";
    }

    // TimedPayload serializer
    private static class TimedPayloadSerializer extends BinaryPacketIQSerializer {

        TimedPayloadSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, TimedPayload.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws
                SerializationException {

            // The header is read first, and its request id becomes the date.
            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);

            String title = decoder.readString();
            UUID id = decoder.readUUID();
            long time = decoder.readLong();
            int kind = decoder.readInt();
            // The buffer returned by readData(null) is unwrapped to its backing array, and the
            // whole array counts as payload.
            byte[] data = decoder.readData(null).array();

            return new TimedPayload(this, record.getRequestId(), title, id, time, kind, data, data.length);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            super.serialize(serializerFactory, encoder, object);

            TimedPayload b = (TimedPayload) object;

            encoder.writeString(b.title);
            encoder.writeUUID(b.id);
            encoder.writeLong(b.time);
            encoder.writeInt(b.kind);
            // Writes data from offset 0 for length bytes, so length must not exceed the array
            // size.
            encoder.writeData(b.data, 0, b.length);
        }
    }
}
