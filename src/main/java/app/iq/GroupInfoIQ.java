/*
 * Sends a group's descriptor data as a binary packet IQ. After the request id, the serializer
 * writes the group id and sequence from the descriptor reference, the outbound twincode id, an
 * optional identity name and a required string. Members, permissions and public key follow as
 * longs. deserialize reads the same fields in the same order and rebuilds a GroupDescriptor from
 * them.
 */
package app.iq;

import serialization.SerializerContext;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;

class GroupInfoIQ extends BinaryPacketIQ {

    final GroupDescriptor group;

    GroupInfoIQ(BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, GroupDescriptor group) {
        super(serializer, requestId);

        this.group = group;
    }

    @Override
    protected void appendTo(StringBuilder stringBuilder) {
    }

    @Override
    public String toString() {

        return "";
    }

    //
    // Inner Classes
    //

    static class GroupInfoIQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        GroupInfoIQSerializer(UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, GroupInfoIQ.class);
        }

        @Override
        public Object deserialize(SerializerContext encoderDecoder,
                                  StreamSource binaryDecoder) {

            final long requestId = binaryDecoder.readLong();
            final UUID groupId = binaryDecoder.readUUID();
            // On write this long comes from the descriptor reference's sequence, so here it goes
            // back into the reference's sequence slot.
            final long timestamp = binaryDecoder.readLong();
            final UUID twincodeOutboundId = binaryDecoder.readUUID();
            final String identityName = binaryDecoder.readOptionalString();
            final String identityAvatarId = binaryDecoder.readString();
            final long members = binaryDecoder.readLong();
            final long permissions = binaryDecoder.readLong();
            final long publicKey = binaryDecoder.readLong();

            // The group id fills both the reference and a separate argument because the wire
            // carries it only once. The reference's first value is 0 since it is not sent.
            GroupDescriptor group = new GroupDescriptor(
                    new DescriptorRef(0, groupId, timestamp), twincodeOutboundId, groupId, identityAvatarId, identityName, members, permissions, publicKey);
            return new GroupInfoIQ(this, requestId, group);
        }

        @Override
        public void serialize(SerializerContext encoderDecoder,
                              BinaryWriter binaryEncoder, Object object) {

            super.serialize(encoderDecoder, binaryEncoder, object);

            final GroupInfoIQ groupInfoIQ = (GroupInfoIQ) object;
            binaryEncoder.writeUUID(groupInfoIQ.group.getDescriptorRef().twincodeId);
            binaryEncoder.writeLong(groupInfoIQ.group.getDescriptorRef().sequence);
            binaryEncoder.writeUUID(groupInfoIQ.group.getTwincodeOutboundId());
            // Written as optional, so a null identity name survives the round trip. The string
            // after it is not optional.
            binaryEncoder.writeOptionalString(groupInfoIQ.group.getIdentityName());
            // The required string is taken from getName(), and on read it becomes the fourth
            // GroupDescriptor constructor argument.
            binaryEncoder.writeString(groupInfoIQ.group.getName());
            binaryEncoder.writeLong(groupInfoIQ.group.getMembers());
            binaryEncoder.writeLong(groupInfoIQ.group.getPermissions());
            binaryEncoder.writeLong(groupInfoIQ.group.getPublicKey());
        }
    }

    //
    // Package specific Members
    //

    static final UUID SCHEMA_ID = UUID.fromString("55e698ff-b429-425f-bcaa-0b21d4620621");

    /**
     * Shared version 2 instance, keyed on SCHEMA_ID declared just above.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new GroupInfoIQSerializer(SCHEMA_ID, 2);
}
