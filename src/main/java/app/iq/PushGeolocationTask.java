/*
 * Sends one geolocation descriptor to the peer when the task runs. execute first makes sure a
 * valid descriptor is at hand, loading it by descriptor id when the task was restored without one.
 * It then stamps the task with the current time and hands that time to the packet it builds.
 * Whether a packet is sent, and which one, depends on the peer's version and on the descriptor's
 * content, sent sequence and reply reference.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.ConversationService.Conversation;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.IqService;
import org.evroren.evroren.BaseService.CopyResult;

/**
 * Task that pushes a geolocation descriptor to the peer.
 * <p>
 * Peers supporting version 2.12 get a {@link GeolocationPush}, older peers get a
 * {@link PushGeolocationIQ} when the descriptor allows it.
 */
class PushGeolocationTask extends PushTask {

    static final UUID schemaId = UUID.fromString("705be6f2-c157-4f75-8325-e0e70bd04312");

    /**
     * Volatile so a descriptor loaded by one execute call is seen by later calls; the restoring
     * constructor leaves it null.
     */
    private volatile GeolocationImpl geolocationDescriptor;

    PushGeolocationTask(@NonNull Conversation conversation, @NonNull GeolocationImpl geolocationDescriptor) {

        super(TaskType.PUSH_GEOLOCATION, conversation, geolocationDescriptor);

        this.geolocationDescriptor = geolocationDescriptor;
    }

    @Nullable
    GeolocationImpl getGeolocationDescriptor() {

        return geolocationDescriptor;
    }

    //
    // Override Task methods
    //

    @NonNull
    @Override
    public CopyResult execute(@NonNull TaskContext taskContext) {

        // Reuses the cached descriptor. On a restored task it is looked up by id, and anything
        // that is not a GeolocationImpl ends the task as EXPIRED.
        GeolocationImpl geolocationDescriptor = getGeolocationDescriptor();
        if (geolocationDescriptor == null) {
            final Descriptor descriptor = taskContext.getDescriptor(getDescriptorId());
            if (!(descriptor instanceof GeolocationImpl)) {
                return CopyResult.EXPIRED;
            }

            geolocationDescriptor = (GeolocationImpl) descriptor;
            this.geolocationDescriptor = geolocationDescriptor;
        }

        // A descriptor that the context no longer accepts is not sent.
        if (!taskContext.isDescriptorValid(geolocationDescriptor)) {
            return CopyResult.EXPIRED;
        }

        // Get and store the timestamp when we send the geolocation.
        final long timestamp = taskContext.getTime();
        // Stored before any branch, so the task keeps the send time even when finish is returned.
        setTimestamp(timestamp);

        // Peers at 2.12 or later get the packet form, and the result is QUEUED.
        if (taskContext.isSupported(2, 12)) {
            final GeolocationPush iq = new GeolocationPush(GeolocationPush.SERIALIZER, timestamp, geolocationDescriptor);
            taskContext.sendIq(IqService.IqType.IQ_SET_PUSH_GEOLOCATION, iq);

            return CopyResult.QUEUED;
        }

        // The legacy IQ is sent only for a descriptor with no content, no sent sequence and no
        // reply reference. Otherwise finish decides the result and nothing is sent.
        if (geolocationDescriptor.getContent() != null || geolocationDescriptor.getSentSequence() != 0 || geolocationDescriptor.getReplyTo() != null) {
            return taskContext.finish(geolocationDescriptor);
        }

        /*
         * Peers without version 2.12 get the legacy push-geolocation IQ.
         */
        final int majorVersion = taskContext.getMajorVersion();
        // The peer's major version and the minor version for it are passed both to the IQ
        // constructor and to serialize.
        final int minorVersion = taskContext.getMinorVersion(majorVersion);

        final PushGeolocationIQ iq = new PushGeolocationIQ(taskContext.getFrom(), taskContext.getTo(),
                timestamp, majorVersion, minorVersion, geolocationDescriptor);
        final byte[] encoded = iq.serialize(taskContext.getSerializationContext(), majorVersion, minorVersion);
        taskContext.sendIqBytes(IqService.IqType.IQ_SET_PUSH_GEOLOCATION, encoded);
        return CopyResult.QUEUED;
    }

    //
    // Override Object methods
    //

    @NonNull
    @Override
    public String toString() {

        // Always returns an empty string.
        final StringBuilder stringBuilder = new StringBuilder();

        return stringBuilder.toString();
    }

    /**
     * Restoring constructor: no descriptor is set, so the first execute looks it up by descriptor
     * id.
     */
    PushGeolocationTask(long id, @NonNull Conversation taskOwner, long creationDate, long timestamp) {

        super(id, TaskType.PUSH_GEOLOCATION, taskOwner, creationDate, timestamp);
    }
}
