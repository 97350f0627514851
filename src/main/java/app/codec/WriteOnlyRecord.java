/*
 * Carries a name, a label and a UUID that are encoded after the base header. Its nested serializer
 * can only write them, because reading fails. The write order name, label, id is the whole wire
 * layout beyond the header.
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

class WriteOnlyRecord extends BinaryPacketIQ {

    final UUID id;
    String name;
    String label;

    WriteOnlyRecord(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long date, @Nullable String name, @Nullable String label, @NonNull UUID id) {

        super(serializer, date);

        this.name = name;
        this.label = label;
        this.id = id;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        // Returns a new serializer for the given schema id and version. That serializer can encode
        // but not decode.
        return new WriteOnlyRecordSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    private static class WriteOnlyRecordSerializer extends BinaryPacketIQSerializer {

        WriteOnlyRecordSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, WriteOnlyRecord.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws
                SerializationException {
            // Reading this record always fails with SerializationException.
            throw new SerializationException();

        }

        @Override
        public void serialize(SerializerContext serializerFactory, BinaryWriter encoder, Object object) {

            // The base header is written before the record's own fields.
            super.serialize(serializerFactory, encoder, object);

            WriteOnlyRecord b = (WriteOnlyRecord) object;

            // Fields follow the header in the order name, label, id. Any reader of this layout has
            // to consume them in that order.
            encoder.writeString(b.name);
            encoder.writeString(b.label);
            encoder.writeUUID(b.id);
        }
    }
}
