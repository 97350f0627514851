package core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import org.evroren.evroren.ProxyOwner;
import org.ixnonor.ConnectionStats;
import org.ixnonor.ErrorCategory;

import connection.Proxy;

/**
 * The library's link to the server: connects, sends framed messages and reports the connection
 * and the received messages to its listener.
 */
public abstract class ProxyConnectionBase {

    /**
     * Receives what happens on the link.
     */
    public interface Listener {

        void onConnect();

        void onDisconnect(@NonNull ErrorCategory errorCategory);

        void onMessage(@NonNull ByteBuffer message);
    }

    @NonNull
    protected final ProxyOwner owner;
    @NonNull
    protected final Listener listener;
    @Nullable
    protected final Proxy[] proxies;
    @NonNull
    protected final AtomicInteger connectCounter = new AtomicInteger();
    @NonNull
    protected final AtomicInteger connectedCounter = new AtomicInteger();
    @Nullable
    protected volatile Proxy activeProxy;

    protected ProxyConnectionBase(@NonNull ProxyOwner owner, @NonNull Listener listener, @Nullable Proxy[] proxies) {

        this.owner = owner;
        this.listener = listener;
        this.proxies = proxies;
    }

    public abstract void connect();

    public abstract void stop();

    public abstract void disconnect();

    public abstract boolean isConnected();

    @NonNull
    public abstract ConnectionStatus getStatus();

    public abstract String getName();

    @Nullable
    public abstract ConnectionStats getConnectionStats();

    public abstract boolean send(@NonNull byte[] buffer);

    /**
     * Runs the link's pending events, waiting up to timeout ms for one.
     */
    public abstract void serve(int timeout);

    /**
     * Wakes the thread that waits in serve().
     */
    public abstract void wake();

    @Nullable
    public Proxy getActiveProxy() {

        return activeProxy;
    }

    /**
     * A failed attempt is recorded on the proxy that was in use.
     */
    protected void reportError(@NonNull ErrorCategory errorCategory) {

        Proxy proxy = activeProxy;
        if (proxy != null) {
            proxy.setLastError(errorCategory);
        }
    }

    protected void onClosed() {

        listener.onDisconnect(ErrorCategory.ERR_NONE);
    }

    protected void onMessage(@NonNull ByteBuffer message) {

        listener.onMessage(message);
    }
}
