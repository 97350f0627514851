// Stand-in for the native network layer org.ixnonor (not served): one connection to the server,
// carried over a socket as framed messages (a 4-byte length, then the bytes).
package org.ixnonor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;

/**
 * Connects on its own thread, then reads frames until the socket closes; every outcome is queued
 * on the container and reaches the observer from Container.service().
 */
public class Session {

    @NonNull
    private final Container container;
    @NonNull
    private final Observer observer;
    private final long id;
    @Nullable
    private Socket socket;
    @Nullable
    private DataOutputStream output;
    private boolean closed;

    Session(@NonNull Container container, @NonNull Observer observer, long id) {

        this.container = container;
        this.observer = observer;
        this.id = id;
    }

    /**
     * Tries the server, then each proxy, each within the timeout.
     */
    void start(@NonNull String host, int port, long timeout, @Nullable SocketProxyDescriptor[] proxies) {

        final Thread thread = new Thread(() -> {
            final int count = proxies == null ? 0 : proxies.length;
            final ConnectionStats[] stats = new ConnectionStats[count + 1];
            ErrorCategory error = ErrorCategory.ERR_CONNECT_REFUSED;
            for (int i = -1; i < count; i++) {
                final SocketProxyDescriptor proxy = i < 0 ? null : proxies[i];
                if (i >= 0 && proxy == null) {
                    continue;
                }
                final long startTime = System.currentTimeMillis();
                final Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(proxy == null ? host : proxy.address, proxy == null ? port : proxy.port), (int) timeout);
                    socket.setTcpNoDelay(true);
                    final int index = i;
                    stats[0] = new ConnectionStats(index, System.currentTimeMillis() - startTime);
                    synchronized (this) {
                        if (closed) {
                            socket.close();
                            return;
                        }
                        this.socket = socket;
                        this.output = new DataOutputStream(socket.getOutputStream());
                    }
                    container.post(() -> observer.onConnect(id, stats, 0));
                    read(new DataInputStream(socket.getInputStream()));
                    return;

                } catch (java.net.SocketTimeoutException exception) {
                    error = ErrorCategory.ERR_TIMEOUT;
                } catch (IOException exception) {
                    error = ErrorCategory.ERR_CONNECT_REFUSED;
                }
                try {
                    socket.close();
                } catch (IOException exception) {
                    // Nothing to release.
                }
            }
            final int code = error.ordinal();
            stats[0] = new ConnectionStats(-1, 0);
            synchronized (this) {
                closed = true;
            }
            container.post(() -> observer.onConnectError(id, stats, code));
        }, "ixnonor-session-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    private void read(@NonNull DataInputStream input) {

        try {
            while (true) {
                final byte[] data = new byte[input.readInt()];
                input.readFully(data);
                container.post(() -> observer.onReceive(id, ByteBuffer.wrap(data), true));
            }
        } catch (IOException exception) {
            // The server or close() ended the connection.
        }
        close();
    }

    /**
     * Returns false when the session had already ended; otherwise onClose follows.
     */
    public boolean close() {

        final Socket socket;
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
            socket = this.socket;
            this.output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException exception) {
                // Already closed.
            }
        }
        container.post(() -> observer.onClose(id));
        return true;
    }

    public synchronized boolean sendMessage(@NonNull byte[] data, boolean ignored) {

        final DataOutputStream output = this.output;
        if (output == null) {
            return false;
        }
        try {
            output.writeInt(data.length);
            output.write(data);
            output.flush();
            return true;

        } catch (IOException exception) {
            return false;
        }
    }
}
