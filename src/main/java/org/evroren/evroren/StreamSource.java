package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

import serialization.SerializationException;

/**
 * Every source has its own id and also the id of the session it belongs to.
 */
public interface StreamSource {

    @NonNull
    UUID getId();

    @NonNull
    UUID getSessionId();

    boolean isEnabled();

    int getSize();

    /**
     * The title and the label are optional and may be null.
     */
    @Nullable
    String getTitle();

    @Nullable
    String getLabel();

    /**
     * Get the items of the source.
     *
     * @return the list of items.
     * @throws SerializationException when the items cannot be returned.
     */
    @Nullable
    List<ByteBuffer> getItems() throws SerializationException;

    /**
     * Transform the given buffer into another one.
     *
     * @param frameBuffer the buffer to transform.
     * @return the transformed buffer.
     */
    @Nullable
    ByteBuffer transform(@NonNull ByteBuffer frameBuffer);

    /**
     * Get the content of the {@link ByteBuffer} as a byte array.
     *
     * @param buffer the byte buffer to convert to a byte array.
     * @return an array of byte.
     */
    @NonNull
    byte[] toBytes(@NonNull ByteBuffer buffer);

    /**
     * These read methods take no argument, so any position they read from is state held by the
     * implementation.
     */
    int readInt();

    boolean readBoolean();

    double readDouble();

    long readLong();
}
