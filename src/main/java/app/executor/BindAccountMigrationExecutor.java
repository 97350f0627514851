package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.Identity;
import org.evroren.evroren.ServiceCallbackHandler;

import model.CallState;
import model.Contact;
import model.Twincode;

import data.Attributes;
import data.Invitation;
import app.model.Profile2;

/**
 * Executor to bind an account migration: fetch the subject properties, fetch the account with its contact,
 * send a pair invitation when pairing is still required and report the bound account.
 */
public class BindAccountMigrationExecutor extends Executor2 {
    /**
     * Each step uses a pair of bits. The lower bit marks the request as sent and the next marks
     * its callback as succeeded. executeSteps runs again after every callback and skips any step
     * whose bits are already set.
     */
    private static final int STEP_BIND = 4;
    private static final int STEP_BIND_COMPLETED = 8;
    private static final int STEP_INVITE_GET = 0x10;
    private static final int STEP_INVITE_GET_COMPLETED = 0x20;
    private static final int STEP_INVITE_CREATE = 0x40;
    private static final int STEP_INVITE_CREATE_COMPLETED = 0x80;

    @NonNull
    private final Profile2 account;
    @Nullable
    private final UUID inviteId;
    @Nullable
    private final Twincode subject;
    @NonNull
    private final Contact profile;
    private final boolean requiresPairing;
    @Nullable
    private final ServiceCallbackHandler observer;

    /**
     * Built from an invitation. Pairing is required only when the account is not yet paired, and
     * finish completes the invitation.
     */
    public BindAccountMigrationExecutor(@NonNull ServiceImpl executorContext, @NonNull Invitation invite,
                                        @NonNull Profile2 account) {
        super(executorContext, 0L, "BindAccountMigration..");

        inviteId = invite.getInviteId();
        this.account = account;
        profile = invite.getContact();
        subject = account.getSubject();
        requiresPairing = !account.isPaired();
        observer = null;
        // Without a subject there is nothing to fetch. The executor is marked failed, so start
        // reports BAD_REQUEST instead of running any step.
        if (subject == null) {
            service.reportError(ErrorCode.BIND_ACCOUNT_MIGRATION, CallState.forAccount(account).getByInvite(inviteId));
            failed = true;
        }
    }

    /**
     * Built without an invitation. Pairing is always attempted, and the outcome goes to the
     * success observer when one is given.
     */
    public BindAccountMigrationExecutor(@NonNull ServiceImpl executorContext, @NonNull Profile2 account,
                                        @NonNull Contact contact, @Nullable ServiceCallbackHandler successObserver) {
        super(executorContext, 0L, "BindAccountMigration..");

        inviteId = null;
        this.account = account;
        subject = account.getSubject();
        profile = contact;
        requiresPairing = true;
        observer = successObserver;
    }

    @Override
    public void onResume() {
        if (suspended) {
            suspended = false;

            // After an offline suspension, a step that was sent but never completed has its sent
            // bit cleared, so it is sent again on resume.
            if ((steps & STEP_BIND) != 0 && (steps & STEP_BIND_COMPLETED) == 0) {
                steps &= ~STEP_BIND;
            }
            if ((steps & STEP_INVITE_CREATE) != 0 && (steps & STEP_INVITE_CREATE_COMPLETED) == 0) {
                steps &= ~STEP_INVITE_CREATE;
            }
        }

        super.onResume();
    }

