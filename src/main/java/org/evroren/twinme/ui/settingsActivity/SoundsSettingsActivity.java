/*
 * Shows the sound settings list and handles its rows through SettingsListener. A ringtone row
 * click records which ringtone and custom-flag preferences belong to that row, then opens the
 * system ringtone picker, and ringtoneLauncher writes the picked sound into those preferences when
 * the picker returns. Switch rows update their setting and redraw the list. The reset row restores
 * the vibration preferences and the app state's sound preferences, and the other action row opens
 * the system notification settings for this app.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.app.Activity;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.ui.AppPreferences;

import app.util2.ActivityHost;

/**
 * Sound settings (side menu SOUND_SETTINGS): vibration and sound switches, a ringtone picker for
 * notifications, audio and video calls, the system notification settings and a reset.
 */
public class SoundsSettingsActivity extends ActivityHost implements SettingsListener {

    private SoundsSettingsAdapter adapter;
    /**
     * Preference pair of the ringtone row clicked last, carried from onSettingClick to the result
     * callback; both are null until a ringtone row is clicked.
     */
    private AppPreferences.StringConfig pickedRingtone;
    private AppPreferences.BooleanConfig pickedCustom;

    private final ActivityResultLauncher<Intent> ringtoneLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        // A cancelled picker, missing data or no row recorded leaves the preferences unchanged.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null && pickedRingtone != null) {
            Uri uri = result.getData().getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            // The application's getRingtone gives the picked sound only while its custom flag is set.
            pickedCustom.set(uri != null);
            // A null URI, which the picker returns for silence, clears both the stored string and
            // the custom flag; otherwise the URI string is stored and the flag set.
            pickedRingtone.set(uri == null ? null : uri.toString()).save();
            adapter.notifyDataSetChanged();
        }
    });

    //
    // Implement SettingsListener methods
    //

    @Override
    public void onActionClick(UISetting setting) {

        // Rows not yet bound send a null setting, which is ignored.
        if (setting == null) {
            return;
        }
        // Any action row other than reset opens the system notification settings for this package.
        if (setting.getType() == UISetting.UISettingType.RESET) {
            AppPreferences.notificationVibrationEnabled.reset();
            AppPreferences.ringtoneVibrationEnabled.reset();
            AppPreferences.callVibrationEnabled.reset();
            // The application resets the sounds and ringtones, saves, and tells the notification channel.
            getAppState().resetPreferences();
            adapter.notifyDataSetChanged();
        } else {
            Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivity(intent);
        }
    }

    @Override
    public void onSettingClick(UISetting setting) {

        // Only ringtone rows open the picker; other row types are ignored here.
        if (setting == null || setting.getType() != UISetting.UISettingType.RINGTONE) {
            return;
        }
        // Rows are told apart by the preference key they hold: notification, then audio, and any
        // other ringtone row counts as video.
        boolean notification = setting.hasStringKey(AppPreferences.notificationRingtoneUri);
        if (notification) {
            pickedRingtone = AppPreferences.notificationRingtoneUri;
            pickedCustom = AppPreferences.notificationRingtoneCustom;
        } else if (setting.hasStringKey(AppPreferences.audioRingtoneUri)) {
            pickedRingtone = AppPreferences.audioRingtoneUri;
            pickedCustom = AppPreferences.audioRingtoneCustom;
        } else {
            pickedRingtone = AppPreferences.videoRingtoneUri;
            pickedCustom = AppPreferences.videoRingtoneCustom;
        }
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        // The notification row lists notification sounds; both call rows list ringtones.
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, notification ? RingtoneManager.TYPE_NOTIFICATION : RingtoneManager.TYPE_RINGTONE);
        String uri = setting.getStringValue();
        // A stored URI is passed so the picker opens with it selected; an empty or null value
        // opens the picker with nothing selected.
        if (uri != null && !uri.isEmpty()) {
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uri));
        }
        ringtoneLauncher.launch(intent);
    }

    @Override
    public void onSwitchChange(UISetting setting, boolean isChecked) {

        if (setting == null) {
            return;
        }
        setting.setChecked(isChecked);
        // The picker rows show "no sound" while their sound is off.
        adapter.notifyDataSetChanged();
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.settings_list_activity);

        setStatusBarColor();
        setToolBar(R.id.settings_list_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.application_sound_settings));

        adapter = new SoundsSettingsAdapter(this);
        RecyclerView listView = findViewById(R.id.settings_list_activity_list_view);
        listView.setLayoutManager(new LinearLayoutManager(this));
        listView.setAdapter(adapter);
    }
}
