package org.evroren.evroren;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import connection.Proxy;
import connection.SNIProxy;

/**
 * The proxies that the user added, the favorite one and the one in use. The user's proxies and
 * their switch are kept in the store that load gives.
 */
public class ProxyManager {

    private static final String USER_PROXIES = "userProxies";
    private static final String USER_PROXY_ENABLED = "userProxyEnabled";

    private final List<Proxy> userProxies = new CopyOnWriteArrayList<>();
    private volatile boolean userProxyEnabled;
    @Nullable
    private volatile Proxy favoriteProxy;
    @Nullable
    private volatile Proxy activeProxy;
    @Nullable
    private SharedPreferences store;

    /**
     * A proxy that the user gives as host:port, or null without a valid port. The connection
     * reaches it as an SNI proxy named by its host.
     */
    @Nullable
    public static Proxy parseUserProxy(@NonNull String text) {

        final int separator = text.lastIndexOf(':');
        if (separator <= 0) {
            return null;
        }
        final int port;
        try {
            port = Integer.parseInt(text.substring(separator + 1));
        } catch (NumberFormatException exception) {
            return null;
        }
        if (port <= 0 || port > 65535) {
            return null;
        }
        final String host = text.substring(0, separator);
        return new SNIProxy(host, port, port, host, true);
    }

    /**
     * Reads the user's proxies and their switch from the store, which keeps them from now on.
     */
    public void load(@NonNull SharedPreferences store) {

        this.store = store;
        userProxyEnabled = store.getBoolean(USER_PROXY_ENABLED, false);
        for (String label : store.getString(USER_PROXIES, "").split(" ")) {
            final Proxy proxy = parseUserProxy(label);
            if (proxy != null) {
                userProxies.add(proxy);
            }
        }
    }

    /**
     * Keeps the user's proxies, as the list now holds them, and their switch.
     */
    public void save() {

        final SharedPreferences store = this.store;
        if (store == null) {
            return;
        }
        final StringBuilder labels = new StringBuilder();
        for (Proxy proxy : userProxies) {
            labels.append(proxy.getLabel()).append(' ');
        }
        store.edit().putString(USER_PROXIES, labels.toString().trim()).putBoolean(USER_PROXY_ENABLED, userProxyEnabled).apply();
    }

    public boolean isUserProxyEnabled() {

        return userProxyEnabled;
    }

    public void setUserProxyEnabled(boolean userProxyEnabled) {

        this.userProxyEnabled = userProxyEnabled;
        save();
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
