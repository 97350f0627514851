package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import connection.Proxy;

/**
 * The proxies configured for the server link, and the host names that SNI names are made from
 * (each with three or more labels).
 */
public class ProxyServerSettings {

    @Nullable
    public final Proxy[] proxies;
    @NonNull
    public final String[] hostNames;

    public ProxyServerSettings(@Nullable Proxy[] proxies, @NonNull String[] hostNames) {

        this.proxies = proxies;
        this.hostNames = hostNames;
    }
}
