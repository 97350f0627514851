package packet;

import androidx.annotation.NonNull;

import java.io.InputStream;

/**
 * Reads the plain encoding: ints as 4 bytes and longs as 8 bytes, high byte first. The other
 * values are read as {@link CompressedStreamSource} reads them.
 */
public class ActionViewHolder extends CompressedStreamSource {

    public ActionViewHolder(@NonNull InputStream inputStream) {

        super(inputStream);
    }

    @Override
    public int readInt() {

        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | readByte();
        }
        return value;
    }

    @Override
    public long readLong() {

        return readFixedLong();
    }
}
