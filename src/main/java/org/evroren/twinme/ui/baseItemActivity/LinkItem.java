/*
 * Holds a sent link message: the object descriptor whose content is the message text, an optional
 * reply-to descriptor passed to the base item, and the URL that goes with it. The text is read
 * from the descriptor once, at construction. Copying follows the descriptor's own flag, forwarding
 * is always allowed, and the item reports the local side as its sender.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

public class LinkItem extends BaseItem {

    @NonNull
    private final String text;

    @NonNull
    private final ObjectDescriptor descriptor;

    @NonNull
    private final URL url;

    //
    // Constructors
    //

    public LinkItem(@NonNull ObjectDescriptor descriptor, @Nullable Descriptor replyTo, @NonNull URL url) {

        super(ConversationFileType.LINK, descriptor, replyTo);

        // If getContent later returns something else, this field still holds the value read here.
        this.text = descriptor.getContent();
        this.descriptor = descriptor;
        this.url = url;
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

        return false;
    }

    @NonNull
    public String getText() {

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
        stringBuilder.append("LinkItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" content: ");
        stringBuilder.append(text);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }

}
