/*
 * Looks up a group member's twincode by member id, wraps it with the subject in a PeerInfo, starts
 * a thumbnail load for its avatar, and hands the result to service.onGroupMemberFound() along with
 * the listener. When the member's twincode is not found and the subject is a group, the member is
 * removed from the group and the listener gets the error.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppUtils;

import app.model.Group2;
import app.model.PeerInfo;
import app.model.Contact;

import core.ServiceImpl;

import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.ResultCallback;

import p8.Image2;
import twincode.TwincodeOutbound;

public class GetGroupMemberExecutor extends BaseExecutor {
    private final Contact subject;
    private final UUID memberId;
    private final ResultCallback<PeerInfo> listener;
    private PeerInfo group;
    private Image2 avatar;

    public GetGroupMemberExecutor(@NonNull ServiceImpl service,
                                  @NonNull Contact subject,
                                  @NonNull UUID memberId, @NonNull ResultCallback<PeerInfo> listener) {

        super(service, 0L, "GetGroupMemberExecutor");

        this.subject = subject;
        this.memberId = memberId;
        this.listener = listener;
    }

    private void onGetTwincode(CopyResult errorCode, @Nullable TwincodeOutbound twincodeOutbound) {
        if (errorCode == CopyResult.SUCCESS && twincodeOutbound != null) {
            service.reportInvalid(ErrorCode.INVALID_TWINCODE, twincodeOutbound.getId(), this.memberId);

            this.state |= 2;
            this.group = new PeerInfo(subject, twincodeOutbound);
            this.avatar = this.group.getAvatarId();
            step();

        } else {
            // The member id is passed as the error parameter so onError() can parse it back when
            // the twincode is missing.
            onError(1, errorCode, memberId.toString());
        }
    }

    @Override
    public void onRestart() {

        // Unlike the base version, a resumed run throws away all progress: state goes back to 0
        // and the twincode is fetched again.
        if (terminated) {
            terminated = false;
            state = 0;
        }
        step();
    }

    @Override
    protected void step() {
        if (done) {
            return;
        }

        if ((this.state & 1) == 0) {
            this.state |= 1;
            service.getTwincodeService().getTwincode(memberId, 60 * 60 * 1000L, this::onGetTwincode);
            return;
        }

        if ((this.state & 2) == 0) {
            return;
        }

        if (this.avatar != null) {
            if ((this.state & 4) == 0) {
                this.state |= 4;

                // The thumbnail load is only started; 8 is set at once and the result is handed on
                // without waiting for the image.
                service.getImageService().loadImage(this.avatar, ImageService.Kind.THUMBNAIL, (errorCode, image) -> {
                });
                this.state |= 8;
                step();
                return;
            }

            if ((this.state & 8) == 0) {
                return;
            }
        }

        service.onGroupMemberFound(group, listener);
        finish();
    }

    @Override
    protected void onError(int code, @NonNull CopyResult result, @Nullable String errorParameter) {

        // Offline keeps the executor alive for onActivated(). Every other result ends the run with
        // the listener getting null, and the error is not sent to service.notifyError().
        if (result == CopyResult.EVROREN_OFFLINE) {
            this.terminated = true;
            this.offline = true;
            return;
        }

        if (code == 1 && result == CopyResult.ITEM_NOT_FOUND) {
            // The parsed id is the member id that onGetTwincode() put there.
            UUID twincodeId = AppUtils.parseUuidStrict(errorParameter);
            service.reportInvalid(ErrorCode.INVALID_TWINCODE, this.memberId, twincodeId);
            this.state |= 2;

            if (subject.isGroup()) {
                Group2 group = (Group2) subject;
                this.service.getGroupService().removeMember(0L, group, this.memberId);
            }
        }

        this.listener.onResult(result, null);
        finish();
    }
}
