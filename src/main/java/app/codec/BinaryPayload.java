/*
 * Holds a packet that carries a byte payload together with descriptive strings, a UUID and a set
 * of integers, and converts it to and from a binary stream through its nested serializer. The
 * serializer's deserialize lets the superclass read the common header first, then reads the fields
 * in the order listed below. It builds an instance whose date is the header's request id.
 * serialize writes the header and then the same fields in the same order, so the two methods must
 * change together. toPayload turns the stored bytes and flags into a Payload.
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

class BinaryPayload extends BinaryPacketIQ {

    //
    // Serialized fields, in order:
    //  title, label (string), id (uuid), kind, status, flags, width, height (int), time (long),
    //  extra1, extra2, extra3, extra4 (int), payload (bytes)
    //

    private static final int FLAG_RESTRICTED = 0x40;

    final int kind;
    String title;
    String label;
    final UUID id;
    final int status;
    final int flags;
    final int width;
    final int height;
    long time;
    final int extra1;
    final int extra2;
    final int extra3;
    final int extra4;
    /**
     * Number of bytes of data that form the payload. The deserializer sets it to the full array
     * length, and serialize writes only the first length bytes.
     */
    final int length;
    final byte[] data;

    BinaryPayload(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long date, @Nullable String title, @Nullable String label, @NonNull UUID id, int flags,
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
        // For flags 0x0342, masking with 0xFF00 keeps 0x0300 and shifting right by 8 gives type 3.
        // Bit 0x40 is also set in 0x42, so restricted is true.
        int type = (this.flags & 0x0000FF00) >> 8;

        return new Payload(this.data, this.length, restricted, type);
    }

    //
    // Serialization
    //

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        // Each call returns a new serializer bound to the given schema id and version.
        return new BinaryPayloadSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    // BinaryPayload serializer
    private static class BinaryPayloadSerializer extends BinaryPacketIQSerializer {

        BinaryPayloadSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, BinaryPayload.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws SerializationException {

            // The base class reads its header fields first. Only its request id is kept, and it
            // becomes the date of the new object.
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
            // readData is given null, and the returned buffer's backing array is used as is. Its
            // full length becomes the payload length.
            byte[] data = decoder.readData(null).array();

            // The constructor takes flags before width, height, time, kind and status, unlike the
            // stream order. So each argument here has to be matched by name, not by its position
            // in the stream.
            return new BinaryPayload(this, record.getRequestId(), title, label, id, flags, width, height, time, kind, status,
                    extra1, extra2, extra3, extra4, data, data.length);
        }

        @Override
        public void serialize(SerializerContext serializerFactory, BinaryWriter encoder, Object object) {

            // The base header is written first, because deserialize reads it before any of the
            // fields below.
            super.serialize(serializerFactory, encoder, object);

            BinaryPayload b = (BinaryPayload) object;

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
            // Writes only the first length bytes of data, so data must hold at least length bytes.
            encoder.writeData(b.data, 0, b.length);
        }
    }
}
