/*
 * Fetches an invitation's twincode and code with a single request and passes them to
 * service.notifyInvitationCode() under requestId. State bit 1 marks the request as sent and bit 2
 * marks its answer.
 */
package app.executor;

import android.util.Log;

import androidx.annotation.NonNull;

import core.ServiceImpl;

import org.evroren.evroren.BaseService;

import twincode.TwincodeOutbound;

public class GetInvitationCodeExecutor extends BaseExecutor {
    private TwincodeOutbound twincodeOutbound = null;
    private String invitationCode = null;
    private final String invitationId;

    public GetInvitationCodeExecutor(@NonNull ServiceImpl service, long requestId, String invitationId) {

        // 30 * 500 = 15,000 ms; the base class fails the run with TIMEOUT_ERROR if it is not done
        // by then.
        super(service, requestId, "GetInvitationCodeEx", 30 * 500L);

        this.invitationId = invitationId;
    }

    @Override
    public void onRestart() {

        // After an offline stop, state goes back to 0, so the request is sent again from scratch.
        if (terminated) {
            terminated = false;
            state = 0;
        }

        super.onRestart();
    }

    @Override
    protected void step() {
        if (this.done) {
            return;
        }

        if ((this.state & 1) == 0) {
            this.state |= 1;

            addRequest(1);
            service.getTwincodeService().getInvitationCode(this.invitationId, (errorCode, invitationCode) -> {
                this.state |= 2;
                // On failure, bit 2 is set but step() is not called. onError() then either waits
                // for reconnection or finishes with notifyError().
                if (errorCode == BaseService.CopyResult.SUCCESS && invitationCode != null) {
                    this.twincodeOutbound = invitationCode.first;
                    this.invitationCode = invitationCode.second;
                    step();
                } else {
                    onError(1, errorCode, null);
                }
            });
            return;
        }

        if ((this.state & 2) != 0) {
            if (twincodeOutbound != null) {
                service.notifyInvitationCode(requestId, twincodeOutbound, invitationCode);
            } else {
                Log.e("GetInvitationCodeEx", "GET_INVITATION_CODE_DONE but mTwincodeOutbound is null");
            }
            markDone();
        }
    }

    @Override
    protected void markDone() {

        done = true;
        super.markDone();
    }
}
