/*
 * Deletes a group and what is tied to it, one resource at a time: its outbound twincode, its
 * factory, its avatar, the factory under twincodeId, its thumbnail, and last the group object
 * together with its owner twincode. References are read from the group when the executor is built,
 * and a null one skips its step. Each step uses a request bit and a DONE bit in state (1/2, 4/8,
 * 0x10/0x20, 0x40/0x80, 0x100/0x200, 0x400/0x800). step() sends the next request, and each
 * callback sets the DONE bit and calls step() again. The end is reported through
 * service.onGroupDeleted().
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Group2;

import core.ServiceImpl;

import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;

import p8.Image2;
import twincode.TwincodeOutbound;

public class DeleteGroupExecutor extends BaseExecutor {
    private final @NonNull Group2 group;
    private final @Nullable TwincodeOutbound twincodeOutbound;
    private final @Nullable Image2 avatar;
    private final @Nullable Image2 thumbnail;
    private final @Nullable UUID factoryId;
    private final @Nullable UUID twincodeId;
    private final @Nullable TwincodeOutbound ownerTwincode;

    /**
     * The timeout goes to the base class, which fails the run with TIMEOUT_ERROR if it is not done
     * that many ms after start().
     */
    public DeleteGroupExecutor(@NonNull ServiceImpl service, long requestId, @NonNull Group2 group,
                               long timeout) {

        super(service, requestId, "DeleteGroupExecutor", timeout);

        this.group = group;
        this.twincodeOutbound = group.getTwincodeOutbound();
        this.avatar = group.getAvatar();
        this.thumbnail = group.getThumbnail();
        this.factoryId = group.getFactoryId();
        this.twincodeId = group.getTwincodeId();
        this.ownerTwincode = group.getOwnerTwincode();
    }

    /**
     * Answers the twincode deletion of step one. A failure reaches onError() with code 1, where
     * ITEM_NOT_FOUND still counts as done.
     */
    private void onTwincodeCreated(@SuppressWarnings("unused") CopyResult errorCode, @Nullable UUID twincodeOutboundId) {

        if (errorCode == CopyResult.SUCCESS && twincodeOutboundId != null) {
            service.reportInvalid(ErrorCode.INVALID_TWINCODE, twincodeOutboundId, group.getOwnerTwincodeId());
            this.state |= 2;
            step();

        } else {
            onError(1, errorCode, null);
        }
    }

    private void onFactoryCreated(@SuppressWarnings("unused") CopyResult errorCode, @Nullable UUID factoryId) {

        if (errorCode == CopyResult.SUCCESS && factoryId != null) {
            service.reportInvalid(ErrorCode.INVALID_FACTORY_ID, factoryId, group.getFactoryId());
            this.state |= 8;
            step();

        } else {
            onError(4, errorCode, null);
        }
    }

    /**
     * The error code is not checked, so the group object's deletion always counts as done, and
     * group.delete() runs before the final step.
     */
    private void onSubjectDeleted(@SuppressWarnings("unused") CopyResult errorCode, @Nullable UUID subjectId) {

        service.reportInvalid(ErrorCode.INVALID_SUBJECT, subjectId, group.getId());
        this.state |= 0x800;
        group.delete();
        step();
    }

    private void onTwincodeFactory(@SuppressWarnings("unused") CopyResult errorCode, @Nullable UUID factoryId) {

        if (errorCode == CopyResult.SUCCESS && factoryId != null) {
            service.reportInvalid(ErrorCode.INVALID_FACTORY_ID, factoryId, group.getTwincodeId());
            this.state |= 0x80;
            step();
        } else {
            onError(64, errorCode, null);
        }
    }

    @Override
    public void onRestart() {

        // After an offline stop, each resource step that was sent but never answered loses its
        // request bit so step() sends it again; answered steps stay done.
        if (terminated) {
            if ((state & 1) != 0 && (state & 2) == 0) {
                state &= ~1;
            }
            if ((state & 4) != 0 && (state & 8) == 0) {
                state &= ~4;
            }
            if ((state & 0x10) != 0 && (state & 0x20) == 0) {
                state &= ~0x10;
            }

            if ((state & 0x40) != 0 && (state & 0x80) == 0) {
                state &= ~0x40;
            }

            if ((state & 0x100) != 0 && (state & 0x200) == 0) {
                state &= ~0x100;
            }
        }

        super.onRestart();
    }

    @Override
    protected void step() {
        if (this.done) {
            return;
        }

        // Step 1: delete the twincode outbound of the group if there is one.
        if (this.twincodeOutbound != null) {
            if ((this.state & 1) == 0) {
                this.state |= 1;

                service.getTwincodeService().deleteTwincode(this.twincodeOutbound, this::onTwincodeCreated);
                return;
            }

            if ((this.state & 2) == 0) {
                return;
            }
        }

        // Step 2: delete the factory.
        if (factoryId != null) {
            if ((this.state & 4) == 0) {
                this.state |= 4;

                service.getTwincodeFactoryService().deleteTwincodeFactory(factoryId, this::onFactoryCreated);
                return;
            }

            if ((this.state & 8) == 0) {
                return;
            }
        }

        // Image deletions set their DONE bit whatever the result, so a failed image delete does
        // not stop the run.
        if (this.avatar != null) {
            if ((this.state & 0x10) == 0) {
                this.state |= 0x10;

                service.getImageService().deleteImage(this.avatar, (errorCode, image) -> {
                    this.state |= 0x20;
                    step();
                });
                return;
            }

            if ((this.state & 0x20) == 0) {
                return;
            }
        }

        if (twincodeId != null) {
            if ((this.state & 0x40) == 0) {
                this.state |= 0x40;

                service.getTwincodeFactoryService().deleteTwincodeFactory(twincodeId, this::onTwincodeFactory);
                return;
            }

            if ((this.state & 0x80) == 0) {
                return;
            }
        }

        if (this.thumbnail != null) {
            if ((this.state & 0x100) == 0) {
                this.state |= 0x100;

                service.getImageService().deleteImage(this.thumbnail, (errorCode, image) -> {
                    this.state |= 0x200;
                    step();
                });
                return;
            }

            if ((this.state & 0x200) == 0) {
                return;
            }
        }

        //
        // Delete the Group entity and its owner twincode.
        //
        if ((this.state & 0x400) == 0) {
            this.state |= 0x400;

            service.getRepositoryService().deleteObject(group, this::onSubjectDeleted);

            // The owner twincode is deleted without waiting; only the answer to the group deletion
            // moves the run on.
            if (this.ownerTwincode != null) {
                service.getTwincodeService().deleteTwincode(this.ownerTwincode);
            }
        } else if ((this.state & 0x800) != 0) {

            // This is reached on a later step() after onSubjectDeleted() set 0x800. For example, a
            // group with only a factory and an avatar goes through states 0x4, 0xC, 0x1C, 0x3C,
            // 0x43C and 0xC3C before this point.
            service.onGroupDeleted(requestId, group.getId());

            markDone();
        }
    }

    @Override
    protected void onError(int code, @NonNull CopyResult result, @Nullable String errorParameter) {
        // ITEM_NOT_FOUND means the thing is already gone, so for codes 1, 4, 64 and 1024 the
        // matching DONE bit is set and the run goes on. Everything else takes the base path:
        // offline stops the executor until reconnection, and other results finish it and notify
        // the error.
        if (result == CopyResult.ITEM_NOT_FOUND) {
            if (code == 1) {
                this.state |= 2;
                step();
                return;

            } else if (code == 4) {
                this.state |= 8;
                step();
                return;

            } else if (code == 64) {
                this.state |= 0x80;
                step();
                return;

            } else if (code == 1024) {
                this.state |= 0x800;
                step();
                return;
            }
        }

        super.onError(code, result, errorParameter);
    }
}
