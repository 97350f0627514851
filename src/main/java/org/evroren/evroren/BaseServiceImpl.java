package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import core.ProxyConnectionBase;

/**
 * Base of the library services that the link owner configures: their configuration, whether
 * they are configured and on, and their observers (of type T, the service's observer), which hear
 * errors on the service's own thread.
 */
public abstract class BaseServiceImpl<T extends BaseService.BaseServiceListener> implements BaseService {

    @NonNull
    protected final ProxyOwner proxyOwner;
    @NonNull
    protected final ProxyConnectionBase proxyConnection;
    protected final Executor executor = Executors.newSingleThreadExecutor();
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    @Nullable
    private BaseServiceConfiguration configuration;
    @Nullable
    private ServiceId configurationId;
    private volatile boolean configured;
    private volatile boolean serviceOn = true;

    protected BaseServiceImpl(@NonNull ProxyOwner proxyOwner, @NonNull ProxyConnectionBase proxyConnection) {

        this.proxyOwner = proxyOwner;
        this.proxyConnection = proxyConnection;
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * The observers, as the type the service hands its notifications to.
     */
    @SuppressWarnings("unchecked")
    @NonNull
    protected List<T> getServiceObservers() {

        return new ArrayList<>((List<T>) (List<?>) observers);
    }

    @Nullable
    protected BaseServiceConfiguration getServiceConfiguration() {

        return configuration;
    }

    protected void setServiceConfiguration(@NonNull BaseServiceConfiguration configuration) {

        this.configuration = configuration;
    }

    protected void setConfigurationId(@NonNull ServiceId configurationId) {

        this.configurationId = configurationId;
    }

    protected void setServiceOn(boolean serviceOn) {

        this.serviceOn = serviceOn;
    }

    /**
     * A service that becomes configured runs onConfigured.
     */
    protected void setServiceConfigured(boolean configured) {

        boolean wasConfigured = this.configured;
        this.configured = configured;
        if (configured && !wasConfigured) {
            onConfigured();
        }
    }

    /**
     * Configured and on: its operations may run.
     */
    public boolean isServiceReady() {

        return configured && serviceOn;
    }

    protected void onConfigured() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    /**
     * Tells the observers, on the service's thread, that the request failed.
     */
    protected void sendErrorResult(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        for (BaseServiceListener observer : observers) {
            executor.execute(() -> observer.onError(requestId, errorCode, errorParameter));
        }
    }
}
