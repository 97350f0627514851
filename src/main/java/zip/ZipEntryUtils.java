/*
 * Derives two ZIP entry header fields from ZipParameters: the version-made-by value and a
 * general-purpose entry flag.
 */
package zip;

import zipenums.CompressionMethod;
import zipenums.EncryptionMethod;
import zipheaders.EntryFlag;
import zipheaders.ZipVersion;
import zipmodel.ZipParameters;

@SuppressWarnings({"WeakerAccess"})
public abstract class ZipEntryUtils {

    // Byte 0 holds the specification version and byte 1 the host system, which is Windows only
    // when running on Windows outside Unix mode; reading the pair little-endian puts the host in
    // the high byte.
    public static int getVersionMadeBy(ZipParameters params, LittleEndianWriter leh) {
        byte[] verMadeByBuff = new byte[2];
        verMadeByBuff[0] = ZipVersion.SPECIFICATION_VERSION.getCode();
        verMadeByBuff[1] = ZipVersion.UNIX.getCode();

        if (Platform.isWindows() && !params.isUnixMode()) {
            verMadeByBuff[1] = ZipVersion.WINDOWS.getCode();
        }

        return leh.readShort(verMadeByBuff, 0);
    }

    public static EntryFlag getEntryFlag(ZipParameters parameters) {
        // Each later check overwrites the earlier ones, so exactly one flag is returned: AES
        // encryption takes precedence over ZIP64, and ZIP64 over deflate.
        EntryFlag flag = EntryFlag.DEFAULT;
        if (parameters.getCompressionMethod() == CompressionMethod.DEFLATE) {
            flag = EntryFlag.DEFLATE_COMPRESSED;
        }
        // Entries larger than 4 GB need the ZIP64 format
        if (parameters.getEntrySize() > 4294967295L) {
            flag = EntryFlag.ZIP_64_FORMAT;
        }
        if (parameters.isEncryptFiles() && parameters.getEncryptionMethod().equals(EncryptionMethod.AES)) {
            flag = EntryFlag.AES_ENCRYPTED;
        }

        return flag;
    }

}
