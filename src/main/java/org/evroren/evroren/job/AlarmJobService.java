/*
 * Android job service that hands each started job to the shared JobServiceImpl instance and
 * reports completion through jobFinished without rescheduling. Start returns false when no
 * instance exists yet. Stop and timeout cancel the job by id, and stop's true return asks the
 * system to reschedule it.
 */
package org.evroren.evroren.job;

import android.app.job.JobParameters;
import android.app.job.JobService;

public class AlarmJobService extends JobService {
    private JobServiceImpl manager;

    @Override
    public boolean onStartJob(JobParameters params) {
        manager = JobServiceImpl.getInstance();
        if (manager == null) {
            return false;
        }
        manager.runJob(params.getJobId(), () -> AlarmJobService.this.jobFinished(params, false));
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (manager != null) {
            manager.cancelJob(params.getJobId());
        }
        return true;
    }

    @Override
    public void onNetworkChanged(JobParameters params) {

    }

    public void onTimeout(int jobId) {
        if (manager != null) {
            manager.cancelJob(jobId);
        }
    }
}
