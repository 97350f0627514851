/*
 * Serializes a CryptoPacket and reads it back through a stream source, checking the request id,
 * id, name, version and data.
 */
package org.evroren.evroren.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.junit.Test;

import packet.CompressedStreamSource;
import packet.FullscreenMediaAdapter;
import serialization.SerializerContext;

public class CryptoPacketTest {

    @Test
    public void packetReadsBackEqual() throws Exception {

        final SerializerContext context = new SerializerContext(CryptoPacket.TYPE);
        final UUID id = UUID.randomUUID();
        // The assertions below tie the arguments to fields: 11 is the request id, "key" the name,
        // {4, 5} the data and 3 the version.
        final byte[] bytes = new CryptoPacket(CryptoPacket.TYPE, 11L, id, "key", new byte[] { 4, 5 }, 3).serialize(context);

        final StreamSource source = new CompressedStreamSource(new FullscreenMediaAdapter(ByteBuffer.wrap(bytes)));
        // A UUID and an int read from the front of the stream pick the serializer from the
        // context. The rest of the stream is the packet body.
        final CryptoPacket packet = (CryptoPacket) context.getSerializer(source.readUUID(), source.readInt()).deserialize(context, source);
        assertEquals(11L, packet.getRequestId());
        assertEquals(id, packet.id);
        assertEquals("key", packet.name);
        assertEquals(3, packet.version);
        assertArrayEquals(new byte[] { 4, 5 }, packet.data);
    }
}
