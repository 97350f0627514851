package core;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * An incoming peer connection: the peer's twincode, and whether it is the peer that the called
 * twincode is paired with.
 */
public class CallRecord {

    @NonNull
    public final UUID peerTwincodeId;
    public final boolean authorized;

    public CallRecord(@NonNull UUID peerTwincodeId, boolean authorized) {

        this.peerTwincodeId = peerTwincodeId;
        this.authorized = authorized;
    }
}
