package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import connection.Proxy;

/**
 * The proxies that the user added, the favorite one and the one in use.
 */
public class ProxyManager {

    private final List<Proxy> userProxies = new CopyOnWriteArrayList<>();
    private volatile boolean userProxyEnabled;
    @Nullable
    private volatile Proxy favoriteProxy;
    @Nullable
    private volatile Proxy activeProxy;

    public boolean isUserProxyEnabled() {

        return userProxyEnabled;
    }

    public void setUserProxyEnabled(boolean userProxyEnabled) {

        this.userProxyEnabled = userProxyEnabled;
    }

    @NonNull
    public List<Proxy> getUserProxies() {

        return userProxies;
    }

    @Nullable
    public Proxy getFavoriteProxy() {

        return favoriteProxy;
    }

    @Nullable
    public Proxy getActiveProxy() {

        return activeProxy;
    }

    public void setActiveProxy(@Nullable Proxy activeProxy) {

        this.activeProxy = activeProxy;
    }
}
