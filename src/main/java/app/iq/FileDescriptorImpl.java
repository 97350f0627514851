/*
 * Base of the four file descriptor kinds, which share every field and differ only in getType and
 * the interface they implement. create picks the subclass for a type. writeDetails writes all
 * fields behind a schema header, and read checks that header before readFields rebuilds the
 * descriptor from the kind stored in the stream. path, received and the copy flag are the fields
 * that can change after construction.
 */
package app.iq;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BinaryWriter;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.StreamSource;

/**
 * A descriptor whose content is a file under the application's files directory: an image, a
 * video, a named file or a voice message. It keeps the file's path there, its length, how much
 * of it is there yet, whether the peer may copy it, and what its kind tells of it (the size of an
 * image or a video, the length in seconds of a video or a recording, the name of a named file).
 */
public abstract class FileDescriptorImpl extends DescriptorImpl implements DescriptorService.FileDescriptor {

    static final UUID SCHEMA_ID = UUID.fromString("8f1c6d2a-4b7e-4c19-a3d5-6e20b9f4c781");

    /**
     * Not final, since setPath replaces it when the receiver keeps the file under its own path;
     * getExtension and getName derive from it on each call.
     */
    @NonNull
    private String path;
    private final long length;
    /**
     * The number of the file's bytes present so far; isAvailable compares it with length.
     */
    private long received;
    private boolean copyAllowed;
    /**
     * Width, height and duration are kept for every kind and written even where the kind makes no
     * use of them.
     */
    private final int width;
    private final int height;
    private final long duration;
    @Nullable
    private final String name;

    private FileDescriptorImpl(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                               @Nullable DescriptorRef replyTo, boolean copyAllowed, @NonNull String path, long length, long received,
                               int width, int height, long duration, @Nullable String name) {

        super(descriptorRef, creationTime, sentSequence, sendTo, replyTo);

        this.copyAllowed = copyAllowed;
        this.path = path;
        this.length = length;
        this.received = received;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.name = name;
    }

    /**
     * A descriptor of the type, one of IMAGE, VIDEO, NAMED_FILE and AUDIO; received is the count
     * of the file's bytes that are there.
     */
    @NonNull
    public static FileDescriptorImpl create(@NonNull Type type, @NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence,
                                            @Nullable UUID sendTo, @Nullable DescriptorRef replyTo, boolean copyAllowed, @NonNull String path,
                                            long length, long received, int width, int height, long duration, @Nullable String name) {

        switch (type) {
            case IMAGE_DESCRIPTOR:
                return new Image(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height,
                        duration, name);

            case VIDEO_DESCRIPTOR:
                return new Video(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height,
                        duration, name);

            case AUDIO_DESCRIPTOR:
                return new Audio(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height,
                        duration, name);

            // Any type other than image, video and audio, not only NAMED_FILE_DESCRIPTOR, gives a
            // named file.
            default:
                return new NamedFile(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width,
                        height, duration, name);
        }
    }

    /**
     * Reads back what writeDetails wrote; null when the details are not those of a file.
     */
    @Nullable
    static FileDescriptorImpl read(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                                   @Nullable DescriptorRef replyTo, boolean copyAllowed, @NonNull StreamSource source) {

        // A different schema id or a version other than 1 gives null, which readDescriptor returns
        // as is.
        if (!SCHEMA_ID.equals(source.readUUID()) || source.readInt() != 1) {
            return null;
        }
        return readFields(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, source);
    }

    /**
     * The details after their schema id and version.
     */
    @NonNull
    static FileDescriptorImpl readFields(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo,
                                         @Nullable DescriptorRef replyTo, boolean copyAllowed, @NonNull StreamSource source) {

        // The kind stored in the details chooses the subclass, not the type the caller asked for:
        // details written by an image come back as an Image even under VIDEO_DESCRIPTOR.
        Type type = Type.values()[source.readEnum()];
        // Arguments are evaluated left to right, so the reads follow writeDetails: path, length,
        // received, width, height, duration, then the optional name.
        return create(type, descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, source.readString(), source.readLong(),
                source.readLong(), source.readInt(), source.readInt(), source.readLong(), source.readOptionalString());
    }

    //
    // Implement FileDescriptor methods
    //

