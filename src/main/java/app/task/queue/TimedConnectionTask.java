/*
 * Registers the device for an account as a queued task with a 10000 ms lifetime and reports the
 * outcome through an optional listener. doExecute sends the registration once while the task is
 * active. The answer sets bit 2, notifies the listener and reruns doExecute, which removes the
 * task from the loader's queue.
 */
package app.task.queue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.AvatarLoader;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ManagementService;

public class TimedConnectionTask extends AsyncTask {

    public interface Listener {

        void onResult(@NonNull BaseService.CopyResult result);
    }

    private Listener listener;
    private final String accountName;
    private final String userName;
    private final String password;
    /**
     * When true, the registration carries the management service's device id as its token;
     * otherwise it carries null.
     */
    private final boolean withPassword;
    private int state = 0;
    private final long startTime = now();


    public TimedConnectionTask(
            @NonNull AvatarLoader loader,
            @NonNull String accountName,
            @NonNull String userName,
            @NonNull String password,
            boolean withPassword) {

        super(loader, 10000);

        this.accountName = accountName;
        this.userName = userName;
        this.password = password;
        this.withPassword = withPassword;
    }


    @Override
    protected void onFailure(@NonNull BaseService.CopyResult result) {

        if (this.listener != null) {

            this.listener.onResult(result);
        }

        removeFromQueue();
    }

    @Override
    protected void doExecute() {

        // State bit 1: registration sent; bit 2: registration answered.
        if (this.active) {

            if ((this.state & 1) == 0) {

                this.state |= 1;

                ManagementService managementService = this.loader.getManagementService();
                String deviceToken = null;
                if (this.withPassword) {
                    deviceToken = managementService.getDeviceId();
                }

                managementService.registerDevice(this.accountName, this.userName, this.password, deviceToken, (result, account) -> onConnectResult(result, account));

                // Returns right after sending, so the removal check waits for the answer.
                return;
            }

            if ((this.state & 2) != 0) {

                removeFromQueue();
                return;
            }
        }
    }

    public TimedConnectionTask setListener(Listener listener) {
        this.listener = listener;
        return this;
    }

    protected void onConnectResult(@NonNull BaseService.CopyResult result, @Nullable Boolean success) {

        this.state |= 2;

        // Any non-success result goes to onFailure, which notifies and removes; only a success
        // notifies here and then lets doExecute remove the task.
        if (result != BaseService.CopyResult.SUCCESS) {

            onFailure(result);
            return;
        }

        if (this.listener != null) {

            this.listener.onResult(result);
        }

        doExecute();
    }
}
