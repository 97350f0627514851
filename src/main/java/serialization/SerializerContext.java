package serialization;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import app.util.BinaryPacketIQ;
import packet.RequestKey;

/**
 * The serializers known to a reader, looked up by the schema id and version written ahead of each
 * nested object.
 */
public class SerializerContext {

    private final Map<RequestKey, BinaryPacketIQ.BinaryPacketIQSerializer> serializers = new HashMap<>();

    public SerializerContext(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer... serializers) {

        for (BinaryPacketIQ.BinaryPacketIQSerializer serializer : serializers) {
            this.serializers.put(new RequestKey(serializer.schemaId, serializer.version), serializer);
        }
    }

    /**
     * Returns null when no serializer is known for this schema id and version.
     */
    @Nullable
    public BinaryPacketIQ.BinaryPacketIQSerializer getSerializer(@NonNull UUID schemaId, int version) {

        return serializers.get(new RequestKey(schemaId, version));
    }
}
