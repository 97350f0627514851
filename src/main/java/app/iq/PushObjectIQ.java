/*
 * Carries one ObjectDescriptorImpl in an IQ and encodes it as a header followed by the static
 * serializer's output. serialize accepts only major version 2 with a minor version of 9 or more.
 * The nested serializer writes the base IQ fields, then hands the descriptor to
 * ObjectDescriptorImpl.serializer. deserialize rebuilds the base IQ, checks the embedded
 * descriptor schema and reads the descriptor back. PushObjectTask builds this IQ for peers below
 * 2.12.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

import serialization.SerializerContext;
import serialization.SerializationException;
import app.util.BinaryEncoder;
import app.util.IQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.Constants;
import org.evroren.evroren.StreamSource;

/**
 * IQ sent to push an object descriptor to a peer.
 * <p>
 * The binary form needs version 2.9 at least.
 */
class PushObjectIQ extends IQ {

    /**
     * Set by either constructor and always written and read through
     * ObjectDescriptorImpl.serializer.
     */
    final ObjectDescriptorImpl objectDescriptor;

    /**
     * The IQ version range is passed as minSequenceId and maxSequenceId. A value of 1 selects the
     * fully qualified "evroren:conversation:push-object" action; any other value selects the
     * short "push-object" name.
     */
    PushObjectIQ(@NonNull String identityName, @NonNull String twincodeFactoryId, long serviceId, int minSequenceId,
                 int maxSequenceId, @NonNull ObjectDescriptorImpl objectDescriptorImpl) {

        super(identityName, twincodeFactoryId, serviceId, "conversation", minSequenceId == 1 ?
                "evroren:conversation:push-object" : "push-object", minSequenceId, maxSequenceId);

        this.objectDescriptor = objectDescriptorImpl;
    }

    /**
     * Used by deserialize to keep the base IQ fields it already read and attach the decoded
     * descriptor.
     */
    private PushObjectIQ(@NonNull IQ iq, @NonNull ObjectDescriptorImpl objectDescriptorImpl) {
        super(iq);

        this.objectDescriptor = objectDescriptorImpl;
    }

    /**
     * Adds the descriptor after the base IQ text; toString puts a class-name line first.
     */
    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
        super.appendTo(stringBuilder);

        stringBuilder.append(" objectDescriptorImpl=");
        stringBuilder.append(objectDescriptor);
        stringBuilder.append("\n");
    }

    @NonNull
    public byte[] serialize(@NonNull SerializerContext serializationContext, int minVersion, int maxVersion) {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(byteArrayOutputStream);

        // The header is written before the version check; when the check throws, the buffer is
        // discarded with it.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);

        // Example: min 2 with max 9 or 12 encodes; min 2 with max 8, or any other min, throws
        // UnsupportedOperationException.
        if (minVersion == 2) {
            if (maxVersion >= 9) {
                serializer.serialize(serializationContext, binaryEncoder, this);

            } else {
                throw new UnsupportedOperationException();
            }
        } else {
            throw new UnsupportedOperationException();
        }
        return byteArrayOutputStream.toByteArray();
    }

    @NonNull
    @Override
    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PushObjectIQ\n");
        appendTo(stringBuilder);
        return stringBuilder.toString();
    }

    static class PushObjectIQSerializer extends IQSerializer {

        PushObjectIQSerializer() {

            // Registered under ObjectDescriptorWrapper.SCHEMA_ID at version 4, while the nested
            // descriptor is checked against ObjectDescriptorImpl.SCHEMA_ID.
            super(ObjectDescriptorWrapper.SCHEMA_ID, 4, PushObjectIQ.class);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            final PushObjectIQ pushObjectIQ = (PushObjectIQ)object;

            // The descriptor follows the base IQ fields; deserialize expects its schema id and
            // version at this point.
            ObjectDescriptorImpl.serializer.serialize(serializationContext, binaryWriter, pushObjectIQ.objectDescriptor);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) throws SerializationException {

            final IQ iq = (IQ) super.deserialize(serializationContext, streamSource);

            final UUID schemaId = streamSource.readUUID();
            final int schemaVersion = streamSource.readInt();

            // Any other schema id, or any version other than 4, rejects the IQ.
            if (!ObjectDescriptorImpl.SCHEMA_ID.equals(schemaId) || 4 != schemaVersion) {
                throw new SerializationException();
            }
            final ObjectDescriptorImpl objectDescriptorImpl = (ObjectDescriptorImpl) ObjectDescriptorImpl.serializer.deserialize(serializationContext, streamSource);

            return new PushObjectIQ(iq, objectDescriptorImpl);
        }
    }

    /**
     * Shared instance that serialize uses to write this IQ.
     */
    @NonNull
    static final PushObjectIQSerializer serializer = new PushObjectIQSerializer();
}
