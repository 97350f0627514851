/*
 * Lets a developer switch each AppState.Section on or off, reading and writing through
 * activity.getSettings(). The row for position i (from 1 to the number of sections) maps to
 * AppState.Section.values()[i - 1]. A switch change is written to the settings immediately. The
 * button row calls resetFeatures and then rebinds only the switch rows so they show the restored
 * values.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.ui.holders.SwitchViewHolder;
import app.style.DesignConstants;
import app.util2.HeaderViewHolder;
import cells.ButtonViewHolder;

import org.evroren.twinme.ui.AppState;

/**
 * Debug list: a header at 0, one switch per AppState.Section, and a reset button in the last row.
 */
public class DebugSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    private final DebugSettingsActivity activity;

    /**
     * One row per section plus the header and the button; for example, 11 sections give 13 rows,
     * with the button at 12.
     */
    private final int itemCount;

    DebugSettingsAdapter(@NonNull DebugSettingsActivity activity) {

        this.activity = activity;
        this.itemCount = AppState.Section.values().length + 2;
        // Ids are not stable, so RecyclerView identifies rows by position alone.
        setHasStableIds(false);
    }

    //
    // Override RecyclerView.Adapter methods
    //

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        int type = getItemViewType(position);
        if (type == 0) {
            ((HeaderViewHolder) holder).bind(activity.getString(R.string.browse_url_activity_allow), false);

        } else if (type == 1) {

            // Shifts the index past the header, so position 1 becomes section index 0.
            final int feature = position - 1;

            String title = titleFor(feature);
            // Every switch is always enabled.
            boolean canChange = true;

            // The lambda captures position, so each switch writes to the section it was bound for.
            CompoundButton.OnCheckedChangeListener onCheckedChangeListener = (buttonView, isChecked) -> activity.getSettings().setSectionEnabled(AppState.Section.values()[position - 1], isChecked);

            ((SwitchViewHolder) holder).bind(title, isChecked(feature), canChange, onCheckedChangeListener);

        } else if (type == 2) {

            ((ButtonViewHolder) holder).itemView.setOnClickListener(view -> resetSettings());
        }
    }

    @Override
    public int getItemCount() {

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {

        // Position 0 is the header and the final position the button; everything between is a
        // section switch.
        if (position == 0) {

            return 0;

        } else if (position == itemCount - 1) {

            return 2;

        } else {

            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = activity.getLayoutInflater();
        if (viewType == 0) {

            View itemView = inflater.inflate(R.layout.list_header_view, parent, false);
            return new HeaderViewHolder(itemView);

        } else if (viewType == 1) {

            View itemView = inflater.inflate(R.layout.switch_view, parent, false);
            return new SwitchViewHolder(itemView);
        } else {

            // The button row height is forced to DesignConstants.BUTTON_HEIGHT, overriding the layout
            // value.
            View itemView = inflater.inflate(R.layout.button_view, parent, false);
            ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
            layoutParams.height = DesignConstants.BUTTON_HEIGHT;
            itemView.setLayoutParams(layoutParams);
            return new ButtonViewHolder(itemView);
        }
    }

    /**
     * Intentionally does nothing, so a recycled holder keeps its old click and checked listeners
     * until it is bound again.
     */
    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
    }


    //
    // Private methods
    //

    private boolean isChecked(int position) {

        // The index must be between 0 and values().length - 1; the callers pass position - 1 for
        // switch rows only.
        return activity.getSettings().isSectionEnabled(AppState.Section.values()[position]);
    }

    private String titleFor(int position) {

        // Any section without a case here gets an empty title.
        switch (AppState.Section.values()[position]) {

            case PROFILE:
                return activity.getString(R.string.account_preference_activity_title);

            case CERTIFIED_RELATION:
                return activity.getString(R.string.application_certified);

            case SPACE:
                return activity.getString(R.string.settings_view_controller_spaces);

            case PROXY:
                return activity.getString(R.string.proxy_settings_activity_proxy_title);

            case TRANSFER:
                return activity.getString(R.string.application_transfer);

            case EXTERNAL_CALL:
                return activity.getString(R.string.contact_invitation_call);

            case TRANSFER_CALL:
                return activity.getString(R.string.application_transfer_call);

            case ENTER_MINI_CODE:
                return activity.getString(R.string.feature_set_manager_enter_mini_code);

            case MINI_CODE:
                return activity.getString(R.string.mini_code_scoped_call_activity_enter_mini_code);

            case REMOTE_CAMERA:
                return activity.getString(R.string.application_remote_camera);

            case REMOTE_CAMERA_SETTING:
                return activity.getString(R.string.application_remote_camera) + " - " + activity.getString(R.string.feature_preference_activity_title);

            default:
                return "";
        }
    }

    private void resetSettings() {

        activity.getSettings().resetFeatures();
        // Starts at 1 and covers itemCount - 2 rows, which is exactly the switches; with 11
        // sections that is rows 1 to 11, skipping the header and the button.
        notifyItemRangeChanged(1, itemCount - 2);
    }
}
