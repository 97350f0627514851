/*
 * Shows one switch row per title and keeps each switch in step with the menu: binding reads the
 * capability's value from the menu, and flipping the switch writes it back through
 * setCapabilityEnabled. A row's capability id is its position plus one, so row 0 is capability 1.
 */
package adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.SwitchView;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;

/**
 * The rows of the call capabilities menu: a switch for audio, video and messages (capabilities 1,
 * 2 and 3 of the menu).
 */
public class CapabilitiesAdapter extends RecyclerView.Adapter<CapabilitiesAdapter.SwitchViewHolder> {

    /**
     * The order here fixes the ids: index 0 is capability 1, index 2 is capability 3.
     */
    private static final int[] TITLES = {
            R.string.create_external_call_activity_security_audio_info,
            R.string.create_external_call_activity_security_video_info,
            R.string.create_external_call_activity_security_message_info
    };

    /**
     * The menu that holds the switches' values (MenuCallCapabilitiesView).
     */
    public interface CapabilityMenu {

        boolean isCapabilityEnabled(int capabilityId);

        void setCapabilityEnabled(int capabilityId, boolean value);
    }

    static class SwitchViewHolder extends RecyclerView.ViewHolder {

        final SwitchView switchView;

        SwitchViewHolder(@NonNull View view) {

            super(view);
            switchView = view.findViewById(ResourceIds.switch_view);
        }
    }

    @NonNull
    private final CapabilityMenu menu;
    private final int[] titles;

    public CapabilitiesAdapter(@NonNull CapabilityMenu menu) {

        this(menu, TITLES);
    }

    /**
     * One switch row for each title, capability 1 first.
     */
    protected CapabilitiesAdapter(@NonNull CapabilityMenu menu, @NonNull int[] titles) {

        this.menu = menu;
        this.titles = titles;
    }

    /**
     * Gives the same count as getItemCount.
     */
    public int getRowCount() {

        return titles.length;
    }

    /**
     * Takes a row position, so capability 2 is refreshed with refreshRow(1).
     */
    public void refreshRow(int row) {

        notifyItemChanged(row);
    }

    public void refreshRows(int start, int count) {

        notifyItemRangeChanged(start, count);
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Inflating against the parent without attaching it gives the view layout params from the
        // parent, which the next line needs to be non-null before it sets the height.
        View view = LayoutInflater.from(parent.getContext()).inflate(PrimaryResourceIds.switch_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = DesignConstants.MENU_ROW_HEIGHT;
        return new SwitchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchViewHolder holder, int position) {

        // The position is turned into a capability id; for example, position 2 gives id 3, the
        // message title.
        int capabilityId = position + 1;
        // The old listener is removed first so that setChecked on a recycled holder cannot write
        // this row's value into the capability that the holder showed before.
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setText(titles[position]);
        holder.switchView.setTextColor(DesignConstants.TEXT_COLOR);
        holder.switchView.setChecked(menu.isCapabilityEnabled(capabilityId));
        // The new listener captures this row's id, so a flip reaches only this capability.
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> menu.setCapabilityEnabled(capabilityId, isChecked));
    }

    @Override
    public int getItemCount() {

        return titles.length;
    }
}
