/*
 * A chunk of the stream from startOffset up to endOffset, exclusive, with data as its backing
 * array; only the first getLength() bytes of data belong to the stream. The single-offset
 * constructor gives length zero and serves as the search key for findBuffer's floor lookup.
 */
package app.stream;

import androidx.annotation.NonNull;

/**
 * Buffer which holds the data for the [startOffset .. endOffset] range of the stream.
 */
final class StreamBuffer {
    static final byte[] EMPTY_DATA = new byte[0];

    final long startOffset;
    final long endOffset;
    final byte[] data;

    StreamBuffer(long startOffset) {
        this.startOffset = startOffset;
        this.endOffset = startOffset;
        this.data = EMPTY_DATA;
    }

    StreamBuffer(long startOffset, byte[] data) {
        this.startOffset = startOffset;
        this.endOffset = startOffset + data.length;
        this.data = data;
    }

    StreamBuffer(long startOffset, byte[] data, int size) {
        this.startOffset = startOffset;
        this.endOffset = startOffset + size;
        this.data = data;
    }

    int getLength() {
        return (int) (endOffset - startOffset);
    }

    @Override
    @NonNull
    public String toString() {
        return "StreamBuffer[" + startOffset + ".." + endOffset + "]";
    }
}
