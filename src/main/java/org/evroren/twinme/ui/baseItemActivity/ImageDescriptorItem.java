/*
 * Wraps an image descriptor sent from this device as an IMAGE row, with an optional reply
 * descriptor. Copy follows the descriptor's flag, forward is always on, and ephemeral state and
 * the path are read from the descriptor on each call. Unlike ImageItem, it keeps no peer twincode
 * id and does not override isSameTwincode.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ImageDescriptor;

/**
 * Image sent from this device; isPeer is always false.
 */
public class ImageDescriptorItem extends BaseItem {

    @NonNull
    private final ImageDescriptor imageDescriptor;

    //
    // Constructors
    //

    public ImageDescriptorItem(@NonNull ImageDescriptor imageDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.IMAGE, imageDescriptor, replyTo);

        this.imageDescriptor = imageDescriptor;
        // FileDescriptorViewHolder lets my own images be saved whatever this flag says; it still
        // governs copying elsewhere.
        setCopyAllowed(imageDescriptor.isCopyAllowed());
        setForwardAllowed(true);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() { return getCreatedTimestamp(); }

    @Override
    public boolean isEphemeral() {

        return imageDescriptor.isEphemeral();
    }

    @Override
    public boolean isPeer() {

        return false;
    }

    @NonNull
    public ImageDescriptor getImageDescriptor() {

        return imageDescriptor;
    }

    @Override
    public String getFilePath() {

        return imageDescriptor.getPath();
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ImageDescriptorItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" imageDescriptor: ");
        stringBuilder.append(imageDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
