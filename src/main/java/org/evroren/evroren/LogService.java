package org.evroren.evroren;

import android.os.Process;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The log of this process as the system keeps it (logcat), for the logs screen.
 */
public class LogService {

    /**
     * The log lines of this process, oldest first; empty when the system log cannot be read.
     */
    @NonNull
    public String getLogs() {

        final StringBuilder logs = new StringBuilder();
        try {
            final java.lang.Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time", "--pid=" + Process.myPid())
                    .redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logs.append(line).append('\n');
                }
            }
        } catch (IOException exception) {
            // No system log here.
        }
        return logs.toString();
    }
}
