/*
 * Holds a version record (version string, minimum SDK, four lists and the time of the last check)
 * and compares it with the built-in version 32.3.1 and with the version last stored in
 * preferences. load first reads the preferences version into a static field, then restores the
 * record from a cache file or builds a fresh 1.0.0 one; save stamps the check time and writes the
 * record back. The comparison methods rely on versionParts, which only setVersion fills.
 */
package app.version;

import android.content.Context;
import android.os.Build;

import app.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.evroren.twinme.ui.AppPreferences;

public class AppVersionInfo implements Serializable, VersionStore {
    // Version last recorded in the settings.
    private static int[] storedVersion;
    private String version;
    private int minSdk;
    private List exclusions;
    private List suspended;
    private List fallback;
    private List pending;
    /**
     * Numeric parts of version, kept in step by setVersion; while null, every comparison method
     * returns false.
     */
    private int[] versionParts;
    private Date lastCheck;
    /**
     * Splits on dots and parses each piece, turning a non-numeric piece into 0, so "1.x.3" gives
     * {1, 0, 3}.
     */
    private static int[] parseVersion(String version) {
        String[] v = version.split("\\.");
        int[] res = new int[v.length];
        for (int i = 0; i < res.length; i++) {
            try {
                res[i] = Integer.parseInt(v[i]);
            } catch (NumberFormatException e) {
                res[i] = 0;
            }
        }
        return res;
    }

    @Override
    public String getVersion() {

        return this.version;
    }

    @Override
    public List getSuspended() {

        // Reads the field that setSuspended writes, so the two round-trip.
        return this.exclusions;
    }

    @Override
    public void setPending(List pending) {

        this.pending = pending;
    }

    public static VersionStore load(Context context) {

        String storedVer = AppPreferences.lastVersion.get();
        // Falls back to 0.0.0 when no version was saved; it is set here rather than restored from
        // the file because static fields are not serialized.
        if(storedVer != null) {
            storedVersion = parseVersion(storedVer);
        } else {
            storedVersion = new int[]{0, 0, 0};
        }
        final File lastVersionFile = new File(context.getCacheDir(), "lastVersion.dat");
        try (FileInputStream f = new FileInputStream(lastVersionFile);
             ObjectInputStream o = new ObjectInputStream(f)) {
            return (VersionStore) o.readObject();
        } catch(Exception e) {
            VersionStore result = new AppVersionInfo();
            result.setVersion("1.0.0");
            AppUtils.deleteFile("", lastVersionFile);
            return result;
        }
    }
    
    public boolean isNewer() {

        // A device below minSdk never reports a newer version.
        if(minSdk > Build.VERSION.SDK_INT) {
            return false;
        }
        if(versionParts == null) {
            return false;
        }
        int[] ver = parseVersion("32.3.1");

        // Only the first two parts are compared: {32, 4, 0} is newer at the minor part, while {32,
        // 3, 9} falls through to false.
        for(int i = 0; i < ver.length - 1; i++) {
            if(versionParts.length <= i) {
                return false;
            }
            if(versionParts[i] > ver[i]) {
                return true;
            }
            if(versionParts[i] < ver[i]) {
                return false;
            }
        }
        return false;
    }

    public boolean isOlder() {

        if(minSdk > Build.VERSION.SDK_INT) {
            return false;
        }
        if(versionParts == null) {
            return false;
        }
        int[] ver = parseVersion("32.3.1");

        for(int i = 0; i < ver.length - 1; i++) {
            if(versionParts.length <= i) {
                return false;
            }
            if(versionParts[i] > ver[i]) {
                return false;
            }
            if(versionParts[i] < ver[i]) {
                return false;
            }
        }
        // After equal leading parts, needs the same part count and a larger last part: {32, 3, 2}
        // gives true, {32, 3} or {32, 3, 0} gives false.
        return ver.length == versionParts.length && ver[ver.length - 1] < versionParts[ver.length - 1];
    }

