// Stand-in for the native network layer org.ixnonor (not served): what one connection attempt
// reports when it connects or fails.
package org.ixnonor;

/**
 * One attempt: the index of the proxy it went through (-1 when direct) and how long it took.
 */
public class ConnectionStats {

    public final int proxyIndex;
    public final long connectTime;

    public ConnectionStats(int proxyIndex, long connectTime) {

        this.proxyIndex = proxyIndex;
        this.connectTime = connectTime;
    }
}
