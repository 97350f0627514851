/*
 * Describes a message as a descriptor of type OBJECT_DESCRIPTOR: optional text, a copy flag and a
 * reset time. The public constructor sets the reset time to 0. The package constructor, for a
 * message pushed by the peer, wraps the twincode id and sequence id in a DescriptorRef whose first
 * value is 0. Both end in the private constructor. writeDetails writes only the text, as a nested
 * object, so the copy flag and the reset time are not part of its output.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

/**
 * A message: its text and whether the peer may copy it.
 */
public class ObjectDescriptorImpl extends DescriptorImpl implements ObjectDescriptor {

    /**
     * Shares ObjectDescriptorSchema's id, so the class serializer and the nested object in
     * writeDetails carry the same schema id.
     */
    static final UUID SCHEMA_ID = ObjectDescriptorSchema.SCHEMA_ID;

    /**
     * The descriptor record is at version 4, while the nested object that writeDetails writes
     * states version 1.
     */
    static final BinaryPacketIQ.BinaryPacketIQSerializer serializer = new DescriptorSerializer(SCHEMA_ID, 4, Type.OBJECT_DESCRIPTOR,
            ObjectDescriptorImpl.class);

    @Nullable
    private final String content;
    private final boolean copyAllowed;
    /**
     * 0 for a message created here; set only for a message the peer pushed.
     */
    private final long resetTime;

    public ObjectDescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                                @Nullable DescriptorRef replyTo, @Nullable String content, boolean copyAllowed) {

        this(descriptorRef, creationTime, sentSequence, sendTo, replyTo, content, copyAllowed, 0);
    }

    /**
     * A message as the peer pushed it, with the time at which the peer last reset the conversation.
     */
    ObjectDescriptorImpl(@NonNull UUID twincodeId, long timestamp, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo,
                         @Nullable String content, boolean copyAllowed, long sequenceId, long resetTime) {

        // The peer's sequence id becomes the ref's sequence, and its timestamp becomes the
        // creation time.
        this(new DescriptorRef(0, twincodeId, sequenceId), timestamp, sentSequence, sendTo, replyTo, content, copyAllowed, resetTime);
    }

    private ObjectDescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                                 @Nullable DescriptorRef replyTo, @Nullable String content, boolean copyAllowed, long resetTime) {

        super(descriptorRef, creationTime, sentSequence, sendTo, replyTo);

        this.content = content;
        this.copyAllowed = copyAllowed;
        this.resetTime = resetTime;
    }

    @Override
    @NonNull
    public Type getType() {

        return Type.OBJECT_DESCRIPTOR;
    }

    @Override
    @Nullable
    public String getContent() {

        return content;
    }

    @Override
    public boolean isCopyAllowed() {

        return copyAllowed;
    }

    public long getResetTime() {

        return resetTime;
    }

    /**
     * The message is written as a nested object: its schema id, version 1 and the text.
     */
    @Override
    public void writeDetails(@NonNull BinaryWriter writer) {

        writer.writeUUID(ObjectDescriptorSchema.SCHEMA_ID);
        writer.writeInt(1);
        // A null text is written as "", so after a round trip a null message and an empty one
        // can't be told apart.
        writer.writeString(content == null ? "" : content);
    }
}
