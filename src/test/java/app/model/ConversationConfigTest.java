/*
 * Round-trips ConversationConfig through ConfigSerializer. It serializes into a BinaryEncoder over
 * an in-memory stream, then deserializes from those bytes wrapped in a ByteBuffer, a
 * FullscreenMediaAdapter and a CompressedStreamSource. One config with every field set, and one
 * with a null label and UUID, must read back with the same label, UUID and modes.
 */
package app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

import org.junit.Test;

import app.util.BinaryEncoder;
import packet.CompressedStreamSource;
import packet.FullscreenMediaAdapter;

public class ConversationConfigTest {

    /**
     * The reader only ever sees the byte array copied from the stream after serialize returns. The
     * two sides share nothing else.
     */
    private static ConversationConfig roundTrip(ConversationConfig config) {

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ConversationConfig.ConfigSerializer.serialize(new BinaryEncoder(bytes), config);
        return ConversationConfig.ConfigSerializer.deserialize(
                new CompressedStreamSource(new FullscreenMediaAdapter(ByteBuffer.wrap(bytes.toByteArray()))));
    }

    @Test
    public void configReadsBackEqual() {

        final UUID uuid = UUID.randomUUID();
        final ConversationConfig config = roundTrip(new ConversationConfig("room", ConversationConfig.ChatMode.CHAT_FEEDBACK,
                ConversationConfig.CallMode.CALL_VIDEO, ConversationConfig.NotifyMode.INFORM,
                ConversationConfig.InviteMode.INVITE_ADMIN, uuid));
        assertEquals("room", config.getLabel());
        assertEquals(uuid, config.getUuid());
        assertEquals(ConversationConfig.ChatMode.CHAT_FEEDBACK, config.getChatMode());
        assertEquals(ConversationConfig.CallMode.CALL_VIDEO, config.getCallMode());
        assertEquals(ConversationConfig.NotifyMode.INFORM, config.getNotifyMode());
        assertEquals(ConversationConfig.InviteMode.INVITE_ADMIN, config.getInviteMode());

        // Null label and UUID must come back as null, so the format has to tell a missing value
        // apart from a present one.
        final ConversationConfig empty = roundTrip(new ConversationConfig(null, ConversationConfig.ChatMode.CHAT_CHANNEL,
                ConversationConfig.CallMode.CALL_DISABLED, ConversationConfig.NotifyMode.NOISY,
                ConversationConfig.InviteMode.INVITE_PUBLIC, null));
        assertNull(empty.getLabel());
        assertNull(empty.getUuid());
        assertEquals(ConversationConfig.ChatMode.CHAT_CHANNEL, empty.getChatMode());
        assertEquals(ConversationConfig.NotifyMode.NOISY, empty.getNotifyMode());
    }
}
