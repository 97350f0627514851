/*
 * Binds an account to a peer twincode for a migration through three chained asynchronous requests.
 * First it writes the peer's twincode id into the account's outbound twincode. Then it stores the
 * peer on the account and persists it, and when pairing is needed it invokes "pair::invite" on the
 * peer. Each request sets a sent bit in steps before it is issued, and its callback sets a
 * completed bit and calls runSteps again, so runSteps can be re-entered and only issues what has
 * not started. An offline error suspends the executor, and resume clears the bits of requests that
 * were still in flight.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.InvocationService;
import org.evroren.evroren.ResultCallback;

import twincode.TwincodeOutbound;

import data.Attributes;
import app.model.Profile2;

/**
 * Executor to bind an account migration: fetch the subject properties, fetch the account with its contact,
 * send a pair invitation when pairing is still required and report the bound account.
 */
public class BindAccountMigrationExecutor extends BaseExecutor {
    /**
     * Flags in the inherited steps mask, in sent/completed pairs; runSteps tests each pair to
     * decide whether to issue a request, wait, or move on.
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
    /**
     * Captured once at construction for the first request; the pair invitation reads
     * account.getTwincodeOutbound() again instead.
     */
    @Nullable
    private final TwincodeOutbound subject;
    @NonNull
    private final TwincodeOutbound profile;
    /**
     * The invitation constructor takes this from the account's paired state, while the direct
     * constructor sets it to true.
     */
    private final boolean requiresPairing;
    /**
     * Null on the invitation path, so errors there go to service.notifyError rather than to a
     * callback.
     */
    @Nullable
    private final ResultCallback<Profile2> observer;

    /**
     * Built from an invitation, with the inviting peer's twincode. Pairing is required only when
     * the account is not yet paired, and finish completes the invitation.
     */
    public BindAccountMigrationExecutor(@NonNull ServiceImpl executorContext, @NonNull InvocationService.TwincodeInvocation invite,
                                        @NonNull TwincodeOutbound peer, @NonNull Profile2 account) {
        super(executorContext, 0L, "BindAccountMigration..");

        inviteId = invite.twincodeId;
        this.account = account;
        profile = peer;
        subject = account.getTwincodeOutbound();
        requiresPairing = !account.isPaired();
        observer = null;
        // With no outbound twincode the executor is stopped before it starts, so start() finishes
        // at once and reports BAD_REQUEST without issuing any request.
        if (subject == null) {
            service.assertion(ErrorCode.BIND_ACCOUNT_MIGRATION, account);
            stopped = true;
        }
    }

    /**
     * Direct request with no invitation to complete; the outcome goes to successObserver when one
     * is given.
     */
    public BindAccountMigrationExecutor(@NonNull ServiceImpl executorContext, @NonNull Profile2 account,
                                        @NonNull TwincodeOutbound contact, @Nullable ResultCallback<Profile2> successObserver) {
        super(executorContext, 0L, "BindAccountMigration..");

        inviteId = null;
        this.account = account;
        subject = account.getTwincodeOutbound();
        profile = contact;
        requiresPairing = true;
        observer = successObserver;
    }

    @Override
    public void resume() {
        // After an offline interruption a request that was sent but never completed may be lost,
        // so its sent bit is cleared and runSteps sends it again. Example: steps 0x7C (bind done,
        // account saved, invitation sent) becomes 0x3C, and the pair invitation is reissued; the
        // STEP_INVITE_GET bit is left as it is.
        if (offline) {

            if ((steps & STEP_BIND) != 0 && (steps & STEP_BIND_COMPLETED) == 0) {
                steps &= ~STEP_BIND;
            }
            if ((steps & STEP_INVITE_CREATE) != 0 && (steps & STEP_INVITE_CREATE_COMPLETED) == 0) {
                steps &= ~STEP_INVITE_CREATE;
            }
        }

        super.resume();
    }

