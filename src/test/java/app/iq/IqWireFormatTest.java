/*
 * Binary IQs round-trip through serialize and read with every field intact, a peer key record
 * keeps its optional strings and peer entries, and a legacy IQ written by its serializer reads
 * back with the same toString. A version the context does not register finds no serializer, and
 * input cut short makes read throw.
 */
package app.iq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.evroren.evroren.crypto.CryptoPacket;
import org.junit.Test;

import app.util.BinaryEncoder;
import app.util.BinaryPacketIQ;
import packet.CompressedStreamSource;
import packet.FullscreenMediaAdapter;
import serialization.SerializerContext;

public class IqWireFormatTest {

    /**
     * read can decode only the schemas of these four serializers.
     */
    private final SerializerContext context = new SerializerContext(ResetConversationIQ2.SERIALIZER,
            IqSchemas.SERIALIZER, PeerKeyRecord.serializer, OnUpdateDescriptorTimestampIQ.SERIALIZER);

    private static StreamSource reader(byte[] bytes) {

        return new CompressedStreamSource(new FullscreenMediaAdapter(ByteBuffer.wrap(bytes)));
    }

    /**
     * Reads the schema id and version as a receiver does, then hands the rest to the serializer
     * registered for them.
     */
    private Object read(byte[] bytes) throws Exception {

        final StreamSource source = reader(bytes);
        return context.getSerializer(source.readUUID(), source.readInt()).deserialize(context, source);
    }

    @Test
    public void binaryIqsReadBackEqual() throws Exception {

        final UUID conversationId = UUID.randomUUID();
        final UUID peerId = UUID.randomUUID();
        // Request id 42, conversation, peer and timestamp 1234, all checked after the round trip.
        final ResetConversationIQ2 reset = (ResetConversationIQ2) read(new ResetConversationIQ2(
                ResetConversationIQ2.SERIALIZER, 42L, conversationId, peerId, 1234L).serialize(context));
        assertEquals(42L, reset.getRequestId());
        assertEquals(conversationId, reset.conversationId);
        assertEquals(peerId, reset.peerId);
        assertEquals(1234L, reset.timestamp);

        // The timestamp -1 reads back unchanged, so a negative value survives the encoding.
        final PushResponse response = (PushResponse) read(new PushResponse(IqSchemas.SERIALIZER, 7L, 3, -1L).serialize(context));
        assertEquals(7L, response.getRequestId());
        assertEquals(3, response.sequence);
        assertEquals(-1L, response.timestamp);
    }

    @Test
    public void peerKeyRecordReadsBackItsOptionalStrings() throws Exception {

        // The key comes from a crypto packet, read as the crypto store reads it.
        final ByteArrayOutputStream keyBytes = new ByteArrayOutputStream();
        final BinaryEncoder keyEncoder = new BinaryEncoder(keyBytes);
        final UUID keyId = UUID.randomUUID();
        // Bytes are written in the order CryptoPacket.TYPE reads them; only the key id, the alias
        // and the three data bytes are checked later through the record.
        keyEncoder.writeLong(5L);
        keyEncoder.writeUUID(keyId);
        keyEncoder.writeString("alias");
        keyEncoder.writeInt(1);
        keyEncoder.writeData(new byte[] { 1, 2, 3 }, 0, 3);
        final CryptoPacket key = (CryptoPacket) CryptoPacket.TYPE.deserialize(context, reader(keyBytes.toByteArray()));

        final UUID peerId = UUID.randomUUID();
        // Expiration date 100, nickname "nick", no tag and one peer entry; the 200 is not checked.
        final PeerKeyRecord record = (PeerKeyRecord) read(PeerKeyRecord.create(9L, 2, key, 100L, 200L, "nick", null,
                Collections.singletonList(new PeerKeyRecord.PeerKeyEntry(peerId, "peer", 300L))).serialize(context));
        assertEquals(keyId, record.keyId);
        assertEquals("alias", record.alias);
        assertArrayEquals(new byte[] { 1, 2, 3 }, record.secret);
        assertEquals(100L, record.expirationDate);
        assertEquals("nick", record.nickname);
        assertNull(record.tag);
        final PeerKeyRecord.PeerKeyEntry peer = (PeerKeyRecord.PeerKeyEntry) record.peers.get(0);
        assertEquals(peerId, peer.peerId);
        assertEquals("peer", peer.peerName);
        assertEquals(300L, peer.peerTimestamp);

        // An empty record has no key, so its key id reads back null.
        assertNull(((PeerKeyRecord) read(PeerKeyRecord.createEmpty(9L, 3).serialize(context))).keyId);
    }

    @Test
    public void legacyIqReadsBackEqual() throws Exception {

        final OnUpdateDescriptorTimestampIQ iq = new OnUpdateDescriptorTimestampIQ("id", "from", "to", 77L, 2, 7);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The legacy IQ has no serialize(context) of its own here, so its serializer writes it
        // straight into an encoder; toString stands in for field checks.
        OnUpdateDescriptorTimestampIQ.SERIALIZER.serialize(context, new BinaryEncoder(bytes), iq);

        assertEquals(iq.toString(), read(bytes.toByteArray()).toString());
    }

    @Test
    public void unknownVersionAndTruncatedInputAreRejected() throws Exception {

        // Version 3 of the reset IQ schema is not registered, so the lookup returns null.
        assertNull(context.getSerializer(ResetConversationIQ2.SCHEMA_ID, 3));

        final byte[] bytes = new ResetConversationIQ2(ResetConversationIQ2.SERIALIZER, 1L, UUID.randomUUID(),
                UUID.randomUUID(), 2L).serialize(context);
        try {
            // Four bytes short, the read must throw UncheckedIOException; fail runs only if it
            // returns instead.
            read(Arrays.copyOf(bytes, bytes.length - 4));
            fail();
        } catch (UncheckedIOException expected) {
        }
    }
}
