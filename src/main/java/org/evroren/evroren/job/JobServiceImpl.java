package org.evroren.evroren.job;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.evroren.evroren.JobService;

/**
 * Keeps the started jobs and runs each one when it is due, on its own thread while the application
 * runs, and from the alarm (AlarmJobService, AlarmReceiver) that scheduleAlarm programs for the
 * next job when it sleeps.
 */
public abstract class JobServiceImpl implements JobService {

    /**
     * Time to the next alarm when no job is waiting.
     */
    private static final long DEFAULT_ALARM_DELAY = 15L * 60L * 1000L;

    @Nullable
    private static volatile JobServiceImpl instance;

    @NonNull
    protected final Context context;
    @NonNull
    protected final ScheduledExecutorService executor;
    private final List<TimedJob> jobs = new ArrayList<>();
    /**
     * Alarm jobs being run; cancelJob removes one so that its end is not reported.
     */
    private final Set<Integer> runningAlarms = new HashSet<>();

    private final class TimedJob implements Job {
        final long deadline;
        @NonNull
        final Runnable timeout;
        @Nullable
        ScheduledFuture<?> future;

        TimedJob(long deadline, @NonNull Runnable timeout) {
            this.deadline = deadline;
            this.timeout = timeout;
        }

        @Override
        public void cancel() {
            synchronized (jobs) {
                jobs.remove(this);
            }
            if (future != null) {
                future.cancel(false);
            }
        }

        void run() {
            boolean waiting;
            synchronized (jobs) {
                waiting = jobs.remove(this);
            }
            // A job runs once, whether its thread or an alarm gets to it first.
            if (waiting) {
                timeout.run();
            }
        }
    }

    protected JobServiceImpl(@NonNull Application application) {

        this.context = application;
        this.executor = Executors.newSingleThreadScheduledExecutor();
        instance = this;
    }

    @Nullable
    public static JobServiceImpl getInstance() {

        return instance;
    }

    /**
     * Programs the alarm jobId at nextAlarmTime(); returns the alarm time.
     */
    protected abstract long scheduleAlarm(int jobId);

    public abstract long scheduleDefault();

    @Override
    @NonNull
    public Job startJob(int priority, int originalPriority, long sentTime, @NonNull Runnable timeout, long delay) {

        long now = System.currentTimeMillis();
        TimedJob job = new TimedJob((sentTime > 0 ? sentTime : now) + delay, timeout);
        synchronized (jobs) {
            jobs.add(job);
        }
        job.future = executor.schedule(job::run, Math.max(0, job.deadline - now), TimeUnit.MILLISECONDS);
        scheduleDefault();
        return job;
    }

    /**
     * Time of the earliest waiting job, or of the next periodic alarm when none waits.
     */
    protected long nextAlarmTime() {

        long next = System.currentTimeMillis() + DEFAULT_ALARM_DELAY;
        synchronized (jobs) {
            for (TimedJob job : jobs) {
                next = Math.min(next, job.deadline);
            }
        }
        return next;
    }

    /**
     * Called by the alarm: runs the jobs that are due, programs the next alarm and reports the end
     * through done unless the system stopped the alarm job meanwhile.
     */
    public void runJob(int jobId, @NonNull Runnable done) {

        synchronized (runningAlarms) {
            runningAlarms.add(jobId);
        }
        executor.execute(() -> {
            long now = System.currentTimeMillis();
            List<TimedJob> due = new ArrayList<>();
            synchronized (jobs) {
                for (TimedJob job : jobs) {
                    if (job.deadline <= now) {
                        due.add(job);
                    }
                }
            }
            for (TimedJob job : due) {
                job.run();
            }
            scheduleAlarm(jobId);
            boolean running;
            synchronized (runningAlarms) {
                running = runningAlarms.remove(jobId);
            }
            if (running) {
                done.run();
            }
        });
    }

    public void cancelJob(int jobId) {

        synchronized (runningAlarms) {
            runningAlarms.remove(jobId);
        }
    }
}
