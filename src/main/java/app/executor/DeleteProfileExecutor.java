/*
 * Deletes a profile in four ordered stages: its outbound twincode, its twincode factory, its
 * avatar image, then its repository object. Any stage whose twincode, factory id or avatar is
 * absent is skipped. Each callback sets the stage's success bit and re-enters runSteps, which
 * issues the first stage not yet started and otherwise waits. When the object deletion succeeds,
 * onDeleteProfile is called with the request id and the executor finishes.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.ServiceImpl;

import java.util.UUID;

import org.evroren.evroren.BaseService;

import p8.Image2;
import twincode.TwincodeOutbound;

import app.model.Profile;

public class DeleteProfileExecutor extends BaseExecutor {

    /**
     * Each stage has a started bit and a success bit. The subject pair sits at 0x100 and 0x200, so
     * once every stage has run, steps is 0x33F.
     */
    private static final int STEP_OUTBOUND = 1;
    private static final int STEP_OUTBOUND_DELETE = 2;
    private static final int STEP_FACTORY = 4;
    private static final int STEP_FACTORY_DELETE = 8;
    private static final int STEP_IMAGES = 0x10;
    private static final int STEP_IMAGES_DELETE = 0x20;
    private static final int STEP_SUBJECT = 0x100;
    private static final int STEP_SUBJECT_DELETE = 0x200;

    @NonNull
    private final Profile subject;
    @Nullable
    private final TwincodeOutbound outboundTwincode;
    @Nullable
    private final UUID factoryId;
    @Nullable
    private final Image2 avatarId;

    public DeleteProfileExecutor(@NonNull ServiceImpl context, long requestId, @NonNull Profile subject, long delay) {
        super(context, requestId, "DeleteProfileExecutor", delay);

        this.subject = subject;
        this.outboundTwincode = subject.getTwincodeOutbound();
        this.factoryId = subject.getTwincodeFactoryId();
        this.avatarId = subject.getAvatarId();
    }

    /**
     * Hands the returned id and the profile id to reportInvalid, then marks the last stage done.
     */
    private void onSubjectDeleted(BaseService.CopyResult result, @Nullable UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            context.reportInvalid(ErrorCode.INVALID_SUBJECT, id, subject.getId());
            steps |= STEP_SUBJECT_DELETE;
            runSteps();

            return;
        }
        onError(STEP_SUBJECT, result, null);
    }

    /**
     * Hands the returned id and the factory id to reportInvalid, then lets the image stage
     * proceed.
     */
    private void onFactoryDeleted(BaseService.CopyResult result, @Nullable UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            context.reportInvalid(ErrorCode.INVALID_FACTORY_ID, id, factoryId);
            steps |= STEP_FACTORY_DELETE;
            runSteps();

            return;
        }
        onError(STEP_FACTORY, result, null);
    }

    private void onOutboundDeleted(BaseService.CopyResult result, @Nullable UUID id) {
        if (result == BaseService.CopyResult.SUCCESS && id != null) {
            steps |= STEP_OUTBOUND_DELETE;
            runSteps();

            return;
        }
        onError(STEP_OUTBOUND, result, null);
    }

    @Override
    public void resume() {

        // Offline, the outbound, factory and image stages that were sent but not confirmed are
        // reopened so runSteps sends them again.
        if (offline) {
            if ((steps & STEP_OUTBOUND) != 0 && (steps & STEP_OUTBOUND_DELETE) == 0) {
                steps &= ~STEP_OUTBOUND;
            }

            if ((steps & STEP_FACTORY) != 0 && (steps & STEP_FACTORY_DELETE) == 0) {
                steps &= ~STEP_FACTORY;
            }

            if ((steps & STEP_IMAGES) != 0 && (steps & STEP_IMAGES_DELETE) == 0) {
                steps &= ~STEP_IMAGES;
            }
        }

        super.resume();
    }

    @Override
    protected void runSteps() {

        if (stopped) {
            return;
        }

        // Every stage with a request in flight returns here until its callback sets the success
        // bit.
        if (outboundTwincode != null) {
            if ((steps & STEP_OUTBOUND) == 0) {
                steps |= STEP_OUTBOUND;
                context.getTwincodeService().deleteTwincode(outboundTwincode, this::onOutboundDeleted);
                return;
            }

            if ((steps & STEP_OUTBOUND_DELETE) == 0) {
                return;
            }
        }

        if (factoryId != null) {
            if ((steps & STEP_FACTORY) == 0) {
                steps |= STEP_FACTORY;
                context.getTwincodeFactoryService().deleteTwincodeFactory(factoryId, this::onFactoryDeleted);
                return;
            }

            if ((steps & STEP_FACTORY_DELETE) == 0) {
                return;
            }
        }

        if (avatarId != null) {
            if ((steps & STEP_IMAGES) == 0) {
                steps |= STEP_IMAGES;

                // The image callback ignores its result: the stage is marked done whatever
                // deleteImage reports.
                context.getImageService().deleteImage(avatarId, (result, image) -> {
                    steps |= STEP_IMAGES_DELETE;
                    runSteps();
                });
                return;
            }

            if ((steps & STEP_IMAGES_DELETE) == 0) {
                return;
            }
        }

        if ((steps & STEP_SUBJECT) == 0) {
            steps |= STEP_SUBJECT;

            // There is no return needed after this request; the callback re-enters runSteps and
            // takes the else branch.
            context.getRepositoryService().deleteObject(subject, this::onSubjectDeleted);
        } else if ((steps & STEP_SUBJECT_DELETE) != 0) {

            // Reached only after onSubjectDeleted, or a not-found on the subject stage, has set
            // STEP_SUBJECT_DELETE.
            context.onDeleteProfile(requestId, subject.getId());
            finish();
        }
    }

    @Override
    protected void onError(int operationId, BaseService.CopyResult errorCode, String errorParameter) {

        // A missing item is treated as already deleted.
        if (errorCode == BaseService.CopyResult.ITEM_NOT_FOUND) {
            // A not-found on the outbound, factory or subject stage sets that stage's success bit
            // and continues. Other errors go to the base handler.
            if (operationId == STEP_OUTBOUND) {
                steps |= STEP_OUTBOUND_DELETE;
                runSteps();
                return;

            } else if (operationId == STEP_FACTORY) {
                steps |= STEP_FACTORY_DELETE;
                runSteps();
                return;

            } else if (operationId == STEP_SUBJECT) {
                steps |= STEP_SUBJECT_DELETE;
                runSteps();
                return;
            }
        }
        super.onError(operationId, errorCode, errorParameter);
    }
}
