package app.util;

import androidx.annotation.Nullable;

/**
 * Bytes written as hexadecimal digits, two a byte.
 */
public abstract class HexCodec {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Null for null data; upperCase gives the digits A to F in capitals.
     */
    @Nullable
    public static String encode(@Nullable byte[] data, boolean upperCase) {

        if (data == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte value : data) {
            hex.append(DIGITS[(value >> 4) & 0x0F]).append(DIGITS[value & 0x0F]);
        }
        return upperCase ? hex.toString().toUpperCase() : hex.toString();
    }
}
