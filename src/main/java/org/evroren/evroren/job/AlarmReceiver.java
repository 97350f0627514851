/*
 * Handles each received broadcast by passing a no-op job with id 0 to the shared job service, and
 * does nothing when that service has not been created.
 */
package org.evroren.evroren.job;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        JobServiceImpl jobManager = JobServiceImpl.getInstance();
        if (jobManager == null) {

            return;
        }

        jobManager.runJob(0, AlarmReceiver::runAlarmJob);
    }

    private static void runAlarmJob() {
    }
}
