/*
 * Groups stateless static helpers for UUID parsing and compact base64 encoding, hex formatting of
 * byte arrays and longs, file copying and deletion, storage and directory size queries, string
 * escaping, and host and thread checks. The only shared state is the uppercase HEX_DIGITS table,
 * which the hex formatters read. A file copy goes through copyFile or copyUriToFile, which create
 * the target's parent folders and open the streams. Those methods then call copyStream, which
 * moves the bytes and closes both streams, and they map the outcome to a BaseService.CopyResult.
 * Base64 work and toHex are handed to Base64Codec and HexCodec.
 */
package app.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Looper;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.UUID;

import org.evroren.evroren.BaseService;

/**
 * Utilities for files, UUIDs, hexadecimal and base64 encoding, escaping and host checks.
 */
public abstract class AppUtils {
    /**
     * Hexadecimal digits.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Accepts either the 36-character canonical form or the compact base64 form. Returns null for
     * null input, for a decode that does not give exactly 16 bytes, or for any exception.
     */
    @Nullable
    public static UUID parseUuid(@Nullable String strUUID) {
        if (strUUID == null) {
            return null;
        }

        try {
            if (strUUID.length() == 36) { // Standard UUID string
                return UUID.fromString(strUUID);
            } else { // 16 bytes encoded in base64 without padding
                // A 22-character compact id plus the two restored padding characters makes 24
                // base64 characters, which decode to 16 bytes.
                byte[] bytes = Base64Codec.decode(strUUID + "==", 16);
                if (bytes.length != 16) {
                    return null;
                }

                // Packs bytes 0 to 7 big-endian into the high long and bytes 8 to 15 into the low
                // long, matching the byte order encodeUuidBase64 writes. Masking with 0xFF stops
                // negative bytes from sign-extending over earlier bits.
                long mostSig = 0;
                for (int i = 0; i < 8; i++) {
                    mostSig = (mostSig << 8) | (bytes[i] & 0xFF);
                }
                long leastSig = 0;
                for (int i = 8; i < 16; i++) {
                    leastSig = (leastSig << 8) | (bytes[i] & 0xFF);
                }
                return new UUID(mostSig, leastSig);
            }
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Unlike parseUuid, this accepts only text that UUID.fromString parses, and malformed input
     * gives null instead of an exception.
     */
    @Nullable
    public static UUID parseUuidStrict(@Nullable String strUUID) {
        try {
            return strUUID != null ? UUID.fromString(strUUID) : null;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Writes two uppercase hex digits per byte and a space before every even index after the
     * first, so bytes pair into four-digit groups: {1,2,3,4,5} gives "0102 0304 05".
     */
    @Nullable
    public static String toHexGrouped(@Nullable byte[] data) {
        if (data == null) {
            return null;
        }

        // Two chars per byte plus one space per pair boundary: 5 bytes need 10 + 4/2 = 12 chars.
        // An empty array gives 0 + (-1)/2 = 0, because Java division truncates toward zero, so the
        // result is an empty string.
        char[] output = new char[data.length * 2 + (data.length - 1) / 2];
        for (int i = 0, index = 0; i < data.length; i++) {
            int v = data[i] & 0xFF;

            if (i > 0 && i % 2 == 0) {
                output[index++] = ' ';
            }
            output[index++] = HEX_DIGITS[v >>> 4];
            output[index++] = HEX_DIGITS[v & 0x0F];
        }
        return new String(output);
    }

    @Nullable
    public static String toHexPrefix(@Nullable byte[] data, int count) {
        if (data == null) {
            return null;
        }

        // Clamps count to the array length, so a larger count formats the whole array without
        // overrunning it.
        int length = Math.min(count, data.length);
        char[] output = new char[length * 2];
        for (int i = 0; i < length; i++) {
            int v = data[i] & 0xFF;

            output[2 * i] = HEX_DIGITS[v >>> 4];
            output[2 * i + 1] = HEX_DIGITS[v & 0x0F];
        }
        return new String(output);
    }

    /**
     * Removes only top-level regular files with the four listed suffixes, and subdirectories are
     * not searched. A path that is not a listable directory makes listFiles return null, so
     * nothing happens.
     */
    public static void deleteMediaFiles(@NonNull File filesDir) {

        File[] files = filesDir.listFiles((dir, name) -> name.endsWith(".jpg") || name.endsWith(".tmp") || name.endsWith(".m4a") ||
                name.endsWith(".mp4"));
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    deleteFile("Utils", file);
                }
            }
        }
    }

    /**
     * A false from copyStream or an unexpected exception reports NO_STORAGE_SPACE. An input or
     * output that cannot be opened reports FILE_NOT_FOUND, and a SecurityException reports
     * NO_PERMISSION.
     */
    public static BaseService.CopyResult copyFile(@NonNull File input, @NonNull File output) {

        File parent = output.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // copyStream has already closed both streams by the time these resources close, and a
        // second close on a file stream does nothing.
        try (InputStream in = new FileInputStream(input); FileOutputStream out = new FileOutputStream(output)) {
            return copyStream(in, out) ? BaseService.CopyResult.SUCCESS : BaseService.CopyResult.NO_STORAGE_SPACE;
        } catch (FileNotFoundException exception) {
            return BaseService.CopyResult.FILE_NOT_FOUND;
        } catch (SecurityException exception) {
            return BaseService.CopyResult.NO_PERMISSION;
        } catch (Exception exception) {
            return BaseService.CopyResult.NO_STORAGE_SPACE;
        }
    }

    /**
     * Copies all of input into os starting at file offset 0 and closes both streams in every case,
     * so callers must not reuse them. Returns true on completion and false on any exception.
     */
    public static boolean copyStream(InputStream input, FileOutputStream os)  {

        ReadableByteChannel channel = null;
        FileChannel fileChannel = null;
        try {
            channel = Channels.newChannel(input);
            fileChannel = os.getChannel();
            long position = 0;
            while (true) {
                // Each call moves at most 256 KiB at the current offset, and a return of 0 is
                // taken as the end of input. A 600 KiB source takes calls returning 256, 256 and
                // 88 KiB, then a final 0.
                long count = fileChannel.transferFrom(channel, position, 256 * 1024);
                if (count == 0) {
                    break;
                }

                position += count;
            }
            return true;
        } catch (Exception exception) {
            // The copy failed: report it with false.
        } finally {
            // The input and the output are closed in separate try blocks, so a failure while
            // closing the input still lets the output be closed.
            try {
                input.close();
                if (channel != null) {
                    channel.close();
                }
            } catch (Exception exception) {
                // Ignore this
            }
            try {
                os.close();
                if (fileChannel != null) {
                    fileChannel.close();
                }
            } catch (Exception exception) {
                // Ignore this
            }
        }
        return false;
    }

    @NonNull
    public static BaseService.CopyResult copyUriToFile(@NonNull ContentResolver resolver, @Nullable Uri source, @NonNull File target) {

        File parent = target.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        // copyStream() closes the output stream.
        try (InputStream in = resolver.openInputStream(source)) {
            // The FileOutputStream is opened inside the try, so a target that cannot be opened
            // raises FileNotFoundException and reports FILE_NOT_FOUND, just like an unreadable
            // source.
            return copyStream(in, new FileOutputStream(target)) ? BaseService.CopyResult.SUCCESS : BaseService.CopyResult.NO_STORAGE_SPACE;
        } catch (FileNotFoundException exception) {
            return BaseService.CopyResult.FILE_NOT_FOUND;
        } catch (SecurityException exception) {
            return BaseService.CopyResult.NO_PERMISSION;
        } catch (Exception exception) {
            return BaseService.CopyResult.NO_STORAGE_SPACE;
        }
    }

    @Nullable
    public static byte[] decodeBase64(@Nullable String value) {

        return Base64Codec.decode(value, 0);
    }

    /**
     * Same as decodeBase64 except that it passes 16 to Base64Codec, the same value parseUuid uses
     * for compact ids.
     */
    @Nullable
    public static byte[] decodeBase64Url(@Nullable String value) {

        return Base64Codec.decode(value, 16);
    }

    /**
     * Deletes the children depth first and the folder last, because a non-empty directory cannot
     * be deleted. Returns false without deleting rootDir if any child fails, and a plain file is
     * simply deleted.
     */
    public static boolean deleteRecursively(@NonNull File rootDir) {

        if (rootDir.isDirectory()) {
            File[] children = rootDir.listFiles();
            if (children != null) {
                boolean success = true;
                for (File child : children) {
                    if (child.isDirectory()) {
                        // Once success is false, the && skips the remaining subdirectories,
                        // although plain files after that point are still deleted.
                        success = success && deleteRecursively(child);
                    } else if (!child.delete()) {
                        success = false;
                    }
                }
                if (!success) {
                    return false;
                }
            }
        }
        return rootDir.delete();
    }

    /**
     * Deletes the file if it exists and ignores the result of delete.
     */
    public static void deleteFile(String tag, @NonNull File file) {

        if (file.exists()) {
            file.delete();
        }
    }

    @Nullable
    public static String toHex(@Nullable byte[] data) {

        return HexCodec.encode(data, false);
    }

    /**
     * Equality that tolerates null: two nulls or the same reference are equal, a null a equals
     * only a null b, and otherwise a.equals(b) decides.
     */
    public static boolean objectsEqual(@Nullable Object a, @Nullable Object b) {

        if (a == b) {
            return true;
        } else if (a == null) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    @Nullable
    public static String escapeAmpersand(@Nullable String text) {
        // Only & changes, so "a&b" becomes "a&amp;b", and null passes through unchanged.
        return text != null ? text.replace("&", "&amp;") : null;
    }

    /**
     * Escape the special characters for URI and also replace ':' character by "\3a".
     *
     * @param uri the URI value to escape.
     * @return the escaped URI.
     */
    @Nullable
    public static String escapeSpecialChars(@Nullable String uri) {
        if (uri == null) {
            return null;
        }

        // Each escape turns one char into three, so the 8 spare chars fit four escapes before the
        // builder grows.
        StringBuilder escaped = new StringBuilder(uri.length() + 8);
        for (int i = 0, length = uri.length(); i < length; ) {
            char c = uri.charAt(i);
            // Each listed char becomes a backslash plus its two-digit lowercase hex code, so "a
            // b:c" becomes "a\20b\3ac".
            switch (c) {
                case '\\':
                    escaped.append("\\5c");
                    break;

                case ' ':
                    escaped.append("\\20");
                    break;

                case '/':
                    escaped.append("\\2f");
                    break;

                case '<':
                    escaped.append("\\3c");
                    break;

                case '>':
                    escaped.append("\\3e");
                    break;

                case ':':
                    escaped.append("\\3a");
                    break;

                case '@':
                    escaped.append("\\40");
                    break;

                case '"':
                    escaped.append("\\22");
                    break;

                case '\'':
                    escaped.append("\\27");
                    break;

                case '&':
                    escaped.append("\\26");
                    break;

                default:
                    // Other whitespace, such as tab or newline, becomes the same \20 as a space.
                    if (Character.isWhitespace(c)) {
                        escaped.append("\\20");
                    } else {
                        escaped.append(c);
                    }
                    break;
            }
            i++;
        }
        return escaped.toString();
    }

    public static long getAvailableBytes(@NonNull File dir) {

        // StatFs reports on the file system that holds dir, and the byte count is block size times
        // block count, computed in long.
        final StatFs stats = new StatFs(dir.getPath());
        return stats.getBlockSizeLong() * stats.getAvailableBlocksLong();
    }

    public static long getTotalBytes(@NonNull File dir) {

        final StatFs stats = new StatFs(dir.getPath());
        return stats.getBlockSizeLong() * stats.getBlockCountLong();
    }

    /**
     * Sums file lengths recursively, and directory entries add nothing themselves. A path that
     * cannot be listed, because it is not a directory or cannot be read, counts as 0.
     */
    public static long getDirectorySize(@NonNull File directory) {

        long size = 0;
        File[] files = directory.listFiles();
        if (files == null) {
            return size;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                size += getDirectorySize(file);
            } else {
                size += file.length();
            }
        }

        return size;
    }

    public static boolean isMainThread() {

        // True only on the thread that owns the main Looper.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * getByName may perform a blocking name lookup. An unknown host or any other exception gives
     * false, and a literal IP string is accepted without a lookup.
     */
    public static boolean isHostResolvable(@Nullable String host) {
        if (host == null) {
            return false;
        }

        try {
            InetAddress.getByName(host);
            return true;

        } catch (Exception exception) {
            return false;
        }
    }

    @NonNull
    public static String formatIpv4(long ipv4) {

        return ((ipv4 >> 24) & 0x0ff) + "." + ((ipv4 >> 16) & 0x0ff) + "." + ((ipv4 >> 8) & 0x0ff) + "." + (ipv4 & 0x0ff);
    }

    /**
     * Gives 16 colon-separated byte pairs, eight from hiLong and then eight from loLong.
     */
    @NonNull
    public static String formatLongPair(long hiLong, long loLong) {

        return formatHexLong(hiLong) + ":" + formatHexLong(loLong);
    }

    /**
     * Prints the long as eight uppercase two-digit bytes, most significant first, so
     * 0x0123456789ABCDEFL gives "01:23:45:67:89:AB:CD:EF".
     */
    @NonNull
    public static String formatHexLong(long value) {

        StringBuilder result = new StringBuilder();
        for (int j = 0; j < 8; j++) {
            if (j > 0) {
                result.append(":");
            }
            // The arithmetic shift by 60 copies the sign bit, so & 0xF keeps only the top nibble.
            // The << 4 on the next step first brings the second nibble to the top.
            int v = (int)(value >> 60) & 0xF;
            result.append(HEX_DIGITS[v]);
            v = (int)(value << 4 >> 60) & 0xF;
            result.append(HEX_DIGITS[v]);
            // Shifting left by 8 moves the next byte into the top position for the next round.
            value = value << 8;
        }

        return result.toString();
    }

    @NonNull
    public static String shortUuid(@Nullable UUID id) {
        // Takes the first 6 characters of the canonical form, so an id starting "123e4567-" gives
        // "123e45". A null id gives the text "null".
        return id == null ? "null" : id.toString().substring(0, 6);
    }

    /**
     * Encode the UUID in 22 base64 characters.
     *
     * @param uuid the UUID to encode.
     * @return the 22 character string.
     */
    @NonNull
    public static String encodeUuidBase64(@NonNull UUID uuid) {

        // The bytes are laid out big-endian, matching parseUuid, which packs bytes 0 to 7 into the
        // high long.
        byte[] tmp = new byte[16];

        // Save the UUID 128-bit (16 bytes) in an array in 'big-endian' order.
        long highSignificantBits = uuid.getMostSignificantBits();
        tmp[7] = (byte) (highSignificantBits & 0xFF);
        tmp[6] = (byte) ((highSignificantBits >> 8) & 0xFF);
        tmp[5] = (byte) ((highSignificantBits >> 16) & 0xFF);
        tmp[4] = (byte) ((highSignificantBits >> 24) & 0xFF);
        tmp[3] = (byte) ((highSignificantBits >> 32) & 0xFF);
        tmp[2] = (byte) ((highSignificantBits >> 40) & 0xFF);
        tmp[1] = (byte) ((highSignificantBits >> 48) & 0xFF);
        tmp[0] = (byte) ((highSignificantBits >> 56) & 0xFF);
        long lowSignificantBits = uuid.getLeastSignificantBits();
        tmp[15] = (byte) (lowSignificantBits & 0xFF);
        tmp[14] = (byte) ((lowSignificantBits >> 8) & 0xFF);
        tmp[13] = (byte) ((lowSignificantBits >> 16) & 0xFF);
        tmp[12] = (byte) ((lowSignificantBits >> 24) & 0xFF);
        tmp[11] = (byte) ((lowSignificantBits >> 32) & 0xFF);
        tmp[10] = (byte) ((lowSignificantBits >> 40) & 0xFF);
        tmp[9] = (byte) ((lowSignificantBits >> 48) & 0xFF);
        tmp[8] = (byte) ((lowSignificantBits >> 56) & 0xFF);

        // 16 bytes give 22 significant base64 characters; anything after them is dropped.
        String oid = Base64Codec.encode(tmp, 0, tmp.length, 24);
        // parseUuid appends "==" to any input that is not 36 characters long before decoding it.
        return oid.substring(0, 22);
    }
}
