/*
 * Fixed four-row list for the message settings that reads each value straight from AppPreferences
 * at bind time and passes every tap back to MessagesSettingsActivity. Rows 0 to 2 use the value
 * row layout and row 3 the clickable layout. refresh redraws all rows, and refreshFolder redraws
 * only the folder row. The SettingsListener callbacks send action clicks to the privacy panel,
 * setting clicks to onItemSelected and switch changes to onItemTapped.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import org.evroren.twinme.ui.AppPreferences;

import app.resources.PrimaryResourceIds;
import app.ui.holders.ClickableItemViewHolder;
import app.ui.holders.SettingsItemViewHolder;

/**
 * Rows of the messages settings: media quality, call display and download folder, each with its
 * current value, then the privacy row that shows the premium panel.
 */
public class MessagesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SettingsListener {

    /**
     * Positions are fixed, so these constants must agree with the branches in onBindViewHolder and
     * with the item count of 4.
     */
    private static final int FOLDER_POSITION = 2;
    private static final int PRIVACY_POSITION = 3;

    @NonNull
    private final MessagesSettingsActivity activity;

    MessagesAdapter(@NonNull MessagesSettingsActivity activity) {

        this.activity = activity;
    }

    public void refresh() {

        notifyDataSetChanged();
    }

    public void refreshFolder() {

        notifyItemChanged(FOLDER_POSITION);
    }

    @Override
    public int getItemCount() {

        return 4;
    }

    @Override
    public int getItemViewType(int position) {

        // View type 1 is used for the privacy row only; every other position uses type 0, which is
        // why the bind casts to the matching holder.
        return position == PRIVACY_POSITION ? 1 : 0;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        if (viewType == 1) {
            View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.settings_activity_clickable_item, parent, false);
            return new ClickableItemViewHolder(view, this);
        }
        View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.settings_activity_ringtone_item, parent, false);
        return new SettingsItemViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        if (position == PRIVACY_POSITION) {
            ((ClickableItemViewHolder) holder).bind(new UISetting(UISetting.UISettingType.SYSTEM, activity.getString(R.string.application_privacy)));
            return;
        }

        final UISetting setting;
        final String value;
        if (position == 0) {
            setting = new UISetting(UISetting.UISettingType.VALUE, activity.getString(R.string.messages_media_quality), AppPreferences.mediaQuality);
            // Value 0 reads as standard; any other value reads as original, so 1 shows the
            // send-original label.
            value = activity.getString(setting.getIntValue() == 0 ? R.string.call_mode_standard_title : R.string.conversation_base_send_original);
        } else if (position == 1) {
            setting = new UISetting(UISetting.UISettingType.VALUE, activity.getString(R.string.messages_display_calls), AppPreferences.displayCallsMode);
            // Mode 0 shows the standard title; any non-zero mode shows the alternate title.
            value = activity.getString(setting.getIntValue() == 0 ? R.string.call_mode_standard_title : R.string.call_mode_alternate_title);
        } else {
            setting = new UISetting(UISetting.UISettingType.DIRECTORY, activity.getString(R.string.messages_download_folder), AppPreferences.directoryPath);
            // The folder row shows the stored path string as it is.
            value = setting.getStringValue();
        }
        ((SettingsItemViewHolder) holder).bind(setting, value);
    }

    //
    // Implement SettingsListener methods
    //

    @Override
    public void onActionClick(UISetting setting) {

        // Only the privacy row is a clickable action row, so any action click opens the privacy
        // panel, whatever setting it carries.
        activity.showPrivacyPanel();
    }

    @Override
    public void onSettingClick(UISetting setting) {

        activity.onItemSelected(setting);
    }

    @Override
    public void onSwitchChange(UISetting setting, boolean isChecked) {

        activity.onItemTapped(setting);
    }
}
