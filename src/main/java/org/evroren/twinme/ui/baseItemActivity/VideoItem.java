/*
 * Item for a video sent from this device, backed by its video descriptor: the file path, the
 * ephemeral flag and the debug text come from it, the timestamp is the creation time, copying
 * follows the descriptor, and forwarding is allowed.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.VideoDescriptor;

/**
 * Video sent from this device; isPeer is always false.
 */
public class VideoItem extends BaseItem {

    @NonNull
    private final VideoDescriptor videoDescriptor;

    //
    // Constructors
    //

    public VideoItem(@NonNull VideoDescriptor videoDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.VIDEO, videoDescriptor, replyTo);

        this.videoDescriptor = videoDescriptor;
        // The copy flag is read from the descriptor once, here; forwarding is allowed for every
        // sent video.
        setCopyAllowed(videoDescriptor.isCopyAllowed());
        setForwardAllowed(true);
    }

    //
    // Override Methods
    //

    @Override
    public long getTimestamp() { return getCreatedTimestamp(); }

    @Override
    public boolean isEphemeral() {

        // Read from the descriptor at each call rather than stored in the item.
        return videoDescriptor.isEphemeral();
    }

    @Override
    public boolean isPeer() {

        return false;
    }

    @NonNull
    public VideoDescriptor getVideoDescriptor() {

        return videoDescriptor;
    }

    @Override
    public String getFilePath() {

        return videoDescriptor.getPath();
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("VideoItem\n");
        // The base item's fields are printed between the class name and the descriptor.
        appendTo(stringBuilder);
        stringBuilder.append(" videoDescriptor: ");
        stringBuilder.append(videoDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
