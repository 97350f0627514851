/*
 * Works out which invitation to show, fetches its twincode to show the inviter's name, and creates
 * the contact on accept. initViews uses the conversation descriptor when a DescriptorId ref is
 * given, looking it up on the app context's executor and posting the result back to the UI thread;
 * otherwise it parses the link. showInvitation stores the invitation and enables accept only once
 * the twincode arrives. onAcceptClick then creates the contact and, on success, removes the
 * notification and closes the screen.
 */
package org.evroren.twinme.ui;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.ParsedUri;

import app.iq.TwincodeOutboundImpl;
import core.AvatarLoader;
import p8.ConnectionMethod;

/**
 * Accepts an invitation to become a contact. The invitation is a link (the intent's data or the
 * InvitationLink extra) or a twincode shared in a conversation (DescriptorId, with the
 * NotificationId of the notification that told of it); the screen shows who invites and makes
 * the contact on accept.
 */
public class AcceptInvitationActivity extends TwinmeBaseActivity {

    private static final long TWINCODE_MAX_AGE = 86400000L; // 1 day: older local copies are fetched again

    private TextView nameView;
    private View acceptView;
    @Nullable
    private ParsedUri invitation;

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void initViews() {

        setContentView(R.layout.accept_invitation_activity);

        nameView = findViewById(R.id.accept_invitation_activity_name_view);
        acceptView = findViewById(R.id.accept_invitation_activity_accept_view);
        // Stays disabled until showInvitation gets a twincode, so accept cannot be tapped before
        // the inviter's name is shown.
        acceptView.setEnabled(false);
        acceptView.setOnClickListener(view -> onAcceptClick());

        final Intent intent = getIntent();
        // The intent's data wins over the InvitationLink extra when both are present.
        final String link = intent.getData() != null ? intent.getData().toString() : intent.getStringExtra("org.evroren.device.android.twinme.InvitationLink");
        final DescriptorService.DescriptorRef descriptorRef = DescriptorService.DescriptorRef.fromString(intent.getStringExtra("org.evroren.device.android.twinme.DescriptorId"));
        // With no descriptor ref the link path is taken; anything that does not parse to an
        // Invitation ends as the invalid text.
        if (descriptorRef == null) {
            showInvitation(ParsedUri.parse(link));
            return;
        }

        final AvatarLoader context = getTwinmeContext();
        context.execute(() -> {
            DescriptorService.Descriptor descriptor = context.getConversationService().getDescriptor(descriptorRef);
            // Only a TwincodeOutboundImpl descriptor becomes an invitation, built from its id; any
            // other descriptor, or none, gives null and the invalid text.
            ParsedUri uri = descriptor instanceof TwincodeOutboundImpl ? new ParsedUri(ParsedUri.Kind.Invitation, ((TwincodeOutboundImpl) descriptor).getId()) : null;
            runOnUiThread(() -> showInvitation(uri));
        });
    }

    //
    // Private methods
    //

    private void showInvitation(@Nullable ParsedUri uri) {

        if (uri == null || uri.getKind() != ParsedUri.Kind.Invitation) {
            nameView.setText(R.string.accept_invitation_activity_invalid);
            return;
        }

        invitation = uri;
        // Local copies older than TWINCODE_MAX_AGE are fetched again; the callback moves to the UI
        // thread before touching views.
        getTwinmeContext().getTwincodeService().getTwincode(uri.getTwincodeId(), TWINCODE_MAX_AGE, (result, twincode) -> runOnUiThread(() -> {
            if (twincode == null) {
                nameView.setText(R.string.accept_invitation_activity_invalid);
                showErrorMessage(result);
                return;
            }
            nameView.setText(twincode.getName());
            acceptView.setEnabled(true);
        }));
    }

    private void onAcceptClick() {

        if (invitation == null) {
            return;
        }

        // Disabled while the contact is created so a second tap cannot start a second one; a
        // failure turns it back on.
        acceptView.setEnabled(false);
        getTwinmeContext().createContact(invitation, ConnectionMethod.QR_CODE, (result, contact) -> runOnUiThread(() -> {
            if (result != BaseService.CopyResult.SUCCESS) {
                acceptView.setEnabled(true);
                showErrorMessage(result);
                return;
            }
            deleteNotification();
            finish();
        }));
    }

    /**
     * The notification that told of the invitation is done with once it is accepted.
     */
    private void deleteNotification() {

        final String notificationId = getIntent().getStringExtra("org.evroren.device.android.twinme.NotificationId");
        if (notificationId == null) {
            return;
        }

        // The extra must be UUID text; UUID.fromString throws IllegalArgumentException otherwise.
        final UUID id = UUID.fromString(notificationId);
        // Scans the DescriptorItem objects for those whose id matches and deletes each match,
        // ignoring the delete results.
        getTwinmeContext().getRepositoryService().listObjects(DescriptorItem.SCHEMA, object -> id.equals(object.getId()), (result, items) -> {
            if (items != null) {
                for (DescriptorItem item : items) {
                    getTwinmeContext().getRepositoryService().deleteObject(item, (deleteResult, itemId) -> {
                    });
                }
            }
        });
    }
}
