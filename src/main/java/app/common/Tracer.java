package app.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Formats the messages that a class reports to the log, prefixed with the class name.
 */
public final class Tracer {

    @NonNull
    private final String name;

    private Tracer(@NonNull String name) {

        this.name = name;
    }

    @NonNull
    public static Tracer forClass(@NonNull Class<?> tracedClass) {

        return new Tracer(tracedClass.getSimpleName());
    }

    /**
     * "Name: value", e.g. "EvrorenListener: DATABASE_ERROR".
     */
    @NonNull
    public String format(@Nullable Object value) {

        return name + ": " + value;
    }
}
