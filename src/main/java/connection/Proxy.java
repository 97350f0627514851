/*
 * Holds one proxy endpoint and the result of its last use. Identity is the exact class plus
 * address and port, so the alternate port and the last error never affect equals or hashCode. A
 * subclass instance never equals a plain Proxy with the same endpoint. The last error is volatile,
 * so a value set on one thread is seen by readers on another.
 */
package connection;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.ixnonor.ErrorCategory;

/**
 * A proxy that the connection to the server may go through: its address and ports, and the error
 * of its last use (null until it was used).
 */
public class Proxy {

    @NonNull
    private final String address;
    private final int port;
    private final int alternatePort;
    @Nullable
    private volatile ErrorCategory lastError;

    public Proxy(@NonNull String address, int port, int alternatePort) {

        this.address = address;
        this.port = port;
        this.alternatePort = alternatePort;
    }

    @NonNull
    public String getAddress() {

        return address;
    }

    public int getPort() {

        return port;
    }

    public int getAlternatePort() {

        return alternatePort;
    }

    @NonNull
    public String getLabel() {

        return address + ":" + port;
    }

    @Nullable
    public ErrorCategory getLastError() {

        return lastError;
    }

    public void setLastError(@Nullable ErrorCategory lastError) {

        this.lastError = lastError;
    }

    @Override
    public boolean equals(Object object) {

        // The getClass comparison keeps equality symmetric, so a KeyProxy and a Proxy for the same
        // address and port are unequal.
        if (!(object instanceof Proxy) || object.getClass() != getClass()) {
            return false;
        }
        Proxy proxy = (Proxy) object;
        return proxy.address.equals(address) && proxy.port == port;
    }

    @Override
    public int hashCode() {

        // Uses the same two fields that equals compares, so equal proxies always hash alike.
        return address.hashCode() * 31 + port;
    }
}
