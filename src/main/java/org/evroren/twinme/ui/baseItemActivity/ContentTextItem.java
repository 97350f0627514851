/*
 * Wraps a text object descriptor, and an optional descriptor it replies to, as a row of
 * PEER_MESSAGE type by default. The package constructor lets ContentTextItemAlt reuse everything
 * with MESSAGE type and a false isPeer. Copy follows the descriptor's flag and forward is always
 * allowed.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

/**
 * A text message that the peer sent, shown by TextItemViewHolder; ContentTextItemAlt is the one I
 * sent.
 */
public class ContentTextItem extends BaseItem {

    @NonNull
    private final ObjectDescriptor descriptor;

    //
    // Constructors
    //

    public ContentTextItem(@NonNull ObjectDescriptor descriptor, @Nullable Descriptor replyTo) {

        this(ConversationFileType.PEER_MESSAGE, descriptor, replyTo);
    }

    ContentTextItem(@NonNull ConversationFileType type, @NonNull ObjectDescriptor descriptor, @Nullable Descriptor replyTo) {

        super(type, descriptor, replyTo);

        this.descriptor = descriptor;
        setCopyAllowed(descriptor.isCopyAllowed());
        // Text can always be forwarded, whatever the copy flag says.
        setForwardAllowed(true);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() {

        return getCreatedTimestamp();
    }

    @Override
    public boolean isPeer() {

        return true;
    }

    @NonNull
    public String getContent() {

        String content = descriptor.getContent();
        // A null content becomes an empty string, so a view can set it without a check. toString
        // below appends the raw value, which prints "null" in that case.
        return content == null ? "" : content;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ContentTextItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" content: ");
        stringBuilder.append(descriptor.getContent());
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
