package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.util.ExecutionTimer;

import core.AvatarLoader;
import core.ServiceImpl;

import org.evroren.evroren.BaseService;

/**
 * Base class for service executors.
 * <p>
 * Pending requests are kept in a linked list so that an error response received through
 * onResponse() can be matched with its request code and passed to onError().
 * <p>
 * When the error is EVROREN_OFFLINE, the executor is only marked as terminated instead of being finished.
 */
public abstract class BaseExecutor extends AvatarLoader.Task {

    @NonNull
    protected final ServiceImpl service;
    /**
     * The same context, under the name the step-flag executors use.
     */
    @NonNull
    protected final ServiceImpl context;
    /**
     * The same context, under the name the Executor2 dialect uses.
     */
    @NonNull
    protected final ServiceImpl services;
    protected final long requestId;

    protected final long startTime;
    private final String name;

    protected int state;
    protected int steps;
    protected boolean terminated;
    protected boolean offline;
    protected boolean stopped;
    /**
     * Set while an executor stopped offline goes on: resetState() starts again what got no answer.
     */
    protected boolean restoring;
    private final long timeout;
    protected volatile boolean done;
    /**
     * Pending requests, kept as a singly linked list; addRequest() puts the newest first.
     */
    private PendingRequest pendingRequests;

    public BaseExecutor(@NonNull ServiceImpl service, long requestId, @NonNull String name) {

        this(service, requestId, name, 0);
    }

    /**
     * An executor that fails with TIMEOUT_ERROR when it is not done timeout ms after its start (0: never).
     */
    public BaseExecutor(@NonNull ServiceImpl service, long requestId, @NonNull String name, long timeout) {

        this.context = service;
        this.services = service;
        this.timeout = timeout;
        this.state = 0;
        this.terminated = false;
        this.done = false;
        this.service = service;
        this.requestId = requestId;
        this.startTime = System.currentTimeMillis();
        this.name = name;
    }

    @Override
    public void onCancel() {

        // Only marks the executor as terminated; done stays false.
        this.terminated = true;
        this.offline = false;
    }

    @Override
    public void start() {

        if (timeout > 0) {
            service.getScheduler().schedule(() -> service.getEvrorenImpl().execute(() -> {
                if (!done && !terminated) {
                    onError(0, BaseService.CopyResult.TIMEOUT_ERROR, null);
                }
            }), timeout);
        }
        step();
    }

    /**
     * The link is back: an executor stopped while offline goes on.
     */
    @Override
    public void onActivated() {

        if (terminated && offline) {
            resume();
        }
    }

    public void resume() {

        offline = false;
        stopped = false;
        onRestart();
    }

    public void onRestart() {

        terminated = false;
        restoring = true;
        resetState();
        step();
    }

    public void resetState() {

        restoring = false;
    }

    /**
     * Remove the request ID after we receive a result from the evroren service.
     *
     * @param requestId the request ID received in onResponse().
     * @return the request code.
     */
    protected int removeRequest(long requestId) {

        // Linear search; the matching node is unlinked whether it is the head or further down the
        // list.
        PendingRequest previousRequest = null;
        PendingRequest request = pendingRequests;
        while (request != null) {
            if (request.requestId == requestId) {

                if (previousRequest == null) {
                    pendingRequests = request.next;
                } else {
                    previousRequest.next = request.next;
                }
                return request.code;
            }
            previousRequest = request;
            request = request.next;
        }

        // 0 means the id is not pending, so request codes should be positive.
        return 0;
    }

    @Override
    public void onResponse(long requestId, BaseService.CopyResult result, String response) {

        int requestCode = removeRequest(requestId);
        // Responses with unknown ids are ignored and do not trigger a step.
        if (requestCode > 0) {
            onError(requestCode, result, response);
            step();
        }
    }

    /**
     * The request code of a pending request, taken off the list (0 when it is not pending).
     */
    protected int getOperation(long requestId) {

        return removeRequest(requestId);
    }

    protected long newOperation(int code) {

        return addRequest(code);
    }

    protected long newRequestId(int code) {

        return addRequest(code);
    }

    protected long addRequest(int code) {

        long reqId = service.newRequestId();
        pendingRequests = new PendingRequest(code, reqId, pendingRequests);
        return reqId;
    }

    //
    // What the context tells the running executors of deletions made under a request id
    //

    /**
     * A contact was deleted.
     */
    public void onContactRemoved(long requestId, @NonNull UUID contactId) {
    }

    /**
     * A group was deleted.
     */
    public void onChannelRemoved(long requestId, @NonNull UUID groupId) {
    }

    /**
     * An invitation was deleted.
     */
    public void onInvitationRemoved(long requestId, @NonNull UUID invitationId) {
    }

    /**
     * A space was deleted.
     */
    public void onDescriptorRemoved(long requestId, @NonNull UUID spaceId) {
    }

    /**
     * A profile was deleted.
     */
    public void onSpaceLost(long requestId, @NonNull UUID profileId) {
    }

    protected void onError(int ignoredOperationId, @NonNull BaseService.CopyResult result, @Nullable String errorParameter) {

        // Offline does not finish the executor or report an error; it stays registered with
        // terminated set so it can resume later.
        if (result == BaseService.CopyResult.EVROREN_OFFLINE) {
            this.terminated = true;
            this.offline = true;
            this.stopped = true;

        } else {
            // finish() runs first, so done is already true when the error is reported.
            finish();

            this.service.notifyError(requestId, result, errorParameter);
        }
    }

    public void scheduleExecution() {

        this.service.execute(this);
    }

    protected void finish() {

        // Mark the executor as done, remove it from the service and log its duration.
        done = true;
        stopped = true;
        this.service.onExecutorFinished(this);

        ExecutionTimer.logDuration(name, startTime);
    }

    protected void markDone() {

        finish();
    }

    protected void step() {

        runSteps();
    }

    protected void runSteps() {

        advance();
    }

    protected void advance() {
    }

    static class PendingRequest {
        final int code;
        final long requestId;
        PendingRequest next;

        PendingRequest(int code, long requestId, PendingRequest next) {

            this.code = code;
            this.requestId = requestId;
            this.next = next;
        }
    }
}
