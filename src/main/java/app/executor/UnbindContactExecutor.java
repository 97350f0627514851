/*
 * Unbinds and deletes a contact in one pass of step() that pauses only for the repository delete.
 * Bit 4 sends the delete and the unbind notice, and bit 8 marks the delete's answer; then the
 * relation cleanup runs and observers are told. The twincode ids are read in the constructor,
 * before step() clears them on the contact.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Group;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;

import twincode.TwincodeOutbound;

/**
 * Deletes a contact: the peer is told ("pair::unbind" on its twincode in the relation, when known),
 * the contact, its conversation, my twincode in the relation and my copy of the peer's go, and
 * observers get onContactDeleted.
 */
public class UnbindContactExecutor extends BaseExecutor {
    private final Group contact;
    /**
     * A second, optional request id kept apart from the base class's long requestId. This one gets
     * notifyResult() in finish(), while the base one goes to notifyDeleted().
     */
    private final UUID requestId;
    private final UUID twincodeId;
    private final UUID peerTwincodeId;

    public UnbindContactExecutor(@NonNull ServiceImpl service, long requestId,
                                 @Nullable UUID id, @NonNull Group contact) {

        super(service, requestId, "UnbindContactExecutor");

        this.requestId = id;
        this.contact = contact;
        this.twincodeId = contact.getTwincodeOutboundId();
        this.peerTwincodeId = contact.getPeerTwincodeOutboundId();
    }

    private void onUnbindContact(CopyResult errorCode, @Nullable UUID subjectId) {

        if (errorCode == CopyResult.SUCCESS && subjectId != null) {
            service.reportInvalid(ErrorCode.INVALID_SUBJECT, subjectId, contact.getId());

            this.state |= 8;
            step();
        } else {
            onError(4, errorCode, null);
        }
    }

    @Override
    protected void step() {
        if (done) {
            return;
        }

        final Group contact = this.contact;
        if (contact.getAvatarId() != null) {
            if ((this.state & 1) == 0) {
                this.state |= 1;

                service.getImageService().evictImage(contact.getAvatarId());
                // Evicting the image is synchronous, so its DONE bit is set at once.
                this.state |= 2;
            }
        }

        if ((this.state & 4) == 0) {
            this.state |= 4;

            contact.setTwincodeOutbound(null);
            contact.setPeerTwincodeOutbound(null);
            if (peerTwincodeId != null) {
                // A throwaway TwincodeOutbound built from the saved peer id carries the unbind
                // call, and its answer is ignored.
                service.getInvocationService().invokeTwincode(new TwincodeOutbound(peerTwincodeId, new ArrayList<>(), false), 1, "pair::unbind", null,
                        (result, id) -> { });
            }
            service.getRepositoryService().deleteObject(contact, this::onUnbindContact);
            return;
        }

        if ((this.state & 8) == 0) {
            return;
        }

        // The relation and factory cleanup runs only when the contact had its own twincode, and
        // the answer to the factory delete is ignored.
        if (this.twincodeId != null && (this.state & 0x10) == 0) {
            this.state |= 0x10;

            service.getRelationService().deleteGroup(contact);
            if (contact.getFactoryId() != null) {
                service.getTwincodeFactoryService().deleteTwincodeFactory(contact.getFactoryId(), (result, id) -> { });
            }
            if (peerTwincodeId != null) {
                service.getTwincodeService().evictTwincode(peerTwincodeId);
            }
        }

       // The group is deleted again if the relation service still reports the contact as joined,
       // whichever branch ran above.
       if (service.getRelationService().isJoined(contact)) {
            service.getRelationService().deleteGroup(contact);
        }

        if (!contact.isActive()) {
            service.assertion(ErrorCode.CONTACT_INVARIANT, contact);
        }

        service.notifyDeleted(super.requestId, contact);
        finish();
    }

    @Override
    protected void finish() {

        // The optional id is answered with SUCCESS before the base finish() marks the executor
        // done.
        if (this.requestId != null) {
            service.notifyResult(this.requestId, CopyResult.SUCCESS);
        }
        super.finish();
    }
}
