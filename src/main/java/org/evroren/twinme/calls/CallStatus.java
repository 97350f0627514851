/*
 * Lists the states of a call and groups them through static predicates. The predicates compare by
 * identity, so a null status makes every one of them false. Ringing states split into incoming and
 * outgoing, with the accepted states inside those groups, and isConnected joins the in-call and
 * on-hold states. TERMINATED and FALLBACK belong to neither the pending nor the connected group.
 */
package org.evroren.twinme.calls;

import androidx.annotation.Nullable;

/**
 * The state of a call, from ringing to terminated; also the mode a call is started in. The static
 * predicates accept null for "no call".
 */
public enum CallStatus {
    INCOMING_CALL,
    INCOMING_VIDEO_CALL,
    ACCEPTED_INCOMING_CALL,
    ACCEPTED_INCOMING_VIDEO_CALL,
    OUTGOING_CALL,
    OUTGOING_VIDEO_CALL,
    OUTGOING_VIDEO_BELL,
    ACCEPTED_OUTGOING_CALL,
    IN_CALL,
    IN_VIDEO_CALL,
    IN_VIDEO_BELL,
    ON_HOLD,
    PEER_ON_HOLD,
    TERMINATED,
    FALLBACK;

    /**
     * An instance method, so unlike the predicates it cannot take null; both video bell states
     * count as video.
     */
    public boolean isVideo() {

        switch (this) {
            case INCOMING_VIDEO_CALL:
            case ACCEPTED_INCOMING_VIDEO_CALL:
            case OUTGOING_VIDEO_CALL:
            case OUTGOING_VIDEO_BELL:
            case IN_VIDEO_CALL:
            case IN_VIDEO_BELL:
                return true;

            default:
                return false;
        }
    }

    /**
     * Talking with the peer: a video bell is not active yet.
     */
    public static boolean isActive(@Nullable CallStatus status) {

        return status == IN_CALL || status == IN_VIDEO_CALL;
    }

    public static boolean isIncoming(@Nullable CallStatus status) {

        return status == INCOMING_CALL || status == INCOMING_VIDEO_CALL
                || status == ACCEPTED_INCOMING_CALL || status == ACCEPTED_INCOMING_VIDEO_CALL;
    }

    /**
     * Used only by isPending; it includes the outgoing video bell and the accepted outgoing state.
     */
    private static boolean isOutgoing(@Nullable CallStatus status) {

        return status == OUTGOING_CALL || status == OUTGOING_VIDEO_CALL || status == OUTGOING_VIDEO_BELL
                || status == ACCEPTED_OUTGOING_CALL;
    }

    public static boolean isAccepted(@Nullable CallStatus status) {

        return status == ACCEPTED_INCOMING_CALL || status == ACCEPTED_INCOMING_VIDEO_CALL || status == ACCEPTED_OUTGOING_CALL;
    }

    public static boolean isInCall(@Nullable CallStatus status) {

        // Unlike isActive, this includes IN_VIDEO_BELL.
        return status == IN_CALL || status == IN_VIDEO_CALL || status == IN_VIDEO_BELL;
    }

    public static boolean isOnHold(@Nullable CallStatus status) {

        // Covers a hold from either side.
        return status == ON_HOLD || status == PEER_ON_HOLD;
    }

    public static boolean isConnected(@Nullable CallStatus status) {

        return isInCall(status) || isOnHold(status);
    }

    /**
     * Ringing or accepted but not connected yet.
     */
    public static boolean isPending(@Nullable CallStatus status) {

        // For example, ACCEPTED_OUTGOING_CALL is outgoing and therefore pending, while IN_CALL is
        // not.
        return isIncoming(status) || isOutgoing(status);
    }

    public static boolean isTerminated(@Nullable CallStatus status) {

        return status == TERMINATED;
    }
}
