package org.evroren.twinme.ui.settingsActivity;

/**
 * Receives the clicks and switch changes of the settings rows (app.ui.holders). The setting is
 * the one bound to the row, or null before any bind.
 */
public interface SettingsListener {

    void onActionClick(UISetting setting);

    void onSettingClick(UISetting setting);

    void onSwitchChange(UISetting setting, boolean isChecked);
}
