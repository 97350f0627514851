package org.evroren.twinme.ui.baseItemActivity;

import androidx.annotation.NonNull;

import org.evroren.evroren.DescriptorService.InvitationDescriptor;

/**
 * An invitation to a group that the peer sent in the conversation.
 */
public class PeerInvitationItem extends InvitationItem {

    public PeerInvitationItem(@NonNull BaseItemActivity activity, @NonNull BaseItemActivity.ItemListener listener, @NonNull InvitationDescriptor invitationDescriptor) {

        super(ConversationFileType.PEER_INVITATION, invitationDescriptor);
    }

    @Override
    public boolean isPeer() {

        return true;
    }
}
