/*
 * Bundles an imported private and public key with local, peer and session UUIDs. The constructor
 * imports both keys only when their type codes map to the same key type and both byte arrays are
 * non-null. Otherwise both keys stay null, and the getters then return null. dispose releases
 * whichever keys were imported.
 */
package org.evroren.evroren.crypto;

import java.util.UUID;

/**
 * Holds an imported private/public key pair together with its associated identifiers.
 */
class CryptoKeyPair {
    private final CryptoKey privateKey;
    private final CryptoKey publicKey;
    private final UUID localId;
    private final UUID peerId;
    private final UUID sessionId;

    CryptoKeyPair(int privateType, byte[] privateKeyData, int publicType, byte[] publicKeyData, UUID localId, UUID peerId, UUID sessionId) {

        // Keys are only imported when both types match and both key data are present.
        final CryptoKey.KeyType type = CryptoKeyFactory.getKeyType(privateType, false);
        if (type == CryptoKeyFactory.getKeyType(publicType, false) && privateKeyData != null && publicKeyData != null) {
            this.privateKey = CryptoKey.importPrivateKey(type, privateKeyData, false);
            this.publicKey = CryptoKey.importPublicKey(type, publicKeyData, false);

        } else {
            // Callers of getPrivateKey and getPublicKey must expect null in this case, since no
            // exception is raised for a mismatched or missing key.
            this.privateKey = null;
            this.publicKey = null;
        }

        this.localId = localId;
        this.peerId = peerId;
        this.sessionId = sessionId;
    }

    /**
     * Releases only the keys that were imported; the fields are not cleared, so the getters still
     * return the disposed keys afterwards.
     */
    public void dispose() {
        if (this.privateKey != null) {

            this.privateKey.dispose();
        }
        if (this.publicKey != null) {

            this.publicKey.dispose();
        }
    }

    UUID getPeerId() {

        return this.peerId;
    }

    CryptoKey getPrivateKey() {

        return this.privateKey;
    }

    CryptoKey getPublicKey() {

        return this.publicKey;
    }

    UUID getSessionId() {

        return sessionId;
    }

    UUID getLocalId() {

        return localId;
    }
}