    @Override
    @NonNull
    public String getPath() {

        return path;
    }

    @Override
    public long getLength() {

        return length;
    }

    @Override
    public boolean isAvailable() {

        // A file is available once every byte is there: a length of 5000 with 4096 received is
        // not, and a zero-length file is available at once.
        return received >= length;
    }

    @Override
    public boolean isEphemeral() {

        return false;
    }

    @Override
    @Nullable
    public String getExtension() {

        int dot = path.lastIndexOf('.');
        // A dot inside a directory name does not count. For dir.v2/notes the dot comes before the
        // last slash, so the result is null, while photo.jpg gives jpg.
        return dot < 0 || dot < path.lastIndexOf('/') ? null : path.substring(dot + 1);
    }

    @Override
    public boolean isCopyAllowed() {

        return copyAllowed;
    }

    //
    // Public methods
    //

    /**
     * The receiver keeps the file under a path of its own.
     */
    public void setPath(@NonNull String path) {

        this.path = path;
    }

    public long getReceived() {

        return received;
    }

    public void setReceived(long received) {

        this.received = received;
    }

    public int getWidth() {

        return width;
    }

    public int getHeight() {

        return height;
    }

    public long getDuration() {

        return duration;
    }

    @NonNull
    public String getName() {

        // Without a stored name, this is the part after the last slash: img/a.jpg gives a.jpg, and
        // a path with no slash is returned whole because lastIndexOf gives -1.
        return name != null ? name : path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * The file is written as a nested object: its schema id, version 1, the kind, path, length,
     * received count, width, height, duration and the optional name.
     */
    @Override
    public void writeDetails(@NonNull BinaryWriter writer) {

        writer.writeUUID(SCHEMA_ID);
        writer.writeInt(1);
        // The kind goes out as the ordinal of getType, so the subclass survives the round trip as
        // long as the Type enum keeps its order.
        writer.writeEnum(getType().ordinal());
        writer.writeString(path);
        writer.writeLong(length);
        writer.writeLong(received);
        writer.writeInt(width);
        writer.writeInt(height);
        writer.writeLong(duration);
        writer.writeOptionalString(name);
    }

    /**
     * Package-private, so only code in this package can change whether the peer may copy the file.
     */
    void setCopyAllowed(boolean copyAllowed) {

        this.copyAllowed = copyAllowed;
    }

    /**
     * Each nested kind only fixes getType and the service interface; its constructor passes every
     * field to the shared one.
     */
    static class Image extends FileDescriptorImpl implements DescriptorService.ImageDescriptor {

        Image(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo,
              boolean copyAllowed, @NonNull String path, long length, long received, int width, int height, long duration, @Nullable String name) {

            super(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height, duration, name);
        }

        @Override
        @NonNull
        public Type getType() {

            return Type.IMAGE_DESCRIPTOR;
        }
    }

    static class Video extends FileDescriptorImpl implements DescriptorService.VideoDescriptor {

        Video(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo,
              boolean copyAllowed, @NonNull String path, long length, long received, int width, int height, long duration, @Nullable String name) {

            super(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height, duration, name);
        }

        @Override
        @NonNull
        public Type getType() {

            return Type.VIDEO_DESCRIPTOR;
        }
    }

    static class NamedFile extends FileDescriptorImpl implements DescriptorService.NamedFileDescriptor {

        NamedFile(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo,
                  boolean copyAllowed, @NonNull String path, long length, long received, int width, int height, long duration, @Nullable String name) {

            super(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height, duration, name);
        }

        @Override
        @NonNull
        public Type getType() {

            return Type.NAMED_FILE_DESCRIPTOR;
        }
    }

    static class Audio extends FileDescriptorImpl implements DescriptorService.AudioDescriptor {

        Audio(@NonNull DescriptorRef descriptorRef, long creationTime, long sentSequence, @Nullable UUID sendTo, @Nullable DescriptorRef replyTo,
              boolean copyAllowed, @NonNull String path, long length, long received, int width, int height, long duration, @Nullable String name) {

            super(descriptorRef, creationTime, sentSequence, sendTo, replyTo, copyAllowed, path, length, received, width, height, duration, name);
        }

        @Override
        @NonNull
        public Type getType() {

            return Type.AUDIO_DESCRIPTOR;
        }
    }
}
