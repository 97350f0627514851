/*
 * Carries one CommandDescriptorImpl in an IQ, using the short push-transient-object action
 * whatever the version. serialize writes the header, then the static serializer's output, and
 * accepts any maximum version as long as the minimum is 2. The serializer writes the base IQ
 * fields and then the command descriptor through CommandDescriptorImpl.serializer. deserialize
 * reverses this after checking the nested schema.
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
 * IQ used to push a transient command descriptor to a peer.
 * <p>
 * The binary form needs version 2 as minimum version.
 */
class PushTransientObjectIQ extends IQ {

    /**
     * Set by either constructor and always encoded through CommandDescriptorImpl.serializer.
     */
    final CommandDescriptorImpl commandDescriptor;

    PushTransientObjectIQ(@NonNull String identityName, @NonNull String twincodeFactoryId, long serviceId,
                          int minVersion, int maxVersion, @NonNull CommandDescriptorImpl descriptorImpl) {

        super(identityName, twincodeFactoryId, serviceId, "conversation", "push-transient-object", minVersion, maxVersion);

        this.commandDescriptor = descriptorImpl;
    }

    /**
     * Used by deserialize to keep the base IQ fields it already read and attach the decoded
     * descriptor.
     */
    private PushTransientObjectIQ(@NonNull IQ iq, @NonNull CommandDescriptorImpl commandDescriptorImpl) {
        super(iq);

        this.commandDescriptor = commandDescriptorImpl;
    }

    /**
     * Adds the descriptor after the base IQ text; toString puts a class-name line first.
     */
    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
        super.appendTo(stringBuilder);

        stringBuilder.append(" commandDescriptorImpl=");
        stringBuilder.append(commandDescriptor);
        stringBuilder.append("\n");
    }

    @NonNull
    public byte[] serialize(@NonNull SerializerContext serializationContext, int minVersion, int maxVersion) {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(byteArrayOutputStream);

        // The header is written before the version check; when the check throws, the buffer is
        // discarded with it.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);

        // Only the minimum is checked: min 2 with max 0 or 12 both encode, and min 1 or 3 throws
        // UnsupportedOperationException.
        if (minVersion == 2) {
            serializer.serialize(serializationContext, binaryEncoder, this);

        } else {
            throw new UnsupportedOperationException("Need 2.1 version at least");
        }
        return byteArrayOutputStream.toByteArray();
    }

    @NonNull
    @Override
    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PushTransientObjectIQ\n");
        appendTo(stringBuilder);
        return stringBuilder.toString();
    }

    static class PushTransientObjectIQSerializer extends IQSerializer {

        PushTransientObjectIQSerializer() {

            // Registered under DescriptorIQ.SCHEMA_ID at version 2, while the nested descriptor
            // carries CommandDescriptorImpl.SCHEMA_ID.
            super(DescriptorIQ.SCHEMA_ID, 2, PushTransientObjectIQ.class);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            final PushTransientObjectIQ pushTransientObjectIQ = (PushTransientObjectIQ)object;
            // The descriptor follows the base IQ fields; deserialize expects its schema id and
            // version at this point.
            CommandDescriptorImpl.serializer.serialize(serializationContext, binaryWriter, pushTransientObjectIQ.commandDescriptor);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) throws SerializationException {

            final IQ iq = (IQ) super.deserialize(serializationContext, streamSource);

            final UUID schemaId = streamSource.readUUID();
            final int schemaVersion = streamSource.readInt();

            // A nested schema other than CommandDescriptorImpl.SCHEMA_ID at version 2 rejects the
            // IQ.
            if (!CommandDescriptorImpl.SCHEMA_ID.equals(schemaId) || 2 != schemaVersion) {
                throw new SerializationException();
            }
            final CommandDescriptorImpl descriptorImpl = (CommandDescriptorImpl) CommandDescriptorImpl.serializer.deserialize(serializationContext, streamSource);

            return new PushTransientObjectIQ(iq, descriptorImpl);
        }
    }

    /**
     * Shared instance that serialize uses to write this IQ.
     */
    @NonNull
    static final PushTransientObjectIQSerializer serializer = new PushTransientObjectIQSerializer();
}
