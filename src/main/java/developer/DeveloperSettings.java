package developer;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import androidx.annotation.NonNull;

/**
 * The developer settings (logs) are offered in debuggable builds only.
 */
public final class DeveloperSettings {

    private DeveloperSettings() {
    }

    public static boolean isEnabled(@NonNull Context context) {

        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
