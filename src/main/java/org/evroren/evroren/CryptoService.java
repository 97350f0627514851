package org.evroren.evroren;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Key derivations of the library.
 */
public class CryptoService {

    /**
     * Both devices of an account migration derive the same key from the migration key and the
     * peer's twincode: HMAC-SHA256 keyed by the migration key, in Base64.
     */
    @NonNull
    public String deriveAccountKey(@NonNull UUID migrationKey, @NonNull UUID peerId) {

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(toBytes(migrationKey), "HmacSHA256"));
            return Base64.encodeToString(mac.doFinal(toBytes(peerId)), Base64.NO_WRAP);
        } catch (GeneralSecurityException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static byte[] toBytes(@NonNull UUID uuid) {

        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }
}
