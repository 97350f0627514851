/*
 * Schedules a JobScheduler job that runs AlarmJobService at the time from nextAlarmTime.
 * Construction queues a one-off call one second later on the executor field, scheduling job 1234,
 * while scheduleDefault uses job 123. Each call cancels any pending job with the same id before
 * scheduling, so repeated calls replace rather than stack jobs.
 */
package scheduler;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import org.evroren.evroren.job.AlarmJobService;
import org.evroren.evroren.job.JobServiceImpl;

/**
 * App specific scheduler API that relies on JobScheduler.
 */
public class AlarmScheduler extends JobServiceImpl {
    private static final int default_alarm = 123;

    public AlarmScheduler(Application application) {
        super(application);
        AlarmScheduler alarmScheduler = this;
        // The lambda captures this instance, so the job is scheduled after the constructor has
        // returned.
        final Runnable runnable = () -> { alarmScheduler.scheduleAlarm(1234); };
        executor.schedule(runnable, 1, TimeUnit.SECONDS);
    }

    /**
     * Program the next evroren job alarm.
     *
     * @param jobId the job identifier.
     * @return the alarm timestamp.
     */
    @Override
    protected long scheduleAlarm(int jobId) {

        // The application context is used for the system service and the component name.
        final Context application = context.getApplicationContext();
        final long alarmTime = nextAlarmTime();

        final JobScheduler jobScheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // Delay is clamped to at least 10000 ms, so an alarm time 3000 ms away or already past
            // still waits 10 s.
            long delay = alarmTime - System.currentTimeMillis();
            if (delay <= 10000L) {
                delay = 10000L;
            }

            final ComponentName serviceName = new ComponentName(application, AlarmJobService.class);
            final JobInfo.Builder builder = new JobInfo.Builder(jobId, serviceName);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            builder.setRequiresCharging(false);
            // The job is not persisted, so it does not survive a device reboot.
            builder.setPersisted(false);
            builder.setMinimumLatency(delay);
            // The job must run within one hour after the minimum latency ends.
            builder.setOverrideDeadline(delay + 60L * 60L * 1000L);
            // The initial backoff equals the delay, growing linearly on retries.
            builder.setBackoffCriteria(delay, JobInfo.BACKOFF_POLICY_LINEAR);

            jobScheduler.cancel(jobId);
            final int status = jobScheduler.schedule(builder.build());
            // A failed schedule is only logged; the computed alarm time is still returned.
            if (status != JobScheduler.RESULT_SUCCESS) {

                Log.e("SchedulerJobServiceImpl", "Job creation failed");
            }
        }

        return alarmTime;
    }

    /**
     * Schedule the default job alarm.
     *
     * @return the alarm timestamp.
     */
    @Override
    public long scheduleDefault() {
        return scheduleAlarm(default_alarm);
    }
}
