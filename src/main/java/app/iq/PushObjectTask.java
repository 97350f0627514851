/*
 * Sends one object descriptor to the peer when the task runs. execute makes sure a valid
 * descriptor is at hand, loading it by descriptor id when the task was restored without one. It
 * stamps the task with the current time and passes that time to the packet as its id or service
 * id. Peers at 2.12 or later get an ObjectDescriptorWrapper. Older peers get a PushObjectIQ only
 * for a bare descriptor, and otherwise finish decides the result.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.ConversationService.Conversation;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.IqService;
import org.evroren.evroren.BaseService;
import org.evroren.evroren.BaseService.CopyResult;

/**
 * Task that pushes an object descriptor to the peer.
 * <p>
 * Peers supporting version 2.12 get an {@link ObjectDescriptorWrapper}, older peers get a
 * {@link PushObjectIQ} when the descriptor allows it.
 */
public class PushObjectTask extends PushTask {

    static final UUID schemaId = UUID.fromString("50c7142b-bc18-4592-89fc-eaecf55ac38d");

    /**
     * Volatile so a descriptor loaded in one execute call is seen by later calls; the restoring
     * constructor leaves it null.
     */
    private volatile ObjectDescriptorImpl objectDescriptor;

    public PushObjectTask(@NonNull Conversation conversation, @NonNull ObjectDescriptorImpl objectDescriptor) {

        super(TaskType.PUSH_OBJECT, conversation, objectDescriptor);

        this.objectDescriptor = objectDescriptor;
    }

    //
    // Override Task methods
    //

    @NonNull
    @Override
    public BaseService.CopyResult execute(@NonNull TaskContext taskContext) {

        // Reuses the cached descriptor. On a restored task it is looked up by id, and anything
        // other than an ObjectDescriptorImpl ends the task as EXPIRED.
        ObjectDescriptorImpl objectDescriptor = this.objectDescriptor;
        if (objectDescriptor == null) {
            final Descriptor descriptor = taskContext.getDescriptor(getDescriptorId());
            if (!(descriptor instanceof ObjectDescriptorImpl)) {
                return CopyResult.EXPIRED;
            }

            objectDescriptor = (ObjectDescriptorImpl) descriptor;
            this.objectDescriptor = objectDescriptor;
        }

        // A descriptor the context no longer accepts is not sent.
        if (!taskContext.isDescriptorValid(objectDescriptor)) {
            return CopyResult.EXPIRED;
        }

        // Get and store the timestamp when we send the object.
        final long timestamp = taskContext.getTime();
        // Stored before any branch, including the finish path.
        setTimestamp(timestamp);

        // The wrapper uses the version 5 serializer and the timestamp as its packet id.
        if (taskContext.isSupported(2, 12)) {
            final ObjectDescriptorWrapper iq = new ObjectDescriptorWrapper(ObjectDescriptorWrapper.serializer, timestamp, objectDescriptor);
            taskContext.sendIq(IqService.IqType.IQ_SET_PUSH_OBJECT, iq);

            return CopyResult.QUEUED;
        }

        // Only a descriptor with no content, no sent sequence and no reply reference takes the
        // legacy IQ.
        if (objectDescriptor.getContent() == null && objectDescriptor.getSentSequence() == 0 && objectDescriptor.getReplyTo() == null) {
            /*
             * Peers without version 2.12 get the legacy push-object IQ.
             */
            final int majorVersion = taskContext.getMajorVersion();
            // The peer's major version and the minor version for it serve both as the IQ's version
            // range and as serialize's arguments; serialize throws unless they are 2 and at least
            // 9.
            final int minorVersion = taskContext.getMinorVersion(majorVersion);

            final PushObjectIQ iq = new PushObjectIQ(taskContext.getFrom(), taskContext.getTo(),
                    timestamp, majorVersion, minorVersion, objectDescriptor);
            final byte[] encoded = iq.serialize(taskContext.getSerializationContext(), majorVersion, minorVersion);
            taskContext.sendIqBytes(IqService.IqType.IQ_SET_PUSH_OBJECT, encoded);

            return CopyResult.QUEUED;
        }

        // Descriptors that the legacy IQ path does not take are handed to finish without sending
        // anything.
        return taskContext.finish(objectDescriptor);
    }

    //
    // Override default Object methods
    //

    @NonNull
    @Override
    public String toString() {

        // Always returns an empty string.
        final StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    /**
     * Null on a restored task until execute has loaded the descriptor.
     */
    @Nullable
    ObjectDescriptorImpl getObjectDescriptor() {

        return objectDescriptor;
    }

    /**
     * Restoring constructor: no descriptor is set, so the first execute looks it up by descriptor
     * id.
     */
    PushObjectTask(long id, @NonNull Conversation taskOwner, long creationDate, long timestamp) {
        super(id, TaskType.PUSH_OBJECT, taskOwner, creationDate, timestamp);
    }
}
