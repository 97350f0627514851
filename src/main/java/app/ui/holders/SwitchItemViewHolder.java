/*
 * Shows a settings row made of a single switch whose label is the title, and forwards checked
 * changes to the listener along with the stored setting. One change listener is built in the
 * constructor and reused. Each bind detaches it, sets the checked state, and reattaches it only
 * when the row is clickable, so setting the state from data does not report a change. bindItem
 * also stores the setting, while bind leaves the stored one as it was.
 */
package app.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.settingsActivity.SettingsListener;
import org.evroren.twinme.ui.settingsActivity.UISetting;
import org.evroren.twinme.utils.SwitchView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class SwitchItemViewHolder extends RecyclerView.ViewHolder {

    private final SwitchView switchView;
    private UISetting item;

    /**
     * Reads item when it fires, so it reports the setting from the most recent bindItem.
     */
    @NonNull
    private final CompoundButton.OnCheckedChangeListener checkListener;

    public SwitchItemViewHolder(@NonNull View itemView, @NonNull SettingsListener actionListener) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        switchView = itemView.findViewById(ResourceIds.settings_switch_view);
        DesignConstants.updateTextFont(switchView, DesignConstants.TEXT_FONT);
        switchView.setTextColor(DesignConstants.FONT_COLOR);

        checkListener = (buttonView, isChecked) -> actionListener.onSwitchChange(item, isChecked);

        switchView.setOnCheckedChangeListener(checkListener);
    }

    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        switchView.setTextColor(DesignConstants.FONT_COLOR);
    }

    private void applyFont() {
        DesignConstants.updateTextFont(switchView, DesignConstants.TEXT_FONT);
    }

    public void bind(String title, boolean isChecked, boolean clickable) {
        switchView.setText(title);
        // Detaching first keeps setChecked from calling the listener; on a non-clickable row the
        // listener stays detached.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked);
        if (clickable) {
            switchView.setEnabled(true);
            switchView.setClickable(true);
            switchView.setOnCheckedChangeListener(checkListener);
        } else {
            switchView.setEnabled(false);
            switchView.setClickable(false);
        }

        applyFont();
        applyColors();
    }

    /**
     * Same steps as bind, except that the title and the setting reported on changes both come from
     * the given setting.
     */
    public void bindItem(@NonNull UISetting UISetting, boolean isChecked, boolean clickable) {
        this.item = UISetting;
        switchView.setText(item.getTitle());
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(isChecked);
        if (clickable) {
            switchView.setEnabled(true);
            switchView.setClickable(true);
            switchView.setOnCheckedChangeListener(checkListener);
        } else {
            switchView.setEnabled(false);
            switchView.setClickable(false);
        }

        applyFont();
        applyColors();
    }
}
