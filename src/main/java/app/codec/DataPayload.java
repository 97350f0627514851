/*
 * Holds a packet that carries a byte payload with two strings, a UUID, several integers and a
 * time, and converts it to and from a binary stream through its nested serializer. Decoding lets
 * the superclass read the shared header, then reads the fields in the order listed below and
 * passes the header's request id on as the date. Encoding writes the header and then those fields
 * in the same order, so the read and write sequences must stay aligned. toPayload derives a
 * Payload from the stored bytes and the flags.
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

class DataPayload extends BinaryPacketIQ {

    //
    // Serialized fields, in order:
    //  title, label (string), id (uuid), kind, status, flags, width, height (int), time (long),
    //  extra1, extra2, extra3, extra4 (int), payload (bytes)
    //

    private static final int FLAG_RESTRICTED = 0x40;

    final UUID id;
    final int status;
    final int flags;
    final int width;
    final int height;
    final int extra1;
    final int extra2;
    final int extra3;
    final int extra4;
    /**
     * Count of bytes in data that belong to the payload. Decoding sets it to the whole array
     * length, and encoding writes only that many bytes.
     */
    final int length;
    final int kind;
    final byte[] data;
    String title;
    String label;
    long time;

    DataPayload(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long date, @Nullable String title, @Nullable String label, @NonNull UUID id, int flags,
                int width, int height, long time, int kind, int status,
                int extra1, int extra2, int extra3, int extra4,
                byte[] data, int length) {

        super(serializer, date);

        this.title = title;
        this.label = label;
        this.id = id;
        this.kind = kind;
        this.status = status;
        this.flags = flags;
        this.width = width;
        this.height = height;
        this.time = time;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.extra3 = extra3;
        this.extra4 = extra4;
        this.data = data;
        this.length = length;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    public Payload toPayload() {

        // Bit 0x40 of the flags marks a restricted payload, bits 8 to 15 hold its type.
        boolean restricted = (flags & FLAG_RESTRICTED) != 0;
        // For flags 0x0A40, masking with 0xFF00 leaves 0x0A00 and shifting by 8 gives type 10. Bit
        // 0x40 is set, so restricted is true. For flags 0x0001, both give false and 0.
        int type = (this.flags & 0x0000FF00) >> 8;

        return new Payload(this.data, this.length, restricted, type);
    }

    //
    // Serialization
    //

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        // Returns a fresh serializer tied to the given schema id and version on every call.
        return new DataPayloadSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    // DataPayload serializer
    private static class DataPayloadSerializer extends BinaryPacketIQSerializer {

        DataPayloadSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, DataPayload.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws SerializationException {

            // The superclass consumes the header before the fields below. Its request id is then
            // reused as the date of the decoded object.
            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);

            String title = decoder.readString();
            String label = decoder.readString();
            UUID id = decoder.readUUID();
            int kind = decoder.readInt();
            int status = decoder.readInt();
            int flags = decoder.readInt();
            int width = decoder.readInt();
            int height = decoder.readInt();
            long time = decoder.readLong();
            int extra1 = decoder.readInt();
            int extra2 = decoder.readInt();
            int extra3 = decoder.readInt();
            int extra4 = decoder.readInt();
            // The buffer from readData(null) is unwrapped to its backing array, and that array's
            // length is stored as the payload length.
            byte[] data = decoder.readData(null).array();

            // Argument order follows the constructor, which puts flags ahead of width, height,
            // time, kind and status. This differs from the stream order, so arguments have to be
            // matched by name.
            return new DataPayload(this, record.getRequestId(), title, label, id, flags, width, height, time, kind, status,
                    extra1, extra2, extra3, extra4, data, data.length);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            // The header must be written before the fields, since deserialize reads the header
            // first.
            super.serialize(serializerFactory, encoder, object);

            DataPayload b = (DataPayload) object;

            encoder.writeString(b.title);
            encoder.writeString(b.label);
            encoder.writeUUID(b.id);
            encoder.writeInt(b.kind);
            encoder.writeInt(b.status);
            encoder.writeInt(b.flags);
            encoder.writeInt(b.width);
            encoder.writeInt(b.height);
            encoder.writeLong(b.time);
            encoder.writeInt(b.extra1);
            encoder.writeInt(b.extra2);
            encoder.writeInt(b.extra3);
            encoder.writeInt(b.extra4);
            // Only bytes 0 to length - 1 of data are written, so length must not exceed the array
            // size.
            encoder.writeData(b.data, 0, b.length);
        }
    }
}
