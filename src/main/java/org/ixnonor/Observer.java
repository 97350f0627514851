/*
 * Receives callbacks from native code, each given the native observer handle as a long. They
 * report connect success or failure with statistics and a result code, incoming data with a
 * completion flag, and close.
 */
package org.ixnonor;

import java.nio.ByteBuffer;

import org.webrtc.CalledByNative;

public interface Observer {
    @CalledByNative
    public void onConnect(long observer, ConnectionStats[] stats, int result);

    @CalledByNative
    public void onConnectError(long observer, ConnectionStats[] stats, int result);

    @CalledByNative
    public void onReceive(long observer, ByteBuffer data, boolean complete);

    @CalledByNative
    public void onClose(long observer);

}
