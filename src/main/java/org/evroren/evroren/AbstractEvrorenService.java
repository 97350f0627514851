/*
 * Wraps a ProxyOwner, supplied later through setServiceImpl, and passes its connection, state and
 * error events on to registered observers. setServiceImpl stores the owner and queues initialize
 * on the single observer thread. initialize configures the owner if it is not ready, registers
 * three inner listeners, and then moves any waiting observers into the live set. Every observer
 * callback is posted to that same single-thread executor, so callbacks arrive in the order they
 * were queued. The volatile status and active fields hold the last result and whether the session
 * is running, and addObserver replays them to observers that join late.
 */
package org.evroren.evroren;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.job.JobServiceImpl;

import core.ConnectionStatus;
import core.ErrorCodes;
import core.ProxyConnectionBase;
import management.ManagementServiceImpl;
import app.util.AppUtils;

@SuppressWarnings("unused")
public abstract class AbstractEvrorenService implements EvrorenService {

    /**
     * ErrorReportListener.onError compares against this value. Because lastReportTime starts at 0,
     * the first error is reported, and the next one only once now is at least the last report time
     * plus this period.
     */
    private static final long ERROR_REPORT_PERIOD = 240000L;  // 4min: minimum delay in ms between two error reports

    /**
     * Thread factory for the executor that dispatches the observer notifications.
     */
    private static final class ObserverThreadFactory implements ThreadFactory {

        @NonNull
        @Override
        public Thread newThread(@NonNull Runnable runnable) {

            return new Thread(runnable, "evroren-observer");
        }

    }

    /**
     * Thread factory for the executor that runs the image tasks.
     */
    private static final class ImageThreadFactory implements ThreadFactory {

        @NonNull
        @Override
        public Thread newThread(@NonNull Runnable runnable) {

            return new Thread(runnable, "evroren-image");
        }

    }

    /**
     * Runs initialize and every observer callback on a single thread, one task at a time, in the
     * order they were submitted.
     */
    protected final ExecutorService executor;
    /**
     * A separate single thread, so a long image task never delays observer callbacks.
     */
    protected final Executor imageExecutor;
    private final ConnectionStateListener connectionListener;
    private final ServiceStateListener serviceListener;
    private final ErrorReportListener errorListener;
    protected final ServiceProvider provider;
    protected final ProxyConfig settings;
    /**
     * Set by notifyResumed, or by initialize when the owner is already signed in. Cleared by
     * notifyPaused and notifyDisconnected. addObserver reads it to decide whether a new observer
     * gets onResumed.
     */
    private volatile boolean active = false;

    /**
     * Copy-on-write, so the notify loops iterate over a stable snapshot while other threads add or
     * remove observers. A duplicate add returns false and is ignored.
     */
    private final CopyOnWriteArraySet<Observer> observers = new CopyOnWriteArraySet<>();
    /**
     * Holds observers that arrived while the owner was not ready. initialize drains it, and so
     * does the recheck in addObserver.
     */
    private final CopyOnWriteArraySet<Observer> pendingObservers = new CopyOnWriteArraySet<>();
    @NonNull
    private volatile CopyResult status = CopyResult.SUCCESS;
    protected final ProxyServerSettings configuration;
    /**
     * Null until setServiceImpl is called. Getters that do not check for null need it set first.
     * Volatile, so the observer thread sees the value written by the caller's thread.
     */
    protected volatile ProxyOwner service;

    /**
     * Creates both executors, but nothing is queued until setServiceImpl.
     */
    public AbstractEvrorenService(@NonNull ProxyServerSettings configuration, @NonNull ServiceProvider provider, @NonNull ProxyConfig settings) {

        this.configuration = configuration;
        this.provider = provider;
        this.settings = settings;

        this.executor = Executors.newSingleThreadExecutor(new ObserverThreadFactory());
        this.imageExecutor = Executors.newSingleThreadExecutor(new ImageThreadFactory());

        this.connectionListener = new ConnectionStateListener();
        this.serviceListener = new ServiceStateListener();
        this.errorListener = new ErrorReportListener();
    }

