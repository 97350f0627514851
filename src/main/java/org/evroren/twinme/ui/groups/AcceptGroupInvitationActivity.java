package org.evroren.twinme.ui.groups;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.RelationService;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.iq.InvitationDescriptor;
import core.AvatarLoader;

/**
 * An invitation to join a group that a contact (ContactId) sent in our conversation (InvitationId
 * names its descriptor): shows the contact and the group, and joins or declines it.
 */
public class AcceptGroupInvitationActivity extends TwinmeBaseActivity {

    private TextView inviterView;
    private TextView groupView;
    private View acceptView;
    private View declineView;
    @Nullable
    private RelationService.GroupMember member;

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void initViews() {

        setContentView(R.layout.accept_group_invitation_activity);

        inviterView = findViewById(R.id.accept_group_invitation_activity_inviter_view);
        groupView = findViewById(R.id.accept_group_invitation_activity_group_view);
        acceptView = findViewById(R.id.accept_group_invitation_activity_accept_view);
        acceptView.setOnClickListener(view -> onAcceptClick());
        declineView = findViewById(R.id.accept_group_invitation_activity_decline_view);
        declineView.setOnClickListener(view -> onDeclineClick());
        setActionsEnabled(false);

        final AvatarLoader context = getTwinmeContext();
        final String contactId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        if (contactId != null) {
            context.loadContact(UUID.fromString(contactId), (result, contact) -> {
                if (contact != null) {
                    runOnUiThread(() -> inviterView.setText(contact.getName()));
                }
            });
        }

        final DescriptorService.DescriptorRef invitationRef = DescriptorService.DescriptorRef.fromString(getIntent().getStringExtra("org.evroren.device.android.twinme.InvitationId"));
        if (invitationRef == null) {
            groupView.setText(R.string.accept_invitation_activity_invalid);
            return;
        }
        context.execute(() -> {
            ConversationService conversationService = context.getConversationService();
            DescriptorService.Descriptor descriptor = conversationService.getDescriptor(invitationRef);
            RelationService.GroupMember groupMember = conversationService.findMember(invitationRef);
            runOnUiThread(() -> {
                if (!(descriptor instanceof InvitationDescriptor) || groupMember == null) {
                    groupView.setText(R.string.accept_invitation_activity_invalid);
                    return;
                }
                member = groupMember;
                groupView.setText(((InvitationDescriptor) descriptor).getName());
                setActionsEnabled(true);
            });
        });
    }

    //
    // Private methods
    //

    private void setActionsEnabled(boolean enabled) {

        acceptView.setEnabled(enabled);
        declineView.setEnabled(enabled);
    }

    private void onAcceptClick() {

        if (member == null) {
            return;
        }

        setActionsEnabled(false);
        final AvatarLoader context = getTwinmeContext();
        final UUID conversationId = member.getConversationId();
        context.execute(() -> {
            BaseService.CopyResult result = context.getConversationService().joinGroup(context.newRequestId(), conversationId, null);
            runOnUiThread(() -> {
                if (result == BaseService.CopyResult.SUCCESS) {
                    finish();
                } else {
                    setActionsEnabled(true);
                    showErrorMessage(result);
                }
            });
        });
    }

    private void onDeclineClick() {

        if (member == null) {
            return;
        }

        setActionsEnabled(false);
        final AvatarLoader context = getTwinmeContext();
        final UUID conversationId = member.getConversationId();
        context.execute(() -> {
            context.getConversationService().leaveGroup(context.newRequestId(), conversationId);
            runOnUiThread(this::finish);
        });
    }
}
