/*
 * Wraps a named file descriptor received from the peer as a PEER_FILE row, with an optional reply
 * descriptor. The sender's outbound twincode id is read once at construction; isSameTwincode
 * compares it with another item's getPeerTwincodeId, and getPeerTwincodeId returns it. Ephemeral
 * state and the file path are read from the descriptor on each call.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.NamedFileDescriptor;

/**
 * File received from a peer, tied to the sender's outbound twincode taken from the descriptor.
 */
public class DocumentItem extends BaseItem {

    @NonNull
    private final NamedFileDescriptor fileDescriptor;

    @NonNull
    private final UUID peerTwincodeId;

    //
    // Constructors
    //

    public DocumentItem(@NonNull NamedFileDescriptor fileDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.PEER_FILE, fileDescriptor, replyTo);

        this.fileDescriptor = fileDescriptor;
        // Read once here, so the twincode comparisons below use this stored value rather than
        // reading the descriptor again.
        this.peerTwincodeId = fileDescriptor.getTwincodeOutboundId();
        setCopyAllowed(fileDescriptor.isCopyAllowed());
        setForwardAllowed(true);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() { return getCreatedTimestamp(); }

    @Override
    public boolean isEphemeral() {

        return fileDescriptor.isEphemeral();
    }

    @Override
    public boolean isPeer() {

        return true;
    }

    @Override
    public boolean isSameTwincode(BaseItem peerItem) {

        // Example: two files from the same sender carry the same outbound id, so this returns
        // true. Against an item whose getPeerTwincodeId returns null it returns false, since
        // UUID.equals(null) is false.
        return peerTwincodeId.equals(peerItem.getPeerTwincodeId());
    }

    @NonNull
    public NamedFileDescriptor getFileDescriptor() {

        return fileDescriptor;
    }

    @Override
    public String getFilePath() {

        return fileDescriptor.getPath();
    }

    @Override
    public UUID getPeerTwincodeId() {

        return peerTwincodeId;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("DocumentItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" fileDescriptor: ");
        stringBuilder.append(fileDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
