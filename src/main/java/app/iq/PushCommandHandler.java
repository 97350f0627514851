/*
 * Sends a command descriptor to the peer as a push transient IQ and picks the packet format from
 * the peer's version. execute assigns a fresh request id and the current time before sending. It
 * then reports the copy as queued without waiting for a reply.
 */
package app.iq;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.IqService;

class PushCommandHandler extends PushTask {

    PushCommandHandler(ConversationService.Conversation manager, CommandDescriptorImpl conversation) {

        // The third argument is null; the descriptor is kept in this class's own field instead.
        super(TaskType.PUSH_COMMAND, manager, null);

        this.conversation = conversation;
    }

    @Override
    public BaseService.CopyResult execute(TaskContext taskContext) {

        final CommandDescriptorImpl conversation = getCommandDescriptor();
        // The same id is stored on the task with setRequestId and placed in the IQ, so the task
        // and the packet carry matching ids.
        final long requestId = taskContext.newRequestId();
        setRequestId(requestId);
        setTimestamp(System.currentTimeMillis());

        // Peers from version 2.17 on receive the binary packet IQ, older ones the legacy IQ.
        if (taskContext.isSupported(2, 17)) {
            final DescriptorIQ iq = new DescriptorIQ(PushIQSchemas.SERIALIZER, requestId, conversation, 1);
            taskContext.sendIq(IqService.IqType.IQ_SET_PUSH_TRANSIENT, iq);
        } else {
            // The minor version is looked up for the chosen major version, and both go into the
            // legacy IQ and into its serialize call.
            final int majorVersion = taskContext.getMajorVersion();
            final int minorVersion = taskContext.getMinorVersion(majorVersion);

            byte[] iq = new PushTransientObjectIQ(taskContext.getFrom(), taskContext.getTo(), requestId, majorVersion, minorVersion, conversation).serialize(taskContext.getSerializationContext(), majorVersion, minorVersion);
            taskContext.sendIqBytes(IqService.IqType.IQ_SET_PUSH_TRANSIENT, iq);
        }
        // QUEUED is returned on both paths; delivery is not confirmed here.
        return BaseService.CopyResult.QUEUED;
    }

    CommandDescriptorImpl getCommandDescriptor() {

        return this.conversation;
    }

    //
    // Override Object methods
    //

    @Override
    public String toString() {

        return "Co";
    }

    private final CommandDescriptorImpl conversation;
}
