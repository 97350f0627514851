package org.evroren.twinme.ui.settingsActivity;

/**
 * A settings screen whose list reports its rows: a tap on a row, or a row picked to change its
 * value.
 */
public interface UISettingListener {

    void onItemTapped(UISetting setting);

    void onItemSelected(UISetting setting);
}
