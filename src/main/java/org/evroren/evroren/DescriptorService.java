package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;

/**
 * The descriptors of the conversations: messages, files, images, videos, calls, geolocations and
 * twincodes, each named by a {@link DescriptorRef}.
 */
public interface DescriptorService {

    /**
     * Names a descriptor by the twincode of its sender and the sender's sequence number; id is the
     * local row of the descriptor (0 when it is not stored yet) and takes no part in equality.
     */
    class DescriptorRef {

        public final long id;
        @NonNull
        public final UUID twincodeId;
        public final long sequence;

        public DescriptorRef(long id, @NonNull UUID twincodeId, long sequence) {

            this.id = id;
            this.twincodeId = twincodeId;
            this.sequence = sequence;
        }

        /**
         * Reads the form written by toString; null when the value does not parse.
         */
        @Nullable
        public static DescriptorRef fromString(@Nullable String value) {

            if (value == null) {
                return null;
            }
            int separator = value.lastIndexOf(':');
            if (separator < 0) {
                return null;
            }
            try {
                return new DescriptorRef(0, UUID.fromString(value.substring(0, separator)), Long.parseLong(value.substring(separator + 1)));
            } catch (IllegalArgumentException exception) {
                return null;
            }
        }

        @Override
        public boolean equals(@Nullable Object object) {

            if (!(object instanceof DescriptorRef)) {
                return false;
            }
            DescriptorRef ref = (DescriptorRef) object;
            return sequence == ref.sequence && twincodeId.equals(ref.twincodeId);
        }

        @Override
        public int hashCode() {

            return twincodeId.hashCode() * 31 + Long.hashCode(sequence);
        }

        @Override
        @NonNull
        public String toString() {

            return twincodeId + ":" + sequence;
        }
    }

    interface Descriptor {

        enum Type {
            OBJECT_DESCRIPTOR,
            IMAGE_DESCRIPTOR,
            VIDEO_DESCRIPTOR,
            NAMED_FILE_DESCRIPTOR,
            CALL_DESCRIPTOR,
            GEOLOCATION_DESCRIPTOR,
            TWINCODE_DESCRIPTOR,
            INVITATION_DESCRIPTOR,
            // Added after the others, so that the ordinals stored in the database keep their meaning.
            AUDIO_DESCRIPTOR,
            CLEAR_DESCRIPTOR
        }

        @NonNull
        Type getType();

        @NonNull
        DescriptorRef getDescriptorId();

        @NonNull
        UUID getTwincodeOutboundId();

        long getSequenceId();

        long getCreatedTimestamp();

        /**
         * The descriptor this one answers, or null.
         */
        @Nullable
        DescriptorRef getReplyTo();

        /**
         * When the receiving device got it, and when it was read there; 0 while it is not known.
         */
        long getResponseTime();

        long getReadTime();

        /**
         * The descriptor this one answers, when it was loaded with it (ConversationService.getDescriptor), or null.
         */
        @Nullable
        Descriptor getRef();

        /**
         * Whether the receiver may copy, save or share the content.
         */
        boolean isCopyAllowed();
    }

    /**
     * A message.
     */
    interface ObjectDescriptor extends Descriptor {

        @Nullable
        String getContent();
    }

    /**
     * A descriptor whose content is a file under the application's files directory.
     */
    interface FileDescriptor extends Descriptor {

        @NonNull
        String getPath();

        long getLength();

        /**
         * Whether the file is there.
         */
        boolean isAvailable();

        /**
         * Whether the content goes away once it has been seen.
         */
        boolean isEphemeral();

        /**
         * The file name extension, without the dot, or null when the file has none.
         */
        @Nullable
        String getExtension();
    }

    interface ImageDescriptor extends FileDescriptor {

        int getWidth();

        int getHeight();
    }

    interface VideoDescriptor extends FileDescriptor {

        int getWidth();

        int getHeight();

        /**
         * In seconds.
         */
        long getDuration();
    }

    interface NamedFileDescriptor extends FileDescriptor {

        @NonNull
        String getName();
    }

    /**
     * A voice message.
     */
    interface AudioDescriptor extends FileDescriptor {

        /**
         * In seconds.
         */
        long getDuration();
    }

    /**
     * A twincode shared in a conversation.
     */
    interface TwincodeDescriptor extends Descriptor {

        @Nullable
        String getName();
    }

    /**
     * An invitation to join a group.
     */
    interface InvitationDescriptor extends Descriptor {
    }

    interface CallDescriptor extends Descriptor {

        boolean isVideo();

        /**
         * Why the call ended, or null while it goes on or when it ended normally.
         */
        @Nullable
        CallTerminateReason getTerminateReason();
    }

    interface Geolocation extends Descriptor {
    }

    /**
     * A reset of the conversation for both sides: the descriptors created until it was made are gone
     * on both devices.
     */
    interface ClearDescriptor extends Descriptor {
    }

    /**
     * The thumbnail kept beside a file descriptor's file, or null when it has none.
     */
    @Nullable
    File getThumbnailFile(@NonNull FileDescriptor descriptor);

    /**
     * What a descriptor of the type about the twincode will carry: the twincode and its name.
     */
    default void createStatus(@NonNull ErrorStatus.Type type, @Nullable twincode.TwincodeOutbound twincode, @NonNull ResultCallback<ErrorStatus> callback) {

        if (twincode == null) {
            callback.onResult(BaseService.CopyResult.BAD_REQUEST, null);
            return;
        }
        callback.onResult(BaseService.CopyResult.SUCCESS, new ErrorStatus(type, twincode.getId(), twincode.getName()));
    }
}
