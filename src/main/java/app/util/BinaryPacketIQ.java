package app.util;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import serialization.SerializationException;
import serialization.SerializerContext;

/**
 * Base of the binary messages: a request id, written after the schema id and version of the
 * message's serializer.
 */
public class BinaryPacketIQ {

    @NonNull
    protected final BinaryPacketIQSerializer serializer;
    private final long requestId;

    public BinaryPacketIQ(@NonNull BinaryPacketIQSerializer serializer, long requestId) {

        this.serializer = serializer;
        this.requestId = requestId;
    }

    /**
     * Keeps the request id of a packet decoded by the base serializer.
     */
    public BinaryPacketIQ(@NonNull BinaryPacketIQSerializer serializer, @NonNull BinaryPacketIQ packet) {

        this.serializer = serializer;
        this.requestId = packet.requestId;
    }

    public long getRequestId() {

        return requestId;
    }

    /**
     * Encodes the packet with its serializer.
     */
    @NonNull
    public byte[] serialize(@NonNull SerializerContext serializerContext) {

        final ByteArrayOutputStream outputStream = new ByteArrayOutputStream(estimateSize());
        serializer.serialize(serializerContext, new BinaryEncoder(outputStream), this);
        return outputStream.toByteArray();
    }

    /**
     * Initial size of the buffer that serialize writes into.
     */
    protected int estimateSize() {

        return 1024;
    }

    protected void appendTo(@NonNull StringBuilder stringBuilder) {

        stringBuilder.append(" requestId=");
        stringBuilder.append(requestId);
        stringBuilder.append("\n");
    }

    public static class BinaryPacketIQSerializer {

        @NonNull
        public final UUID schemaId;
        public final int version;
        @NonNull
        public final Class<?> clazz;

        public BinaryPacketIQSerializer(@NonNull UUID schemaId, int version, @NonNull Class<?> clazz) {

            this.schemaId = schemaId;
            this.version = version;
            this.clazz = clazz;
        }

        /**
         * Writes the schema id, the version and the request id. The reader takes the schema id and
         * the version to find this serializer, then calls deserialize.
         */
        public void serialize(@NonNull SerializerContext serializerContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            binaryWriter.writeUUID(schemaId);
            binaryWriter.writeInt(version);
            binaryWriter.writeLong(((BinaryPacketIQ) object).requestId);
        }

        @NonNull
        public Object deserialize(@NonNull SerializerContext serializerContext, @NonNull StreamSource streamSource) throws SerializationException {

            return new BinaryPacketIQ(this, streamSource.readLong());
        }
    }
}
