/*
 * Packet carrying an enabled flag and a map from UUID keys to string values. The serializer writes
 * the flag, the entry count and then each key and value; deserialize reads the count and refills a
 * new HashMap.
 */
package app.account.migration;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;

import serialization.SerializerContext;
import serialization.SerializationException;

class PropertiesIQ extends BinaryPacketIQ {

    final boolean enabled;
    final Map properties;

    PropertiesIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, long id, boolean enabled, @NonNull Map properties) {

        super(factory, id);

        this.enabled = enabled;
        this.properties = properties;
    }

    public static BinaryPacketIQ.BinaryPacketIQSerializer createFactory(@NonNull UUID schemaId, int schemaVersion) {

        return new PropertiesIQ.PropertiesSerializer(schemaId, schemaVersion);
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @Override
    protected int estimateSize() {
        // The estimate grows with the entry count: 3 entries give 3 * 256 + 1024 = 1792 bytes.
        return properties.size() * 256 + 1024;
    }

    @NonNull
    @Override
    public String toString() {
        return "";
    }

    static class PropertiesSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        PropertiesSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, PropertiesIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext,
                                  @NonNull StreamSource source) throws SerializationException {

            BinaryPacketIQ iq = (BinaryPacketIQ) super.deserialize(serializerContext, source);

            boolean enabled = source.readBoolean();
            Map properties = new HashMap();
            int size = source.readInt();
            // A count of zero or less reads no entries; a repeated key keeps the last value read,
            // so the map can end up with fewer entries than the count.
            while (size > 0) {
                properties.put(source.readUUID(), source.readString());
                size--;
            }

            // Rebuilt from the request id alone, so nothing else from the decoded base packet is
            // kept.
            return new PropertiesIQ(this, iq.getRequestId(), enabled, properties);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext,
                              @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializerContext, binaryWriter, object);

            PropertiesIQ iq = (PropertiesIQ) object;

            binaryWriter.writeBoolean(iq.enabled);
            binaryWriter.writeInt(iq.properties.size());
            // Entries are written in the map's iteration order; reading puts them into a HashMap,
            // so the order is not kept.
            for (Map.Entry entry : ((Set<Map.Entry>) iq.properties.entrySet())) {
                binaryWriter.writeUUID((UUID) entry.getKey());
                binaryWriter.writeString((String) entry.getValue());
            }
        }
    }
}