    /**
     * Runs on the observer thread, in this order: configure, register listeners, set active,
     * notifyPrepared, then drain the pending observers.
     */
    private void initialize() {

        // Configure the service when it is not ready yet and stop if this fails.
        if (!this.service.isReady()) {
            ProxyConnectionBase connection = this.service.createConnection(this.configuration);
            // The result is kept in status, so that after a failure any later addObserver call
            // gets onFatalError.
            this.status = this.service.configure(this.configuration, connection);
            if (this.status != CopyResult.SUCCESS) {
                // Returning here leaves the three listeners unregistered and the pending observers
                // where they are.
                notifyFatalStatus(this.status);
                return;
            }

            // provider and settings are queued as observers only when configuration ran here, and
            // they join the live set in the loop below.
            if (this.provider instanceof Observer) {
                this.pendingObservers.add((Observer) this.provider);
            }
            if (this.settings instanceof Observer) {
                this.pendingObservers.add((Observer) this.settings);
            }
        }

        // Get notified when the account is connected.
        if (this.service != null) {
            this.service.addServiceObserver(this.connectionListener);
        }

        // Get notified of service state changes such as the initialization phases.
        this.getNetworkManager().addServiceObserver(this.serviceListener);

        // This listener's onTick calls onReady, which sets active and posts onResumed.
        this.getTaskService().addServiceObserver(this.errorListener);

        // A session opened before these listeners were registered sent its tick to nobody: the
        // service is ready all the same, and the observers added below are told so.
        if (this.service.isSignedIn()) {
            this.active = true;
        }

        // Reaches only observers already in the live set. Pending observers get their own
        // onPrepared from addObserver in the loop below.
        this.notifyPrepared();

        for (Observer observer : this.pendingObservers) {
            // remove returns true for only one of the racing callers, so each pending observer is
            // moved once even if addObserver's recheck removes it at the same moment.
            if (this.pendingObservers.remove(observer)) {
                addObserver(observer);
            }
        }
    }

    private void notifyStatusChanged(@NonNull CopyResult status) {

        // Stored before posting, so an observer added after a non-SUCCESS status is refused with
        // onFatalError.
        this.status = status;

        for (Observer observer : this.observers) {
            // Uses the parameter rather than the field, so each callback carries the status as it
            // was when posted.
            this.executor.execute(() -> observer.onStatusChanged(status));
        }
    }

    /**
     * Reached from ErrorReportListener.onTick.
     */
    private void onReady() {

        this.notifyResumed();
    }

    @NonNull
    public final Map<String, String> getProperties() {

        return this.service.getProperties();
    }

    @Override
    @NonNull
    public final Statistics getStatistics() {

        return this.service.getStatistics();
    }

    @Override
    public final boolean isConnected() {

        // Null-safe: returns false before setServiceImpl.
        return this.service != null && this.service.isConnected();
    }

    @Override
    public final boolean isServiceReady() {

        return this.service != null && this.service.isReady();
    }

    @NonNull
    @Override
    public ConnectionStatus getConnectionState() {

        // A local copy, so a concurrent setServiceImpl cannot swap the owner between the null
        // check and the call.
        final ProxyOwner service = this.service;
        if (service != null) {
            return service.getConnectionState();
        } else {
            return ConnectionStatus.NO_SERVICE;
        }
    }

    @Override
    @NonNull
    public final PreferenceService getPropertyStore() {

        return this.service.getPreferenceService();
    }

    @Override
    @NonNull
    public final ProxyConfig getEvrorenConfig() {

        return this.service.getConfig();
    }

    @Override
    @NonNull
    public final ImageService getCrypto() {

        return this.service.getImageService();
    }

    @Override
    @NonNull
    public final NetworkManager getNetworkManager() {

        return this.service.getNetworkManager();
    }

    @Override
    @NonNull
    public final CryptoService getCryptoService() {

        return this.service.getCryptoService();
    }

    @Override
    @NonNull
    public final ManagementService getTaskService() {

        return this.service.getManagementService();
    }

    @NonNull
    @Override
    public final JobServiceImpl getAlarmManager() {

        // getAlarmManager, getJobs and getJobQueue all return the owner's same job service.
        return this.service.getJobService();
    }

    @NonNull
    @Override
    public final JobService getJobs() {

        return this.service.getJobService();
    }

    @NonNull
    @Override
    public final JobService getJobQueue() {

        return this.service.getJobService();
    }

    @Override
    public final Identity getIdentity() {

        return this.service.getIdentity();
    }

    @Nullable
    protected String getDeviceName(@NonNull Context context) {

        ManagementService managementService = getTaskService();
        // Returns null when the management service is not a ManagementServiceImpl; the context
        // argument is not read.
        if (managementService instanceof ManagementServiceImpl) {
            return ((ManagementServiceImpl) managementService).getDeviceName();
        } else {
            return null;
        }
    }

    @NonNull
    @Override
    public final File getFilesDir() {

        return this.service.getFilesDir();
    }

    public final void flush() {

        // flush, connect and stopService do nothing while no owner is set.
        if (this.service != null) {
            this.service.flush();
        }
    }

