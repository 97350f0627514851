package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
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
        PEER_TWINCODE,
        TWINCODE,
        CLEAR,
        PEER_CLEAR,
        INVITATION,
        PEER_INVITATION,
        // The rows of the details screen.
        HEADER,
        STATUS,
        INFO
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
    /**
     * Null only for the rows that stand for no descriptor (HeaderItem).
     */
    private final Descriptor descriptor;
    @Nullable
    private final Descriptor replyTo;
    private boolean copyAllowed;
    private boolean forwardAllowed;
    private boolean selected;
    private float opacity = 1f;

    //
    // Constructors
    //

    BaseItem(@NonNull ConversationFileType fileType, @NonNull Descriptor descriptor, @Nullable Descriptor replyTo) {

        this.fileType = fileType;
        this.descriptor = descriptor;
        this.replyTo = replyTo;
    }

    /**
     * A row of the details screen about the item.
     */
    BaseItem(@NonNull ConversationFileType fileType, @Nullable BaseItem item) {

        this(fileType, item == null ? null : item.descriptor, null);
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

    /**
     * The delivery of an item I sent, from its descriptor's times: read, received, or neither yet
     * (DEFAULT, as for the peer's items).
     */
    @NonNull
    public ReadState getReadState() {

        if (isPeer()) {
            return ReadState.DEFAULT;
        }
        return getReadTimestamp() > 0 ? ReadState.READ : getReceivedTimestamp() > 0 ? ReadState.RECEIVED : ReadState.DEFAULT;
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

    public void setSelected(boolean selected) {

        this.selected = selected;
    }

    /**
     * A deleted descriptor is gone from the conversation: the items keep no time of deletion (0).
     */
    public long getDeleteTime() {

        return 0;
    }

    /**
     * Whether the content was changed after it was sent: a sent descriptor is never changed.
     */
    public boolean isEdited() {

        return false;
    }

    /**
     * The items keep no record of the messages that answer them.
     */
    public boolean isReplied() {

        return false;
    }

    @Nullable
    public List<BaseItem> getReplies() {

        return null;
    }

    /**
     * How much a row deleted on both sides still shows, until it fades out.
     */
    public float getOpacity() {

        return opacity;
    }

    public void fadeOut() {

        opacity = 0f;
    }

    /**
     * When the receiving device got the descriptor, or 0 while it is not known.
     */
    public long getReceivedTimestamp() {

        return descriptor == null ? 0 : descriptor.getResponseTime();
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
     * When the item was read, or 0.
     */
    public long getReadTimestamp() {

        return descriptor == null ? 0 : descriptor.getReadTime();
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

    /**
     * What the rows of the details screen (and some item rows) show of the item.
     */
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
        stringBuilder.append(getReadState());
        stringBuilder.append("\n copyAllowed: ");
        stringBuilder.append(copyAllowed);
        stringBuilder.append(" forwardAllowed: ");
        stringBuilder.append(forwardAllowed);
        stringBuilder.append("\n");
    }
}
