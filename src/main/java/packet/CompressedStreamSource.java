/*
 * Decodes values from a byte stream in the order they were written. Ints, longs and lengths are
 * zigzag varints; UUIDs and doubles are fixed 8-byte big-endian words; strings and byte arrays are
 * a length followed by the bytes; optional values sit behind a 0/nonzero marker. Every value read
 * goes through readByte or readFully, which turn end of input and I/O errors into
 * UncheckedIOException. Subclasses override readInt or readLong and reuse readFixedLong and
 * readByte.
 */
package packet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.util.Utf8Strings;
import org.evroren.evroren.StreamSource;

/**
 * Reads the compact encoding that app.util.BinaryEncoder writes. Reading past the end of the input
 * throws an UncheckedIOException caused by an EOFException.
 */
public class CompressedStreamSource implements StreamSource {

    @NonNull
    private final InputStream inputStream;

    public CompressedStreamSource(@NonNull InputStream inputStream) {

        this.inputStream = inputStream;
    }

    @NonNull
    @Override
    public UUID readUUID() {

        return new UUID(readFixedLong(), readFixedLong());
    }

    @Override
    public UUID readOptionalUUID() {

        // A marker of 0 means absent; any other value is followed by the value itself, here and in
        // the other optional reads.
        return readEnum() == 0 ? null : readUUID();
    }

    /**
     * True while input is left to read.
     */
    @Override
    public boolean hasRemaining() {

        try {
            // Depends on available() reporting all remaining bytes, as FullscreenMediaAdapter
            // does.
            return inputStream.available() > 0;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @Override
    public int readEnum() {

        return readInt();
    }

    @Override
    public String readString() {

        final byte[] bytes = readFully(readInt());
        return Utf8Strings.toUtf8String(bytes, bytes.length);
    }

    @Override
    public String readOptionalString() {

        return readEnum() == 0 ? null : readString();
    }

    /**
     * Reads a count and that many byte arrays.
     */
    @Override
    public List<ByteBuffer> readDataList() {

        // A count of 0 or less gives an empty list; each item gets its own array, since null is
        // passed as the buffer.
        int count = readInt();
        final List<ByteBuffer> items = new ArrayList<>();
        while (count-- > 0) {
            items.add(readData(null));
        }
        return items;
    }

    /**
     * Reads a byte array into frameBuffer when it is large enough, else into a new buffer.
     */
    @Override
    public ByteBuffer readData(@Nullable ByteBuffer frameBuffer) {

        final byte[] bytes = readFully(readInt());
        if (frameBuffer == null || frameBuffer.capacity() < bytes.length) {
            return ByteBuffer.wrap(bytes);
        }

        // Clear and then flip leave the buffer holding exactly the new bytes from position 0,
        // whatever it held before.
        frameBuffer.clear();
        frameBuffer.put(bytes);
        frameBuffer.flip();
        return frameBuffer;
    }

    @Override
    public byte[] readOptionalBytes(@Nullable ByteBuffer buffer) {

        if (readEnum() == 0) {
            return null;
        }
        final ByteBuffer data = readData(buffer);
        final byte[] bytes = new byte[data.remaining()];
        // Copying through a duplicate leaves the returned buffer's position unchanged, even when
        // it is the caller's buffer.
        data.duplicate().get(bytes);
        return bytes;
    }

    @Override
    public int readInt() {

        return (int) readLong();
    }

    @Override
    public boolean readBoolean() {

        return readByte() != 0;
    }

    @Override
    public double readDouble() {

        return Double.longBitsToDouble(readFixedLong());
    }

    @Override
    public long readLong() {

        long bits = 0;
        int shift = 0;
        int value;
        do {
            value = readByte();
            // Each byte carries seven payload bits, lowest group first; a set high bit means
            // another byte follows, and at most 10 bytes are read.
            bits |= (long) (value & 0x7F) << shift;
            shift += 7;
        } while ((value & 0x80) != 0 && shift < 64);

        // Zigzag decoding, in which the low bit is the sign: byte 0x04 gives 2, 0x03 gives -2, and
        // 0xAC 0x02 give 300 and so 150.
        return (bits >>> 1) ^ -(bits & 1);
    }

    protected long readFixedLong() {

        long value = 0;
        for (int i = 0; i < 8; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }

    protected int readByte() {

        try {
            final int value = inputStream.read();
            if (value < 0) {
                // Thrown inside the try so that the catch wraps it like any other I/O error.
                throw new EOFException();
            }
            return value;
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    @NonNull
    private byte[] readFully(int length) {

        final byte[] bytes = new byte[length];
        int offset = 0;
        while (offset < length) {
            final int count;
            try {
                // A read may return fewer bytes than asked for, so the loop continues until length
                // bytes are in.
                count = inputStream.read(bytes, offset, length - offset);
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            if (count < 0) {
                throw new UncheckedIOException(new EOFException());
            }
            offset += count;
        }
        return bytes;
    }
}
