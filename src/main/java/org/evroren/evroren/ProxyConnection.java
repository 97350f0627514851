/*
 * Runs one proxied connection through a native container and reports its life cycle to the owner's
 * connection listener. The constructor sorts the configured proxies into key proxies and SNI
 * proxies, and gives each SNI proxy a random host name. connect() rotates a selected subset of
 * those proxies and puts the favorite and user proxies in front of it. It then asks the container
 * for a session. The container reports back through the Observer callbacks. The connected,
 * connecting and closing flags are shared between the API calls and these callbacks and are
 * guarded by lock.
 */
package org.evroren.evroren;

import androidx.annotation.GuardedBy;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.ixnonor.ConnectionStats;
import org.ixnonor.Container;
import org.ixnonor.ErrorCategory;
import org.ixnonor.Observer;
import org.ixnonor.Session;
import org.ixnonor.SocketProxyDescriptor;

import core.ConnectionStatus;
import core.ProxyConnectionBase;
import connection.KeyProxy;
import connection.Proxy;
import connection.SNIProxy;

public class ProxyConnection extends ProxyConnectionBase implements Observer {

    @NonNull
    private final Container container;
    @Nullable
    private Session session;
    /**
     * Incremented on each new attempt; onConnectError and onClose drop callbacks whose id differs,
     * so a late event from an abandoned session cannot reset the state of the current one.
     */
    private long connectionId;
    @NonNull
    private final ProxyConfig config;
    @NonNull
    private final ProxyOwner owner;
    @NonNull
    private final Random random;

    private long nextRotationTime;
    /**
     * Fixed-size slice of keyProxies and sniProxies, refilled by rotateProxies(); its length is
     * set once in the constructor.
     */
    @NonNull
    private final Proxy[] selectedProxies;
    @NonNull
    private final List<KeyProxy> keyProxies;
    @NonNull
    private final List<SNIProxy> sniProxies;

    /**
     * Order is favorite, then user proxies, then selectedProxies; onConnect resolves the
     * container's proxyIndex against this array, so it must match the descriptor order built in
     * connect().
     */
    @Nullable
    private Proxy[] connectedProxies;

    private final Object lock = new Object();
    @GuardedBy("lock")
    private boolean connected;
    /**
     * True while a listener disconnect notification is in progress; it is cleared again right
     * after the listener returns.
     */
    @GuardedBy("lock")
    private boolean closing;
    @GuardedBy("lock")
    private boolean connecting;
    @GuardedBy("lock")
    private long connectStartTime;
    @Nullable
    private ConnectionStats connectionStats;

    public ProxyConnection(@NonNull ProxyOwner owner, @NonNull ProxyConfig config, @NonNull ProxyServerSettings proxySettings) {

        super(owner, owner.getConnectionListener(), proxySettings.proxies);

        connected = false;
        closing = false;
        connecting = false;
        keyProxies = new ArrayList<>();
        sniProxies = new ArrayList<>();
        random = new Random();

        this.config = config;
        this.owner = owner;
        container = new Container(0);
        // Each host name must have at least three dot-separated labels or indexing parts throws;
        // labels after the third are ignored.
        if (proxySettings.proxies != null) {
            String[] hostNames = proxySettings.hostNames;
            String[] hostNames0 = new String[hostNames.length];
            String[] hostNames1 = new String[hostNames.length];
            String[] hostNames2 = new String[hostNames.length];
            for (int i = 0; i < hostNames.length; i++) {
                String[] parts = hostNames[i].split("\\.");
                hostNames0[i] = parts[0];
                hostNames1[i] = parts[1];
                hostNames2[i] = parts[2];
            }
            for (Proxy proxy : proxySettings.proxies) {
                if (proxy instanceof KeyProxy) {
                    keyProxies.add((KeyProxy)proxy);
                } else if (proxy instanceof SNIProxy) {
                    String sni = randomHostName(hostNames0, hostNames1, hostNames2);
                    sniProxies.add(new SNIProxy(proxy.getAddress(), proxy.getPort(), proxy.getAlternatePort(), sni, false));
                }
            }
            // Examples: 3 key and 5 SNI proxies give 6 slots to alternate; 0 key and 4 SNI give 4;
            // 4 and 4 give 8, capped to 6.
            int count = Math.min(keyProxies.size(), sniProxies.size());
            int proxyCount = count > 0 ? (count * 2) : (sniProxies.size() + keyProxies.size());
            //  Open a maximum of 6 connections
            if (proxyCount > 6) {
                proxyCount = 6;
            }
            selectedProxies = new Proxy[proxyCount];
        } else {
            selectedProxies = new Proxy[0];
        }
        nextRotationTime = 0;
    }

