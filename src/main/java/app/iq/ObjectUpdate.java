/*
 * Tells the peer that something happened to one of its descriptors, named by twincode id and
 * sequence. It carries a DescriptorImpl.TimestampType action and a time. serialize writes the base
 * fields, the UUID, the sequence, the action's ordinal and the time. deserialize reads a request
 * id and then the same four values in that order, and rebuilds the ref with 0 as its first value.
 */
package app.iq;

import androidx.annotation.NonNull;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;
import serialization.SerializerContext;

/**
 * {@link BinaryPacketIQ} telling the peer that one of its descriptors was read or deleted, and when.
 */
class ObjectUpdate extends BinaryPacketIQ {

    static final UUID SCHEMA_ID = UUID.fromString("3b9f6c12-d84e-4a07-b5e1-7c20a9d4f663");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new ObjectUpdateSerializer(SCHEMA_ID, 1);

    @NonNull
    final DescriptorRef descriptorRef;
    @NonNull
    final DescriptorImpl.TimestampType action;
    /**
     * Sent with every action, not only for reads; it is the last value on the wire.
     */
    final long readTime;

    ObjectUpdate(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, @NonNull DescriptorRef descriptorRef,
                 @NonNull DescriptorImpl.TimestampType action, long readTime) {

        super(serializer, requestId);

        this.descriptorRef = descriptorRef;
        this.action = action;
        this.readTime = readTime;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @Override
    @NonNull
    public String toString() {

        return "";
    }

    static class ObjectUpdateSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ObjectUpdateSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ObjectUpdate.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource source) {

            final long requestId = source.readLong();
            final UUID twincodeId = source.readUUID();
            final long sequence = source.readLong();
            // The action travels as its ordinal, so for example 1 maps to the second TimestampType
            // constant; reordering the enum changes what old packets mean, and an ordinal past the
            // end throws ArrayIndexOutOfBoundsException.
            final DescriptorImpl.TimestampType action = DescriptorImpl.TimestampType.values()[source.readEnum()];

            // The time is read last, after the enum, matching the final writeLong in serialize.
            return new ObjectUpdate(this, requestId, new DescriptorRef(0, twincodeId, sequence), action, source.readLong());
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter writer, @NonNull Object object) {

            super.serialize(context, writer, object);

            ObjectUpdate update = (ObjectUpdate) object;
            writer.writeUUID(update.descriptorRef.twincodeId);
            writer.writeLong(update.descriptorRef.sequence);
            // Writes the ordinal that deserialize indexes into TimestampType.values().
            writer.writeEnum(update.action.ordinal());
            writer.writeLong(update.readTime);
        }
    }
}
