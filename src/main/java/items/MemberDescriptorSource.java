package items;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService;

import model.InvitedContact;

/**
 * A pending invitation to a group in the member list: the invited contact, the invitation's
 * descriptor info and the contact's avatar.
 */
public class MemberDescriptorSource extends DescriptorSource {

    @NonNull
    private final InvitedContact invitation;
    @NonNull
    private final ConversationService.DescriptorInfo descriptorInfo;

    public MemberDescriptorSource(@Nullable Object context, @NonNull InvitedContact invitation,
                                  @NonNull ConversationService.DescriptorInfo descriptorInfo, @Nullable Bitmap avatar) {

        super(context, invitation.getContact(), avatar);

        this.invitation = invitation;
        this.descriptorInfo = descriptorInfo;
    }

    /**
     * The invitation descriptor, which withdrawing the invitation removes.
     */
    @NonNull
    public DescriptorService.DescriptorRef getInvitation() {

        return invitation.getDescriptorId();
    }

    @NonNull
    public ConversationService.DescriptorInfo getDescriptorInfo() {

        return descriptorInfo;
    }

    /**
     * The entry's id in the list, which removing the invitation's row takes.
     */
    public long getItemId() {

        return getSortKey();
    }
}
