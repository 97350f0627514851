/*
 * Value key that pairs a schema id with a version for hash maps such as SerializerContext's; two
 * keys are equal only when both parts are.
 */
package packet;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Key of a message handler or serializer: the schema id and the schema version.
 */
public class RequestKey {

    @NonNull
    private final UUID schemaId;
    private final int version;

    public RequestKey(@NonNull UUID schemaId, int version) {

        this.schemaId = schemaId;
        this.version = version;
    }

    @Override
    public boolean equals(Object object) {

        if (!(object instanceof RequestKey)) {
            return false;
        }

        final RequestKey key = (RequestKey) object;
        return version == key.version && schemaId.equals(key.schemaId);
    }

    @Override
    public int hashCode() {

        // The id's hash times 31 plus the version, so the versions of one schema hash apart.
        return schemaId.hashCode() * 31 + version;
    }
}
