/*
 * Writes values to an output stream in the compact form of the BinaryWriter interface and turns
 * any stream IOException into UncheckedIOException. Ints and enum codes go through writeLong as
 * zig-zag varints, while UUIDs and doubles take eight big-endian bytes per long. Strings and byte
 * arrays are a varint length followed by the bytes, and each optional value is preceded by a 0 or
 * 1 marker.
 */
package app.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import org.evroren.evroren.BinaryWriter;

/**
 * Compact encoding: ints, longs and enum codes as zig-zag variable length numbers, a UUID as its
 * 16 bytes, strings and byte arrays with their length first. packet.CompressedStreamSource reads it.
 */
public class BinaryEncoder implements BinaryWriter {

    @NonNull
    private final OutputStream outputStream;

    public BinaryEncoder(@NonNull OutputStream outputStream) {

        this.outputStream = outputStream;
    }

    @Override
    public void writeUUID(@NonNull UUID value) {

        writeFixedLong(value.getMostSignificantBits());
        writeFixedLong(value.getLeastSignificantBits());
    }

    @Override
    public void writeOptionalUUID(@Nullable UUID value) {

        // The presence marker is the varint 0 for null or 1 before the value, so a null costs one
        // byte.
        if (value == null) {
            writeEnum(0);
        } else {
            writeEnum(1);
            writeUUID(value);
        }
    }

    @Override
    public void writeBoolean(boolean value) {

        writeByte(value ? 1 : 0);
    }

    @Override
    public void writeInt(int value) {

        writeLong(value);
    }

    @Override
    public void writeLong(long value) {

        // Zig-zag keeps small magnitudes short (0→0, -1→1, 1→2, -2→3), and the loop then emits 7
        // bits per byte, low group first, setting the high bit on every byte but the last; 300
        // becomes 600, written as 0xD8 0x04.
        long bits = (value << 1) ^ (value >> 63);
        while ((bits & ~0x7FL) != 0) {
            writeByte((int) ((bits & 0x7F) | 0x80));
            bits >>>= 7;
        }
        writeByte((int) bits);
    }

    /**
     * A double as the 8 bytes of its bits, as CompressedStreamSource.readDouble reads it.
     */
    @Override
    public void writeDouble(double value) {

        writeFixedLong(Double.doubleToLongBits(value));
    }

    @Override
    public void writeEnum(int value) {

        writeInt(value);
    }

    @Override
    public void writeString(@NonNull String value) {

        final byte[] bytes = Utf8Strings.toUtf8Bytes(value);
        writeData(bytes, 0, bytes.length);
    }

    @Override
    public void writeOptionalString(@Nullable String value) {

        if (value == null) {
            writeEnum(0);
        } else {
            writeEnum(1);
            writeString(value);
        }
    }

    @Override
    public void writeData(@NonNull byte[] data, int offset, int length) {

        // The varint holds length, not data.length, and only the bytes from offset follow it.
        writeInt(length);
        write(data, offset, length);
    }

    @Override
    public void writeOptionalBytes(@Nullable byte[] data) {

        if (data == null) {
            writeEnum(0);
        } else {
            writeEnum(1);
            writeData(data, 0, data.length);
        }
    }

    @Override
    public void write(@NonNull byte[] data, int offset, int length) {

        try {
            outputStream.write(data, offset, length);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Sends the most significant byte first, and OutputStream.write(int) keeps only the low 8 bits
     * of each shifted value.
     */
    private void writeFixedLong(long value) {

        for (int shift = 56; shift >= 0; shift -= 8) {
            writeByte((int) (value >>> shift));
        }
    }

    private void writeByte(int value) {

        try {
            outputStream.write(value);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }
}
