package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.ConversationService.ReactionInfo;
import org.evroren.evroren.ConversationService.ReactionType;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;
import serialization.SerializerContext;

/**
 * {@link BinaryPacketIQ} telling the peer the reaction that I give to a descriptor, or that I take
 * mine back.
 */
class ReactionIQ extends BinaryPacketIQ {

    static final UUID SCHEMA_ID = UUID.fromString("5f8a2d61-c3e7-4b19-8e04-a7d1f6b2c935");

    static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER = new ReactionIQSerializer(SCHEMA_ID, 1);

    @NonNull
    final DescriptorRef descriptorRef;
    /**
     * null means the reaction is taken back; it is written as flag 0 with nothing after it.
     */
    @Nullable
    final ReactionInfo reaction;

    ReactionIQ(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, @NonNull DescriptorRef descriptorRef, @Nullable ReactionInfo reaction) {

        super(serializer, requestId);

        this.descriptorRef = descriptorRef;
        this.reaction = reaction;
    }

    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
    }

    @Override
    @NonNull
    public String toString() {

        return "";
    }

    static class ReactionIQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        ReactionIQSerializer(@NonNull UUID schemaId, int schemaVersion) {

            super(schemaId, schemaVersion, ReactionIQ.class);
        }

        @Override
        @NonNull
        public Object deserialize(@NonNull SerializerContext context, @NonNull StreamSource source) {

            final long requestId = source.readLong();
            final UUID twincodeId = source.readUUID();
            final long sequence = source.readLong();
            // A 0 flag alone takes the reaction back; a 1 flag comes with its type and value.
            ReactionInfo reaction = null;
            // Any non-zero flag counts as a reaction, not only 1.
            if (source.readEnum() != 0) {
                // The type travels as its ordinal, so the order of ReactionType constants is part
                // of the wire format; an ordinal past the end throws.
                final ReactionType type = ReactionType.values()[source.readEnum()];
                // The int read here is what serialize wrote from getReactionData.
                reaction = new ReactionInfo(type, source.readInt());
            }
            return new ReactionIQ(this, requestId, new DescriptorRef(0, twincodeId, sequence), reaction);
        }

        @Override
        public void serialize(@NonNull SerializerContext context, @NonNull BinaryWriter writer, @NonNull Object object) {

            super.serialize(context, writer, object);

            ReactionIQ iq = (ReactionIQ) object;
            writer.writeUUID(iq.descriptorRef.twincodeId);
            writer.writeLong(iq.descriptorRef.sequence);
            // With no reaction, the UUID, the long and the enum 0 follow the base fields; with a
            // reaction, two more values follow the flag 1.
            if (iq.reaction == null) {
                writer.writeEnum(0);
            } else {
                writer.writeEnum(1);
                writer.writeEnum(iq.reaction.getType().ordinal());
                writer.writeInt(iq.reaction.getReactionData());
            }
        }
    }
}
