/*
 * Carries one TwincodeOutboundImpl in an IQ under the push-twincode action. serialize writes the
 * header, then the static serializer's output, and only for major version 2 with a minor version
 * of 10 or more. The serializer writes the base IQ fields and then the twincode descriptor through
 * TwincodeOutboundImpl.serializer. deserialize rebuilds the base IQ, checks the nested schema and
 * reads the descriptor back.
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
 * IQ sent to push a twincode descriptor to a peer.
 * <p>
 * The binary form needs version 2.10 at least.
 */
class PushTwincodeIQ extends IQ {

    /**
     * Set by either constructor and always encoded through TwincodeOutboundImpl.serializer.
     */
    final TwincodeOutboundImpl twincodeDescriptor;

    PushTwincodeIQ(@NonNull String identityName, @NonNull String twincodeFactoryId, long serviceId,
                   int minVersion, int maxVersion, @NonNull TwincodeOutboundImpl descriptorImpl) {

        super(identityName, twincodeFactoryId, serviceId, "conversation", "push-twincode", minVersion, maxVersion);

        this.twincodeDescriptor = descriptorImpl;
    }

    /**
     * Used by deserialize to keep the base IQ fields it already read and attach the decoded
     * descriptor.
     */
    private PushTwincodeIQ(@NonNull IQ iq, @NonNull TwincodeOutboundImpl descriptorImpl) {
        super(iq);

        this.twincodeDescriptor = descriptorImpl;
    }

    /**
     * Adds the descriptor after the base IQ text; toString puts a class-name line first.
     */
    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
        super.appendTo(stringBuilder);

        stringBuilder.append(" twincodeDescriptorImpl=");
        stringBuilder.append(twincodeDescriptor);
        stringBuilder.append("\n");
    }

    @NonNull
    public byte[] serialize(@NonNull SerializerContext serializationContext, int minVersion, int maxVersion) {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(byteArrayOutputStream);

        // The header is written before the version check; when the check throws, the buffer is
        // discarded with it.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);

        // Example: min 2 with max 10 or 12 encodes; min 2 with max 9, or any other min, throws
        // with the same message.
        if (minVersion == 2) {
            if (maxVersion >= 10) {
                serializer.serialize(serializationContext, binaryEncoder, this);

            } else {
                throw new UnsupportedOperationException("Need 2.10 version at least");
            }
        } else {
            throw new UnsupportedOperationException("Need 2.10 version at least");
        }
        return byteArrayOutputStream.toByteArray();
    }

    @NonNull
    @Override
    public String toString() {

        final StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PushTwincodeIQ\n");
        appendTo(stringBuilder);
        return stringBuilder.toString();
    }

    static class PushTwincodeIQSerializer extends IQSerializer {

        PushTwincodeIQSerializer() {

            // Registered under TwincodePush.SCHEMA_ID at version 1, separate from the nested
            // TwincodeOutboundImpl schema checked in deserialize.
            super(TwincodePush.SCHEMA_ID, 1, PushTwincodeIQ.class);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            final PushTwincodeIQ pushTwincodeIQ = (PushTwincodeIQ)object;

            // The descriptor follows the base IQ fields; deserialize expects its schema id and
            // version at this point.
            TwincodeOutboundImpl.serializer.serialize(serializationContext, binaryWriter, pushTwincodeIQ.twincodeDescriptor);
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) throws SerializationException {

            final IQ iq = (IQ) super.deserialize(serializationContext, streamSource);

            final UUID schemaId = streamSource.readUUID();
            final int schemaVersion = streamSource.readInt();

            // The nested descriptor must be TwincodeOutboundImpl.SCHEMA_ID at version 1, or the
            // IQ is rejected.
            if (!TwincodeOutboundImpl.SCHEMA_ID.equals(schemaId) || 1 != schemaVersion) {
                throw new SerializationException();
            }
            final TwincodeOutboundImpl twincodeDescriptor = (TwincodeOutboundImpl) TwincodeOutboundImpl.serializer.deserialize(serializationContext, streamSource);

            return new PushTwincodeIQ(iq, twincodeDescriptor);
        }
    }

    /**
     * Shared instance that serialize uses to write this IQ.
     */
    @NonNull
    static final PushTwincodeIQSerializer serializer = new PushTwincodeIQSerializer();
}
