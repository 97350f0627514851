package org.evroren.evroren;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ixnonor.ErrorCategory;

import core.ConnectionStatus;
import core.ProxyConnectionBase;
import serialization.SerializationException;

/**
 * Owns the library's link to the server: creates and configures the connection, keeps it up from
 * its own thread (reconnecting after a loss), opens the device's session on each connect, and
 * carries the services' requests and the server's results and relayed invocations.
 */
public class ProxyOwner implements BaseService {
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
    private final Map<Long, ResultCallback<ServerMessage>> pendingRequests = new HashMap<>();
    private long nextRequestId = 1;
    @Nullable
    private volatile ProxyConnectionBase connection;
    @Nullable
    private Thread worker;
    private volatile boolean running;
    @Nullable
    private ConnectionStatus lastStatus;

    private final ProxyConnectionBase.Listener connectionListener = new ProxyConnectionBase.Listener() {

        @Override
        public void onConnect() {

            send(new ServerMessage(ServerMessage.Type.SESSION, deviceId, null, 0, null), (result, message) -> {
                if (result == CopyResult.SUCCESS) {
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
            synchronized (pendingRequests) {
                pendingRequests.remove(requestId);
            }
            callback.onResult(CopyResult.EVROREN_OFFLINE, null);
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
     * Observers hear of a status only when it differs from the last one.
     */
    private void notifyStatus(@NonNull ConnectionStatus status) {

        synchronized (observers) {
            if (status == lastStatus) {
                return;
            }
            lastStatus = status;
        }
        for (BaseServiceListener observer : observers) {
            if (observer instanceof ServiceObserver) {
                ((ServiceObserver) observer).onConnectionStatusChange(status);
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
