package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Base64;

/**
 * Base64 in the forms the application reads and writes: flags 0 for the standard alphabet, with
 * URL_SAFE for the URL alphabet and NO_PADDING to leave the '=' out.
 */
public abstract class Base64Codec {

    public static final int NO_PADDING = 8;
    public static final int URL_SAFE = 16;

    /**
     * Null for a null value or one that is not base64 in that alphabet.
     */
    @Nullable
    public static byte[] decode(@Nullable String value, int flags) {

        if (value == null) {
            return null;
        }
        try {
            return ((flags & URL_SAFE) != 0 ? Base64.getUrlDecoder() : Base64.getDecoder()).decode(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    @NonNull
    public static String encode(@NonNull byte[] data, int offset, int length, int flags) {

        Base64.Encoder encoder = (flags & URL_SAFE) != 0 ? Base64.getUrlEncoder() : Base64.getEncoder();
        if ((flags & NO_PADDING) != 0) {
            encoder = encoder.withoutPadding();
        }
        byte[] bytes = new byte[length];
        System.arraycopy(data, offset, bytes, 0, length);
        return encoder.encodeToString(bytes);
    }
}
