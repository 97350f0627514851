/*
 * Holds the header of a legacy service request (optional id, sender, receiver, request id,
 * service, action and protocol version), and IQSerializer writes and reads these fields in one
 * fixed order through BinaryWriter and StreamSource. serialize puts the schema id and version in
 * front, and deserialize starts right after them, reading the fields in the same order.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import serialization.SerializationException;
import serialization.SerializerContext;

/**
 * Base of the legacy service IQs: id, sender, receiver, request id, service, action and the
 * version of the service protocol.
 */
public class IQ {

    /**
     * This is the only field that may be null, which is why it goes through writeOptionalString
     * with a presence marker.
     */
    @Nullable
    private final String id;
    @NonNull
    private final String from;
    @NonNull
    private final String to;
    private final long requestId;
    @NonNull
    private final String service;
    @NonNull
    private final String action;
    private final int majorVersion;
    private final int minorVersion;

    public IQ(@NonNull String from, @NonNull String to, long requestId, @NonNull String service, @NonNull String action,
              int majorVersion, int minorVersion) {

        // Leaves id null, so it serializes as the 0 marker alone.
        this(null, from, to, requestId, service, action, majorVersion, minorVersion);
    }

    public IQ(@Nullable String id, @NonNull String from, @NonNull String to, long requestId, @NonNull String service,
              @NonNull String action, int majorVersion, int minorVersion) {

        this.id = id;
        this.from = from;
        this.to = to;
        this.requestId = requestId;
        this.service = service;
        this.action = action;
        this.majorVersion = majorVersion;
        this.minorVersion = minorVersion;
    }

    public IQ(@NonNull IQ iq) {

        // Copies every field of iq, including a null id.
        this(iq.id, iq.from, iq.to, iq.requestId, iq.service, iq.action, iq.majorVersion, iq.minorVersion);
    }

    protected void appendTo(@NonNull StringBuilder stringBuilder) {

        // Adds one " name=value" line per field, where a null id prints as "null" and the version
        // as major.minor, for example " version=2.1".
        stringBuilder.append(" id=");
        stringBuilder.append(id);
        stringBuilder.append("\n");
        stringBuilder.append(" from=");
        stringBuilder.append(from);
        stringBuilder.append("\n");
        stringBuilder.append(" to=");
        stringBuilder.append(to);
        stringBuilder.append("\n");
        stringBuilder.append(" requestId=");
        stringBuilder.append(requestId);
        stringBuilder.append("\n");
        stringBuilder.append(" service=");
        stringBuilder.append(service);
        stringBuilder.append("\n");
        stringBuilder.append(" action=");
        stringBuilder.append(action);
        stringBuilder.append("\n");
        stringBuilder.append(" version=");
        stringBuilder.append(majorVersion);
        stringBuilder.append(".");
        stringBuilder.append(minorVersion);
        stringBuilder.append("\n");
    }

    public static class IQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        public IQSerializer(@NonNull UUID schemaId, int version, @NonNull Class<?> clazz) {

            super(schemaId, version, clazz);
        }

        /**
         * Writes the schema id and the version, then the IQ fields.
         */
        @Override
        public void serialize(@NonNull SerializerContext serializerContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            // An object that is not an IQ throws ClassCastException here.
            final IQ iq = (IQ) object;

            // super.serialize is not called because it would write the request id right after the
            // version, while in this layout the request id comes after from and to.
            binaryWriter.writeUUID(schemaId);
            binaryWriter.writeInt(version);
            binaryWriter.writeOptionalString(iq.id);
            binaryWriter.writeString(iq.from);
            binaryWriter.writeString(iq.to);
            binaryWriter.writeLong(iq.requestId);
            binaryWriter.writeString(iq.service);
            binaryWriter.writeString(iq.action);
            binaryWriter.writeInt(iq.majorVersion);
            binaryWriter.writeInt(iq.minorVersion);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializerContext, @NonNull StreamSource streamSource) throws SerializationException {

            // Reads in exactly the order serialize writes; a change of order on one side alone
            // misreads every later field.
            final String id = streamSource.readOptionalString();
            final String from = streamSource.readString();
            final String to = streamSource.readString();
            final long requestId = streamSource.readLong();
            final String service = streamSource.readString();
            final String action = streamSource.readString();
            final int majorVersion = streamSource.readInt();
            final int minorVersion = streamSource.readInt();

            return new IQ(id, from, to, requestId, service, action, majorVersion, minorVersion);
        }
    }
}
