/*
 * Encodes entry names as UTF-8 or Latin-1 bytes, packs Java timestamps into the DOS date-time form
 * that ZIP uses, and checks strings for blankness.
 */
package zip;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.Calendar;

/**
 * ZIP Format Utilities
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class ZipUtils {
    public static byte[] encode(char[] s, boolean useUtf8ForNames) {
        if (useUtf8ForNames) {
            return encodeUtf8(s);
        } else {
            return encodeLatin1(s);
        }
    }

    // Keeps only the low 8 bits of each char, so U+00E9 becomes 0xE9, while characters above
    // U+00FF lose their high byte.
    private static byte[] encodeLatin1(char[] s) {
        byte[] latin1 = new byte[s.length];
        for (int i = 0; i < s.length; i++) {
            latin1[i] = (byte) (s[i]);
        }
        return latin1;
    }

    private static byte[] encodeUtf8(char[] s) {
        try {
            // Return most exact charset as possible
            CharBuffer in = CharBuffer.wrap(s);
            ByteBuffer out = Constants.UTF_8.encode(in);
            // Copies only up to the limit, because the encoded buffer can have spare capacity
            // beyond the bytes actually written.
            byte[] raw = new byte[out.limit()];
            out.get(raw);
            return raw;
        } catch (Exception e) {
            // Return ANSI/Latin-1 as last resorts
            return encodeLatin1(s);
        }
    }

    private static long toDosDate(long currentTimeMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(currentTimeMillis);

        int year = c.get(Calendar.YEAR);
        if (year < 1980) {
            return 2162688L; // 1980-1-1 0:0:0
        }

        // Packs year minus 1980 from bit 25, the month from bit 21 (Calendar months start at 0,
        // hence the +1), the day from bit 16, the hour from bit 11, the minute from bit 5, and the
        // seconds halved in the low bits, so an odd second rounds down.
        return (year - 1980) << 25 | (c.get(Calendar.MONTH) + 1) << 21 |
                c.get(Calendar.DATE) << 16 |
                c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 |
                c.get(Calendar.SECOND) >> 1;
    }

    public static long toDosTime(long time) {
        if (time < 0) {
            return 2162688L; // 1980-1-1 0:0:0
        }

        long dosTime = toDosDate(time);
        // Adds time % 2000, shifted into the upper 32 bits, above the packed value; for example,
        // time 3500 adds 1500 << 32. The 1980 floor value gets nothing added.
        return (dosTime != 2162688L) ?
                dosTime + (((time % 2000) << 32)) : 2162688L;
    }

    public static boolean hasText(String content) {
        return content != null && content.trim().length() > 0;
    }

    // Whitespace-only strings count as blank here and as having no text for hasText.
    public static boolean isBlank(String content) {
        return content == null || content.trim().length() == 0;
    }

}
