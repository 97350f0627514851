/*
 * Holds a call's kind and outcome on top of the shared descriptor fields. It stores them in the
 * order readDescriptor reads them back: the video flag, the accepted time, then the terminate
 * reason's ordinal.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.DescriptorService.CallDescriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;

/**
 * A call in the conversation's history: audio or video, when it was accepted and why it ended.
 */
public class CallDescriptorImpl extends DescriptorImpl implements CallDescriptor {

    private final boolean video;
    private long acceptedTime;
    @Nullable
    private CallTerminateReason terminateReason;

    CallDescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                       @Nullable DescriptorRef replyTo, boolean video, long acceptedTime, int terminateCode) {

        super(descriptorRef, creationTime, sentSequence, sendTo, replyTo);

        this.video = video;
        this.acceptedTime = acceptedTime;
        final CallTerminateReason[] reasons = CallTerminateReason.values();
        // Any code outside the enum's ordinals, such as the -1 written for no reason, gives null.
        this.terminateReason = terminateCode < 0 || terminateCode >= reasons.length ? null : reasons[terminateCode];
    }

    public CallDescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, boolean video) {

        // A call not yet sent: no sent sequence, target or reply, accepted time 0 and no terminate
        // reason.
        this(descriptorRef, creationTime, 0, null, null, video, 0, -1);
    }

    @Override
    @NonNull
    public Type getType() {

        return Type.CALL_DESCRIPTOR;
    }

    @Override
    public boolean isVideo() {

        return video;
    }

    public long getAcceptedTime() {

        return acceptedTime;
    }

    public void setAcceptedTime(long acceptedTime) {

        this.acceptedTime = acceptedTime;
    }

    @Nullable
    public CallTerminateReason getTerminateReason() {

        return terminateReason;
    }

    public void setTerminateReason(@NonNull CallTerminateReason terminateReason) {

        this.terminateReason = terminateReason;
    }

    @Override
    public void writeDetails(@NonNull BinaryWriter writer) {

        writer.writeBoolean(video);
        writer.writeLong(acceptedTime);
        // A null reason is written as -1, which the constructor turns back into null. A reason at
        // ordinal 2 is written as 2 and read back as the same constant, as long as the enum keeps
        // its order.
        writer.writeInt(terminateReason == null ? -1 : terminateReason.ordinal());
    }
}
