package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.BinaryPacketIQ;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.IqService.IqType;
import serialization.SerializerContext;

/**
 * The link to the peer of a conversation, as a {@link PushTask} sees it while it runs.
 */
public interface TaskContext {

    @Nullable
    Descriptor getDescriptor(long descriptorId);

    /**
     * Whether the descriptor is still to be sent: it was neither deleted nor sent already.
     */
    boolean isDescriptorValid(@NonNull DescriptorImpl descriptor);

    long getTime();

    long newRequestId();

    /**
     * Whether the peer's version is at least major.minor.
     */
    boolean isSupported(int major, int minor);

    /**
     * The major version of the legacy IQs that the peer reads.
     */
    int getMajorVersion();

    /**
     * The minor version of the legacy IQs of that major version that the peer reads.
     */
    int getMinorVersion(int majorVersion);

    @NonNull
    String getFrom();

    @NonNull
    String getTo();

    @NonNull
    SerializerContext getSerializationContext();

    void sendIq(@NonNull IqType iqType, @NonNull BinaryPacketIQ iq);

    void sendIqBytes(@NonNull IqType iqType, @NonNull byte[] iq);

    /**
     * Ends the task of a descriptor that the peer cannot receive.
     */
    @NonNull
    CopyResult finish(@NonNull DescriptorImpl descriptor);
}
