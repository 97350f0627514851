/*
 * Converts shorts, ints and longs to and from little-endian byte order, lowest byte first, as ZIP
 * headers store them. The put methods fill a caller's array at an offset. The write methods fill a
 * scratch array of matching size, owned by the instance and reused on every call, and then send it
 * to a stream.
 */
package zip;

import java.io.IOException;
import java.io.OutputStream;

public class LittleEndianWriter {

    private final byte[] shortBuf = new byte[2];
    private final byte[] intBuf = new byte[4];
    private final byte[] longBuf = new byte[8];

    /**
     * Reads two bytes as an unsigned 16-bit value; for example, the bytes 0x34, 0x12 give 0x1234.
     * Masking with 0xFF stops sign extension.
     */
    public int readShort(byte[] buffer, int offset) {
        return ((buffer[offset] & 0xFF))
                | ((buffer[offset + 1] & 0xFF) << 8);
    }

    public void writeInt(OutputStream out, int i) throws IOException {
        putInt(intBuf, 0, i);
        out.write(intBuf);
    }

    /**
     * Stores 0x12345678 as 78 56 34 12 starting at offset, so the buffer needs four bytes there.
     */
    public void putInt(final byte[] buff, final int offset, final int i) {
        buff[offset + 3] = (byte) (i >>> 24);
        buff[offset + 2] = (byte) (i >>> 16);
        buff[offset + 1] = (byte) (i >>> 8);
        buff[offset] = (byte) (i & 0xFF);
    }

    public void writeLong(OutputStream out, long l) throws IOException {
        putLong(longBuf, 0, l);
        out.write(longBuf);
    }

    public void putLong(final byte[] buff, final int offset, final long i) {
        buff[offset + 7] = (byte) (i >>> 56);
        buff[offset + 6] = (byte) (i >>> 48);
        buff[offset + 5] = (byte) (i >>> 40);
        buff[offset + 4] = (byte) (i >>> 32);
        buff[offset + 3] = (byte) (i >>> 24);
        buff[offset + 2] = (byte) (i >>> 16);
        buff[offset + 1] = (byte) (i >>> 8);
        buff[offset] = (byte) (i & 0xFF);
    }

    public void writeShort(OutputStream out, int i) throws IOException {
        putShort(shortBuf, 0, i);
        out.write(shortBuf);
    }

    public void putShort(final byte[] buff, final int offset, final int i) {
        buff[offset + 1] = (byte) (i >>> 8);
        buff[offset] = (byte) (i & 0xFF);
    }

}
