package org.evroren.evroren;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.evroren.evroren.job.JobServiceImpl;
import org.ixnonor.ErrorCategory;

import app.core.ErrorContext;
import core.ConnectionStatus;
import core.ProxyConnectionBase;
import database.Environment;
import management.ManagementServiceImpl;
import serialization.SerializationException;
import serialization.SerializerContext;

/**
 * Owns the library's link to the server: creates and configures the connection, keeps it up from
 * its own thread (reconnecting after a loss), opens the device's session on each connect, and
 * carries the services' requests and the server's results and relayed invocations. As the
 * library's network manager it tells its state listeners when the session opens (initialized) and
 * when an open session is lost (paused). It also holds the services the library root hands out.
 */
public class ProxyOwner implements NetworkManager {
    private static final String LOG_TAG = "ProxyOwner";

    private static final int SERVE_TIMEOUT = 200;      // ms waited for a link event
    private static final long RECONNECT_DELAY = 1000L; // ms between two connection attempts

    /**
     * Observer of the link: its connection status, and the messages the server sends unasked.
     */
    public abstract static class ServiceObserver extends BaseServiceImpl {

        public void onConnectionStatusChange(@NonNull ConnectionStatus status) {
        }

        public void onServerMessage(@NonNull ServerMessage message) {
        }
    }

    @NonNull
    private final ProxyConfig config;
    @NonNull
    private final UUID deviceId;
    @NonNull
    private final ProxyManager proxyManager = new ProxyManager();
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    @NonNull
    private final Statistics statistics = new Statistics();
    @NonNull
    private final ManagementServiceImpl managementService;
    private final Map<Long, ResultCallback<ServerMessage>> pendingRequests = new HashMap<>();
    private long nextRequestId = 1;
    @Nullable
    private volatile ProxyConnectionBase connection;
    @Nullable
    private Thread worker;
    private volatile boolean running;
    @Nullable
    private volatile ConnectionStatus lastStatus;
    private File filesDir;
    private Executor eventQueue;
    private RepositoryService repositoryService;
    private ImageService imageService;
    private PreferenceService preferenceService;
    private JobServiceImpl jobService;
    private CryptoService cryptoService;
    private Environment environment;
    private PeerConnectionService connectionManager;
    private final SerializerContext serializerContext = new SerializerContext();

    private final ProxyConnectionBase.Listener connectionListener = new ProxyConnectionBase.Listener() {

        @Override
        public void onConnect() {

            send(new ServerMessage(ServerMessage.Type.SESSION, deviceId, null, 0, null), (result, message) -> {
                if (result == CopyResult.SUCCESS) {
                    statistics.sessions.incrementAndGet();
                    notifyStatus(ConnectionStatus.CONNECTED);
                }
            });
        }

        @Override
        public void onDisconnect(@NonNull ErrorCategory errorCategory) {

            failPendingRequests();
            ProxyConnectionBase connection = ProxyOwner.this.connection;
            notifyStatus(connection != null ? connection.getStatus() : ConnectionStatus.NO_SERVICE);
        }

        @Override
        public void onMessage(@NonNull ByteBuffer buffer) {

            statistics.receivedMessages.incrementAndGet();
            byte[] content = new byte[buffer.remaining()];
            buffer.get(content);
            ServerMessage message;
            try {
                message = ServerMessage.deserialize(content);
            } catch (SerializationException exception) {
                Log.e(LOG_TAG, "bad message from the server", exception);
                return;
            }
            if (message.type == ServerMessage.Type.RESULT) {
                ResultCallback<ServerMessage> callback;
                synchronized (pendingRequests) {
                    callback = pendingRequests.remove(message.requestId);
                }
                if (callback != null) {
                    callback.onResult(message.result, message);
                }
                return;
            }
            for (BaseServiceListener observer : observers) {
                if (observer instanceof ServiceObserver) {
                    ((ServiceObserver) observer).onServerMessage(message);
                }
            }
        }
    };

    /**
     * The link of the device deviceId to the server that config names.
     */
    public ProxyOwner(@NonNull ProxyConfig config, @NonNull UUID deviceId) {

        this.config = config;
        this.deviceId = deviceId;
        this.managementService = new ManagementServiceImpl(this);
    }

