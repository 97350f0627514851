package app.iq;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.Constants;

/**
 * Operation that pushes a conversation's descriptor, picking the packet format by the peer's
 * version.
 */
class PushCommandHandler extends Operation {

    PushCommandHandler(ConversationManager manager, Conversation conversation) {

        super(Operation.Type.PUSH_COMMAND, manager, conversation);

        this.conversation = conversation;
    }

    @Override
    public BaseService.CopyResult execute(ConversationConnection message) {

        final Conversation conversation = getConversation();
        final long requestId = message.newRequestId();
        setRequestId(requestId);
        // The activity time is updated before sending, on both paths.
        conversation.setLastActivityTime(System.currentTimeMillis());

        // Peers from version 2.17 on receive the binary packet IQ, older ones the legacy IQ.
        if (message.isSupported(2, 17)) {
            final DescriptorIQ iq = new DescriptorIQ(PushIQSchemas.SERIALIZER, requestId, conversation, 1);
            message.sendPacket(PacketProtocol.IqType.IQ_SET_PUSH_TRANSIENT, iq);
        } else {
            // For the legacy encoding, the peer's major and minor version are passed on as the IQ
            // mode and version.
            final int position = message.getMajorVersion();
            final int size = message.getMinorVersion(position);

            byte[] iq = new ServiceState(message.getFrom(), message.getTo(), requestId, position, size, conversation).serialize(message.getSerializerFactory(), position, size);
            message.sendBytes(PacketProtocol.IqType.IQ_SET_PUSH_TRANSIENT, iq);
        }
        // Reported as QUEUED whichever format was sent.
        return BaseService.CopyResult.QUEUED;
    }

    Conversation getConversation() {

        return this.conversation;
    }

    //
    // Override Object methods
    //

    @Override
    public String toString() {

        return "Co";
    }

    private final Conversation conversation;
}
