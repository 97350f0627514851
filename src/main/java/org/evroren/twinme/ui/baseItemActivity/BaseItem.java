package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.DescriptorService.FileDescriptor;

/**
 * One entry of a conversation, made from a descriptor: the base of the message, file, media and
 * call items. A peer item was sent by the other side.
 */
public abstract class BaseItem {

    public enum ConversationFileType {
        MESSAGE,
        PEER_MESSAGE,
        LINK,
        PEER_LINK,
        IMAGE,
        PEER_IMAGE,
        VIDEO,
        PEER_VIDEO,
        AUDIO,
        PEER_AUDIO,
        FILE,
        PEER_FILE,
        CALL,
        PEER_CALL,
        PEER_TWINCODE
    }

    public enum ReadState {
        DEFAULT,
        SENDING,
        NOT_SENT,
        RECEIVED,
        READ,
        DELETED,
        PEER_DELETED,
        BOTH_DELETED
    }

    /**
     * How much of the item a row shows: all of it, or a cut preview (PREVIEW: five lines of text,
     * SMALL_PREVIEW: two).
     */
    public enum PreviewMode {
        NONE,
        PREVIEW,
        SMALL_PREVIEW
    }

    @NonNull
    private final ConversationFileType fileType;
    @NonNull
    private final Descriptor descriptor;
    @Nullable
    private final Descriptor replyTo;
    @NonNull
    private ReadState readState = ReadState.DEFAULT;
    private boolean copyAllowed;
    private boolean forwardAllowed;
    private boolean selected;

    //
    // Constructors
    //

    BaseItem(@NonNull ConversationFileType fileType, @NonNull Descriptor descriptor, @Nullable Descriptor replyTo) {

        this.fileType = fileType;
        this.descriptor = descriptor;
        this.replyTo = replyTo;
    }

    //
    // Public Methods
    //

    @NonNull
    public ConversationFileType getFileType() {

        return fileType;
    }

    @NonNull
    public DescriptorRef getDescriptorId() {

        return descriptor.getDescriptorId();
    }

    /**
     * The local row of the descriptor, for the adapters.
     */
    public long getItemId() {

        return descriptor.getDescriptorId().id;
    }

    public long getCreatedTimestamp() {

        return descriptor.getCreatedTimestamp();
    }

    public abstract long getTimestamp();

    public abstract boolean isPeer();

    public boolean isSentByMe() {

        return !isPeer();
    }

    @NonNull
    public ReadState getReadState() {

        return readState;
    }

    /**
     * Whether the content may be copied, saved or shared.
     */
    public boolean isCopyAllowed() {

        return copyAllowed;
    }

    public boolean isEphemeral() {

        return false;
    }

    /**
     * Whether the item is picked in a screen's selection mode.
     */
    public boolean isSelected() {

        return selected;
    }

    /**
     * An ephemeral item whose time is up; items that are not ephemeral never expire.
     */
    public boolean isExpired() {

        return false;
    }

    public boolean isPlaceholder() {

        return false;
    }

    /**
     * Whether the file of the item is there; items without a file always are.
     */
    public boolean isAvailable() {

        return !(descriptor instanceof FileDescriptor) || ((FileDescriptor) descriptor).isAvailable();
    }

    public boolean isSameTwincode(BaseItem peerItem) {

        return false;
    }

    public boolean isDescriptorOf(Descriptor object) {

        return descriptor.getDescriptorId().equals(object.getDescriptorId());
    }

    /**
     * Which corners of the bubble are large (1 top-left, 2 top-right, 4 bottom-right, 8
     * bottom-left): every item stands alone, with four large corners.
     */
    public int getStateFlags() {

        return 15;
    }

    /**
     * The items carry no annotation icon.
     */
    public boolean isIconVisible() {

        return false;
    }

    /**
     * The rows of a conversation show the whole item.
     */
    @NonNull
    public PreviewMode getPreviewMode() {

        return PreviewMode.NONE;
    }

    /**
     * The descriptor this item answers, if any.
     */
    @Nullable
    public Descriptor getReplyToDescriptor() {

        return replyTo;
    }

    /**
     * An ephemeral item is removed once its timeout has run from the time it was read.
     */
    public boolean hasExpireTimeout() {

        return isEphemeral();
    }

    /**
     * The descriptors keep no timeout of their own, so an ephemeral item goes as soon as it is read.
     */
    public long getExpireTimeout() {

        return 0;
    }

    /**
     * When the item was read; the items keep no read time (0).
     */
    public long getReadTimestamp() {

        return 0;
    }

    @Nullable
    public String getFilePath() {

        return null;
    }

    /**
     * The descriptor of the items whose content is a file, or null.
     */
    @Nullable
    public FileDescriptor getFileDescriptor() {

        return descriptor instanceof FileDescriptor ? (FileDescriptor) descriptor : null;
    }

    @Nullable
    public UUID getPeerTwincodeId() {

        return null;
    }

    //
    // Package Methods
    //

    void setCopyAllowed(boolean copyAllowed) {

        this.copyAllowed = copyAllowed;
    }

    void setForwardAllowed(boolean forwardAllowed) {

        this.forwardAllowed = forwardAllowed;
    }

    @Nullable
    String getSubtitle(Context context) {

        return null;
    }

    void appendTo(@NonNull StringBuilder stringBuilder) {

        stringBuilder.append(" type: ");
        stringBuilder.append(fileType);
        stringBuilder.append("\n descriptorId: ");
        stringBuilder.append(descriptor.getDescriptorId());
        stringBuilder.append("\n replyTo: ");
        stringBuilder.append(replyTo == null ? null : replyTo.getDescriptorId());
        stringBuilder.append("\n readState: ");
        stringBuilder.append(readState);
        stringBuilder.append("\n copyAllowed: ");
        stringBuilder.append(copyAllowed);
        stringBuilder.append(" forwardAllowed: ");
        stringBuilder.append(forwardAllowed);
        stringBuilder.append("\n");
    }
}
