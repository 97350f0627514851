/*
 * Stand-in for the native crypto library behind CryptoBox and CryptoKey (its JNI code is not
 * served): the same calls done in Java with javax.crypto and java.security. Handles are numbers
 * that map to the Java objects held here.
 */
package org.evroren.evroren.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class CryptoNative {

    private static final int TAG_LENGTH = 16;
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<>();

    /**
     * State of one CryptoBox: the cipher and the key bound to it (null when unbound).
     */
    private static final class Box {
        final CryptoBox.CipherType cipher;
        byte[] key;

        Box(CryptoBox.CipherType cipher) {
            this.cipher = cipher;
        }
    }

    private static long register(Object object) {
        long handle = nextHandle.getAndIncrement();
        handles.put(handle, object);
        return handle;
    }

    static CryptoBox create(int cipher) {
        return new CryptoBox(register(new Box(CryptoBox.CipherType.values()[cipher])));
    }

    static long importKey(CryptoKey.KeyType type, byte[] data, boolean isPrivate) {
        try {
            KeyFactory factory = KeyFactory.getInstance("EC");
            return register(isPrivate ? factory.generatePrivate(new PKCS8EncodedKeySpec(data))
                    : factory.generatePublic(new X509EncodedKeySpec(data)));
        } catch (GeneralSecurityException | IllegalArgumentException exception) {
            return 0;
        }
    }

    static void dispose(long handle) {
        handles.remove(handle);
    }

    /**
     * The key is the SHA-256 of the ECDH secret. A signature, when given, must be the peer's
     * SHA256withECDSA signature of that secret.
     */
    static int bind(long crypto, boolean signInit, long localPrivateKey, long peerPublicKey, byte[] validateSignature) {
        Object local = handles.get(localPrivateKey);
        Object peer = handles.get(peerPublicKey);
        if (!(local instanceof PrivateKey) || !(peer instanceof PublicKey)) {
            return CryptoBox.BAD_EC_KEY;
        }
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init((PrivateKey) local);
            agreement.doPhase((PublicKey) peer, true);
            byte[] secret = agreement.generateSecret();
            if (validateSignature != null) {
                Signature verifier = Signature.getInstance("SHA256withECDSA");
                verifier.initVerify((PublicKey) peer);
                verifier.update(secret);
                if (!verifier.verify(validateSignature)) {
                    return CryptoBox.BAD_SIGNATURE;
                }
            }
            return bindSecret(crypto, secret);
        } catch (GeneralSecurityException exception) {
            return CryptoBox.BAD_EC_KEY;
        }
    }

    static int bindSecret(long crypto, byte[] secret) {
        Object box = handles.get(crypto);
        if (!(box instanceof Box) || secret == null || secret.length == 0) {
            return CryptoBox.BAD_PARAM;
        }
        try {
            ((Box) box).key = secret.length == CryptoBox.KEY_LENGTH ? secret.clone()
                    : MessageDigest.getInstance("SHA-256").digest(secret);
            return 1;
        } catch (GeneralSecurityException exception) {
            return CryptoBox.BAD_ALLOC;
        }
    }

    static int unbind(long crypto) {
        Object box = handles.get(crypto);
        if (!(box instanceof Box)) {
            return CryptoBox.BAD_PARAM;
        }
        ((Box) box).key = null;
        return 1;
    }

    /**
     * Writes ad then the sealed clear text (with its tag) into out; returns the length written.
     */
    static int encrypt(long crypto, long sequence, byte[] clear, int clearLength, byte[] ad, byte[] out) {
        Object box = handles.get(crypto);
        if (!(box instanceof Box) || ((Box) box).key == null || clear == null || ad == null || out == null) {
            return CryptoBox.BAD_PARAM;
        }
        if (out.length < ad.length + clearLength + TAG_LENGTH) {
            return CryptoBox.TOO_SMALL;
        }
        try {
            Cipher cipher = cipher((Box) box, Cipher.ENCRYPT_MODE, sequence);
            cipher.updateAAD(ad);
            System.arraycopy(ad, 0, out, 0, ad.length);
            return ad.length + cipher.doFinal(clear, 0, clearLength, out, ad.length);
        } catch (GeneralSecurityException exception) {
            return CryptoBox.AEAD_FAIL;
        }
    }

    /**
     * The bytes before offset are the associated data, the rest is the sealed text.
     */
    static int decrypt(long crypto, long sequence, byte[] sealed, int offset, byte[] clear) {
        Object box = handles.get(crypto);
        if (!(box instanceof Box) || ((Box) box).key == null || sealed == null || clear == null
                || offset < 0 || sealed.length - offset < TAG_LENGTH) {
            return CryptoBox.BAD_PARAM;
        }
        if (clear.length < sealed.length - offset - TAG_LENGTH) {
            return CryptoBox.TOO_SMALL;
        }
        try {
            Cipher cipher = cipher((Box) box, Cipher.DECRYPT_MODE, sequence);
            cipher.updateAAD(Arrays.copyOfRange(sealed, 0, offset));
            return cipher.doFinal(sealed, offset, sealed.length - offset, clear, 0);
        } catch (AEADBadTagException exception) {
            return CryptoBox.AEAD_FAIL;
        } catch (GeneralSecurityException exception) {
            return CryptoBox.AEAD_FAIL;
        }
    }

    /**
     * The nonce is the sequence number, big endian, in the last 8 of its 12 bytes.
     */
    private static Cipher cipher(Box box, int mode, long sequence) throws GeneralSecurityException {
        byte[] nonce = ByteBuffer.allocate(CryptoBox.NONCE_LENGTH).putInt(0).putLong(sequence).array();
        if (box.cipher == CryptoBox.CipherType.AES_GCM) {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(box.key, "AES"), new GCMParameterSpec(TAG_LENGTH * 8, nonce));
            return cipher;
        }
        Cipher cipher = Cipher.getInstance("ChaCha20-Poly1305");
        cipher.init(mode, new SecretKeySpec(box.key, "ChaCha20"), new IvParameterSpec(nonce));
        return cipher;
    }
}
