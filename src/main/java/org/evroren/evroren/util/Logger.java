/*
 * Writes info-level messages to the Android log under one fixed tag.
 */
package org.evroren.evroren.util;

import android.util.Log;

import androidx.annotation.NonNull;

public final class Logger {
    private static final String LOG_TAG = "Evroren";

    public static void log(@NonNull String message) {

        Log.i(LOG_TAG, message);
    }

    private Logger() {
    }
}
