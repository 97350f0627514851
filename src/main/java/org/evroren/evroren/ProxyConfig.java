package org.evroren.evroren;

import androidx.annotation.NonNull;

/**
 * Where the library's server is: a name, the host and port, the path and whether IPv6 may be used.
 * The values come from the tool configuration (tools.ToolConfig).
 */
public class ProxyConfig {

    @NonNull
    private final String name;
    @NonNull
    private final String host;
    private final int port;
    @NonNull
    private final String path;
    private final boolean ipv6;

    public ProxyConfig(@NonNull String name, @NonNull String host, int port, @NonNull String path, boolean ipv6) {

        this.name = name;
        this.host = host;
        this.port = port;
        this.path = path;
        this.ipv6 = ipv6;
    }

    @NonNull
    public String getName() {

        return name;
    }

    @NonNull
    public String getHost() {

        return host;
    }

    public int getPort() {

        return port;
    }

    @NonNull
    public String getPath() {

        return path;
    }

    public boolean useIPv6() {

        return ipv6;
    }
}