    @Override
    protected void executeSteps() {
        if (failed) {
            return;
        }

        if ((steps & STEP_BIND) == 0) {
            steps |= STEP_BIND;
            service.handleErrorCode(ErrorCode.NULL_OBJECT, subject, 152);
            
            final List<BaseService.AttributeNameValue> properties = new ArrayList<>();
            Attributes.addTwincodeId(properties, profile.getId());
            service.getPropertyStore().fetchProperties(subject, properties, null,
                    (@NonNull BaseService.CopyResult result, @Nullable Twincode twincode) -> onBindCompleted(result, twincode));
            return;
        }
        // Nothing further runs until the property fetch succeeds. Its callback calls executeSteps
        // again.
        if ((steps & STEP_BIND_COMPLETED) != 0) {

            if ((steps & STEP_INVITE_GET) == 0) {
                steps |= STEP_INVITE_GET;
                // Only a migration started from an invitation marks the account as migrating.
                if (inviteId != null) {
                    account.setMigrating(true);
                }
                account.setContact(profile);
                service.getJobs().fetchAccount(account,
                        (@NonNull BaseService.CopyResult result, @Nullable Identity identity) -> onAccountFetched(result, identity));
                return;
            }

            if ((steps & STEP_INVITE_GET_COMPLETED) != 0) {
                // Send a pair invitation with the account identity when pairing is still required.
                if (requiresPairing && account.getIdentity() != null) {
                    if ((steps & STEP_INVITE_CREATE) == 0) {
                        steps |= STEP_INVITE_CREATE;

                        final List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
                        Attributes.addIdentity(attributes, account.getIdentity());
                        service.getEvrorenConfig().createInvite(profile, 1, "pair::invite", attributes, (@NonNull BaseService.CopyResult result, @Nullable UUID inviteId1) -> onInviteCreated(result, inviteId1));
                        return;
                    }
                    // The invitation callback has not arrived yet. Finishing here would report the
                    // account before the invitation exists.
                    if ((steps & STEP_INVITE_CREATE_COMPLETED) == 0) {
                        return;
                    }
                }

                // The observer hears of success before the bound notification and before finish
                // completes the invitation.
                final ServiceCallbackHandler localObserver = observer;
                if (localObserver != null) {
                    localObserver.onComplete(BaseService.CopyResult.SUCCESS, account);
                }
                service.notifyBound(requestId, account);
                finish();
            }
        }
    }

    @Override
    protected void fail(int step, BaseService.CopyResult errorCode, @Nullable String errorParameter) {

        // Going offline keeps all step bits, and onResume decides which steps are sent again.
        if (errorCode == BaseService.CopyResult.EVROREN_OFFLINE) {
            suspended = true;
            return;
        }
        // A missing item when creating the pair invitation marks that step as done.
        if (step == STEP_INVITE_CREATE && errorCode == BaseService.CopyResult.ITEM_NOT_FOUND) {
            steps |= STEP_INVITE_CREATE_COMPLETED;
            return;
        }
        // Finish runs before the error is reported. The error goes either to the observer or to
        // the service, never to both.
        finish();
        final ServiceCallbackHandler serviceHandler = observer;
        if (serviceHandler != null) {
            serviceHandler.onComplete(errorCode, null);
        } else {
            service.notifyError(requestId, errorCode, errorParameter);
        }
    }

    @Override
    public void start() {
        if (!failed) {
            super.start();
        } else {
            finish();
            service.notifyError(requestId, BaseService.CopyResult.BAD_REQUEST, null);
        }
    }

    @Override
    protected void finish() {

        // When built from an invitation, every finish completes it with SUCCESS, whatever the
        // outcome of the steps.
        if (inviteId != null) {
            service.completeInvite(inviteId, BaseService.CopyResult.SUCCESS);
        }
        super.finish();
    }

    private void onInviteCreated(@NonNull BaseService.CopyResult result, @Nullable UUID inviteId) {

        // A success result without an invitation id counts as a failure of the invite step.
        if (result == BaseService.CopyResult.SUCCESS && inviteId != null) {
            steps |= STEP_INVITE_CREATE_COMPLETED;
            executeSteps();
            return;
        }
        fail(STEP_INVITE_CREATE, result, null);
    }

    private void onAccountFetched(@NonNull BaseService.CopyResult result, @Nullable Identity identity) {

        if (result == BaseService.CopyResult.SUCCESS && identity != null) {
            service.handleErrorCode(ErrorCode.NULL_RESULT, account, 248);
            service.checkValid(ErrorCode.INVALID_SUBJECT, identity, account);

            steps |= STEP_INVITE_GET_COMPLETED;
            executeSteps();
            return;
        }
        fail(STEP_INVITE_GET, result, null);
    }

    private void onBindCompleted(@NonNull BaseService.CopyResult result, @Nullable Twincode twincode) {

        if (result == BaseService.CopyResult.SUCCESS && twincode != null) {
            steps |= STEP_BIND_COMPLETED;
            executeSteps();
            return;
        }
        fail(STEP_BIND, result, null);
    }
}
