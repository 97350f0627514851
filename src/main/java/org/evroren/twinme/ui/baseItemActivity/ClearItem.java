/*
 * Wraps a clear descriptor as a row of an item screen that is never the peer's, with no reply-to
 * descriptor. Its time is the descriptor's creation time, and its subtitle is a fixed string
 * resource.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.ClearDescriptor;

/**
 * The reset for both sides that I made; PeerClearItem is the peer's.
 */
public class ClearItem extends BaseItem {

    public ClearItem(@NonNull ClearDescriptor clearDescriptor) {

        this(ConversationFileType.CLEAR, clearDescriptor);
    }

    /**
     * Package-private, so code in this package can pass another file type; the public constructor
     * always passes CLEAR.
     */
    ClearItem(@NonNull ConversationFileType type, @NonNull ClearDescriptor clearDescriptor) {

        super(type, clearDescriptor, null);
    }

    @Override
    public long getTimestamp() {

        return getCreatedTimestamp();
    }

    @Override
    public boolean isPeer() {

        return false;
    }

    @Override
    @NonNull
    String getSubtitle(Context context) {

        return context.getString(R.string.clear_item_title);
    }
}
