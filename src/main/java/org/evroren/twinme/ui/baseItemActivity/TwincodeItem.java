package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;

import org.evroren.evroren.DescriptorService.TwincodeDescriptor;

/**
 * A contact that I shared in the conversation; ContactItem is one that the peer shared.
 */
public class TwincodeItem extends ContactItem {

    public TwincodeItem(@NonNull BaseItemActivity activity, @NonNull BaseItemActivity.ItemListener listener, @NonNull TwincodeDescriptor twincodeDescriptor) {

        super(ConversationFileType.TWINCODE, activity, twincodeDescriptor);
    }

    @Override
    public boolean isPeer() {

        return false;
    }
}
