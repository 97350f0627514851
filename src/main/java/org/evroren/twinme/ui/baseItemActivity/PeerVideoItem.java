/*
 * Represents a video received from a peer, built on a video descriptor plus an optional reply-to
 * descriptor. It keeps the sender's twincode id for grouping through isSameTwincode and exposes
 * the descriptor's file path. Its ephemeral and placeholder state both come from the descriptor.
 * getSubtitle builds a multi-line caption from the file extension, size, dimensions and duration,
 * or returns a placeholder text when isPlaceholder holds.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.resources.ResourceIds2;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.VideoDescriptor;

public class PeerVideoItem extends BaseItem {

    @NonNull
    private final VideoDescriptor videoDescriptor;

    @NonNull
    private final UUID peerTwincodeId;

    //
    // Constructors
    //

    public PeerVideoItem(@NonNull VideoDescriptor videoDescriptor, @Nullable Descriptor replyTo) {

        super(ConversationFileType.PEER_VIDEO, videoDescriptor, replyTo);

        this.videoDescriptor = videoDescriptor;
        this.peerTwincodeId = videoDescriptor.getTwincodeOutboundId();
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

        return videoDescriptor.isEphemeral();
    }

    @Override
    public boolean isPlaceholder() {

        // A placeholder is an ephemeral video whose length is 0. A non-ephemeral video of length 0
        // is not a placeholder and still gets the normal subtitle.
        return videoDescriptor.getLength() == 0 && isEphemeral();
    }

    @Override
    public boolean isSameTwincode(BaseItem peerItem) {

        return peerTwincodeId.equals(peerItem.getPeerTwincodeId());
    }

    @Override
    public boolean isPeer() {

        return true;
    }

    @Override
    public boolean isDescriptorOf(Descriptor object) {

        // Compares by reference, so only the exact descriptor instance this item was built from
        // matches, not an equal copy.
        return videoDescriptor == object;
    }

    @NonNull
    public VideoDescriptor getVideoDescriptor() {

        return videoDescriptor;
    }

    @Override
    String getSubtitle(Context context) {

        if (isPlaceholder()) {
            return context.getString(ResourceIds2.video_item_placeholder);
        }

        // Each part is added only when its value is set. For extension "mp4", 1280 x 720 and
        // duration 65, the caption is "MP4", a newline, the formatted size, then "1280 x 720" and
        // "01:05" on their own lines.
        StringBuilder subtitle = new StringBuilder();
        if (videoDescriptor.getExtension() != null) {
            subtitle.append(videoDescriptor.getExtension().toUpperCase());
            subtitle.append("\n");
        }
        if (videoDescriptor.getLength() > 0) {
            subtitle.append(Formatter.formatFileSize(context, videoDescriptor.getLength()));
        }
        if ((videoDescriptor.getHeight() != 0) && (videoDescriptor.getWidth() != 0)) {
            subtitle.append("\n");
            subtitle.append(videoDescriptor.getWidth());
            subtitle.append(" x ");
            subtitle.append(videoDescriptor.getHeight());
        }
        if (videoDescriptor.getDuration() > 0) {
            subtitle.append("\n");
            // formatElapsedTime reads its argument as seconds, so 65 gives 01:05 and 3700 gives
            // 1:01:40.
            subtitle.append(DateUtils.formatElapsedTime(videoDescriptor.getDuration()));
        }

        return subtitle.toString();
    }

    @Override
    public String getFilePath() {

        return videoDescriptor.getPath();
    }

    @Override
    public UUID getPeerTwincodeId() {

        return peerTwincodeId;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("PeerVideoItem\n");
        appendTo(stringBuilder);
        stringBuilder.append(" videoDescriptor: ");
        stringBuilder.append(videoDescriptor);
        stringBuilder.append("\n");

        return stringBuilder.toString();
    }
}
