/*
 * Wraps a native AEAD cipher context that is held as a long handle. The static create asks native
 * code for a new instance, which native code builds through the handle constructor. Each public
 * operation checks that the handle is nonzero, then forwards it with its arguments to CryptoNative
 * and returns the int result; the negative constants name the failure codes. A key is bound either
 * from a local private key plus a peer public key and a signature, or from a raw secret.
 * Encryption and decryption take a sequence id with each call.
 */
package org.evroren.evroren.crypto;

import org.webrtc.CalledByNative;

/**
 * Java binding to the native AEAD implementation.
 */
public class CryptoBox {
    public static final int NONCE_LENGTH = 12;
    public static final int KEY_LENGTH = 32;

    /**
     * Negative return codes from the native calls, so a caller can tell failure from a
     * non-negative result by its sign.
     */
    public static final int BAD_PARAM = -1;
    public static final int TOO_SMALL = -2;
    public static final int BAD_ALLOC = -3;
    public static final int BAD_EC_KEY = -4;
    public static final int SIGN_ERROR = -5;
    public static final int BAD_SIGNATURE = -6;
    public static final int AEAD_FAIL = -7;
    public static final int NONCE_ERROR = -8;

    /**
     * Only the ordinal crosses to native code, so AES_GCM is sent as 0 and CHACHA20_POLY1305 as 1;
     * reordering the constants changes which cipher is requested.
     */
    public enum CipherType {
        AES_GCM,
        CHACHA20_POLY1305
    };

    /**
     * Zero means disposed; dispose sets it to zero and checkCryptoExists rejects that value.
     */
    private long nativeCrypto;

    private static CryptoBox nativeCreate(int cipher) {

        return CryptoNative.create(cipher);
    }

    private static void nativeDispose(long nativeCrypto) {

        CryptoNative.dispose(nativeCrypto);
    }

    private static int nativeBind(long nativeCrypto, boolean signInit, long localPrivateKey, long peerPublicKey, byte[] validateSignature) {

        return CryptoNative.bind(nativeCrypto, signInit, localPrivateKey, peerPublicKey, validateSignature);
    }

    private static int nativeBindSecret(long nativeCrypto, byte[] secret) {

        return CryptoNative.bindSecret(nativeCrypto, secret);
    }

    private static int nativeUnbind(long nativeCrypto) {

        return CryptoNative.unbind(nativeCrypto);
    }

    private static int nativeDecryptAEAD(long nativeCrypto, long sequence, byte[] cipher, int cipherOffset, byte[] clear) {

        return CryptoNative.decrypt(nativeCrypto, sequence, cipher, cipherOffset, clear);
    }

    private static int nativeEncryptAEAD(long nativeCrypto, long sequence, byte[] clear, int clearOffset, byte[] cipher, byte[] nonce) {

        return CryptoNative.encrypt(nativeCrypto, sequence, clear, clearOffset, cipher, nonce);
    }

    @CalledByNative
    public CryptoBox(long nativeCrypto) {

        this.nativeCrypto = nativeCrypto;
    }

    /**
     * Guards every public operation so a disposed box fails in Java with IllegalStateException
     * instead of passing handle 0 to native code.
     */
    private void checkCryptoExists() {

        if (this.nativeCrypto == 0) {

            throw new IllegalStateException("CryptoBox has been disposed.");
        }
    }

    public static CryptoBox create(CipherType cipherType) {

        return nativeCreate(cipherType.ordinal());
    }

    public void dispose() {

        long crypto = this.nativeCrypto;
        if (crypto != 0) {

            // The field is cleared before the native release, so a second dispose finds zero and
            // releases nothing twice.
            this.nativeCrypto = 0;
            nativeDispose(crypto);
        }
    }

    public int bind(boolean flags, CryptoKey localPrivateKey, CryptoKey peerPublicKey, byte[] signature) {

        checkCryptoExists();
        // Both keys are checked as well, because their internal handles are passed straight to
        // native code.
        localPrivateKey.checkCryptoExists();
        peerPublicKey.checkCryptoExists();

        return nativeBind(this.nativeCrypto, flags, localPrivateKey.internalCrypto(), peerPublicKey.internalCrypto(), signature);
    }

    public int bind(byte[] secret) {

        checkCryptoExists();

        return nativeBindSecret(this.nativeCrypto, secret);
    }

    public int unbind() {

        checkCryptoExists();

        return nativeUnbind(this.nativeCrypto);
    }

    /**
     * The cipherLen argument is passed to the native side in its cipherOffset slot.
     */
    public int decryptAEAD(long sequenceId, byte[] cipherData, int cipherLen, byte[] clearData) {

        checkCryptoExists();

        return nativeDecryptAEAD(this.nativeCrypto, sequenceId, cipherData, cipherLen, clearData);
    }

    public int encryptAEAD(long sequenceId, byte[] clearData, int clearLen, byte[] cipherData, byte[] nonce) {

        checkCryptoExists();

        return nativeEncryptAEAD(this.nativeCrypto, sequenceId, clearData, clearLen, cipherData, nonce);
    }
}
