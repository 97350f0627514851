package unnamed;

import java.io.Serializable;

/**
 * How one kind of object in a backup differs from this device: count objects are in the backup;
 * a restore adds addedCount of them, changes updatedCount, and removes deletedCount objects that
 * only this device has.
 */
public class ContentDiff implements Serializable {

    public int count;
    public int addedCount;
    public int updatedCount;
    public int deletedCount;

    public boolean isEmpty() {

        return addedCount == 0 && updatedCount == 0 && deletedCount == 0;
    }
}
