package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.InvitationDescriptor;

/**
 * An invitation to a group that I sent in the conversation; PeerInvitationItem is one that the
 * peer sent. The details screen shows the group it invites to.
 */
public class InvitationItem extends BaseItem {

    @NonNull
    private final InvitationDescriptor invitationDescriptor;

    public InvitationItem(@NonNull BaseItemActivity activity, @NonNull BaseItemActivity.ItemListener listener, @NonNull InvitationDescriptor invitationDescriptor) {

        this(ConversationFileType.INVITATION, invitationDescriptor);
    }

    InvitationItem(@NonNull ConversationFileType type, @NonNull InvitationDescriptor invitationDescriptor) {

        super(type, invitationDescriptor, null);

        this.invitationDescriptor = invitationDescriptor;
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

        String name = invitationDescriptor instanceof app.iq.InvitationDescriptor ? ((app.iq.InvitationDescriptor) invitationDescriptor).getName() : null;
        return context.getString(R.string.invitation_item_title, name == null ? "" : name);
    }
}
