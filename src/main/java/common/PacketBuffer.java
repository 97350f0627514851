package common;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * The bytes of one packet, with its mode and the index of the secret that sealed it (0 for a
 * packet in clear).
 */
public class PacketBuffer {

    @NonNull
    private final byte[] bytes;
    private final int mode;
    private final int secretIndex;

    /**
     * Only the first length bytes of data are kept.
     */
    public PacketBuffer(@NonNull byte[] data, int length, int mode, int secretIndex) {

        this.bytes = data.length == length ? data : Arrays.copyOf(data, length);
        this.mode = mode;
        this.secretIndex = secretIndex;
    }

    @NonNull
    public byte[] getBytes() {

        return bytes;
    }

    public int getLength() {

        return bytes.length;
    }

    public int getMode() {

        return mode;
    }

    public boolean hasKey() {

        return secretIndex != 0;
    }

    public int getSecretIndex() {

        return secretIndex;
    }
}
