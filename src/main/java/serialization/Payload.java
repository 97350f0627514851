package serialization;

import androidx.annotation.Nullable;

/**
 * Decoded data of a message: the first length bytes of data, a flag bit and a type read from the
 * message's flags.
 */
public class Payload {

    @Nullable
    public final byte[] data;
    public final int length;
    public final boolean restricted;
    public final int type;

    public Payload(@Nullable byte[] data, int length, boolean restricted, int type) {

        this.data = data;
        this.length = length;
        this.restricted = restricted;
        this.type = type;
    }
}
