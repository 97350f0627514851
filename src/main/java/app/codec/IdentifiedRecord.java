/*
 * Carries a UUID, an optional name and two integers, major and minor, on top of the base packet,
 * and encodes them after the base header through its nested serializer. The constructor takes the
 * base record decoded by the superclass itself, not only its request id. The serializer reads and
 * writes the four fields in the same fixed order.
 */
package app.codec;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;
import serialization.SerializationException;

class IdentifiedRecord extends BinaryPacketIQ {

    final UUID id;
    final String name;
    final int major;
    final int minor;

    IdentifiedRecord(@NonNull BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ record, @NonNull UUID id, @Nullable String name, int major, int minor) {

        // The base state comes from the passed record rather than from a date value.
        super(serializer, record);

        this.id = id;
        this.name = name;
        this.major = major;
        this.minor = minor;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        return new IdentifiedRecordSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    // IdentifiedRecord serializer
    private static class IdentifiedRecordSerializer extends BinaryPacketIQSerializer {

        IdentifiedRecordSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, IdentifiedRecord.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws
                SerializationException {

            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);

            UUID id = decoder.readUUID();
            // The name is optional on the wire and may come back null, which is why the field is
            // nullable. serialize must use the matching optional writer.
            String name = decoder.readOptionalString();
            int major = decoder.readInt();
            int minor = decoder.readInt();

            // The record decoded by the superclass is handed over whole.
            return new IdentifiedRecord(this, record, id, name, major, minor);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            super.serialize(serializerFactory, encoder, object);

            IdentifiedRecord b = (IdentifiedRecord) object;

            // Write order id, name, major, minor must mirror the read order in deserialize.
            encoder.writeUUID(b.id);
            encoder.writeOptionalString(b.name);
            encoder.writeInt(b.major);
            encoder.writeInt(b.minor);
        }
    }
}
