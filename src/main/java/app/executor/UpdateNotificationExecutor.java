/*
 * Shows the given notification through the notification center, reports the update under requestId
 * and finishes, all in the first step() call.
 */
package app.executor;

import androidx.annotation.NonNull;

import core.ServiceImpl;

import org.evroren.evroren.ServiceContext;

public class UpdateNotificationExecutor extends BaseExecutor {
    private final ServiceContext notification;

    public UpdateNotificationExecutor(@NonNull ServiceImpl service, long requestId, @NonNull ServiceContext notification) {

        super(service, requestId, "UpdateNotificationEx...");

        this.notification = notification;
    }

    @Override
    protected void step() {
        // A call after finish() does nothing, so the notification is not shown a second time.
        if (done) {
            return;
        }

        service.getNotificationCenter().show(notification);
        service.notifyUpdated(requestId, notification);
        finish();
    }
}
