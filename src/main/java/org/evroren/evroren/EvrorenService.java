/*
 * Declares the library root's contract: accessors for its services, stores and executors, queries
 * on the state of the link, and hooks through which a server request reports its result, an error
 * or a changed value. Observers join and leave through addObserver and removeObserver. Every
 * Observer event has an empty default body, so an implementer overrides only the events it needs.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.concurrent.Executor;

import org.evroren.evroren.job.JobServiceImpl;

import core.ConnectionStatus;

/**
 * The library's root as its users see it: the services, the state of the link and the observers of
 * the library's life cycle.
 */
public interface EvrorenService {

    /**
     * Observer of the library's life cycle; each event runs on the library's observer thread.
     */
    interface Observer {

        default void onPrepared() {
        }

        default void onConnectionStatusChange(@NonNull ConnectionStatus status) {
        }

        default void onConfigLoaded() {
        }

        default void onResumed() {
        }

        default void onPaused() {
        }

        default void onDisconnected() {
        }

        default void onStatusChanged(@NonNull BaseService.CopyResult status) {
        }

        default void onFatalError(@NonNull BaseService.CopyResult status) {
        }

        /**
         * Its parameters match notifyError's one for one: the request's id, its result code and an
         * optional text.
         */
        default void onError(long requestId, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {
        }
    }

    @NonNull
    Statistics getStatistics();

    boolean isConnected();

    boolean isServiceReady();

    @NonNull
    ConnectionStatus getConnectionState();

    @NonNull
    PreferenceService getPropertyStore();

    @NonNull
    ProxyConfig getEvrorenConfig();

    @NonNull
    ImageService getCrypto();

    @NonNull
    NetworkManager getNetworkManager();

    @NonNull
    CryptoService getCryptoService();

    @NonNull
    ManagementService getTaskService();

    @NonNull
    JobServiceImpl getAlarmManager();

    @NonNull
    JobService getJobs();

    @NonNull
    JobService getJobQueue();

    /**
     * May return null, so a caller checks the result before using it.
     */
    @Nullable
    Identity getIdentity();

    @NonNull
    File getFilesDir();

    void stopService();

    void execute(@NonNull Runnable command);

    void executeImageTask(@NonNull Runnable command);

    long getCurrentTime();

    /**
     * Here the error code is a raw int, while the other request hooks take a
     * BaseService.CopyResult.
     */
    void handleErrorCode(@NonNull ServerMessage request, @Nullable Object object, int errorCode);

    /**
     * The exception is always given; the result code may be null.
     */
    void onError(@NonNull ServerMessage request, @NonNull Exception exception, @Nullable BaseService.CopyResult errorCode);

    void handleChange(@NonNull ServerMessage request, @Nullable Object previousValue, @Nullable Object currentValue);

    void notifyRequestResult(@NonNull ServerMessage request, @Nullable BaseService.CopyResult errorCode);

    void notifyError(long requestId, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter);

    void addObserver(@NonNull Observer observer);

    void removeObserver(@NonNull Observer observer);

    @NonNull
    RepositoryService getRepository();

    /**
     * May return null, unlike the other service accessors here.
     */
    @Nullable
    ServiceProvider getHelper();

    @NonNull
    Executor getEventQueue();

    @NonNull
    ProxyConfig getSettingsAccess();
}
