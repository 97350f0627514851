/*
 * Describes a version record: its version string, minimum SDK level and four lists, checks
 * comparing it with other versions, a daily check throttle, and save for persisting it through a
 * Context.
 */
package app.version;

import android.content.Context;

import java.util.List;

public interface VersionStore {

    String getVersion();
    List getSuspended();
    void setPending(List pending);
    boolean hasVersion();
    boolean needsUpdate();
    void setVersion(String version);
    void setSuspended(List suspended);
    List getExclusions();
    void setExclusions(List exclusions);
    void setMinSdk(String minSdk);
    boolean isCheckDue();
    void save(Context context);
    boolean isCurrentVersion();
    List getFallback();
    List getPending();
    boolean isOlderThanCurrent();
    void setFallback(List fallback);
    boolean isUpgradeRequired(boolean bypass);

}
