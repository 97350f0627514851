/*
 * Feeds a RecyclerView with the sound settings screen: section headers, switch rows bound to
 * boolean preferences, clickable rows for system settings and reset, and rows that show the name
 * of the current notification or ringtone sound. Row positions come from static section offsets
 * chosen once per process from the SDK level. getItemViewType maps a position to one of four view
 * types, onCreateViewHolder inflates the matching layout, and onBindViewHolder uses the same
 * offsets to pick each row's title and preference. Any change to the rows needs itemCount, the
 * offsets and the position tests in both methods kept in step.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.AppPreferences;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds2;
import app.ui.holders.ClickableItemViewHolder;
import app.ui.holders.SettingsItemViewHolder;
import app.ui.holders.SwitchItemViewHolder;
import app.util2.HeaderViewHolder;

public class SoundsSettingsAdapter extends RecyclerView.Adapter {

    /**
     * The row count and the header positions are shared by every instance; a start of -1 marks an
     * absent section and can never equal a valid position.
     */
    private static int itemCount;

    private static int systemSectionStart;
    private static int notificationSectionStart;
    private static int ringtoneSectionStart;
    private static int callSectionStart;

    private final SoundsSettingsActivity activity;

    static {

        // The system section is only shown for Android API > 26
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
            // Rows here: 0 system header, 1 system settings, 2 reset, 3 notifications header, 4
            // notification system settings, 5 ringtone header, 6 and 7 ringtone switches, 8
            // ringtone sound, 9 call header, 10 and 11 call switches, 12 call sound.
            itemCount = 13;

            systemSectionStart = 0;
            notificationSectionStart = 3;
            ringtoneSectionStart = 5;
            callSectionStart = 9;
        } else {
            // Rows here: 0 notifications header, 1 and 2 notification switches, 3 notification
            // sound, 4 ringtone header, 5 to 7 ringtone rows, 8 call header, 9 to 11 call rows; no
            // clickable row appears.
            itemCount = 12;

            systemSectionStart = -1;
            notificationSectionStart = 0;
            ringtoneSectionStart = 4;
            callSectionStart = 8;
        }
    }

    SoundsSettingsAdapter(@NonNull SoundsSettingsActivity activity) {

        this.activity = activity;
        // Ids equal positions, which stays consistent because the row list never changes once the
        // static block has run.
        setHasStableIds(true);
    }

    @Override
    public int getItemCount() {

        return itemCount;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    /**
     * Returns 0 for headers, 1 for clickable rows, 3 for sound-name rows and 2 for switches. The
     * order of the tests matters: on the longer layout position 4 is both notificationSectionStart
     * + 1 and ringtoneSectionStart - 1, and the earlier test makes it clickable. Sound rows are
     * the last row of each section: the rows just before the ringtone and call headers, and the
     * final row.
     */
    @Override
    public int getItemViewType(int position) {

        // Without the systemSectionStart != -1 guard on the clickable test, the shorter layout
        // would compute positions 0 and 1 from -1 and turn the notification vibration switch at 1
        // into a clickable row.
        if (position == systemSectionStart || position == notificationSectionStart || position == ringtoneSectionStart || position == callSectionStart) {
            // Section header
            return 0;

        } else if ((position == systemSectionStart + 1 || position == systemSectionStart + 2 || position == notificationSectionStart + 1) && systemSectionStart != -1) {
            // Clickable item
            return 1;

        } else if (position == ringtoneSectionStart - 1 || position == callSectionStart - 1 || position == itemCount - 1) {
            // Ringtone item
            return 3;

        } else {
            // Switch item
            return 2;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        int viewType = getItemViewType(position);
        // Each branch casts to the holder class that onCreateViewHolder creates for the same type
        // number.
        if (viewType == 0) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            final String title;
            // Any header position not matched earlier falls to the call title, and here that is
            // only callSectionStart.
            if (position == systemSectionStart) {
                title = activity.getString(ResourceIds2.sounds_settings_activity_system_title);
            } else if (position == notificationSectionStart) {
                title = activity.getString(ResourceIds2.sounds_settings_activity_notifications_title);
            } else if (position == ringtoneSectionStart) {
                title = activity.getString(ResourceIds2.sounds_settings_activity_ringtone_title);
            } else {
                title = activity.getString(ResourceIds2.sounds_settings_activity_call_title);
            }

            headerViewHolder.bind(title, false);
        } else if (viewType == 1) {
            ClickableItemViewHolder clickableItemViewHolder = (ClickableItemViewHolder) holder;

            UISetting setting = null;
            if (position == systemSectionStart + 1) {
                setting = new UISetting(UISetting.UISettingType.SYSTEM, activity.getString(ResourceIds2.sounds_settings_activity_system_settings));
            } else if (position == notificationSectionStart + 1) {
                setting = new UISetting(UISetting.UISettingType.SYSTEM_MESSAGE, activity.getString(ResourceIds2.sounds_settings_activity_system_settings));
            } else if (position == systemSectionStart + 2) {
                setting = new UISetting(UISetting.UISettingType.RESET, activity.getString(ResourceIds2.sounds_settings_activity_reset));
            }
            // A clickable position with no matching setting leaves the holder unbound.
            if (setting == null) {
                return;
            }

            clickableItemViewHolder.bind(setting);
        } else if (viewType == 3) {
            SettingsItemViewHolder settingsItemViewHolder = (SettingsItemViewHolder) holder;

            UISetting setting = null;
            // Sound rows sit three after their section start; on the longer layout
            // notificationSectionStart + 3 is 6, which is a switch, so only the ringtone and call
            // rows reach this branch there.
            if (position == notificationSectionStart + 3) {
                setting = new UISetting(UISetting.UISettingType.RINGTONE, activity.getString(ResourceIds2.sounds_settings_activity_notification_sound), AppPreferences.notificationRingtoneUri);
            } else if (position == ringtoneSectionStart + 3) {
                setting = new UISetting(UISetting.UISettingType.RINGTONE, activity.getString(ResourceIds2.sounds_settings_activity_ringtone_sound), AppPreferences.audioRingtoneUri);
            } else if (position == callSectionStart + 3) {
                setting = new UISetting(UISetting.UISettingType.RINGTONE, activity.getString(ResourceIds2.sounds_settings_activity_call_sound), AppPreferences.videoRingtoneUri);
            }
            if (setting == null) {
                return;
            }

            // Holds the display name returned by getRingtoneName, not a URI.
            final String callRingtoneURI = getRingtoneName(setting);

            settingsItemViewHolder.bind(setting, callRingtoneURI);
        } else if (viewType == 2) {
            SwitchItemViewHolder switchItemViewHolder = (SwitchItemViewHolder) holder;

            UISetting setting = null;
            // On the longer layout positions 4 and 5 are the clickable row and the ringtone
            // header, so only the ringtone and call switches are bound there.
            if (position == notificationSectionStart + 1) {
                setting = new UISetting(UISetting.UISettingType.CHECKBOX, activity.getString(ResourceIds2.sounds_settings_activity_notification_vibration), AppPreferences.notificationVibrationEnabled);
            } else if (position == notificationSectionStart + 2) {
                setting = new UISetting(UISetting.UISettingType.CHECKBOX, activity.getString(ResourceIds2.sounds_settings_activity_notification_sound_enabled), AppPreferences.notificationRingtoneEnabled);
            } else if (position == ringtoneSectionStart + 1) {
                setting = new UISetting(UISetting.UISettingType.CHECKBOX, activity.getString(ResourceIds2.sounds_settings_activity_ringtone_vibration), AppPreferences.ringtoneVibrationEnabled);
            } else if (position == ringtoneSectionStart + 2) {
                setting = new UISetting(UISetting.UISettingType.CHECKBOX, activity.getString(ResourceIds2.sounds_settings_activity_ringtone_sound_enabled), AppPreferences.audioRingtoneEnabled);
            } else if (position == callSectionStart + 1) {
                setting = new UISetting(UISetting.UISettingType.CHECKBOX, activity.getString(ResourceIds2.sounds_settings_activity_call_vibration), AppPreferences.callVibrationEnabled);
            } else if (position == callSectionStart + 2) {
                setting = new UISetting(UISetting.UISettingType.CHECKBOX, activity.getString(ResourceIds2.sounds_settings_activity_call_sound_enabled), AppPreferences.videoRingtoneEnabled);
            }
            if (setting == null) {
                return;
            }

            // The checked state is read from the preference each time the row is bound.
            switchItemViewHolder.bindItem(setting, setting.isChecked(), true);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater layoutInflater = activity.getLayoutInflater();

        if (viewType == 0) {
            View itemView = layoutInflater.inflate(PrimaryResourceIds.settings_activity_section_title_item, parent, false);
            return new HeaderViewHolder(itemView);
        }

        if (viewType == 2) {
            View itemView = layoutInflater.inflate(PrimaryResourceIds.settings_activity_switch_item, parent, false);
            return new SwitchItemViewHolder(itemView, activity);
        }

        if (viewType == 3) {
            View itemView = layoutInflater.inflate(PrimaryResourceIds.settings_activity_ringtone_item, parent, false);
            return new SettingsItemViewHolder(itemView, activity);
        }

        // Type 1, and any other unmatched type, gets the clickable layout.
        View itemView = layoutInflater.inflate(PrimaryResourceIds.settings_activity_clickable_item, parent, false);
        return new ClickableItemViewHolder(itemView, activity);
    }

    /**
     * Turns a sound row's stored URI into the text shown beside it. A disabled sound shows the
     * no-sound string whatever URI is stored. A missing or empty URI, an android.resource URI, or
     * the system default for that kind shows the default-sound string. Any other URI shows the
     * title RingtoneManager reports, with the default-sound string again if no ringtone or title
     * comes back.
     */
    private String getRingtoneName(UISetting setting) {

        final String ringtoneURI = setting.getStringValue();
        // A null stored value stays null instead of being parsed, and every later use checks for
        // that.
        final Uri ringtoneUri = ringtoneURI != null ? Uri.parse(ringtoneURI) : null;
        boolean isCustom13 = ringtoneURI != null && ringtoneURI.startsWith("android.resource://");
        boolean isEnabled;
        // Finds which sound the row is for by reference to its preference key; the notification
        // sound is compared with the system notification default, the ringtone and call sounds
        // with the system ringtone default.
        if (setting.hasStringKey(AppPreferences.notificationRingtoneUri)) {
            isEnabled = AppPreferences.notificationRingtoneEnabled.get();
            if (!isCustom13) {
                isCustom13 = ringtoneUri != null && ringtoneUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI);
            }

        } else if (setting.hasStringKey(AppPreferences.audioRingtoneUri)) {
            isEnabled = AppPreferences.audioRingtoneEnabled.get();
            if (!isCustom13) {
                isCustom13 = ringtoneUri != null && ringtoneUri.equals(Settings.System.DEFAULT_RINGTONE_URI);
            }

        } else if (setting.hasStringKey(AppPreferences.videoRingtoneUri)) {
            isEnabled = AppPreferences.videoRingtoneEnabled.get();
            if (!isCustom13) {
                isCustom13 = ringtoneUri != null && ringtoneUri.equals(Settings.System.DEFAULT_RINGTONE_URI);
            }

        } else {

            // A setting not backed by one of the three sound URI keys shows the default-sound
            // text.
            return activity.getString(ResourceIds2.sounds_settings_activity_default_sound);
        }

        if (!isEnabled) {

            return activity.getString(ResourceIds2.sounds_settings_activity_no_sound);
        }

        if (isCustom13 || ringtoneURI == null || ringtoneURI.isEmpty()) {

            return activity.getString(ResourceIds2.sounds_settings_activity_default_sound);
        }

        // Only a URI that is neither a default nor an app resource reaches the ringtone lookup.
        final Ringtone ringtone = RingtoneManager.getRingtone(activity, ringtoneUri);
        if (ringtone != null) {
            final String name = ringtone.getTitle(activity);
            if (name != null) {

                return name;
            }
        }

        return activity.getString(ResourceIds2.sounds_settings_activity_default_sound);
    }
}
