package capabilities;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.SwitchView;

import adapters.CapabilitiesAdapter;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.style.DesignConstants;

/**
 * The rows of a contact's capabilities: a switch for audio calls and one for video calls
 * (capabilities 1 and 2 of the menu, as in CapabilitiesAdapter).
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.SwitchViewHolder> {

    private static final int[] TITLES = {
            R.string.contact_capabilities_activity_audio,
            R.string.contact_capabilities_activity_video
    };

    static class SwitchViewHolder extends RecyclerView.ViewHolder {

        final SwitchView switchView;

        SwitchViewHolder(@NonNull View view) {

            super(view);
            switchView = view.findViewById(ResourceIds.switch_view);
        }
    }

    @NonNull
    private final CapabilitiesAdapter.CapabilityMenu menu;

    public ContactAdapter(@NonNull CapabilitiesAdapter.CapabilityMenu menu) {

        this.menu = menu;
    }

    /**
     * The menu's values changed: every row shows them again.
     */
    public void refresh() {

        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(PrimaryResourceIds.switch_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = DesignConstants.MENU_ROW_HEIGHT;
        return new SwitchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchViewHolder holder, int position) {

        int capabilityId = position + 1;
        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setText(TITLES[position]);
        holder.switchView.setTextColor(DesignConstants.TEXT_COLOR);
        holder.switchView.setChecked(menu.isCapabilityEnabled(capabilityId));
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> menu.setCapabilityEnabled(capabilityId, isChecked));
    }

    @Override
    public int getItemCount() {

        return TITLES.length;
    }
}