    @NonNull
    private String randomHostName(@NonNull String[] hostNames0,
                                  @NonNull String[] hostNames1,
                                  @NonNull String[] hostNames2) {

        // Each label is drawn independently, so names can mix labels of different entries: from
        // a.b.c and d.e.f this may return a.e.c.
        int index0 = random.nextInt(hostNames0.length);
        int index1 = random.nextInt(hostNames1.length);
        int index2 = random.nextInt(hostNames2.length);
        return hostNames0[index0] + "." + hostNames1[index1] + "." + hostNames2[index2];
    }

    /**
     * Rotate the sub-list of proxies that we have selected.  The list is rotated every 3 to 7
     * hours.  The rotation is done lazily when connect() is called.
     */
    private void rotateProxies() {

        long now = System.currentTimeMillis();
        if (selectedProxies.length > 0 && nextRotationTime < now) {

            // 10800000 ms is 3 hours, and up to 14399 more seconds are added, so the next rotation
            // falls between 3 and just under 7 hours from now.
            nextRotationTime = now + 10800000L + random.nextInt(14400) * 1000L;
            // Proxies are removed from these copies as they are picked, so no proxy fills two
            // slots in one rotation.
            List<KeyProxy> keyProxies2 = new ArrayList<>(keyProxies);
            List<SNIProxy> sniProxies2 = new ArrayList<>(sniProxies);
            int count = selectedProxies.length;
            for (int i = 0; i < count; i++) {
                Proxy proxy = null;

                // Select a KeyProxy by random for every second connection while we can find a new one.
                if (!keyProxies2.isEmpty() && ((i & 1) != 0 || sniProxies2.isEmpty())) {
                    int randomIndex = random.nextInt(keyProxies2.size());
                    proxy = keyProxies2.remove(randomIndex);
                }

                // Select a SNI proxy at random for remaining free entries (or when we could not find a KeyProxy).
                if (!sniProxies2.isEmpty() && (proxy == null || (i & 1) == 0)) {
                    int randomIndex = random.nextInt(sniProxies2.size());
                    proxy = sniProxies2.remove(randomIndex);
                }
                selectedProxies[i] = proxy;
            }
        }
    }

    // Api methods.

    @Override
    public void connect() {
        synchronized (lock) {
            if (connected) {
                return;
            }
            long now = System.currentTimeMillis();
            // An attempt older than 20 seconds is closed here, but this call still returns; the
            // next connect() starts a fresh attempt.
            if (connecting) {
                if (connectStartTime + 20000L < now) {
                    Session session = this.session;
                    if (session != null) {
                        session.close();
                        this.session = null;
                        connecting = false;
                    }
                }
                return;
            }

            connecting = true;
            connectStartTime = now;

            ++this.connectionId;
        }

        // Counted outside the lock, after the state change is already visible.
        connectCounter.incrementAndGet();

        ProxyManager manager = owner.getProxyManager();
        List<Proxy> proxies;
        if (manager.isUserProxyEnabled()) {
            proxies = manager.getUserProxies();
        } else {
            proxies = new ArrayList<>();
        }
        Proxy favoriteProxy = manager.getFavoriteProxy();
        int additionalProxies = favoriteProxy != null ? 1 : 0;
        rotateProxies();

        // Array length covers every candidate, but at most additionalProxies + 6 of them become
        // descriptors below.
        connectedProxies = new Proxy[proxies.size() + selectedProxies.length + additionalProxies];
        if (favoriteProxy != null) {
            connectedProxies[0] = favoriteProxy;
        }
        for (int i = 0; i < proxies.size(); i++) {
            connectedProxies[i + additionalProxies] = proxies.get(i);
        }
        System.arraycopy(selectedProxies, 0, connectedProxies, proxies.size() + additionalProxies, selectedProxies.length);

        // Flags for the native container, which depend on the configuration and on the favorite proxy.
        int flags = config.useIPv6() ? 1 : 0;
        if (additionalProxies > 0) {
            flags |= 0xf800006;
        } else {
            flags |= 2;
        }
        flags |= 0x271000;

        // At most 6 proxies, plus the favorite one, are tried.
        SocketProxyDescriptor[] proxyDescriptors = new SocketProxyDescriptor[Math.min(connectedProxies.length, additionalProxies + 6)];
        for (int i = 0; i < proxyDescriptors.length; i++) {
            Proxy proxy = connectedProxies[i];
            if (proxy instanceof SNIProxy) {
                SNIProxy sniProxy = (SNIProxy) proxy;
                proxyDescriptors[i] = SocketProxyDescriptor.createSNIProxy(proxy.getAddress(), proxy.getPort(), false,
                        sniProxy.getSni());

            } else if (proxy instanceof KeyProxy) {
                KeyProxy keyProxy = (KeyProxy) proxy;
                // The key proxy's key is encrypted with the target port and host from the
                // configuration.
                String encryptKey = KeyProxy.encryptKey(keyProxy.getKey(), config.getPort(), config.getHost());
                proxyDescriptors[i] = SocketProxyDescriptor.createKeyProxy(proxy.getAddress(), proxy.getPort(), encryptKey);
            }
        }

        // The 20000 ms timeout matches the 20-second stale check in connect() and getStatus().
        session = container.create(this, this.connectionId, config.getHost(), config.getPort(), null,
                config.getPath(), flags, 20000L, proxyDescriptors);

        if (session != null) {
            return;
        }
        // A null session means no callback will arrive, so connecting is cleared here to let the
        // next connect() retry.
        synchronized (lock) {
            connecting = false;
        }
    }

