package org.evroren.evroren.util;

import androidx.annotation.Nullable;

import java.util.UUID;

public final class Utils {

    /**
     * The UUID written in value, or null when value is null or no UUID.
     */
    @Nullable
    public static UUID toUUID(@Nullable String value) {

        if (value == null) {
            return null;
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private Utils() {
    }
}
