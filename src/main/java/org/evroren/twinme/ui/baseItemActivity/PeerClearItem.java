/*
 * Item for a conversation reset made by the peer; the subtitle names the conversation once
 * setConversationName has been given a non-null name, and otherwise uses a generic title.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.ClearDescriptor;

/**
 * The reset for both sides that the peer made, named by the conversation's name when it is known.
 */
public class PeerClearItem extends ClearItem {

    @Nullable
    private String conversationName;

    public PeerClearItem(@NonNull ClearDescriptor clearDescriptor) {

        super(ConversationFileType.PEER_CLEAR, clearDescriptor);
    }

    public void setConversationName(@Nullable String conversationName) {

        this.conversationName = conversationName;
    }

    @Override
    public boolean isPeer() {

        return true;
    }

    @Override
    @NonNull
    String getSubtitle(Context context) {

        // The name is put into the formatted string; setting it back to null restores the generic
        // title.
        return conversationName == null ? context.getString(R.string.peer_clear_item_title)
                : context.getString(R.string.peer_clear_item_name_title, conversationName);
    }
}