    /**
     * The services the library root made, handed out by the getters below.
     */
    public void setServices(@NonNull File filesDir, @NonNull Executor eventQueue, @NonNull RepositoryService repositoryService, @NonNull ImageService imageService,
                            @NonNull PreferenceService preferenceService, @NonNull JobServiceImpl jobService, @NonNull CryptoService cryptoService) {

        this.filesDir = filesDir;
        this.eventQueue = eventQueue;
        this.repositoryService = repositoryService;
        this.imageService = imageService;
        this.preferenceService = preferenceService;
        this.jobService = jobService;
        this.cryptoService = cryptoService;
    }

    /**
     * Where the account is kept, and the peer connections, for the account's migration.
     */
    public void setEnvironment(@NonNull Environment environment, @NonNull PeerConnectionService connectionManager) {

        this.environment = environment;
        this.connectionManager = connectionManager;
    }

    public Environment getEnvironment() {

        return environment;
    }

    public PeerConnectionService getConnectionManager() {

        return connectionManager;
    }

    @NonNull
    public SerializerContext getSerializerContext() {

        return serializerContext;
    }

    /**
     * A request id of its own, for a request that is not sent to the server.
     */
    public long newRequestId() {

        synchronized (pendingRequests) {
            return nextRequestId++;
        }
    }

    /**
     * Logs what went wrong in processing an IQ, with where it came from.
     */
    public void reportError(@NonNull IqService.IqType iqType, @NonNull Exception exception, @NonNull ErrorContext errorContext) {

        Log.e(LOG_TAG, iqType + " failed " + errorContext, exception);
    }

    @NonNull
    public UUID getDeviceId() {

        return deviceId;
    }

    @NonNull
    public ProxyConfig getConfig() {

        return config;
    }

    /**
     * The device's id and the properties its management service keeps.
     */
    @NonNull
    public Map<String, String> getProperties() {

        Map<String, String> properties = new HashMap<>(managementService.getProperties());
        properties.put("deviceId", deviceId.toString());
        return properties;
    }

    @NonNull
    public Statistics getStatistics() {

        return statistics;
    }

    public long getCurrentTime() {

        return System.currentTimeMillis();
    }

    /**
     * The library signs in the device, not an identity: there is none.
     */
    @Nullable
    public Identity getIdentity() {

        return null;
    }

    @NonNull
    public NetworkManager getNetworkManager() {

        return this;
    }

    @NonNull
    public ManagementService getManagementService() {

        return managementService;
    }

    public File getFilesDir() {

        return filesDir;
    }

    public Executor getEventQueue() {

        return eventQueue;
    }

    public RepositoryService getRepository() {

        return repositoryService;
    }

    public ImageService getImageService() {

        return imageService;
    }

    public PreferenceService getPreferenceService() {

        return preferenceService;
    }

    public JobServiceImpl getJobService() {

        return jobService;
    }

    public CryptoService getCryptoService() {

        return cryptoService;
    }

    /**
     * Whether the device's session is open.
     */
    public boolean isSignedIn() {

        return lastStatus == ConnectionStatus.CONNECTED;
    }

    /**
     * Wakes the link's thread so that what is queued goes out.
     */
    public void flush() {

        ProxyConnectionBase connection = this.connection;
        if (connection != null) {
            connection.wake();
        }
    }

    /**
     * Without a network no request can be answered: they end with EVROREN_OFFLINE.
     */
    public void onNoInternet() {

        failPendingRequests();
    }

    /**
     * Ends the pending request with errorCode, or with SUCCESS when errorCode is null.
     */
    public void finishRequest(@NonNull ServerMessage request, @Nullable CopyResult errorCode) {

        ResultCallback<ServerMessage> callback;
        synchronized (pendingRequests) {
            callback = pendingRequests.remove(request.requestId);
        }
        if (callback != null) {
            callback.onResult(errorCode != null ? errorCode : CopyResult.SUCCESS, null);
        }
    }

    /**
     * Ends the pending request that failed with exception: with errorCode, else LIBRARY_ERROR.
     */
    public void failRequest(@NonNull ServerMessage request, @NonNull Exception exception, @Nullable CopyResult errorCode) {

        Log.e(LOG_TAG, "request " + request.requestId + " failed", exception);
        finishRequest(request, errorCode != null ? errorCode : CopyResult.LIBRARY_ERROR);
    }

    @NonNull
    public ProxyConnectionBase.Listener getConnectionListener() {

        return connectionListener;
    }

    @NonNull
    public ProxyManager getProxyManager() {

        return proxyManager;
    }

    @NonNull
    public ProxyConnectionBase createConnection(@NonNull ProxyServerSettings settings) {

        return new ProxyConnection(this, config, settings);
    }

