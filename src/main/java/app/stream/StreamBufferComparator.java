/*
 * Orders stream buffers by start offset alone, so a TreeSet using it treats two buffers with the
 * same start as duplicates whatever their length.
 */
package app.stream;

import androidx.annotation.NonNull;

import java.util.Comparator;

final class StreamBufferComparator implements Comparator {

    @Override
    public int compare(Object first, Object second) {
        return this.compareStartOffsets((StreamBuffer)first, (StreamBuffer)second);
    }

    public final int compareStartOffsets(@NonNull StreamBuffer first, @NonNull StreamBuffer second) {
        return Long.compare(first.startOffset, second.startOffset);
    }
}
