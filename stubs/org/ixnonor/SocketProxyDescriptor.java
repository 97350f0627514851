// Stand-in for the native network layer org.ixnonor (not served): a proxy that a connection may go
// through. The Java container opens a plain socket to the proxy's address and port.
package org.ixnonor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A proxy to try: its address and port, and the SNI name or the encrypted key it is given.
 */
public class SocketProxyDescriptor {

    @NonNull
    public final String address;
    public final int port;
    @Nullable
    public final String sni;
    @Nullable
    public final String key;

    private SocketProxyDescriptor(@NonNull String address, int port, @Nullable String sni, @Nullable String key) {

        this.address = address;
        this.port = port;
        this.sni = sni;
        this.key = key;
    }

    @NonNull
    public static SocketProxyDescriptor createSNIProxy(@NonNull String address, int port, boolean ignored, @NonNull String sni) {

        return new SocketProxyDescriptor(address, port, sni, null);
    }

    @NonNull
    public static SocketProxyDescriptor createKeyProxy(@NonNull String address, int port, @NonNull String key) {

        return new SocketProxyDescriptor(address, port, null, key);
    }
}
