/*
 * Shows a group invitation received from a contact and lets the user join or decline it. initViews
 * reads the contact and invitation extras, loads the invitation's group name on a background task
 * and creates the GroupInvitationService. That service's listener callbacks then fill in the
 * inviter, enable the two buttons and close the screen. The declining flag, set by the decline
 * button, is what tells a later member removal apart from an invitation that has gone away.
 */
package org.evroren.twinme.ui.groups;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.RelationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.contacts.GroupInvitationService;
import app.iq.InvitationDescriptor;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;

/**
 * An invitation to join a group that a contact (ContactId) sent in our conversation (InvitationId
 * names its descriptor): shows the contact and the group, and joins or declines it through
 * GroupInvitationService.
 */
public class AcceptGroupInvitationActivity extends TwinmeBaseActivity implements GroupInvitationService.GroupInvitationListener {

    private TextView inviterView;
    private TextView groupView;
    private View acceptView;
    private View declineView;
    @Nullable
    private GroupInvitationService groupInvitationService;
    /**
     * Set only by onDeclineClick, before the decline request, so onMemberRemoved can close the
     * screen instead of reporting the invitation as invalid.
     */
    private boolean declining;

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
        // Both buttons stay disabled until onThumbnail reports a member; with unreadable extras no
        // service exists to report one.
        setActionsEnabled(false);

        final String contactId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        final DescriptorService.DescriptorRef invitationRef = DescriptorService.DescriptorRef.fromString(getIntent().getStringExtra("org.evroren.device.android.twinme.InvitationId"));
        // A missing contact id, or an invitation id that DescriptorRef.fromString cannot read,
        // leaves groupInvitationService null, so the buttons do nothing and onDestroy has nothing
        // to dispose.
        if (contactId == null || invitationRef == null) {
            groupView.setText(R.string.accept_invitation_activity_invalid);
            return;
        }

        // The group's name is the one the inviter wrote in the invitation.
        final AvatarLoader context = getTwinmeContext();
        // The descriptor is read off the UI thread and the name is posted back with runOnUiThread;
        // a descriptor of any other type leaves the group view as it was.
        context.execute(() -> {
            DescriptorService.Descriptor descriptor = context.getConversationService().getDescriptor(invitationRef);
            if (descriptor instanceof InvitationDescriptor) {
                runOnUiThread(() -> groupView.setText(((InvitationDescriptor) descriptor).getName()));
            }
        });
        // The contact id must be a UUID string, as UUID.fromString throws IllegalArgumentException
        // otherwise.
        groupInvitationService = new GroupInvitationService(this, context, this, invitationRef, UUID.fromString(contactId));
    }

    @Override
    protected void onDestroy() {

        if (groupInvitationService != null) {
            groupInvitationService.dispose();
        }

        super.onDestroy();
    }

    //
    // Implement GroupInvitationListener methods
    //

    @Override
    public void onContactLoaded(@NonNull Group contact, @Nullable Bitmap avatar) {

        inviterView.setText(contact.getName());
    }

    @Override
    public void onThumbnail(@Nullable RelationService.GroupMember member, @Nullable Bitmap bitmap) {

        // The buttons follow whether a member was found: a null member disables them again.
        setActionsEnabled(member != null);
    }

    @Override
    public void onInvitationAccepted(@Nullable RelationService.DescriptorState descriptorState, @NonNull RelationService.GroupMember groupMember) {

        // The notification that told of the invitation is done with once it is accepted.
        final DescriptorService.DescriptorRef invitationRef = DescriptorService.DescriptorRef.fromString(getIntent().getStringExtra("org.evroren.device.android.twinme.InvitationId"));
        final RepositoryService repository = getTwinmeContext().getRepositoryService();
        // Deletes every stored DescriptorItem whose descriptor ref equals the invitation's; a null
        // result list is read as empty, and each deletion's result is ignored.
        repository.listObjects(DescriptorItem.SCHEMA, object -> invitationRef.equals(((DescriptorItem) object).getDescriptorRef()), (result, items) -> {
            for (DescriptorItem item : items == null ? new ArrayList<DescriptorItem>() : items) {
                repository.deleteObject(item, (status, itemId) -> {
                });
            }
        });
        // The screen closes at once, without waiting for the listing or the deletions to complete.
        finish();
    }

    @Override
    public void onMemberRemoved() {

        if (declining) {
            finish();
            return;
        }
        // Without a pending decline, the removal means the invitation can no longer be used, so
        // the buttons go off and the invalid message replaces the group name.
        setActionsEnabled(false);
        groupView.setText(R.string.accept_invitation_activity_invalid);
    }

    @Override
    public void onTwincodeUpdated(@NonNull Group2 group) {
    }

    @Override
    public void onGroupJoined(@NonNull Group2 group, @NonNull RelationService.GroupMember member) {
    }

    @Override
    public void onGroupReady(@NonNull RelationService.GroupMember member) {

        finish();
    }

    //
    // Private methods
    //

    private void setActionsEnabled(boolean enabled) {

        acceptView.setEnabled(enabled);
        declineView.setEnabled(enabled);
    }

    private void onAcceptClick() {

        if (groupInvitationService != null) {
            // Disabling first keeps a second tap from sending the request again while it runs; the
            // outcome arrives through the listener callbacks.
            setActionsEnabled(false);
            groupInvitationService.retryConversation();
        }
    }

    private void onDeclineClick() {

        if (groupInvitationService != null) {
            setActionsEnabled(false);
            // The flag is set before declineInvitation so that it is already true if the service
            // reports the member removal during that call.
            declining = true;
            groupInvitationService.declineInvitation();
        }
    }
}
