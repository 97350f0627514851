package org.evroren.evroren;

import android.util.Pair;

import androidx.annotation.NonNull;

import common.PacketBuffer;

/**
 * A session that seals packets for a peer and opens the packets it sends back.
 */
public interface EncryptionSession {

    /**
     * The result is SUCCESS with the sealed packet, or the error code with no packet.
     */
    @NonNull
    Pair<BaseService.CopyResult, PacketBuffer> encrypt(@NonNull PacketBuffer data);

    @NonNull
    Pair<BaseService.CopyResult, PacketBuffer> decrypt(@NonNull PacketBuffer data);

    boolean isExpired();

    /**
     * Number of packets that can still be sealed.
     */
    long getRemaining();

    void dispose();
}
