package org.evroren.evroren.crypto;

import android.util.Base64;

/**
 * Java binding to a key held by the native crypto library.
 */
public class CryptoKey {

    public enum KeyType {
        ECDSA
    }

    private long nativeKey;

    private CryptoKey(long nativeKey) {

        this.nativeKey = nativeKey;
    }

    /**
     * Private keys are PKCS#8 and public keys X.509, in Base64 text when base64 is set. Returns
     * null when the data is no key of that type.
     */
    public static CryptoKey importPrivateKey(KeyType type, byte[] data, boolean base64) {

        return importKey(type, data, base64, true);
    }

    public static CryptoKey importPublicKey(KeyType type, byte[] data, boolean base64) {

        return importKey(type, data, base64, false);
    }

    private static CryptoKey importKey(KeyType type, byte[] data, boolean base64, boolean isPrivate) {

        long key = CryptoNative.importKey(type, base64 ? Base64.decode(data, Base64.DEFAULT) : data, isPrivate);
        return key == 0 ? null : new CryptoKey(key);
    }

    void checkCryptoExists() {

        if (this.nativeKey == 0) {

            throw new IllegalStateException("CryptoKey has been disposed.");
        }
    }

    long internalCrypto() {

        return this.nativeKey;
    }

    public void dispose() {

        long key = this.nativeKey;
        if (key != 0) {

            this.nativeKey = 0;
            CryptoNative.dispose(key);
        }
    }
}
