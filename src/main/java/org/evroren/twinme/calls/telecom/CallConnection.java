/*
 * Relays Android Telecom framework callbacks for a single call to a listener, tagging each event
 * with the call's UUID. Hold, unhold and the incoming-call UI event first update the connection's
 * own state, then notify the listener. The other callbacks pass straight through without touching
 * state. Equality and hashing rest only on the UUID.
 */
package org.evroren.twinme.calls.telecom;

import android.telecom.CallAudioState;
import android.telecom.Connection;

import androidx.annotation.NonNull;

import java.util.Objects;

import java.util.UUID;

/**
 * Represents an ongoing call.
 */
public class CallConnection extends Connection {

    /**
     * Sent with every listener callback except audioStateChanged, and the sole basis of equals and
     * hashCode.
     */
    @NonNull
    final UUID callId;
    @NonNull
    private final CallConnectionListener listener;

    public interface CallConnectionListener {

        void answer(@NonNull UUID callId);

        void disconnect(@NonNull UUID callId);

        void hold(@NonNull UUID callId);

        void showIncomingCall(@NonNull UUID callId);

        /**
         * Receives neither the call id nor the new CallAudioState.
         */
        void audioStateChanged();

        void reject(@NonNull UUID callId);

        void setMuted(@NonNull UUID callId, boolean isMuted);

        void unhold(@NonNull UUID callId);
    }

    public CallConnection(@NonNull UUID callId, @NonNull CallConnectionListener listener) {

        this.callId = callId;
        this.listener = listener;
    }

    @Override
    public boolean equals(Object o) {

        // The exact-class check means an instance of a subclass never equals a plain
        // CallConnection, even with the same id.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CallConnection other = (CallConnection) o;
        return Objects.equals(callId, other.callId);
    }

    @Override
    public int hashCode() {

        return Objects.hashCode(callId);
    }

    @Override
    public void onAnswer() {

        listener.answer(callId);
    }

    @Override
    public void onCallAudioStateChanged(CallAudioState state) {

        listener.audioStateChanged();
    }

    @Override
    public void onDisconnect() {

        listener.disconnect(callId);
    }

    @Override
    public void onHold() {

        // The state is set to held before the listener runs, so the listener already sees the
        // connection on hold.
        setOnHold();
        listener.hold(callId);
    }

    @Override
    public void onMuteStateChanged(boolean isMuted) {

        listener.setMuted(callId, isMuted);
    }

    @Override
    public void onReject() {

        listener.reject(callId);
    }

    @Override
    public void onShowIncomingCallUi() {

        // The connection is marked ringing before the listener shows its incoming-call UI.
        setRinging();
        listener.showIncomingCall(callId);
    }

    @Override
    public void onSilence() {
        // Don't provide any special interaction for this event.
    }

    @Override
    public void onUnhold() {

        // The connection becomes active again before the listener is told of the unhold.
        setActive();
        listener.unhold(callId);
    }
}