    public final void connect() {

        if (this.service != null) {
            this.service.connect();
        }
    }

    @Override
    public final void stopService() {

        if (this.service != null) {
            this.service.stop();
        }
    }

    /**
     * Remove the listeners that were registered by the initialization.
     */
    public void subscribeServices() {

        // Removes the three listeners that initialize registered. This works because they are the
        // same field instances.
        this.service.removeServiceObserver(this.connectionListener);
        this.getNetworkManager().removeServiceObserver(this.serviceListener);
        this.getTaskService().removeServiceObserver(this.errorListener);
    }

    /**
     * Used by subclass to cause some action to be executed later.
     *
     * @param command the code to execute.
     */
    @Override
    public void execute(@NonNull Runnable command) {

        // Shares the queue with observer callbacks, so the command runs after any callback already
        // queued.
        this.executor.execute(command);
    }

    @Override
    public void executeImageTask(@NonNull Runnable command) {

        this.imageExecutor.execute(command);
    }

    public void completeRequest(@NonNull ServerMessage request, @Nullable Object object) {

        if (this.service != null) {

            // Finishes the request with a null result only when object is null; any other object
            // leaves the request untouched.
            if (object == null) {
                this.service.finishRequest(request, null);
            }
        }
    }

    @Override
    public final long getCurrentTime() {

        return this.service.getCurrentTime();
    }

    @Override
    public void handleErrorCode(@NonNull ServerMessage request, Object object, int errorCode) {

        if (object == null && this.service != null) {
            // The int code is mapped through ErrorCodes.fromCode before being passed to
            // finishRequest.
            final CopyResult errorCodeObject = ErrorCodes.fromCode(errorCode);
            this.service.finishRequest(request, errorCodeObject);
        }
    }

    @Override
    public void onError(ServerMessage request, Exception exception, CopyResult errorCode) {

        if (this.service != null) {
            this.service.failRequest(request, exception, errorCode);
        }
    }

    @Override
    public void handleChange(@NonNull ServerMessage request, @Nullable Object previousValue, Object currentValue) {

        if (this.service != null) {

            // Finishes the request only on a real change. For example, previous "a" and current
            // "a" make no call.
            if (!AppUtils.objectsEqual(previousValue, currentValue)) {
                this.service.finishRequest(request, null);
            }
        }
    }

    @Override
    public void notifyRequestResult(ServerMessage request, CopyResult errorCode) {

        if (this.service != null) {
            this.service.finishRequest(request, errorCode);
        }
    }

    @Override
    public void notifyError(long requestId, @NonNull BaseService.CopyResult copyResult, String errorData) {

        for (Observer observer : this.observers) {
            this.executor.execute(() -> observer.onError(requestId, copyResult, errorData));
        }
    }

    @Override
    public final void addObserver(@NonNull Observer observer) {

        // Three outcomes: wait in the pending set (not ready, status SUCCESS), refuse with
        // onFatalError (status failed), or register below.
        if (!isServiceReady() || this.status != CopyResult.SUCCESS) {
            if (this.status == CopyResult.SUCCESS) {
                this.pendingObservers.add(observer);
                // Ready by now: initialize() may have read the pending set before this add.
                if (isServiceReady() && this.pendingObservers.remove(observer)) {
                    addObserver(observer);
                }
            } else {
                // The lambda reads this.status when it runs, not when it is posted.
                this.executor.execute(() -> observer.onFatalError(this.status));
            }
            return;
        }

        // A duplicate add returns false, and nothing is posted for it.
        if (this.observers.add(observer)) {
            boolean ready = this.service.isSignedIn();
            boolean connected = ready || this.service.isConnected();
            // Example: signed in and active gives onPrepared, CONNECTED, onConfigLoaded and
            // onResumed. Connected but not signed in gives only onPrepared and CONNECTED.
            boolean active = ready && this.active;

            this.executor.execute(observer::onPrepared);
            if (connected) {
                this.executor.execute(() -> observer.onConnectionStatusChange(ConnectionStatus.CONNECTED));
                if (ready) {
                    this.executor.execute(observer::onConfigLoaded);
                    if (active) {
                        this.executor.execute(observer::onResumed);
                    }
                }
            }
        }
    }

    @Override
    public final void removeObserver(@NonNull Observer observer) {

        this.observers.remove(observer);
    }

    protected void notifyPrepared() {

        for (Observer observer : this.observers) {
            this.executor.execute(observer::onPrepared);
        }
    }

    protected void notifyConfigLoaded() {

        for (Observer observer : this.observers) {
            this.executor.execute(observer::onConfigLoaded);
        }
    }

