package app.util;

import androidx.annotation.Nullable;

/**
 * Hexadecimal text of a byte array, two digits a byte.
 */
public final class HexCodec {

    private static final char[] UPPER_DIGITS = "0123456789ABCDEF".toCharArray();
    private static final char[] LOWER_DIGITS = "0123456789abcdef".toCharArray();

    private HexCodec() {
    }

    /**
     * Returns null for null data; lowerCase false gives upper-case digits.
     */
    @Nullable
    public static String encode(@Nullable byte[] data, boolean lowerCase) {

        if (data == null) {
            return null;
        }

        final char[] digits = lowerCase ? LOWER_DIGITS : UPPER_DIGITS;
        final char[] result = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            result[2 * i] = digits[(data[i] >> 4) & 0x0F];
            result[2 * i + 1] = digits[data[i] & 0x0F];
        }
        return new String(result);
    }
}
