/*
 * Carries a command descriptor and a count as a binary packet tied to a request id, and converts
 * it to and from a byte stream. The nested DescriptorIQSerializer does the work and is built once
 * as SERIALIZER with version 3. Its serialize writes the base packet, then the descriptor's
 * outbound twincode id, three timestamps, the count and the descriptor content. Its deserialize
 * reads the same fields in the same order and looks up a second serializer to decode the content.
 */
package app.iq;

import androidx.annotation.NonNull;

import app.util.BinaryPacketIQ;

import java.util.UUID;

import serialization.SerializationException;
import serialization.SerializerContext;
import org.evroren.evroren.StreamSource;
import org.evroren.evroren.BinaryWriter;

class DescriptorIQ extends BinaryPacketIQ {

    static final UUID SCHEMA_ID = UUID.fromString("05617876-8419-4240-9945-08bf4106cb72");
    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = DescriptorIQ.createSerializer(SCHEMA_ID, 3);

    /**
     * Set once in the constructor. On decoding it is rebuilt from the stream fields plus the
     * content object.
     */
    final CommandDescriptorImpl descriptor;
    final int count;

    DescriptorIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, @NonNull CommandDescriptorImpl descriptor, int count) {

        super(serializer, requestId);

        this.descriptor = descriptor;

        this.count = count;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
        // DO nothing
    }

    /**
     * Log output of this packet is always empty, and appendTo adds nothing.
     */
    @Override
    public String toString() {

        return "";
    }

    /**
     * Lets the caller choose the schema id and version. SCHEMA_ID is paired with version 3 here.
     */
    static BinaryPacketIQ.BinaryPacketIQSerializer createSerializer(@NonNull UUID schemaId, int serializerVersion) {

        return new DescriptorIQSerializer(schemaId, serializerVersion);
    }

    static class DescriptorIQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        DescriptorIQSerializer(@NonNull UUID schemaId, int serializerVersion) {

            super(schemaId, serializerVersion, DescriptorIQ.class);
        }

        @Override
        public Object deserialize(@NonNull SerializerContext serializerFactory, @NonNull StreamSource binaryDecoder) throws SerializationException {

            // Reads the request id itself as the leading long rather than through a super call, so
            // this read must stay first.
            final long requestId = binaryDecoder.readLong();

            final UUID twincodeOutboundId = binaryDecoder.readUUID();
            // Read as created, send, then receive, the same order serialize writes them. All three
            // are longs, so swapping two would mix the values without any error.
            final long createdTimestamp = binaryDecoder.readLong();
            final long sendTimestamp = binaryDecoder.readLong();
            final long receiveTimestamp = binaryDecoder.readLong();
            final int count = binaryDecoder.readInt();

            // The content is written with its own schema id and version.
            final BinaryPacketIQSerializer serializer = serializerFactory.getSerializer(binaryDecoder.readUUID(), binaryDecoder.readInt());
            // Java evaluates readUUID before readInt in the call above, matching id-then-version
            // on the wire. If no serializer is registered for that pair, decoding fails here, so
            // descriptor is never null.
            final CommandDescriptorImpl descriptor;
            if (serializer != null) {
                final Object obj = serializer.deserialize(serializerFactory, binaryDecoder);

                // The constructor takes createdTimestamp before the content serializer and object,
                // with send and receive last, which is not the wire order.
                descriptor = new CommandDescriptorImpl(twincodeOutboundId, createdTimestamp, serializer, obj, sendTimestamp, receiveTimestamp);

            } else {
                throw new SerializationException();
            }

            return new DescriptorIQ(this, requestId, descriptor, count);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerFactory, @NonNull BinaryWriter binaryEncoder, @NonNull Object object) {

            super.serialize(serializerFactory, binaryEncoder, object);

            DescriptorIQ descriptorIQ = (DescriptorIQ) object;
            final CommandDescriptorImpl descriptor = descriptorIQ.descriptor;

            // Must mirror deserialize: id, created, send, receive, count, then content.
            binaryEncoder.writeUUID(descriptor.getTwincodeOutboundId());
            binaryEncoder.writeLong(descriptor.getCreatedTimestamp());
            binaryEncoder.writeLong(descriptor.getSendTimestamp());
            binaryEncoder.writeLong(descriptor.getReceiveTimestamp());
            binaryEncoder.writeInt(descriptorIQ.count);
            descriptor.serializeContent(serializerFactory, binaryEncoder);
        }
    }
}
