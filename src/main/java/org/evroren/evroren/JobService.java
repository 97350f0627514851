package org.evroren.evroren;

import androidx.annotation.NonNull;

/**
 * Runs work after a delay, also when the application sleeps: an alarm wakes it for the next job.
 */
public interface JobService {

    /**
     * A started job; cancel() stops it before it runs.
     */
    interface Job {

        void cancel();
    }

    /**
     * Runs timeout once delay ms have passed since sentTime (since now when sentTime is 0), unless
     * the job is cancelled first. priority and originalPriority are those of the push that started
     * it.
     */
    @NonNull
    Job startJob(int priority, int originalPriority, long sentTime, @NonNull Runnable timeout, long delay);
}
