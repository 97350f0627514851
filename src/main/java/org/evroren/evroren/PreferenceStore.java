/*
 * Wraps one SharedPreferences file under a name. Reads go straight to that file, while every write
 * is buffered in a single editor created on the first put or remove. Buffered writes reach the
 * file only at commit(), which applies them in the background; clear() commits at once instead.
 * The numeric and boolean getters return the default when the stored value has another type.
 * getValueAsString() turns a value of any of these types into text.
 */
package org.evroren.evroren;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import core.PreferenceKey;

public class PreferenceStore implements PreferenceService.Preferences {
    /**
     * This one editor is shared by all put and remove calls and is kept after commit(), so later
     * writes go onto the same editor.
     */
    private SharedPreferences.Editor editor = null;
    private final String name;
    private final SharedPreferences preferences;

    PreferenceStore(@NonNull String name, @NonNull SharedPreferences preferences) {
        this.name = name;
        this.preferences = preferences;
    }

    @NonNull
    public String getName() {
        return this.name;
    }

    @NonNull
    private SharedPreferences.Editor getEditor() {
        if (this.editor == null) {
            this.editor = this.preferences.edit();
        }

        return this.editor;
    }

    //
    // Override Preferences methods
    //

    @Override
    public void putLong(String name, long value) {
        getEditor().putLong(name, value);
    }

    @Override
    public long getLongForKey(PreferenceKey key, long defaultValue) {
        // A stored value of another type throws ClassCastException, which becomes the default; for
        // example, a key holding a String returns defaultValue.
        try {
            return this.preferences.getLong(key.getKey(), defaultValue);
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }

    @Override
    public void putLongForKey(PreferenceKey key, long value) {
        getEditor().putLong(key.getKey(), value);
    }

    @Override
    public void commit() {
        // Nothing is written if no put or remove has happened. apply() writes in the background
        // and reports no failure.
        if (editor != null) {
            editor.apply();
        }
    }

    @Override
    public void putFloatForKey(PreferenceKey key, float value) {
        getEditor().putFloat(key.getKey(), value);
    }

    @Override
    public void putBoolean(String name, boolean value) {
        getEditor().putBoolean(name, value);
    }

    @Nullable
    @Override
    public String getValueAsString(@NonNull PreferenceKey key, @Nullable String defaultValue) {

        // Known key types use their typed getter with a zero or false default, so defaultValue is
        // ignored. For example, an absent Integer key yields "0".
        Class<?> typeClass = key.getType();
        if (typeClass == Integer.class) {
            return String.valueOf(getInt(key.getKey(), 0));

        } else if (typeClass == Long.class) {
            return String.valueOf(getLong(key.getKey(), 0));

        } else if (typeClass == Boolean.class) {
            return String.valueOf(getBoolean(key.getKey(), false));

        } else if (typeClass == Float.class) {
            return String.valueOf(getFloatForKey(key, 0));

        } else {
            // For any other type, each stored type is tried in turn, String first, and the first
            // read that does not throw wins. A missing key returns defaultValue from the String
            // read. Only a value of none of these types falls through to an empty string.
            try {
                return this.preferences.getString(key.getKey(), defaultValue);

            } catch (ClassCastException exception) {
                // ignore
            }

            try {
                return String.valueOf(this.preferences.getLong(key.getKey(), 0));

            } catch (ClassCastException exception) {
                // ignore
            }

            try {
                return String.valueOf(this.preferences.getFloat(key.getKey(), 0));

            } catch (ClassCastException exception) {
                // ignore
            }

            try {
                return String.valueOf(this.preferences.getBoolean(key.getKey(), false));

            } catch (ClassCastException exception) {
                // ignore
            }

            try {
                return String.valueOf(this.preferences.getInt(key.getKey(), 0));

            } catch (ClassCastException exception) {
                // ignore
            }

            return "";
        }
    }

    @Override
    public boolean getBoolean(String name, boolean defaultValue) {
        try {
            return this.preferences.getBoolean(name, defaultValue);
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }

    @Override
    public float getFloat(String name, float defaultValue) {
        try {
            return this.preferences.getFloat(name, defaultValue);
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String name, int defaultValue) {
        try {
            return this.preferences.getInt(name, defaultValue);
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }

    @Override
    public long getLong(String name, long defaultValue) {
        try {
            return this.preferences.getLong(name, defaultValue);
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }

    @Override
    public String getString(String name, String defaultValue) {
        // Unlike the other getters, this one does not catch ClassCastException, so a non-String
        // value under the name throws.
        return this.preferences.getString(name, defaultValue);
    }

    @Override
    public void putStringForKey(PreferenceKey key, String value) {
        getEditor().putString(key.getKey(), value);
    }

    @Override
    public void putInt(String name, int value) {
        getEditor().putInt(name, value);
    }

    @Override
    public void putFloat(String name, float value) {
        getEditor().putFloat(name, value);
    }

    @Override
    public void putString(String name, String value) {
        getEditor().putString(name, value);
    }

    @Override
    public void removeKey(PreferenceKey key) {
        // The removal is buffered like the puts and takes effect at commit().
        getEditor().remove(key.getKey());
    }

    @Override
    public boolean contains(String key) {
        return this.preferences.contains(key);
    }

    void clear() {
        // Uses the synchronous commit() rather than apply(). Puts still pending on the shared
        // editor are written in the same commit.
        getEditor().clear().commit();
    }

    public float getFloatForKey(PreferenceKey key, float defaultValue) {
        try {
            return this.preferences.getFloat(key.getKey(), defaultValue);
        } catch (ClassCastException exception) {
            return defaultValue;
        }
    }
}
