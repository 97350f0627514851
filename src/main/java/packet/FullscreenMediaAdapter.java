/*
 * Lets the packet readers pull bytes from a ByteBuffer; each read advances the buffer's position,
 * and available() is exactly what is left.
 */
package packet;

import androidx.annotation.NonNull;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Input stream over the remaining bytes of a buffer.
 */
public class FullscreenMediaAdapter extends InputStream {

    @NonNull
    private final ByteBuffer buffer;

    public FullscreenMediaAdapter(@NonNull ByteBuffer buffer) {

        this.buffer = buffer;
    }

    @Override
    public int read() {

        // Masked to 0-255 so that a 0xFF byte is not taken for the end-of-stream -1.
        return buffer.hasRemaining() ? buffer.get() & 0xFF : -1;
    }

    @Override
    public int read(@NonNull byte[] data, int offset, int length) {

        // A zero-length request returns 0 even at the end, as InputStream requires.
        if (length == 0) {
            return 0;
        }
        if (!buffer.hasRemaining()) {
            return -1;
        }

        final int count = Math.min(length, buffer.remaining());
        buffer.get(data, offset, count);
        return count;
    }

    @Override
    public int available() {

        return buffer.remaining();
    }
}
