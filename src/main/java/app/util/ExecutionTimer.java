package app.util;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs how long a piece of work took.
 */
public final class ExecutionTimer {

    private ExecutionTimer() {
    }

    /**
     * Logs the time since startTime (ms since the epoch) under the name.
     */
    public static void logDuration(@NonNull String name, long startTime) {

        Log.d(name, "finished in " + (System.currentTimeMillis() - startTime) + " ms");
    }
}
