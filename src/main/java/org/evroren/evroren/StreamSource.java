package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import serialization.SerializationException;

/**
 * Reads back, in the same order, what a {@link BinaryWriter} wrote.
 */
public interface StreamSource {

    @NonNull
    UUID readUUID();

    @Nullable
    UUID readOptionalUUID();

    boolean hasRemaining();

    int readEnum();

    @NonNull
    String readString();

    @Nullable
    String readOptionalString();

    /**
     * Reads a count and that many byte arrays.
     *
     * @throws SerializationException when the items cannot be read.
     */
    @Nullable
    List<ByteBuffer> readDataList() throws SerializationException;

    /**
     * Reads a byte array into frameBuffer when it is large enough, else into a new buffer.
     */
    @NonNull
    ByteBuffer readData(@Nullable ByteBuffer frameBuffer);

    /**
     * Reads a byte array written by writeOptionalBytes, or null.
     */
    @Nullable
    byte[] readOptionalBytes(@Nullable ByteBuffer buffer);

    /**
     * These read methods take no argument, so any position they read from is state held by the
     * implementation.
     */
    int readInt();

    boolean readBoolean();

    double readDouble();

    long readLong();
}
