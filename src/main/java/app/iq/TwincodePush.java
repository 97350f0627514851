/*
 * Pushes a twincode descriptor in one of two wire forms under a single schema id: version 3
 * carries a name and version 2 does not. IqManager registers both, so either form is accepted on
 * receipt, but pushObject sends with the version 2 serializer. Fields are read by position, so
 * each reader must take them in exactly the order its writer produces them, and a change to one
 * side needs the same change to the other.
 */
package app.iq;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import serialization.SerializerContext;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.StreamSource;
import org.evroren.evroren.DescriptorService.DescriptorRef;

class TwincodePush extends BinaryPacketIQ {
    static final UUID SCHEMA_ID = UUID.fromString("72863c61-c0a9-437b-8b88-3b78354e54b8");
    /**
     * Picked in onReceive whenever a packet of this schema arrives with version 3.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer FULL_SERIALIZER = new NamedSerializer(SCHEMA_ID, 3);
    /**
     * Used by IqManager.pushObject, so outgoing pushes never include the name.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new BasicSerializer(SCHEMA_ID, 2);

    /**
     * Rebuilt by the reader, with a null name in version 2; handleTwincodePush stamps its response
     * time.
     */
    final TwincodeOutboundImpl twincode;

    TwincodePush(BinaryPacketIQ.BinaryPacketIQSerializer serializerBase, long requestId, TwincodeOutboundImpl twincode) {
        super(serializerBase, requestId);
        this.twincode = twincode;
    }

    @Override
    public String toString() {
        return "";
    }

    @Override
    protected void appendTo(StringBuilder stringBuilder) {

    }

    /**
     * Version 3 serializer. It adds the name after the version 2 fields.
     */
    static class NamedSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {
        NamedSerializer(UUID schema, int version) {
            super(schema, version, TwincodePush.class);
        }

        @Override
        public Object deserialize(SerializerContext context, StreamSource source) {
            // Wire order: request id, id, creation time, optional send-to id, reply reference,
            // public, private and modification dates, two UUIDs, enabled flag, name.
            long requestId = source.readLong();
            UUID id = source.readUUID();
            long timestamp = source.readLong();
            UUID swdId = source.readOptionalUUID();
            DescriptorRef descriptorRef = DescriptorImpl.DescriptorRefSerializer.read(source);
            long publicDate = source.readLong();
            long privateDate = source.readLong();
            long modificationDate = source.readLong();
            // The first of these two UUIDs is the one serialize writes from getFactoryId, the
            // second the one it writes from getInboxId.
            UUID inboxId = source.readUUID();
            UUID publicId = source.readUUID();
            boolean isValid = source.readBoolean();
            String name = source.readString();

            // The constructor takes the modification date third and the public and private dates
            // last, which differs from their order on the wire.
            TwincodeOutboundImpl twincodeOutbound = new TwincodeOutboundImpl(id, timestamp, modificationDate, swdId, descriptorRef, inboxId, publicId, name, isValid, publicDate, privateDate);
            return new TwincodePush(this, requestId, twincodeOutbound);
        }

        @Override
        public void serialize(SerializerContext context, BinaryWriter writer, Object object) {
            super.serialize(context, writer, object);

            TwincodeOutboundImpl twincode = ((TwincodePush)object).twincode;

            writer.writeUUID(twincode.getId());
            writer.writeLong(twincode.getCreatedTimestamp());
            writer.writeOptionalUUID(twincode.getSendTo());

            // The reply reference goes out as 0 for none, or as 1 followed by its twincode id and
            // sequence; DescriptorRefSerializer.read on the receiving side must take the same
            // form.
            DescriptorRef descriptorRef = twincode.getReplyTo();
            if (descriptorRef == null) {
                writer.writeEnum(0);
            } else {
                writer.writeEnum(1);
                writer.writeUUID(descriptorRef.twincodeId);
                writer.writeLong(descriptorRef.sequence);
            }

            writer.writeLong(twincode.getPublicDate());
            writer.writeLong(twincode.getPrivateDate());
            writer.writeLong(twincode.getModificationDate());
            writer.writeUUID(twincode.getFactoryId());
            writer.writeUUID(twincode.getInboxId());
            writer.writeBoolean(twincode.isEnabled());
            // Only version 3 appends the name. The version 2 serializer stops after the enabled
            // flag.
            writer.writeString(twincode.getName());
        }
    }

    static class BasicSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {
        BasicSerializer(UUID schema, int version) {
            super(schema, version, TwincodePush.class);
        }

        @Override
        public Object deserialize(SerializerContext context, StreamSource source) {
            // Same reads as version 3 up to the enabled flag; nothing follows it in this form.
            long requestId = source.readLong();
            UUID id = source.readUUID();
            long timestamp = source.readLong();
            UUID swdId = source.readOptionalUUID();
            DescriptorRef descriptorRef = DescriptorImpl.DescriptorRefSerializer.read(source);
            long publicDate = source.readLong();
            long privateDate = source.readLong();
            long modificationDate = source.readLong();
            UUID inboxId = source.readUUID();
            UUID publicId = source.readUUID();
            boolean isValid = source.readBoolean();

            // With no name on the wire, the twincode is built with a null name.
            TwincodeOutboundImpl twincodeOutbound = new TwincodeOutboundImpl(id, timestamp, modificationDate, swdId, descriptorRef, inboxId, publicId, null, isValid, publicDate, privateDate);
            return new TwincodePush(this, requestId, twincodeOutbound);
        }

        @Override
        public void serialize(SerializerContext context, BinaryWriter writer, Object object) {
            super.serialize(context, writer, object);

            TwincodeOutboundImpl twincode = ((TwincodePush)object).twincode;
            writer.writeUUID(twincode.getId());
            writer.writeLong(twincode.getCreatedTimestamp());
            writer.writeOptionalUUID(twincode.getSendTo());

            DescriptorRef descriptorRef = twincode.getReplyTo();
            if (descriptorRef == null) {
                writer.writeEnum(0);
            } else {
                writer.writeEnum(1);
                writer.writeUUID(descriptorRef.twincodeId);
                writer.writeLong(descriptorRef.sequence);
            }

            // Dates are written public, private, modification, matching the reader's order.
            writer.writeLong(twincode.getPublicDate());
            writer.writeLong(twincode.getPrivateDate());
            writer.writeLong(twincode.getModificationDate());
            writer.writeUUID(twincode.getFactoryId());
            writer.writeUUID(twincode.getInboxId());
            writer.writeBoolean(twincode.isEnabled());
        }
    }
}
