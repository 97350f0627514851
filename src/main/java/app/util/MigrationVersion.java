package app.util;

import androidx.annotation.NonNull;

/**
 * A version "major.minor.patch" as a peer announces it; a major that is not a number counts as 0.
 */
public class MigrationVersion {

    public final int major;

    public MigrationVersion(@NonNull String version) {

        final String[] parts = version.split("\\.");
        int major;
        try {
            major = Integer.parseInt(parts[0]);
        } catch (NumberFormatException exception) {
            major = 0;
        }
        this.major = major;
    }
}
