/*
 * Pushes a message reference as a binary packet IQ. It carries a sender descriptor and a twincode
 * id, and, when a reply id is set, that reply id with optional text and optional bytes. The nested
 * serializer writes these after super.serialize and reads them back after the request id. One enum
 * flag tells whether the reply part follows.
 */
package app.iq;

import serialization.SerializerContext;
import app.util.BinaryPacketIQ;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;

class PushMessageIQ extends BinaryPacketIQ {

    static class PushMessageIQSerializer extends BinaryPacketIQ.BinaryPacketIQSerializer {

        PushMessageIQSerializer(UUID schemaId, int schemaVersion) {
            super(schemaId, schemaVersion, PushMessageIQ.class);
        }

        @Override
        public Object deserialize(SerializerContext encoderDecoder,
                                  StreamSource binaryDecoder) {

            // Reads in the order serialize writes after super: request id, sender id, sequence,
            // twincode id, then the flag.
            final long requestId = binaryDecoder.readLong();
            final UUID subjectId = binaryDecoder.readUUID();
            final long subjectSequenceId = binaryDecoder.readLong();
            final UUID twincodeId = binaryDecoder.readUUID();
            // The first value is 0 since the wire has no field for it; only twincode id and
            // sequence travel.
            final DescriptorRef sender = new DescriptorRef(0, subjectId, subjectSequenceId);

            UUID replyId = null;
            String text = null;
            byte[] content = null;
            // Any nonzero flag counts as present, though serialize only writes 0 or 1.
            if (binaryDecoder.readEnum() != 0) {
                replyId = binaryDecoder.readUUID();
                text = binaryDecoder.readOptionalString();
                content = binaryDecoder.readOptionalBytes(null);
            }

            return new PushMessageIQ(this, requestId, sender, twincodeId, replyId, text, content);
        }

        @Override
        public void serialize(SerializerContext encoderDecoder,
                              BinaryWriter binaryEncoder, Object object) {

            super.serialize(encoderDecoder, binaryEncoder, object);

            final PushMessageIQ pushIQ = (PushMessageIQ) object;
            binaryEncoder.writeUUID(pushIQ.sender.twincodeId);
            binaryEncoder.writeLong(pushIQ.sender.sequence);
            binaryEncoder.writeUUID(pushIQ.twincodeId);
            // The flag depends only on replyId. With replyId null, text and content are not
            // written even when set, and they read back as null.
            if (pushIQ.replyId == null) {
                binaryEncoder.writeEnum(0);
            } else {
                binaryEncoder.writeEnum(1);
                binaryEncoder.writeUUID(pushIQ.replyId);
                binaryEncoder.writeOptionalString(pushIQ.text);
                binaryEncoder.writeOptionalBytes(pushIQ.content);
            }
        }
    }

    public final DescriptorRef sender;
    public final UUID twincodeId;
    /**
     * When null, text and content are not sent.
     */
    public final UUID replyId;
    public final String text;
    public final byte[] content;

    public PushMessageIQ(BinaryPacketIQ.BinaryPacketIQSerializer serializer, long requestId, DescriptorRef sender, UUID twincodeId,
                         UUID replyId, String text, byte[] content) {
        super(serializer, requestId);

        this.sender = sender;
        this.twincodeId = twincodeId;
        this.replyId = replyId;
        this.text = text;
        this.content = content;
    }

    @Override
    protected void appendTo(StringBuilder stringBuilder) {
    }

    @Override
    public String toString() {

        return "";
    }

    //
    // Package specific Members
    //

    static final UUID SCHEMA_ID = UUID.fromString("c1315d7f-bf10-4cec-811b-84c44302e7bd");

    public static final BinaryPacketIQ.BinaryPacketIQSerializer SERIALIZER;

    static {
        // SCHEMA_ID is declared above this block and is already set when the serializer is built
        // with version 2.
        SERIALIZER = new PushMessageIQSerializer(SCHEMA_ID, 2);
    }
}