    @Override
    protected void runSteps() {
        if (stopped) {
            return;
        }

        // First request: puts the peer's twincode id as an attribute on subject through
        // updateTwincode, continuing in onBindCompleted.
        if ((steps & STEP_BIND) == 0) {
            steps |= STEP_BIND;
            service.assertNotNull(ErrorCode.NULL_OBJECT, subject, 152);
            
            final List<BaseService.AttributeNameValue> properties = new ArrayList<>();
            Attributes.addTwincodeId(properties, profile.getId());
            service.getTwincodeService().updateTwincode(subject, properties, null,
                    (@NonNull BaseService.CopyResult result, @Nullable TwincodeOutbound twincode) -> onBindCompleted(result, twincode));
            return;
        }
        // While a request is sent but not completed, runSteps falls through every branch and does
        // nothing until the callback sets the completed bit.
        if ((steps & STEP_BIND_COMPLETED) != 0) {

            if ((steps & STEP_INVITE_GET) == 0) {
                steps |= STEP_INVITE_GET;
                // Only the invitation path marks the account as migrating; both paths record the
                // peer and persist the account, continuing in onAccountFetched.
                if (inviteId != null) {
                    account.setMigrating(true);
                }
                account.setPeerTwincodeOutbound(profile);
                service.getRepositoryService().updateObject(account,
                        (@NonNull BaseService.CopyResult result, @Nullable Profile2 identity) -> onAccountFetched(result, identity));
                return;
            }

            if ((steps & STEP_INVITE_GET_COMPLETED) != 0) {
                // Send a pair invitation with the account identity when pairing is still required.
                if (requiresPairing && account.getTwincodeOutbound() != null) {
                    if ((steps & STEP_INVITE_CREATE) == 0) {
                        steps |= STEP_INVITE_CREATE;

                        final List<BaseService.AttributeNameValue> attributes = new ArrayList<>();
                        Attributes.addTwincodeId(attributes, account.getTwincodeOutbound().getId());
                        service.getInvocationService().invokeTwincode(profile, 1, "pair::invite", attributes, (@NonNull BaseService.CopyResult result, @Nullable UUID inviteId1) -> onInviteCreated(result, inviteId1));
                        return;
                    }
                    // The invitation is sent but unanswered, so the executor waits for
                    // onInviteCreated.
                    if ((steps & STEP_INVITE_CREATE_COMPLETED) == 0) {
                        return;
                    }
                }

                final ResultCallback<Profile2> localObserver = observer;
                if (localObserver != null) {
                    localObserver.onResult(BaseService.CopyResult.SUCCESS, account);
                }
                // Success is reported by requestId, and then finish also reports SUCCESS for the
                // invitation id when there is one.
                service.notifyBound(requestId, account);
                finish();
            }
        }
    }

    @Override
    protected void onError(int step, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {

        // Offline leaves steps untouched and neither finishes nor notifies, so a later resume can
        // retry from the interrupted request.
        if (errorCode == BaseService.CopyResult.EVROREN_OFFLINE) {
            offline = true;
            terminated = true;
            return;
        }
        // A missing item when creating the pair invitation marks that step as done.
        if (step == STEP_INVITE_CREATE && errorCode == BaseService.CopyResult.ITEM_NOT_FOUND) {
            steps |= STEP_INVITE_CREATE_COMPLETED;
            runSteps();
            return;
        }
        // Any other error ends the executor: finish runs first, and the error is then delivered to
        // the observer if there is one, otherwise through notifyError with the parameter.
        finish();
        final ResultCallback<Profile2> localObserver = observer;
        if (localObserver != null) {
            localObserver.onResult(errorCode, null);
        } else {
            service.notifyError(requestId, errorCode, errorParameter);
        }
    }

    @Override
    public void start() {
        if (!stopped) {
            super.start();
        } else {
            finish();
            service.notifyError(requestId, BaseService.CopyResult.BAD_REQUEST, null);
        }
    }

    @Override
    protected void finish() {

        // This runs on both the success and the error path, because onError also calls finish, and
        // on the invitation path it reports SUCCESS for inviteId.
        if (inviteId != null) {
            service.notifyResult(inviteId, BaseService.CopyResult.SUCCESS);
        }
        super.finish();
    }

    private void onInviteCreated(@NonNull BaseService.CopyResult result, @Nullable UUID inviteId) {

        // A successful result without an id counts as a failure; onError then treats
        // ITEM_NOT_FOUND for this step as done.
        if (result == BaseService.CopyResult.SUCCESS && inviteId != null) {
            steps |= STEP_INVITE_CREATE_COMPLETED;
            runSteps();
            return;
        }
        onError(STEP_INVITE_CREATE, result, null);
    }

    private void onAccountFetched(@NonNull BaseService.CopyResult result, @Nullable Profile2 identity) {

        // The returned identity and the account are passed to reportInvalid before the step is
        // marked complete; a null identity goes to onError like a failed result.
        if (result == BaseService.CopyResult.SUCCESS && identity != null) {
            service.assertNotNull(ErrorCode.NULL_RESULT, account, 248);
            service.reportInvalid(ErrorCode.INVALID_SUBJECT, identity, account);

            steps |= STEP_INVITE_GET_COMPLETED;
            runSteps();
            return;
        }
        onError(STEP_INVITE_GET, result, null);
    }

    private void onBindCompleted(@NonNull BaseService.CopyResult result, @Nullable TwincodeOutbound twincode) {

        // A null twincode is treated as a failure even when the result is SUCCESS.
        if (result == BaseService.CopyResult.SUCCESS && twincode != null) {
            steps |= STEP_BIND_COMPLETED;
            runSteps();
            return;
        }
        onError(STEP_BIND, result, null);
    }
}
