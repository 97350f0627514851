/*
 * Defines a binary packet that holds a label and an array of NamedUuidEntry values, together with
 * its serializer. The serializer writes the base packet fields through its superclass, then the
 * label, then the entries. deserialize reads the same three parts in the same order and wraps them
 * with the packet returned by the superclass.
 */
package app.codec;

import java.util.UUID;

import androidx.annotation.NonNull;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import app.util.BinaryPacketIQ;
import serialization.SerializationException;
import serialization.SerializerContext;

class LabeledEntries extends BinaryPacketIQ {

    final String label;
    final NamedUuidEntry[] entries;

    /**
     * Each call makes a new serializer bound to the given schema id and version and to this class.
     */
    public static BinaryPacketIQ.BinaryPacketIQSerializer newSerializer(@NonNull UUID schemaId, int schemaVersion) {
        return new LabeledEntriesSerializer(schemaId, schemaVersion);
    }

    LabeledEntries(@NonNull BinaryPacketIQSerializer serializer, BinaryPacketIQ previous, String label, NamedUuidEntry[] entries) {

        super(serializer, previous);

        this.label = label;
        this.entries = entries;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {

    }

    @NonNull
    public String toString() {

        return "";
    }

    private static class LabeledEntriesSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        LabeledEntriesSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, LabeledEntries.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource streamSource) throws SerializationException {

            // The base fields must be read first because serialize writes them first. The packet
            // read here becomes the previous packet of the result.
            BinaryPacketIQ previous = (BinaryPacketIQ) super.deserialize(serializerContext, streamSource);
            String label = streamSource.readString();
            NamedUuidEntry[] entries = NamedUuidEntry.readArray(streamSource);

            return new LabeledEntries(this, previous, label, entries);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter writer,
                              @NonNull Object object) {

            super.serialize(serializerContext, writer, object);

            // object must be a LabeledEntries, or the cast throws ClassCastException.
            LabeledEntries labeledEntries = (LabeledEntries) object;
            writer.writeString(labeledEntries.label);
            NamedUuidEntry.writeArray(writer, labeledEntries.entries);
        }
    }
}
