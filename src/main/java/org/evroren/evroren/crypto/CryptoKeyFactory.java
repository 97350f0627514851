package org.evroren.evroren.crypto;

import androidx.annotation.Nullable;

/**
 * Maps the key type codes stored with the keys to key types.
 */
final class CryptoKeyFactory {

    /**
     * Code 1 is an ECDSA P-256 key; other codes are unknown and give null.
     */
    @Nullable
    static CryptoKey.KeyType getKeyType(int type, boolean signing) {

        return type == 1 ? CryptoKey.KeyType.ECDSA : null;
    }
}
