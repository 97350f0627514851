package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;

/**
 * The fields that every descriptor shares: its ref, its creation time, who it is sent to and what
 * it replies to, and the times of its push, of the peer's answer and of its reading.
 */
public abstract class DescriptorImpl implements Descriptor {

    @NonNull
    private DescriptorRef descriptorRef;
    private long creationTime;
    private final long sentSequence;
    @Nullable
    private final UUID sendTo;
    @Nullable
    private final DescriptorRef replyTo;
    private long pushTime;
    private long responseTime;
    private long readTime;

    DescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo) {

        this.descriptorRef = descriptorRef;
        this.creationTime = creationTime;
        this.sentSequence = sentSequence;
        this.sendTo = sendTo;
        this.replyTo = replyTo;
    }

    //
    // Implement Descriptor methods
    //

    @Override
    @NonNull
    public DescriptorRef getDescriptorId() {

        return descriptorRef;
    }

    @Override
    @NonNull
    public UUID getTwincodeOutboundId() {

        return descriptorRef.twincodeId;
    }

    @Override
    public long getSequenceId() {

        return descriptorRef.sequence;
    }

    @Override
    public long getCreatedTimestamp() {

        return creationTime;
    }

    //
    // Public methods
    //

    /**
     * Gives the descriptor the local id under which it is stored.
     */
    public void setDescriptorId(long id) {

        descriptorRef = new DescriptorRef(id, descriptorRef.twincodeId, descriptorRef.sequence);
    }

    public void setCreationTime(long creationTime) {

        this.creationTime = creationTime;
    }

    public long getSentSequence() {

        return sentSequence;
    }

    @Nullable
    public UUID getSendTo() {

        return sendTo;
    }

    @Nullable
    public DescriptorRef getReplyTo() {

        return replyTo;
    }

    /**
     * Only a message has content.
     */
    @Nullable
    public String getContent() {

        return null;
    }

    public long getPushTime() {

        return pushTime;
    }

    public void setPushTime(long pushTime) {

        this.pushTime = pushTime;
    }

    public long getResponseTime() {

        return responseTime;
    }

    public void setResponseTime(long responseTime) {

        this.responseTime = responseTime;
    }

    public long getReadTime() {

        return readTime;
    }

    public void setReadTime(long readTime) {

        this.readTime = readTime;
    }

    /**
     * Writes what is proper to the kind of descriptor; readDescriptor reads it back.
     */
    public abstract void writeDetails(@NonNull BinaryWriter writer);

    /**
     * Rebuilds a descriptor from the shared fields and the details that writeDetails wrote; null
     * for a type that is not kept this way.
     */
    @Nullable
    public static DescriptorImpl readDescriptor(@NonNull Type type, @NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence,
                                                @Nullable UUID sendTo, @Nullable DescriptorRef replyTo, boolean copyAllowed,
                                                @NonNull StreamSource source) {

        switch (type) {
            case OBJECT_DESCRIPTOR:
                if (!ObjectDescriptorSchema.SCHEMA_ID.equals(source.getId()) || source.readInt() != 1) {
                    return null;
                }
                return new ObjectDescriptorImpl(descriptorRef, creationTime, sentSequence, sendTo, replyTo, source.getTitle(), copyAllowed);

            case GEOLOCATION_DESCRIPTOR:
                return new GeolocationImpl(descriptorRef, creationTime, sentSequence, source.readDouble(), source.readDouble(),
                        source.readDouble(), source.readDouble(), source.readDouble());

            case TWINCODE_DESCRIPTOR:
                return new TwincodeOutboundImpl(descriptorRef, creationTime, source.readLong(), sendTo, replyTo, source.getId(),
                        source.getId(), source.getLabel(), source.readBoolean());

            case CALL_DESCRIPTOR:
                return new CallDescriptorImpl(descriptorRef, creationTime, sentSequence, sendTo, replyTo, source.readBoolean(),
                        source.readLong(), source.readInt());
        }
        return null;
    }

    /**
     * An optional ref on the wire: a 0 flag alone, or a 1 flag, the twincode id and the sequence.
     */
    static class DescriptorRefSerializer {

        @Nullable
        static DescriptorRef read(@NonNull StreamSource source) {

            if (source.getSize() == 0) {
                return null;
            }
            UUID twincodeId = source.getId();
            return new DescriptorRef(0, twincodeId, source.readLong());
        }
    }
}
