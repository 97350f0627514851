package org.evroren.evroren;

import core.PreferenceKey;

/**
 * Settings of the application and the library: named preferences files, and blobs (named byte
 * arrays) kept on the device.
 */
public interface PreferenceService {

    /**
     * One preferences file. Puts are written by commit().
     */
    interface Preferences {

        boolean contains(String key);

        boolean getBoolean(String name, boolean defaultValue);

        int getInt(String name, int defaultValue);

        long getLong(String name, long defaultValue);

        float getFloat(String name, float defaultValue);

        String getString(String name, String defaultValue);

        long getLongForKey(PreferenceKey key, long defaultValue);

        String getValueAsString(PreferenceKey key, String defaultValue);

        void putBoolean(String name, boolean value);

        void putInt(String name, int value);

        void putLong(String name, long value);

        void putFloat(String name, float value);

        void putString(String name, String value);

        void putLongForKey(PreferenceKey key, long value);

        void putFloatForKey(PreferenceKey key, float value);

        void putStringForKey(PreferenceKey key, String value);

        void removeKey(PreferenceKey key);

        void commit();
    }

    /**
     * A named byte array; writing a blob whose data is null deletes it.
     */
    interface Blob {

        String getName();

        byte[] getData();

        void setData(byte[] data);
    }

    Preferences getPreferencesForKey(PreferenceKey key);

    Preferences openPreferences(String name);

    void deletePreferences(Preferences preferences);

    Blob readBlob(String name);

    void writeBlob(Blob blob);

    void flush();
}
