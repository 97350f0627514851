// Stand-in for the native network layer org.ixnonor (not served): creates the sessions and hands
// their events to the thread that calls service().
package org.ixnonor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sessions queue their events here; service() runs them on the caller's thread.
 */
public class Container {

    private final LinkedBlockingQueue<Runnable> events = new LinkedBlockingQueue<>();

    public Container(int flags) {
    }

    /**
     * Starts a connection to host:port (the path and flags are not used by the Java sockets).
     */
    @Nullable
    public Session create(@NonNull Observer observer, long id, @NonNull String host, int port, @Nullable String unused,
                          @Nullable String path, int flags, long timeout, @Nullable SocketProxyDescriptor[] proxies) {

        final Session session = new Session(this, observer, id);
        session.start(host, port, timeout, proxies);
        return session;
    }

    void post(@NonNull Runnable event) {

        events.add(event);
    }

    /**
     * Waits up to timeout ms for an event, then runs every queued event.
     */
    public void service(int timeout) {

        try {
            Runnable event = events.poll(timeout, TimeUnit.MILLISECONDS);
            while (event != null) {
                event.run();
                event = events.poll();
            }
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Wakes the thread that waits in service().
     */
    public void triggerWorker() {

        events.add(() -> { });
    }
}
