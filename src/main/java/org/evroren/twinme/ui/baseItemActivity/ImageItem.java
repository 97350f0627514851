/*
 * Wraps an image descriptor from the peer as a PEER_IMAGE row, with an optional reply descriptor,
 * as DocumentItem does for files. The sender's outbound twincode id is read once at construction;
 * isSameTwincode compares it with another item's getPeerTwincodeId, and getPeerTwincodeId returns
 * it. The path and ephemeral state come from the descriptor on each call.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ImageDescriptor;

/**
 * Image received from a peer, tied to the sender's outbound twincode taken from the descriptor.
 */
public class ImageItem extends BaseItem {

    @NonNull
    private final ImageDescriptor imageDescriptor;

    @NonNull
    private final UUID peerTwincodeId;

    //
    // Constructors
    //

    public ImageItem(@NonNull ImageDescriptor imageDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.PEER_IMAGE, imageDescriptor, replyTo);

        this.imageDescriptor = imageDescriptor;
        this.peerTwincodeId = imageDescriptor.getTwincodeOutboundId();
        // For a peer image, this flag alone decides whether the full-screen view may save it;
        // FileDescriptorViewHolder passes it as CanSave.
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

        return true;
    }

    @Override
    public boolean isSameTwincode(BaseItem peerItem) {

        // Example: images A and B sent by the same contact carry the same outbound id, so
        // A.isSameTwincode(B) is true. Against an item whose getPeerTwincodeId returns null, it is
        // false.
        return peerTwincodeId.equals(peerItem.getPeerTwincodeId());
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
    public UUID getPeerTwincodeId() {

        return peerTwincodeId;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ImageItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" imageDescriptor: ");
        stringBuilder.append(imageDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
