/*
 * Reports two system settings that hold back this app in the background: restricted background
 * data, and whether the app is exempt from battery optimization.
 */
package utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import androidx.annotation.NonNull;

/**
 * Whether the system restricts this app's background data or optimizes its battery use, which
 * delays its notifications.
 */
public class BatteryOptimizationHelper {

    @NonNull
    private final Context context;

    public BatteryOptimizationHelper(@NonNull Context context) {

        this.context = context;
    }

    public boolean isBackgroundDataRestricted() {

        final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager counts as not restricted.
        return connectivityManager != null && connectivityManager.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
    }

    public boolean isIgnoringBatteryOptimizations() {

        final PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager gives false, the same answer as an app whose battery use is
        // optimized.
        return powerManager != null && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
}
