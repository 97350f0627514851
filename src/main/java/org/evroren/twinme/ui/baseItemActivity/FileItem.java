/*
 * Wraps another item as an INFO row of the details screen, taking its time and side from that
 * item. The subtitle is the video or audio label for either call item. Otherwise it is the short
 * size of the item's file, or an empty string when the item has no file.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

/**
 * A row of the details screen with what the file of the item is (its size), or the kind of call.
 */
public class FileItem extends BaseItem {

    @NonNull
    private final BaseItem item;

    public FileItem(@NonNull BaseItem item) {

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

        if (item instanceof CallItem) {
            return context.getString(((CallItem) item).getCallDescriptor().isVideo() ? R.string.application_video : R.string.application_audio);
        }
        if (item instanceof PeerCallItem) {
            return context.getString(((PeerCallItem) item).getCallDescriptor().isVideo() ? R.string.application_video : R.string.application_audio);
        }
        // formatShortFileSize gives fewer digits than the full size shown on file rows.
        return item.getFileDescriptor() == null ? "" : Formatter.formatShortFileSize(context, item.getFileDescriptor().getLength());
    }
}
