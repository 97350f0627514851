/*
 * Holds the fixed connection settings of one service endpoint: host, port, authority, path and
 * whether the connection is secure. Each setting is set once in the constructor and read through
 * its accessor.
 */
package org.evroren.evroren;

import androidx.annotation.NonNull;

public class ServiceEndpoint {

    private final String host;
    private final int port;
    private final String authority;
    private final boolean secure;
    private final String path;

    public ServiceEndpoint(boolean secure, String host, int port, String authority, String path) {

        this.host = host;
        this.port = port;
        this.authority = authority;
        this.secure = secure;

        // Makes the path start with a slash, so "api" becomes "/api"; a null path fails at charAt.
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        this.path = path;
    }

    @NonNull
    String authority() {

        return this.authority;
    }

    @NonNull
    public String host() {

        return this.host;
    }

    @NonNull
    public String path() {

        return this.path;
    }

    public int port() {

        return this.port;
    }

    public boolean secure() {

        return this.secure;
    }
}
