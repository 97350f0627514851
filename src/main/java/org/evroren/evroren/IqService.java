package org.evroren.evroren;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.UUID;

import app.util.BinaryPacketIQ;

/**
 * Carries the binary IQs of a conversation over the link to its peer.
 */
public interface IqService {

    enum IqType {
        IQ_SET_PUSH_OBJECT,
        IQ_SET_PUSH_TWINCODE,
        IQ_SET_PUSH_GEOLOCATION,
        IQ_SET_PUSH_TRANSIENT,
        IQ_SET_UPDATE_OBJECT,
        IQ_RESULT_PUSH_OBJECT,
        IQ_RESULT_PUSH_TWINCODE,
        IQ_RESULT_PUSH_GEOLOCATION,
        IQ_RESULT_UPDATE_OBJECT,
        IQ_RECEIVE_SET_COUNT,
        IQ_SET_PUSH_FILE,
        PROCESS_UPDATE_DESCRIPTOR_IQ
    }

    /**
     * Receives what arrives on the link.
     */
    interface IqListener {

        void onConnected(@NonNull UUID sessionId);

        void onReceive(@NonNull UUID sessionId, @NonNull ByteBuffer content, boolean compressed);

        void onError(@NonNull UUID sessionId, @NonNull String errorCode, boolean recoverable);
    }

    /**
     * Tells the peer that an IQ of the session was received.
     */
    void acknowledge(@NonNull UUID sessionId, @NonNull IqType iqType);

    void sendIq(@NonNull UUID userId, @NonNull IqType iqType, @NonNull BinaryPacketIQ packet);

    /**
     * Sends a legacy IQ, already encoded with its header.
     */
    void sendIqBytes(@NonNull UUID userId, @NonNull IqType iqType, @NonNull byte[] iq);
}
