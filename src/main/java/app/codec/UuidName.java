/*
 * Carries a UUID and a name after the base header. The nested serializer writes the id and then
 * the name, and reads them back in the same order. The decoded object gets the header's request id
 * as its date.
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

class UuidName extends BinaryPacketIQ {

    final UUID id;
    final String name;

    UuidName(@NonNull BinaryPacketIQSerializer serializer, long date, @NonNull UUID id, @Nullable String name) {

        super(serializer, date);

        this.id = id;
        this.name = name;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

    }

    @NonNull
    public static BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int schemaVersion) {

        // Each call creates a new serializer for the given schema id and version.
        return new UuidNameSerializer(schemaId, schemaVersion);
    }

    @NonNull
    public String toString() {

        return "";
    }

    private static class UuidNameSerializer extends BinaryPacketIQSerializer {

        UuidNameSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, UuidName.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource decoder) throws SerializationException {

            // The superclass reads the shared header before the id and name.
            BinaryPacketIQ record = (BinaryPacketIQ) super.deserialize(serializerFactory, decoder);
            UUID id = decoder.readUUID();
            // The name uses the plain string reader, matching writeString in serialize. The two
            // must stay paired.
            String name = decoder.readString();

            return new UuidName(this, record.getRequestId(), id, name);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter encoder, @NonNull Object object) {

            // The base header goes first, so a reader sees it before the id and name.
            super.serialize(serializerFactory, encoder, object);

            UuidName b = (UuidName) object;

            encoder.writeUUID(b.id);
            encoder.writeString(b.name);
        }
    }
}
