/*
 * Wraps an object descriptor as a row item, keeping its text, the descriptor itself and a URL that
 * the caller supplies. The item's time is its creation time. Copying follows the descriptor's
 * flag, while forwarding is always allowed.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

/**
 * Message from the peer with a URL and its text; isPeer is always true.
 */
public class PeerLinkItem extends BaseItem {

    @NonNull
    private final String text;

    @NonNull
    private final ObjectDescriptor descriptor;

    @NonNull
    private final URL url;

    //
    // Constructors
    //

    public PeerLinkItem(@NonNull ObjectDescriptor descriptor, @Nullable Descriptor replyTo, @NonNull URL url) {

        super(ConversationFileType.PEER_LINK, descriptor, replyTo);

        // The text is read once, here; getContent and toString return this value.
        this.text = descriptor.getContent();
        this.descriptor = descriptor;
        this.url = url;
        // Copy permission comes from the descriptor, but forwarding is switched on for every link
        // item.
        setCopyAllowed(descriptor.isCopyAllowed());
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

        return text;
    }

    @NonNull
    public ObjectDescriptor getDescriptor() {

        return descriptor;
    }

    @NonNull
    public URL getUrl() {

        return url;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PeerLinkItem\n");
        // The base item writes its own fields between the class-name line and the content line.
        appendTo(stringBuilder);
        stringBuilder.append(" content: ");
        stringBuilder.append(text);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }

}