    @Override
    public boolean hasVersion() {

        return versionParts != null;
    }

    @Override
    public boolean needsUpdate() {

        // True when either comparison above finds versionParts ahead of 32.3.1; both skip devices
        // below minSdk.
        return isNewer() || isOlder();
    }

    @Override
    public void setVersion(String version) {

        this.version = version;
        this.versionParts = parseVersion(version);
    }

    @Override
    public void setSuspended(List suspended) {

        this.exclusions = suspended;
    }

    @Override
    public List getExclusions() {

        return this.suspended;
    }

    @Override
    public void setExclusions(List exclusions) {

        this.suspended = exclusions;
    }

    @Override
    public void setMinSdk(String minSdk) {

        try {
            // An unparseable value becomes 0, which no SDK level falls below, so the SDK gate then
            // never blocks.
            this.minSdk = Integer.parseInt(minSdk);
        } catch (NumberFormatException e) {
            this.minSdk = 0;
        }
    }

    @Override
    public boolean isCheckDue() {
        final long now = System.currentTimeMillis();
        // One day is 86,400,000 ms, which fits in an int before widening to long.
        final long DAY = 1000 * 60 * 60 * 24;
        return this.lastCheck == null || this.lastCheck.getTime() + DAY < now;
    }

    @Override
    public void save(Context context) {
        final File lastVersionFile = new File(context.getCacheDir(), "lastVersion.dat");
        // Stamped before writing so the stored copy carries the time isCheckDue reads after the
        // next load.
        lastCheck = new Date();
        try (FileOutputStream f = new FileOutputStream(lastVersionFile);
             ObjectOutputStream o = new ObjectOutputStream(f)) {
            o.writeObject(this);
        } catch(Exception e) {
            // ignore
        }
    }

    @Override
    public boolean isCurrentVersion() {

        // Exact part-by-part match; a null versionParts never equals {32, 3, 1}.
        return Arrays.equals(parseVersion("32.3.1"), versionParts);
    }

    @Override
    public List getFallback() {

        return this.fallback;
    }

    @Override
    public List getPending() {

        return this.pending;
    }

    @Override
    public boolean isOlderThanCurrent() {

        if(versionParts == null) {
            return false;
        }
        int[] ver = parseVersion("32.3.1");

        for(int i = 0; i < ver.length - 1; i++) {
            if(versionParts.length <= i) {
                return false;
            }
            if(versionParts[i] != ver[i]) {
                return false;
            }
        }
        // storedVersion must already be set by load; gives true when versionParts is shorter or
        // differs before its last part, so {32, 3, 7} against stored {32, 2, 0} gives true.
        for (int i = 0; i < storedVersion.length - 1; i++) {

            if(versionParts.length <= i) {
                return true;
            }
            if(versionParts[i] != storedVersion[i]) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setFallback(List fallback) {

        this.fallback = fallback;
    }

    @Override
    public boolean isUpgradeRequired(boolean simulate) {

        if(versionParts == null) {
            return false;
        }
        int[] ver;
        // A real run compares against the previous run's version, then saves this one to
        // preferences and storedVersion, so a second real call compares the version with itself
        // and gives false.
        if(!simulate) {
            ver = storedVersion;
            AppPreferences.lastVersion.set(version).save();
            storedVersion = versionParts;
        } else {
            ver = parseVersion("32.3.1");
        }
        // Upgrade means a larger major, or an equal major with a larger minor: from {32, 3, 1},
        // {33, 0} and {32, 4} give true, {32, 3, 9} gives false; a single-part version on either
        // side gives false.
        if (ver.length > 1 && versionParts.length > 1) {
            if (ver[0] < versionParts[0]) {
                return true;
            }
            if (ver[0] > versionParts[0]) {
                return false;
            }
            // major is the same; check minor
            if (ver[1] < versionParts[1]) {
                return true;
            }
        }
        return false;
    }
}
