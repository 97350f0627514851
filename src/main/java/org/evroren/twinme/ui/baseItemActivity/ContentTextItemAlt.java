/*
 * Reuses ContentTextItem with MESSAGE type and a false isPeer, keeping its content, reply, copy
 * and forward handling.
 */
package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;

/**
 * A text message that I sent.
 */
public class ContentTextItemAlt extends ContentTextItem {

    //
    // Constructors
    //

    public ContentTextItemAlt(@NonNull ObjectDescriptor descriptor, @Nullable Descriptor replyTo) {

        // The package constructor still sets copy from the descriptor and turns forward on.
        super(ConversationFileType.MESSAGE, descriptor, replyTo);
    }

    //
    // Override Methods
    //

    @Override
    public boolean isPeer() {

        return false;
    }
}
