/*
 * Converts between Java strings and UTF-8 bytes through one shared Charset; a null string maps to
 * a null array.
 */
package app.util;

import java.nio.charset.Charset;

public abstract class Utf8Strings {
    public static final Charset UTF8 = Charset.forName("UTF-8");

    public static String toUtf8String(byte[] bytes, int length) {
        return new String(bytes, 0, length, UTF8);
    }

    public static byte[] toUtf8Bytes(String text) {
        return text == null ? null : text.getBytes(UTF8);
    }
}