    /**
     * Takes the connection and starts the thread that serves it.
     */
    @NonNull
    public CopyResult configure(@NonNull ProxyServerSettings settings, @NonNull ProxyConnectionBase connection) {

        this.connection = connection;
        running = true;
        worker = new Thread(this::serve, "evroren-link");
        worker.setDaemon(true);
        worker.start();
        return CopyResult.SUCCESS;
    }

    public boolean isReady() {

        return connection != null;
    }

    public boolean isConnected() {

        ProxyConnectionBase connection = this.connection;
        return connection != null && connection.isConnected();
    }

    @NonNull
    public ConnectionStatus getConnectionState() {

        ProxyConnectionBase connection = this.connection;
        return connection != null ? connection.getStatus() : ConnectionStatus.NO_SERVICE;
    }

    public void connect() {

        ProxyConnectionBase connection = this.connection;
        if (connection != null) {
            connection.wake();
        }
    }

    /**
     * Closes the link and ends its thread.
     */
    public void stop() {

        running = false;
        ProxyConnectionBase connection = this.connection;
        Thread worker = this.worker;
        if (connection != null) {
            connection.stop();
            connection.wake();
        }
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(SERVE_TIMEOUT * 10L);
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        }
        failPendingRequests();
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
     * Sends a request; its result arrives on the link's thread. Without a connection the callback
     * gets EVROREN_OFFLINE at once.
     */
    public void send(@NonNull ServerMessage request, @NonNull ResultCallback<ServerMessage> callback) {

        ProxyConnectionBase connection = this.connection;
        long requestId;
        synchronized (pendingRequests) {
            requestId = nextRequestId++;
            pendingRequests.put(requestId, callback);
        }
        ServerMessage message = new ServerMessage(request.type, requestId, request.result, request.twincodeId, request.peerTwincodeId,
                request.name, request.value, request.attributes, request.data);
        if (connection == null || !connection.isConnected() || !connection.send(message.serialize())) {
            ResultCallback<ServerMessage> pending;
            synchronized (pendingRequests) {
                pending = pendingRequests.remove(requestId);
            }
            if (pending != null) {
                callback.onResult(CopyResult.EVROREN_OFFLINE, null);
            }
        } else {
            statistics.sentMessages.incrementAndGet();
        }
    }

    private void failPendingRequests() {

        Map<Long, ResultCallback<ServerMessage>> pending;
        synchronized (pendingRequests) {
            pending = new HashMap<>(pendingRequests);
            pendingRequests.clear();
        }
        for (ResultCallback<ServerMessage> callback : pending.values()) {
            callback.onResult(CopyResult.EVROREN_OFFLINE, null);
        }
    }

    /**
     * Observers hear of a status only when it differs from the last one; state listeners hear
     * that the session opened, or that an open session was lost. They hear it on the event queue,
     * in order with the events that the services and the base's observers get there.
     */
    private void notifyStatus(@NonNull ConnectionStatus status) {

        boolean wasSignedIn;
        synchronized (observers) {
            if (status == lastStatus) {
                return;
            }
            wasSignedIn = lastStatus == ConnectionStatus.CONNECTED;
            lastStatus = status;
        }
        Executor eventQueue = this.eventQueue;
        if (eventQueue != null) {
            eventQueue.execute(() -> dispatchStatus(status, wasSignedIn));
        } else {
            dispatchStatus(status, wasSignedIn);
        }
    }

    private void dispatchStatus(@NonNull ConnectionStatus status, boolean wasSignedIn) {

        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onConnectionStatusChange(status);
            } else if (observer instanceof StateListener) {
                if (status == ConnectionStatus.CONNECTED) {
                    ((StateListener) observer).onInitialized();
                } else if (wasSignedIn) {
                    ((StateListener) observer).onPaused();
                }
            }
        }
    }

    /**
     * The link's thread: connects when not connected (at most once per RECONNECT_DELAY) and runs
     * the link's events.
     */
    private void serve() {

        long lastAttempt = 0;
        while (running) {
            ProxyConnectionBase connection = this.connection;
            long now = System.currentTimeMillis();
            if (connection.getStatus() == ConnectionStatus.NO_SERVICE && now - lastAttempt >= RECONNECT_DELAY) {
                lastAttempt = now;
                connection.connect();
                notifyStatus(connection.getStatus());
            }
            connection.serve(SERVE_TIMEOUT);
        }
    }
}
