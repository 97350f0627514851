/*
 * Round-trips two migration messages, a byte chunk and a properties map, through their own
 * serialize method and back, checking every field the test sets. Both factories are registered in
 * one SerializerContext, and read reads the leading UUID and int to find the serializer for them.
 */
package app.account.migration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.StreamSource;
import org.junit.Test;

import app.util.BinaryPacketIQ;
import packet.CompressedStreamSource;
import packet.FullscreenMediaAdapter;
import serialization.SerializerContext;

public class MigrationMessageTest {

    /**
     * Each factory gets a fresh random UUID with 1; read finds it again only because both
     * factories are handed to the context.
     */
    private final BinaryPacketIQ.BinaryPacketIQSerializer chunkSerializer = ByteChunkIQ.createFactory(UUID.randomUUID(), 1);
    private final BinaryPacketIQ.BinaryPacketIQSerializer propertiesSerializer = PropertiesIQ.createFactory(UUID.randomUUID(), 1);
    private final SerializerContext context = new SerializerContext(chunkSerializer, propertiesSerializer);

    /**
     * The bytes must start with the schema UUID and then an int, the pair getSerializer is looked
     * up by.
     */
    private Object read(byte[] bytes) throws Exception {

        final StreamSource source = new CompressedStreamSource(new FullscreenMediaAdapter(ByteBuffer.wrap(bytes)));
        return context.getSerializer(source.readUUID(), source.readInt()).deserialize(context, source);
    }

    @Test
    public void messagesReadBackEqual() throws Exception {

        // A chunk sent from a slice of a larger array is read back as an array of its own.
        final byte[] file = { 0, 1, 2, 3, 4, 5, 6, 7 };
        // The arguments pick file[3..6] out of the eight-byte array (offset 3, length 4), so data
        // reads back as {3, 4, 5, 6} with offset 0 and length 4.
        final ByteChunkIQ chunk = (ByteChunkIQ) read(new ByteChunkIQ(chunkSerializer, 12L, 2, file, 3, 99L, 4, null).serialize(context));
        assertEquals(12L, chunk.getRequestId());
        assertEquals(2, chunk.mode);
        assertEquals(99L, chunk.sequence);
        assertArrayEquals(new byte[] { 3, 4, 5, 6 }, chunk.data);
        assertEquals(0, chunk.offset);
        assertEquals(4, chunk.length);
        assertNull(chunk.extra);

        // Random keys are used, and map equality at the last assertion compares entries regardless
        // of order.
        final Map<UUID, String> properties = new HashMap<>();
        properties.put(UUID.randomUUID(), "one");
        properties.put(UUID.randomUUID(), "two");
        final PropertiesIQ read = (PropertiesIQ) read(new PropertiesIQ(propertiesSerializer, 13L, true, properties).serialize(context));
        assertEquals(13L, read.getRequestId());
        assertEquals(true, read.enabled);
        assertEquals(properties, read.properties);
    }
}
