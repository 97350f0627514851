/*
 * Describes one row of a settings list: a type, a title and an optional preference key through
 * which the row reads and writes its value. The value getters check the key's runtime class and
 * return false, 0 or an empty string when the key is null or of another kind. Key matching and
 * setChecked work on that same key object.
 */
package org.evroren.twinme.ui.settingsActivity;

import androidx.annotation.NonNull;

import org.evroren.twinme.ui.AppPreferences;

public class UISetting {

    private final UISettingType type;
    private final String title;
    private final AppPreferences.Config key;

    public enum UISettingType {
        CHECKBOX,
        DIRECTORY,
        RINGTONE,
        VALUE,
        RESET,
        SYSTEM,
        SYSTEM_MESSAGE,
    }

    public UISetting(UISettingType type, String title, AppPreferences.Config key) {

        this.type = type;
        this.title = title;
        this.key = key;
    }

    /**
     * Used for rows that only act on click; with a null key every value getter returns its default
     * and setChecked does nothing.
     */
    UISetting(UISettingType type, String title) {

        this.type = type;
        this.title = title;
        this.key = null;
    }

    public boolean isChecked() {

        if (key instanceof AppPreferences.BooleanConfig) {
            return ((AppPreferences.BooleanConfig) key).get();
        }

        return false;
    }

    public Integer getIntValue() {

        if (key instanceof AppPreferences.IntegerConfig) {
            return ((AppPreferences.IntegerConfig) key).get();
        }

        return 0;
    }

    public String getStringValue() {

        if (key instanceof AppPreferences.StringConfig) {
            return ((AppPreferences.StringConfig) key).get();
        }

        return "";
    }

    public String getTitle() {

        return title;
    }

    public UISettingType getType() {

        return type;
    }

    public boolean hasIntKey(AppPreferences.IntegerConfig key) {

        // Compares by reference, so a key matches only when it is the very same config object.
        return this.key == key;
    }

    public boolean hasStringKey(AppPreferences.StringConfig key) {

        return this.key == key;
    }

    /**
     * Writes and saves in one step for boolean keys; other keys ignore the call.
     */
    public void setChecked(boolean checked) {

        if (key instanceof AppPreferences.BooleanConfig) {
            ((AppPreferences.BooleanConfig) key).set(checked).save();
        }
    }

    @NonNull
    @Override
    public String toString() {

        return "UISetting" +
                "\n title: " + title +
                "\n key: " + key +
                "\n type: " + type + "\n";
    }
}
