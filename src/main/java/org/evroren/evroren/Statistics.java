package org.evroren.evroren;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the link to the server did since the library started: sessions opened, messages sent and
 * messages received.
 */
public class Statistics {

    public final AtomicLong sessions = new AtomicLong();
    public final AtomicLong sentMessages = new AtomicLong();
    public final AtomicLong receivedMessages = new AtomicLong();
}
