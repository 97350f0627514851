/*
 * Wraps another item so the details screen can show its content in an INFO row; the timestamp and
 * the side come from the wrapped item, and the subtitle is its text, its file name or a label for
 * its file kind.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

/**
 * A row of the details screen with the content of the item: the text of a message, the name or
 * the kind of a file.
 */
public class MessageItem extends BaseItem {

    @NonNull
    private final BaseItem item;

    public MessageItem(@NonNull BaseItem item) {

        super(ConversationFileType.INFO, item);

        this.item = item;
    }

    @Override
    public long getTimestamp() {

        return item.getTimestamp();
    }

    @Override
    public boolean isPeer() {

        return item.isPeer();
    }

    @Override
    @NonNull
    String getSubtitle(Context context) {

        // The text-bearing item types are checked first, then a named file, and only then the file
        // type.
        if (item instanceof ContentTextItem) {
            return ((ContentTextItem) item).getContent();
        }
        if (item instanceof LinkItem) {
            return ((LinkItem) item).getText();
        }
        if (item instanceof PeerLinkItem) {
            return ((PeerLinkItem) item).getContent();
        }
        if (item.getFileDescriptor() instanceof org.evroren.evroren.DescriptorService.NamedFileDescriptor) {
            return ((org.evroren.evroren.DescriptorService.NamedFileDescriptor) item.getFileDescriptor()).getName();
        }
        // This is the fallback for files without a name: image and video kinds, sent or received,
        // get their own label, and every other type, not only audio, gets the audio title.
        switch (item.getFileType()) {
            case IMAGE:
            case PEER_IMAGE:
                return context.getString(R.string.application_image);
            case VIDEO:
            case PEER_VIDEO:
                return context.getString(R.string.application_video);
            default:
                return context.getString(R.string.audio_item_title);
        }
    }
}