    protected void notifyConnecting() {

        for (Observer observer : this.observers) {
            this.executor.execute(() -> observer.onConnectionStatusChange(ConnectionStatus.CONNECTING));
        }
    }

    protected void notifyNoInternet() {

        for (Observer observer : this.observers) {
            this.executor.execute(() -> observer.onConnectionStatusChange(ConnectionStatus.NO_INTERNET));
        }
        // Called directly on the calling thread after the callbacks are posted, not through the
        // executor.
        this.service.onNoInternet();
    }

    protected void notifyConnected() {

        for (Observer observer : this.observers) {
            this.executor.execute(() -> observer.onConnectionStatusChange(ConnectionStatus.CONNECTED));
        }
    }

    protected void notifyDisconnected() {

        // Cleared before posting, so an observer added from now on is not sent onResumed.
        this.active = false;
        for (Observer observer : this.observers) {
            this.executor.execute(observer::onDisconnected);
        }
        // The state is read once, after every onDisconnected has been posted, and the same value
        // goes to every observer.
        final ConnectionStatus status = this.service.getConnectionState();
        for (Observer observer : this.observers) {
            this.executor.execute(() -> observer.onConnectionStatusChange(status));
        }
    }

    protected void notifyPaused() {

        this.active = false;
        for (Observer observer : this.observers) {
            this.executor.execute(observer::onPaused);
        }
    }

    protected void notifyResumed() {

        this.active = true;
        for (Observer observer : this.observers) {
            this.executor.execute(observer::onResumed);
        }
    }

    public void notifyFatalStatus(@NonNull CopyResult status) {

        for (Observer observer : this.observers) {
            this.executor.execute(() -> observer.onFatalError(status));
        }
    }

    @Override
    public RepositoryService getRepository() {

        return this.service.getRepository();
    }

    @Nullable
    @Override
    public ServiceProvider getHelper() {

        return this.provider;
    }

    @NonNull
    @Override
    public Executor getEventQueue() {

        return this.service.getEventQueue();
    }

    @NonNull
    @Override
    public final ProxyConfig getSettingsAccess() {

        return this.settings;
    }

    @NonNull
    public final ProxyServerSettings getConfigurationService() {

        return this.configuration;
    }

    /**
     * Iterates a snapshot. It does not reflect later changes, and its remove is not supported.
     */
    public Iterator<Observer> getObserversIterator() {

        return this.observers.iterator();
    }

    /**
     * initialize is queued rather than run here, so it executes on the observer thread after any
     * callbacks already queued.
     */
    public void setServiceImpl(ProxyOwner service) {

        this.service = service;
        this.executor.execute(this::initialize);
    }

    //
    // Classes
    //

    private class ConnectionStateListener extends Identity.ConnectionListener {

        @Override
        public void onDisconnected() {

            notifyDisconnected();
        }

        @Override
        public void onConnected() {

            notifyConnected();
        }

        @Override
        public void onConnecting() {

            notifyConnecting();
        }

        @Override
        public void onNoInternet() {

            notifyNoInternet();
        }
    }

    /**
     * Maps network-manager events: a status change, a pause, and initialized, which becomes
     * onConfigLoaded.
     */
    private class ServiceStateListener extends NetworkManager.StateListener {

        @Override
        public void onStatus(@NonNull CopyResult status) {

            notifyStatusChanged(status);
        }

        @Override
        public void onPaused() {

            notifyPaused();
        }

        @Override
        public void onInitialized() {

            notifyConfigLoaded();
        }

    }

    private class ErrorReportListener extends ManagementService.ManagementServiceBase {

        /**
         * Kept per listener. Starting at 0 lets the first error through.
         */
        private volatile long lastReportTime = 0;

        @Override
        public void onTick(long now) {

            // Report that the service is now available.
            onReady();
        }

        @Override
        public void onError(long requestId, @NonNull BaseService.CopyResult copyResult, String errorData) {

            // Only errors without a request id are reported to the observers.
            if (requestId == 0) {

                // Database corruption is sent as fatal right away; it skips the throttle and does
                // not update lastReportTime.
                if (copyResult == BaseService.CopyResult.DATABASE_CORRUPTION) {

                    notifyFatalStatus(copyResult);
                    return;
                }

                // Report at most one error per period.
                final long now = System.currentTimeMillis();
                // Example: with the last report at 1000 ms, an error at 200000 is dropped and one
                // at 241000 is reported.
                if (now >= lastReportTime + ERROR_REPORT_PERIOD) {

                    lastReportTime = now;
                    notifyError(requestId, copyResult, errorData);
                }
            }
        }
    }
}
