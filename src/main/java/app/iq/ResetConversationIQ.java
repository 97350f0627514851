/*
 * Asks the peer to reset a conversation, carrying the local and peer minimum sequence ids plus an
 * optional list of descriptor references. serialize accepts version 2.7 or later and writes a
 * header, then the static serializer's output. That output holds the base IQ fields, both sequence
 * ids, a count as a long, and a twincode id and sequence for each reference. deserialize reads the
 * same layout and rebuilds each reference with 0 as its first value.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import serialization.SerializerContext;
import serialization.SerializationException;
import app.util.BinaryEncoder;
import app.util.IQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.Constants;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.StreamSource;

/**
 * IQ sent to reset a conversation with the peer.
 * <p>
 * The binary form needs version 2.7 at least.
 */
class ResetConversationIQ extends IQ {

    /**
     * Written first among this IQ's own fields.
     */
    final long minSequenceId;
    /**
     * Written right after minSequenceId; both are read back in the same order.
     */
    final long peerMinSequenceId;
    /**
     * Holds ConversationService.DescriptorRef objects. Null and empty both encode as count 0, and
     * count 0 decodes to null.
     */
    final List entries;

    /**
     * Only the two sequence ids are added; the entries do not appear in the text.
     */
    @Override
    protected void appendTo(@NonNull StringBuilder stringBuilder) {
        super.appendTo(stringBuilder);

        stringBuilder.append(" minSequenceId=");
        stringBuilder.append(minSequenceId);
        stringBuilder.append("\n");
        stringBuilder.append(" peerMinSequenceId=");
        stringBuilder.append(peerMinSequenceId);
        stringBuilder.append("\n");
    }

    @NonNull
    public byte[] serialize(@NonNull SerializerContext serializationContext, int minVersion, int maxVersion) {

        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(1024);
        final BinaryEncoder binaryEncoder = new BinaryEncoder(byteArrayOutputStream);

        // The header is written before the version check; when the check throws, the buffer is
        // discarded with it.
        binaryEncoder.write(Constants.HEADER, 0, Constants.HEADER.length);

        // Example: min 2 with max 7 or more encodes; min 2 with max 6, or any other min, throws
        // UnsupportedOperationException.
        if (minVersion == 2) {
            if (maxVersion >= 7) {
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
        stringBuilder.append("ResetConversationIQ\n");
        appendTo(stringBuilder);
        return stringBuilder.toString();
    }

    ResetConversationIQ(@NonNull String identityName, @NonNull String twincodeFactoryId, long serviceId, int minVersion,
                        int maxVersion, long minSequenceId, long peerMinSequenceId, @Nullable List entries) {

        // A minVersion of 1 selects the fully qualified "evroren:conversation:reset-conversation"
        // action; any other value selects the short name.
        super(identityName, twincodeFactoryId, serviceId, "conversation", minVersion == 1 ?
                "evroren:conversation:reset-conversation" : "reset-conversation", minVersion, maxVersion);

        this.minSequenceId = minSequenceId;
        this.peerMinSequenceId = peerMinSequenceId;
        this.entries = entries;
    }

    /**
     * Used by deserialize to keep the base IQ fields it already read.
     */
    private ResetConversationIQ(@NonNull IQ iq, long minSequenceId, long peerMinSequenceId, @Nullable List entries) {
        super(iq);

        this.minSequenceId = minSequenceId;
        this.peerMinSequenceId = peerMinSequenceId;
        this.entries = entries;
    }

    static class ResetConversationIQSerializer extends IQSerializer {

        ResetConversationIQSerializer() {

            // The serializer is registered under ConversationSchemas.SCHEMA_ID at schema version 3.
            super(ConversationSchemas.SCHEMA_ID, 3, ResetConversationIQ.class);
        }

        @Override
        public void serialize(@NonNull SerializerContext serializationContext, @NonNull BinaryWriter binaryWriter, @NonNull Object object) {

            super.serialize(serializationContext, binaryWriter, object);

            final ResetConversationIQ resetConversationIQ = (ResetConversationIQ)object;
            // The local minimum comes first, then the peer minimum, matching deserialize.
            binaryWriter.writeLong(resetConversationIQ.minSequenceId);
            binaryWriter.writeLong(resetConversationIQ.peerMinSequenceId);
            final List descriptors = resetConversationIQ.entries;
            if (descriptors == null) {
                // A null list becomes a count of 0 with nothing after it.
                binaryWriter.writeLong(0L);
                return;
            }

            final int size = descriptors.size();
            // The count is a long, so deserialize reads a long too. For example, references (A, 5)
            // and (B, 9) are written as 2, A, 5, B, 9.
            binaryWriter.writeLong(size);
            for (Object object1 : descriptors) {
                final ConversationService.DescriptorRef ref = (ConversationService.DescriptorRef) object1;
                binaryWriter.writeUUID(ref.twincodeId);
                binaryWriter.writeLong(ref.sequence);
            }
        }

        @NonNull
        @Override
        public Object deserialize(@NonNull SerializerContext serializationContext, @NonNull StreamSource streamSource) throws SerializationException {

            final IQ iq = (IQ) super.deserialize(serializationContext, streamSource);

            final long minSequenceId = streamSource.readLong();
            final long peerMinSequenceId = streamSource.readLong();

            List entries = null;
            // A count of zero or less leaves entries null and reads nothing more.
            long length = streamSource.readLong();
            if (length > 0) {
                entries = new ArrayList<>();
                while (length > 0) {
                    length--;

                    UUID twincodeId = streamSource.readUUID();
                    long sequence = streamSource.readLong();
                    // Each reference gets 0 as its first constructor value; only the twincode id
                    // and the sequence come from the stream.
                    entries.add(new ConversationService.DescriptorRef(0, twincodeId, sequence));
                }
            }

            return new ResetConversationIQ(iq, minSequenceId, peerMinSequenceId, entries);
        }
    }

    @NonNull
    static final ResetConversationIQSerializer serializer = new ResetConversationIQSerializer();
}
