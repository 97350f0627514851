/*
 * Base for loader-queued tasks with a deadline: the constructor fixes an expiry from a lifetime,
 * the loader activates and deactivates the task, and subclasses do their work in doExecute. Tasks
 * sort by earliest deadline with the request id as tie-break. Failure or timeout removes the task
 * from the loader's queue.
 */
package app.task.queue;

import androidx.annotation.NonNull;

import core.AvatarLoader;

import org.evroren.evroren.BaseService;

public abstract class AsyncTask extends AvatarLoader.Task implements Comparable {

    protected final long createdAt;
    protected final long creationTime;
    protected final long deadline;
    protected final AvatarLoader loader;

    protected boolean active;

    public AsyncTask(@NonNull AvatarLoader loader, long lifetime) {

        this.loader = loader;
        this.creationTime = loader.newRequestId();
        this.createdAt = System.currentTimeMillis();
        // A lifetime of zero or less means no expiry; otherwise the deadline is wall-clock
        // creation time plus lifetime, so created at 1000 with 10000 gives 11000.
        this.deadline = lifetime <= 0 ? Long.MAX_VALUE : (this.createdAt +  lifetime);
        this.active = false;
    }

    @Override
    public void onActivated() {

        this.active = true;
        doExecute();
    }

    @Override
    public void onDeactivated() {

        this.active = false;
    }

    @Override
    public void checkConnection() {

        if (!this.loader.isConnected()) {

            this.loader.connect();
        }
    }

    public int compareDeadline(@NonNull AsyncTask other) {

        if (this.deadline < other.deadline) {
            return -1;

        } else if (this.deadline > other.deadline) {
            return 1;

        } else {
            // Equal deadlines, as with two no-expiry tasks, fall back to request id order, so 0 is
            // returned only for the same id.
            if (this.creationTime == other.creationTime) {
                return 0;
            } else if (this.creationTime < other.creationTime) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    @Override
    public int compareTo(Object o) {

        // The cast throws ClassCastException when compared with anything other than an AsyncTask.
        return compareDeadline((AsyncTask) o);
    }

    public long getDeadline() {

        return this.deadline;
    }

    /**
     * Returns the next request id from the loader, not a clock reading.
     */
    protected long now() {

        return this.loader.newRequestId();
    }

    protected void onFailure(@NonNull BaseService.CopyResult result) {

        removeFromQueue();
    }

    protected abstract void doExecute();

    protected  void removeFromQueue() {

        this.loader.removeTask(this);
    }

    public void schedule() {

        this.loader.addTask(this);
    }

    public void onTimeout() {

        onFailure(BaseService.CopyResult.TIMEOUT_ERROR);
    }
}
