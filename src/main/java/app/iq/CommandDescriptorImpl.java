/*
 * Carries one object of any registered kind inside a command, together with the sender's outbound
 * twincode id and three timestamps. Its serializer writes its header and these fields, then hands
 * the content to the content's own serializer. Reading back looks up that serializer by the schema
 * id and version found in the stream, so the content's type need not be known in advance.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import serialization.SerializationException;
import serialization.SerializerContext;

/**
 * A transient object pushed to the peer and not kept in the conversation: its sender, its times
 * and its content, which its own serializer writes.
 */
class CommandDescriptorImpl {

    static final UUID SCHEMA_ID = UUID.fromString("9a4e2f7c-06d1-4b85-b3c8-5e17d0a62f94");

    /**
     * Version 2 of this schema; this one instance writes and reads every command.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = new CommandDescriptorSerializer(SCHEMA_ID, 2);

    @NonNull
    private final UUID twincodeOutboundId;
    private final long createdTimestamp;
    @NonNull
    private final BinaryPacketIQ.BinaryPacketIQSerializer contentSerializer;
    /**
     * Typed as Object because any kind for which the context has a serializer can be carried.
     */
    @NonNull
    private final Object content;
    private final long sendTimestamp;
    private final long receiveTimestamp;

    CommandDescriptorImpl(@NonNull UUID twincodeOutboundId, long createdTimestamp, @NonNull BinaryPacketIQ.BinaryPacketIQSerializer contentSerializer,
                          @NonNull Object content, long sendTimestamp, long receiveTimestamp) {

        this.twincodeOutboundId = twincodeOutboundId;
        this.createdTimestamp = createdTimestamp;
        this.contentSerializer = contentSerializer;
        this.content = content;
        this.sendTimestamp = sendTimestamp;
        this.receiveTimestamp = receiveTimestamp;
    }

    @NonNull
    UUID getTwincodeOutboundId() {

        return twincodeOutboundId;
    }

    long getCreatedTimestamp() {

        return createdTimestamp;
    }

    long getSendTimestamp() {

        return sendTimestamp;
    }

    long getReceiveTimestamp() {

        return receiveTimestamp;
    }

    /**
     * Writes the content with its serializer, which puts the content's schema id and version first.
     */
    void serializeContent(@NonNull SerializerContext serializerContext, @NonNull BinaryWriter writer) {

        contentSerializer.serialize(serializerContext, writer, content);
    }

    static class CommandDescriptorSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        CommandDescriptorSerializer(@NonNull UUID schemaId, int version) {

            super(schemaId, version, CommandDescriptorImpl.class);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializerContext, @NonNull BinaryWriter writer, @NonNull Object object) {

            // The object must be a CommandDescriptorImpl; its four fields go out in the same order
            // deserialize reads them.
            CommandDescriptorImpl descriptor = (CommandDescriptorImpl) object;
            writer.writeUUID(schemaId);
            writer.writeInt(version);
            writer.writeUUID(descriptor.twincodeOutboundId);
            writer.writeLong(descriptor.createdTimestamp);
            writer.writeLong(descriptor.sendTimestamp);
            writer.writeLong(descriptor.receiveTimestamp);
            // The content comes last, as a nested object that starts with its own schema id and
            // version.
            descriptor.serializeContent(serializerContext, writer);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext serializerContext, @NonNull StreamSource source) throws SerializationException {

            // The command's own schema id and version are not read here; the stream is taken to
            // start at the twincode id, just as the content's header is read below before its
            // serializer's deserialize is called.
            UUID twincodeOutboundId = source.readUUID();
            long createdTimestamp = source.readLong();
            long sendTimestamp = source.readLong();
            long receiveTimestamp = source.readLong();
            // An unknown content schema id or version gives no serializer, and the whole command
            // fails with SerializationException.
            BinaryPacketIQ.BinaryPacketIQSerializer contentSerializer = serializerContext.getSerializer(source.readUUID(), source.readInt());
            if (contentSerializer == null) {
                throw new SerializationException();
            }
            return new CommandDescriptorImpl(twincodeOutboundId, createdTimestamp, contentSerializer,
                    contentSerializer.deserialize(serializerContext, source), sendTimestamp, receiveTimestamp);
        }
    }
}
