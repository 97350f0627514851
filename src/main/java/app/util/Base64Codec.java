/*
 * Turns a byte range into Base64 text and back with java.util.Base64, picking the standard or the
 * URL alphabet from the URL_SAFE bit of options. encode can wrap its output into lines, and decode
 * strips all whitespace first so that wrapped text reads back.
 */
package app.util;

import androidx.annotation.Nullable;

import java.util.Base64;

/**
 * Base64 encoding and decoding with option bits: URL_SAFE selects the "-_" alphabet and
 * DO_BREAK_LINES breaks the encoded text every 76 characters.
 */
public final class Base64Codec {

    /**
     * Options are bit flags combined with |, as in URL_SAFE | DO_BREAK_LINES = 24, and decode
     * looks only at URL_SAFE.
     */
    public static final int NO_OPTIONS = 0;
    public static final int DO_BREAK_LINES = 8;
    public static final int URL_SAFE = 16;

    private Base64Codec() {
    }

    /**
     * Returns null for a null or malformed value. Line breaks and other whitespace are skipped.
     */
    @Nullable
    public static byte[] decode(@Nullable String value, int options) {

        if (value == null) {
            return null;
        }

        final String text = value.replaceAll("\\s", "");
        try {
            if ((options & URL_SAFE) != 0) {
                return Base64.getUrlDecoder().decode(text);
            }
            return Base64.getDecoder().decode(text);

        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    public static String encode(byte[] data, int offset, int length, int options) {

        // Only the requested range is copied, so an offset or length outside data makes
        // System.arraycopy throw.
        final byte[] source = new byte[length];
        System.arraycopy(data, offset, source, 0, length);

        String result;
        if ((options & URL_SAFE) != 0) {
            result = Base64.getUrlEncoder().encodeToString(source);
        } else {
            result = Base64.getEncoder().encodeToString(source);
        }
        // Padded output of up to 76 characters stays on one line, while 60 bytes give 80
        // characters, split as 76, a newline and then 4.
        if ((options & DO_BREAK_LINES) != 0 && result.length() > 76) {
            final StringBuilder lines = new StringBuilder();
            for (int i = 0; i < result.length(); i += 76) {
                if (i > 0) {
                    lines.append('\n');
                }
                lines.append(result, i, Math.min(result.length(), i + 76));
            }
            result = lines.toString();
        }
        return result;
    }
}
