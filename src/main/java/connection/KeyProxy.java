package connection;

import android.util.Base64;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A proxy that forwards only to the holder of its key.
 */
public class KeyProxy extends Proxy {

    @NonNull
    private final String key;

    public KeyProxy(@NonNull String address, int port, int alternatePort, @NonNull String key) {

        super(address, port, alternatePort);

        this.key = key;
    }

    @NonNull
    public String getKey() {

        return key;
    }

    /**
     * The key bound to the target host and port (HMAC-SHA256), as the proxy checks it.
     */
    @NonNull
    public static String encryptKey(@NonNull String key, int port, @NonNull String host) {

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] data = mac.doFinal((host + ":" + port).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE);

        } catch (GeneralSecurityException exception) {
            return key;
        }
    }
}
