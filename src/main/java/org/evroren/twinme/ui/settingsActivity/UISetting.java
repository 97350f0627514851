package org.evroren.twinme.ui.settingsActivity;

import androidx.annotation.NonNull;

import org.evroren.twinme.ui.AppSettings;

/**
 * One settings row. key is null for rows that only open a screen or run an action, built with the
 * two-argument constructor. The value getters then return false, 0 or "".
 */
public class UISetting {

    private final UISettingType type;
    private final String title;
    private final AppSettings.Config key;

    public enum UISettingType {
        CHECKBOX,
        DIRECTORY,
        RINGTONE,
        VALUE,
        RESET,
        SYSTEM,
        SYSTEM_MESSAGE,
    }

    public UISetting(UISettingType type, String title, AppSettings.Config key) {

        this.type = type;
        this.title = title;
        this.key = key;
    }

    UISetting(UISettingType type, String title) {

        this.type = type;
        this.title = title;
        this.key = null;
    }

    public boolean isChecked() {

        // instanceof is false for a null key or for a key of another config type.
        if (key instanceof AppSettings.BooleanConfig) {
            return ((AppSettings.BooleanConfig) key).getBoolean();
        }

        return false;
    }

    public Integer getIntValue() {

        if (key instanceof AppSettings.IntegerConfig) {
            return ((AppSettings.IntegerConfig) key).getInt();
        }

        return 0;
    }

    public String getStringValue() {

        if (key instanceof AppSettings.StringConfig) {
            return ((AppSettings.StringConfig) key).getString();
        }

        return "";
    }

    public String getTitle() {

        return title;
    }

    public UISettingType getType() {

        return type;
    }

    /**
     * Compares by identity, so only the same config instance matches.
     */
    public boolean hasIntKey(AppSettings.IntegerConfig key) {

        return this.key == key;
    }

    public boolean hasStringKey(AppSettings.StringConfig key) {

        return this.key == key;
    }

    public void setChecked(boolean checked) {

        // Saves at once; does nothing for non-boolean keys.
        if (key instanceof AppSettings.BooleanConfig) {
            ((AppSettings.BooleanConfig) key).setBoolean(checked).save();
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
