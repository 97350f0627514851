package unnamed;

import java.io.Serializable;

/**
 * What a backup changes on this device, for the profiles, the contacts and the groups;
 * moreRecentBackup is false when this device's data changed after the backup was made.
 */
public class RestoreReport implements Serializable {

    public final ContentDiff profileDiff = new ContentDiff();
    public final ContentDiff contactsDiff = new ContentDiff();
    public final ContentDiff groupsDiff = new ContentDiff();
    public boolean moreRecentBackup;

    public boolean isUpToDate() {

        return profileDiff.isEmpty() && contactsDiff.isEmpty() && groupsDiff.isEmpty();
    }
}
