/*
 * The test builds AlarmScheduler on a plain Application and expects it to become the
 * JobServiceImpl instance. A job cancelled before it fires must never run, while a later job must
 * run within 5 seconds. The test then reads pending job 123 from JobScheduler, which targets
 * AlarmJobService with a minimum latency of at least 10 seconds. Finally, runJob(123, ...) must
 * run a job whose time lies a minute in the past and then call its completion Runnable.
 */
package scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.evroren.evroren.JobService;
import org.evroren.evroren.job.AlarmJobService;
import org.evroren.evroren.job.JobServiceImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AlarmSchedulerTest {

    @Test
    public void startedJobTimesOutUnlessCancelledAndAnAlarmIsSet() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        AlarmScheduler scheduler = new AlarmScheduler(application);
        // Constructing the scheduler is expected to register it as the shared JobServiceImpl
        // instance.
        assertEquals(scheduler, JobServiceImpl.getInstance());

        CountDownLatch timedOut = new CountDownLatch(1);
        AtomicBoolean cancelledRan = new AtomicBoolean();
        // The Runnable is expected to run once the last argument, in milliseconds, has passed,
        // unless the job is cancelled first.
        JobService.Job cancelled = scheduler.startJob(1, 1, 0, () -> cancelledRan.set(true), 1000L);
        cancelled.cancel();
        scheduler.startJob(1, 1, 0, timedOut::countDown, 1500L);
        // The 1500 ms job is awaited for up to 5 seconds, and by then the cancelled 1000 ms job
        // would already have been due, so a false flag shows the cancel held.
        assertTrue(timedOut.await(5, TimeUnit.SECONDS));
        assertFalse(cancelledRan.get());

        // The alarm job that wakes the application goes to AlarmJobService, at least 10 s away.
        JobScheduler jobScheduler = (JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Id 123 is the pending alarm job, and the same id is passed to runJob below.
        JobInfo alarm = jobScheduler.getPendingJob(123);
        assertEquals(AlarmJobService.class.getName(), alarm.getService().getClassName());
        assertTrue(alarm.getMinLatencyMillis() >= 10000L);

        // An alarm runs a job that is already due and reports its end.
        CountDownLatch due = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        // The third argument is set 60000 ms in the past, so this job is already due when the
        // alarm runs.
        scheduler.startJob(1, 1, System.currentTimeMillis() - 60000L, due::countDown, 30000L);
        // Running the alarm job is expected to start due jobs and then call done.
        scheduler.runJob(123, done::countDown);
        assertTrue(due.await(5, TimeUnit.SECONDS));
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }
}
