package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService.Conversation;

/**
 * Something to send to the peer of a conversation, run when a link to the peer exists. A task
 * that pushes a stored descriptor carries the descriptor's local id.
 */
public abstract class PushTask {

    public enum TaskType {
        PUSH_OBJECT,
        PUSH_GEOLOCATION,
        PUSH_COMMAND
    }

    private final long id;
    @NonNull
    private final TaskType type;
    @NonNull
    private final Conversation conversation;
    private final long creationDate;
    private long timestamp;
    private long requestId;

    PushTask(@NonNull TaskType type, @NonNull Conversation conversation, @Nullable DescriptorImpl descriptor) {

        this(descriptor == null ? 0 : descriptor.getDescriptorId().id, type, conversation, System.currentTimeMillis(), 0);
    }

    /**
     * A task restored from storage.
     */
    PushTask(long id, @NonNull TaskType type, @NonNull Conversation conversation, long creationDate, long timestamp) {

        this.id = id;
        this.type = type;
        this.conversation = conversation;
        this.creationDate = creationDate;
        this.timestamp = timestamp;
    }

    /**
     * Sends what the task has to send on the link: QUEUED when the peer will answer, EXPIRED when
     * there is nothing left to send.
     */
    @NonNull
    public abstract CopyResult execute(@NonNull TaskContext taskContext);

    @NonNull
    public TaskType getType() {

        return type;
    }

    @NonNull
    public Conversation getConversation() {

        return conversation;
    }

    public long getCreationDate() {

        return creationDate;
    }

    /**
     * The time at which the task last sent.
     */
    public long getTimestamp() {

        return timestamp;
    }

    public long getRequestId() {

        return requestId;
    }

    long getDescriptorId() {

        return id;
    }

    void setTimestamp(long timestamp) {

        this.timestamp = timestamp;
    }

    void setRequestId(long requestId) {

        this.requestId = requestId;
    }
}
