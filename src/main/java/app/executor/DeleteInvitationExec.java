/*
 * Runs the deletion as a step machine. advance is re-entered from each callback; it sends the next
 * request whose bit is unset in state, and returns while that request's done bit is unset. The
 * twincode factory is deleted first, only when the invitation has a factory id, and then the
 * invitation object. onDeleteInvitation gets the invitation's id just before finish.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.UUID;

import org.evroren.evroren.BaseService;

import models.Invitation;

/**
 * Deletes an invitation: its twincode factory, then the invitation object. A part already gone
 * counts as deleted.
 */
public class DeleteInvitationExec extends BaseExecutor {
    /**
     * Request and done bits alternate, and each done bit sits one place above its request bit.
     */
    private static final int DELETE_FACTORY = 1;
    private static final int DELETED_FACTORY = 2;
    private static final int DELETE_INVITATION = 4;
    private static final int DELETED_INVITATION = 8;

    @NonNull
    private final Invitation invitation;

    public DeleteInvitationExec(@NonNull ServiceImpl service, long requestId, @NonNull Invitation invitation, long timeout) {
        super(service, requestId, "DeleteInvitationExec", timeout);

        this.invitation = invitation;
    }

    private void onFactoryDeleted(@NonNull BaseService.CopyResult result, @Nullable UUID factoryId) {

        // ITEM_NOT_FOUND counts as success, so a factory that is already gone does not block
        // deleting the invitation.
        if (result != BaseService.CopyResult.SUCCESS && result != BaseService.CopyResult.ITEM_NOT_FOUND) {
            onError(DELETE_FACTORY, result, null);
            return;
        }
        state |= DELETED_FACTORY;
        advance();
    }

    private void onInvitationDeleted(@NonNull BaseService.CopyResult result, @Nullable UUID invitationId) {

        // As with the factory, an invitation object that is already gone still lets the request
        // complete.
        if (result != BaseService.CopyResult.SUCCESS && result != BaseService.CopyResult.ITEM_NOT_FOUND) {
            onError(DELETE_INVITATION, result, null);
            return;
        }
        state |= DELETED_INVITATION;
        advance();
    }

    @Override
    protected void advance() {

        if (stopped) {
            return;
        }

        final UUID factoryId = invitation.getFactoryId();
        // Without a factory id the factory bits are never set, and the invitation object is
        // deleted on the first pass.
        if (factoryId != null) {
            if ((state & DELETE_FACTORY) == 0) {
                state |= DELETE_FACTORY;

                service.getTwincodeFactoryService().deleteTwincodeFactory(factoryId, this::onFactoryDeleted);
                return;
            }
            if ((state & DELETED_FACTORY) == 0) {
                return;
            }
        }

        if ((state & DELETE_INVITATION) == 0) {
            state |= DELETE_INVITATION;

            service.getRepositoryService().deleteObject(invitation, this::onInvitationDeleted);
            return;
        }
        if ((state & DELETED_INVITATION) == 0) {
            return;
        }

        service.onDeleteInvitation(requestId, invitation.getId());
        finish();
    }
}
