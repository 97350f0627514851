package org.evroren.evroren;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Key derivations of the library.
 */
public class CryptoService {

    /**
     * The key of an account migration's session, which also addresses it: the peer's twincode,
     * then mine after a dot. The peer checks mine against the twincode it is paired with.
     */
    @NonNull
    public String deriveAccountKey(@NonNull UUID peerTwincodeId, @NonNull UUID twincodeId) {

        return peerTwincodeId + "." + twincodeId;
    }
}
