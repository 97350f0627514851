/*
 * Deletes an account profile in a fixed order: the profile's outbound twincode, a "pair::unbind"
 * invocation on its peer twincode, the twincode factory, and finally the repository object. The
 * peer twincode is released as soon as that last deletion is requested. Each stage is skipped when
 * its twincode or factory id is absent. Each callback sets its success bit and re-enters runSteps,
 * which issues the first stage not yet started. The outcome goes to the caller's ResultCallback:
 * SUCCESS with the profile id after onDeleteAccount, or the error code with a null id.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ResultCallback;

import app.model.Profile2;

import twincode.TwincodeOutbound;

public class DeleteAccountMigrationExecutor extends BaseExecutor {

    /**
     * Each stage has a started bit and a success bit; a stage counts as done only when its success
     * bit is set.
     */
    private static final int STEP_DELETE = 1;
    private static final int STEP_SUCCESS_DELETE = 2;
    private static final int STEP_OBJECT = 4;
    private static final int STEP_SUCCESS_OBJECT = 8;
    private static final int STEP_FACTORY = 0x10;
    private static final int STEP_SUCCESS_FACTORY = 0x20;
    private static final int STEP_SUBJECT = 0x40;
    private static final int STEP_SUCCESS_SUBJECT = 0x80;

    @NonNull
    private final Profile2 subject;
    @Nullable
    private final TwincodeOutbound outboundTwincode;
    @Nullable
    private final TwincodeOutbound inboundTwincode;
    @Nullable
    private final UUID factoryId;
    @NonNull
    private final ResultCallback<UUID> callback;

    public DeleteAccountMigrationExecutor(@NonNull ServiceImpl context, @NonNull Profile2 subject, @NonNull ResultCallback<UUID> callback) {
        super(context, 0, "DeleteAccountMigration");

        this.subject = subject;
        this.outboundTwincode = subject.getTwincodeOutbound();
        this.inboundTwincode = subject.getPeerTwincodeOutbound();
        this.factoryId = subject.getTwincodeFactoryId();
        this.callback = callback;
    }

    /**
     * Passes the returned id together with the profile id to reportInvalid before marking the
     * final stage done.
     */
    private void deleteSubject(BaseService.CopyResult result, UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            services.reportInvalid(ErrorCode.INVALID_SUBJECT, id, subject.getId());
            steps |= STEP_SUCCESS_SUBJECT;
            runSteps();

            return;
        }
        onError(STEP_SUBJECT, result, null);
    }

    /**
     * Passes the returned id together with the factory id to reportInvalid before letting the
     * subject deletion start.
     */
    private void deleteFactory(BaseService.CopyResult result, UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            services.reportInvalid(ErrorCode.INVALID_FACTORY_ID, id, factoryId);
            steps |= STEP_SUCCESS_FACTORY;
            runSteps();

            return;
        }
        onError(STEP_FACTORY, result, null);
    }

    /**
     * Callback for the "pair::unbind" invocation; success requires a non-null id.
     */
    private void deleteObject(BaseService.CopyResult result, UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            services.assertNotNull(ErrorCode.NULL_OBJECT, subject, 245);
            steps |= STEP_SUCCESS_OBJECT;
            runSteps();

            return;
        }
        onError(STEP_OBJECT, result, null);
    }

    private void onDeleteSuccess(BaseService.CopyResult result, UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            steps |= STEP_SUCCESS_DELETE;
            runSteps();

            return;
        }
        onError(STEP_DELETE, result, null);
    }

    @Override
    public void resume() {

        // Offline, the twincode, unbind and factory stages that were started but never confirmed
        // get their started bit cleared so they are sent again.
        if (offline) {
            if ((steps & STEP_DELETE) != 0 && (steps & STEP_SUCCESS_DELETE) == 0) {
                steps &= ~STEP_DELETE;
            }

            if ((steps & STEP_FACTORY) != 0 && (steps & STEP_SUCCESS_FACTORY) == 0) {
                steps &= ~STEP_FACTORY;
            }

            if ((steps & STEP_OBJECT) != 0 && (steps & STEP_SUCCESS_OBJECT) == 0) {
                steps &= ~STEP_OBJECT;
            }
        }

        super.resume();
    }

    @Override
    protected void runSteps() {

        if (stopped) {
            return;
        }

        // Each guarded stage returns after issuing its request and keeps returning until its
        // success bit is set, which keeps the order strict.
        if (outboundTwincode != null) {
            if ((steps & STEP_DELETE) == 0) {
                steps |= STEP_DELETE;
                services.getTwincodeService().deleteTwincode(outboundTwincode, this::onDeleteSuccess);
                return;
            }

            if ((steps & STEP_SUCCESS_DELETE) == 0) {
                return;
            }
        }

        if (inboundTwincode != null) {
            if ((steps & STEP_OBJECT) == 0) {
                steps |= STEP_OBJECT;
                services.getInvocationService().invokeTwincode(inboundTwincode, 1, "pair::unbind", null, this::deleteObject);
                return;
            }

            if ((steps & STEP_SUCCESS_OBJECT) == 0) {
                return;
            }
        }

        if (factoryId != null) {
            if ((steps & STEP_FACTORY) == 0) {
                steps |= STEP_FACTORY;
                services.getTwincodeFactoryService().deleteTwincodeFactory(factoryId, this::deleteFactory);
                return;
            }

            if ((steps & STEP_SUCCESS_FACTORY) == 0) {
                return;
            }
        }

        if ((steps & STEP_SUBJECT) == 0) {
            steps |= STEP_SUBJECT;

            // The peer twincode is released right after the delete request, without waiting for
            // deleteSubject.
            services.getRepositoryService().deleteObject(subject, this::deleteSubject);

            if (inboundTwincode != null) {
                services.getInvocationService().releaseTwincode(inboundTwincode);
            }
        } else if ((steps & STEP_SUCCESS_SUBJECT) != 0) {

            // Reached only on the call after deleteSubject succeeds. The account is reported with
            // request id 0, and the callback gets SUCCESS with the profile id.
            services.onDeleteAccount(0, subject.getId());
            callback.onResult(BaseService.CopyResult.SUCCESS, subject.getId());
            finish();
        }
    }


    @Override
    protected void onError(int operationId, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {

        // Going offline stops the run without calling the callback. offline and terminated are
        // set, and the started bits are left for resume to clear.
        if (errorCode == BaseService.CopyResult.EVROREN_OFFLINE) {

            offline = true;
            terminated = true;
            return;
        }

        // A missing item is treated as already deleted.
        if (errorCode == BaseService.CopyResult.ITEM_NOT_FOUND) {
            // Each stage's not-found error sets that stage's success bit and continues, so a retry
            // after a partial deletion still completes.
            if (operationId == STEP_DELETE) {
                steps |= STEP_SUCCESS_DELETE;
                runSteps();
                return;

            } else if (operationId == STEP_OBJECT) {
                steps |= STEP_SUCCESS_OBJECT;
                runSteps();
                return;

            } else if (operationId == STEP_FACTORY) {
                steps |= STEP_SUCCESS_FACTORY;
                runSteps();
                return;

            } else if (operationId == STEP_SUBJECT) {
                steps |= STEP_SUCCESS_SUBJECT;
                runSteps();
                return;
            }
        }
        // Any other error, or a not-found on an unlisted stage, ends the run with the error code
        // and a null id.
        callback.onResult(errorCode, null);
        finish();
    }
}
