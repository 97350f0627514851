package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * Writes the fields of a message. Every value written here is read back by a {@link StreamSource}
 * in the same order.
 */
public interface BinaryWriter {

    void writeUUID(@NonNull UUID value);

    /**
     * A 0 flag alone for null, else a 1 flag and the UUID.
     */
    void writeOptionalUUID(@Nullable UUID value);

    void writeBoolean(boolean value);

    void writeInt(int value);

    void writeLong(long value);

    void writeDouble(double value);

    /**
     * Writes an enum code or a flag. It has the encoding of an int.
     */
    void writeEnum(int value);

    void writeString(@NonNull String value);

    /**
     * A 0 flag alone for null, else a 1 flag and the string.
     */
    void writeOptionalString(@Nullable String value);

    /**
     * Writes data[offset, offset + length) with its length.
     */
    void writeData(@NonNull byte[] data, int offset, int length);

    /**
     * A 0 flag alone for null, else a 1 flag and the bytes with their length.
     */
    void writeOptionalBytes(@Nullable byte[] data);

    /**
     * Writes data[offset, offset + length) as they are, with no length.
     */
    void write(@NonNull byte[] data, int offset, int length);
}
