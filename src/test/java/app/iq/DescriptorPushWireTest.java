/*
 * Each push is serialized, then read as a receiver would: the leading UUID and int pick the
 * serializer from the context, which deserializes the rest. The object push and the twincode push
 * in both versions are checked field by field against what was sent.
 */
package app.iq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;
import org.junit.Test;

import app.util.BinaryPacketIQ;
import packet.CompressedStreamSource;
import packet.FullscreenMediaAdapter;
import serialization.SerializerContext;

/**
 * The descriptor pushes read back what their writers wrote.
 */
public class DescriptorPushWireTest {

    /**
     * Only these three serializers are registered, so read can decode nothing else.
     */
    private final SerializerContext context = new SerializerContext(ObjectDescriptorWrapper.serializer, TwincodePush.SERIALIZER,
            TwincodePush.FULL_SERIALIZER);

    private Object read(BinaryPacketIQ packet) throws Exception {

        final StreamSource source = new CompressedStreamSource(new FullscreenMediaAdapter(ByteBuffer.wrap(packet.serialize(context))));
        return context.getSerializer(source.readUUID(), source.readInt()).deserialize(context, source);
    }

    @Test
    public void objectPushReadsBackItsRecipientReplyAndContent() throws Exception {

        final UUID sender = UUID.randomUUID();
        final UUID recipient = UUID.randomUUID();
        final DescriptorRef replyTo = new DescriptorRef(0, UUID.randomUUID(), 4);
        // Sender, creation time 1000, sent sequence 2, recipient, reply, content, copy allowed,
        // sequence 7 and reset time 500, as the assertions below read them back.
        final ObjectDescriptorImpl sent = new ObjectDescriptorImpl(sender, 1000, 2, recipient, replyTo, "hello", true, 7, 500);

        final ObjectDescriptorImpl read = (ObjectDescriptorImpl) ((ObjectDescriptorWrapper) read(new ObjectDescriptorWrapper(ObjectDescriptorWrapper.serializer,
                11, sent))).objectDescriptor;
        // The descriptor id is rebuilt from the sender and sequence 7 as (0, sender, 7).
        assertEquals(new DescriptorRef(0, sender, 7), read.getDescriptorId());
        assertEquals(1000, read.getCreatedTimestamp());
        assertEquals(2, read.getSentSequence());
        assertEquals(recipient, read.getSendTo());
        assertEquals(replyTo, read.getReplyTo());
        assertEquals(500, read.getResetTime());
        assertEquals("hello", read.getContent());
        assertEquals(true, read.isCopyAllowed());
    }

    @Test
    public void twincodePushReadsBackInBothVersions() throws Exception {

        final UUID factory = UUID.randomUUID();
        final UUID inbox = UUID.randomUUID();
        final DescriptorRef peerRef = new DescriptorRef(0, UUID.randomUUID(), 3);
        // Of the four numbers, 2000, 3000 and 4000 come back as modification, public and private
        // dates; 1000 is not checked.
        final TwincodeOutboundImpl sent = new TwincodeOutboundImpl(UUID.randomUUID(), 1000, 2000, UUID.randomUUID(), peerRef, factory,
                inbox, "card", true, 3000, 4000);

        // The same twincode goes through both serializers, so only what differs between them can
        // make the results differ.
        for (BinaryPacketIQ.BinaryPacketIQSerializer serializer : new BinaryPacketIQ.BinaryPacketIQSerializer[] {
                TwincodePush.SERIALIZER, TwincodePush.FULL_SERIALIZER }) {
            final TwincodeOutboundImpl read = ((TwincodePush) read(new TwincodePush(serializer, 5, sent))).twincode;
            assertEquals(sent.getId(), read.getId());
            assertEquals(sent.getSendTo(), read.getSendTo());
            assertEquals(peerRef, read.getReplyTo());
            assertEquals(2000, read.getModificationDate());
            assertEquals(3000, read.getPublicDate());
            assertEquals(4000, read.getPrivateDate());
            assertEquals(factory, read.getFactoryId());
            assertEquals(inbox, read.getInboxId());
            // SERIALIZER does not carry the name, which reads back null; FULL_SERIALIZER carries
            // "card".
            if (serializer == TwincodePush.SERIALIZER) {
                assertNull(read.getName());
            } else {
                assertEquals("card", read.getName());
            }
        }
    }
}
