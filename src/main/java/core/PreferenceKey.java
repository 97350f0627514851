package core;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A setting: the preferences file that holds it, its key there and the type of its value. Every
 * key made is listed by all(), by key.
 */
public class PreferenceKey<T> {

    private static final Map<String, PreferenceKey<?>> keys = new HashMap<>();

    @NonNull
    private final String preferencesName;
    @NonNull
    private final String key;
    @NonNull
    private final Class<T> type;

    public PreferenceKey(@NonNull String preferencesName, @NonNull String key, @NonNull Class<T> type) {

        this.preferencesName = preferencesName;
        this.key = key;
        this.type = type;
        synchronized (keys) {
            keys.put(key, this);
        }
    }

    @NonNull
    public static Map<String, PreferenceKey<?>> all() {

        synchronized (keys) {
            return Collections.unmodifiableMap(new HashMap<>(keys));
        }
    }

    /**
     * Name of the preferences file; the empty name is the application's default preferences.
     */
    @NonNull
    public String getPreferencesName() {

        return preferencesName;
    }

    @NonNull
    public String getKey() {

        return key;
    }

    @NonNull
    public Class<T> getType() {

        return type;
    }
}