    @Override
    public void stop() {

        disconnect();
    }

    @Override
    public void disconnect() {
        boolean result = true;
        synchronized (lock) {

            // closing records whether a live connection is being dropped.
            closing = connected;
            connected = false;

            Session session = this.session;
            if (session != null) {
                result = session.close();
                this.session = null;
                if (!result) {
                    connecting = false;
                }
            }
        }
        // Only a close() that returns false triggers an ERR_NONE disconnect here; with no session,
        // or when close() returns true, this method sends no notification.
        if (!result) {
            listener.onDisconnect(ErrorCategory.ERR_NONE);
            synchronized (lock) {
                closing = false;
            }
        }
    }

    @Override
    public boolean isConnected() {
        synchronized (lock) {
            return connected;
        }
    }

    @NonNull
    @Override
    public ConnectionStatus getStatus() {

        synchronized (lock) {
            if (connected) {
                return ConnectionStatus.CONNECTED;
            }
            // A status poll also enforces the 20-second timeout, closing the session as a side
            // effect.
            if (connecting && session != null) {
                long now = System.currentTimeMillis();
                if (connectStartTime + 20000L < now) {
                    session.close();
                    session = null;
                    connecting = false;
                    return ConnectionStatus.NO_SERVICE;
                } else {
                    return ConnectionStatus.CONNECTING;
                }
            }

            return ConnectionStatus.NO_SERVICE;
        }
    }

    @Override
    public String getName() {

        return config.getName();
    }

    @Override
    @Nullable
    public ConnectionStats getConnectionStats() {

        return connectionStats;
    }

    // Observer methods

    @Override
    public void onConnect(long id, @NonNull ConnectionStats[] connectionStats, int activeService) {

        Proxy activeProxy;
        synchronized (lock) {
            connecting = false;
            connected = true;
            // Only the stats of the active service are kept; a proxyIndex outside connectedProxies
            // leaves no active proxy.
            this.connectionStats = connectionStats[activeService];
            int proxyIndex = connectionStats[activeService].proxyIndex;
            if (proxyIndex < 0 || connectedProxies == null || proxyIndex >= connectedProxies.length) {
                this.activeProxy = null;

            } else {
                this.activeProxy = connectedProxies[proxyIndex];
            }

            activeProxy = this.activeProxy;
        }

        connectedCounter.incrementAndGet();

        // The proxy manager and the listener are called outside the lock, using the value copied
        // inside it.
        owner.getProxyManager().setActiveProxy(activeProxy);
        listener.onConnect();
    }

    @Override
    public void onConnectError(long id, @NonNull ConnectionStats[] connectionStats, int errorCode) {

        ErrorCategory errorCategory = ErrorCategory.toErrorCategory(errorCode);
        // The error is reported before the id check, so errors from an abandoned session still
        // reach reportError.
        reportError(errorCategory);

        synchronized (lock) {
            if (id != this.connectionId) {
                return;
            }
            session = null;
            connecting = false;
            connected = false;
            closing = true;
        }

        // The listener runs with closing set and without the lock held; closing is reset
        // afterwards.
        listener.onDisconnect(errorCategory);
        synchronized (lock) {
            closing = false;
        }
    }

    @Override
    public void onClose(long id) {

        synchronized (lock) {
            if (id != this.connectionId) {
                return;
            }
            session = null;
            connecting = false;
            connected = false;
            closing = true;
        }

        // onClosed() runs with closing set and the lock released, as in onConnectError.
        onClosed();

        synchronized (lock) {
            closing = false;
        }
    }

    @Override
    public void onReceive(long id, @NonNull ByteBuffer plain_data, boolean channel) {

        // The id and channel are not checked, so data from any session is passed on.
        onMessage(plain_data);
    }

    @Override
    public boolean send(@NonNull byte[] buffer) {
        // Holding the lock keeps disconnect() from clearing the session during sendMessage; with
        // no session the call returns false.
        synchronized (lock) {
            Session session = this.session;
            if (session == null) {
                return false;
            }

            return session.sendMessage(buffer, true);
        }
    }

    @Override
    public void serve(int timeout) {

        // Drives the container's event processing for up to timeout, during which the Observer
        // callbacks above can run.
        container.service(timeout);
    }

    @Override
    public void wake() {

        // Lets another thread wake the container's worker.
        container.triggerWorker();
    }
}
