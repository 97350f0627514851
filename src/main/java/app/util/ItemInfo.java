/*
 * Holds one listed item, with its fields set once by the constructor and read through getters;
 * only name must be non-null, and index, size and timestamp are stored without checks.
 */
package app.util;

import androidx.annotation.NonNull;

/**
 * An item of a listing: its name, index, size and timestamp.
 */
public class ItemInfo {

    private final int index;
    @NonNull
    private final String name;
    private final long size;
    private final long timestamp;

    public ItemInfo(int index, @NonNull String name, long size, long timestamp) {

        this.index = index;
        this.name = name;
        this.size = size;
        this.timestamp = timestamp;
    }

    public int getIndex() {

        return index;
    }

    @NonNull
    public String getName() {

        return name;
    }

    public long getSize() {

        return size;
    }

    public long getTimestamp() {

        return timestamp;
    }
}
