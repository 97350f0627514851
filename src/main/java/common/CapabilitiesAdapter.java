package common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.SwitchView;

import app.model.ConversationConfig;
import app.style.DesignConstants;

/**
 * The rows of a capabilities screen: for a group, a switch for its group calls, then one switch
 * per call mode (no calls, audio, video), of which the one of the current mode is on.
 */
public class CapabilitiesAdapter extends RecyclerView.Adapter<CapabilitiesAdapter.SwitchViewHolder> {

    private static final ConversationConfig.CallMode[] CALL_MODES = ConversationConfig.CallMode.values();
    private static final int[] CALL_MODE_TITLES = {
            R.string.capabilities_activity_call_disabled,
            R.string.capabilities_activity_call_audio,
            R.string.capabilities_activity_call_video
    };

    static class SwitchViewHolder extends RecyclerView.ViewHolder {

        final SwitchView switchView;

        SwitchViewHolder(@NonNull View view) {

            super(view);
            switchView = view.findViewById(R.id.switch_view);
        }
    }

    @NonNull
    private final AbstractCapabilitiesActivity activity;

    public CapabilitiesAdapter(@NonNull AbstractCapabilitiesActivity activity) {

        this.activity = activity;
    }

    private int getFirstCallModeRow() {

        return activity.isGroupCapabilities() ? 1 : 0;
    }

    @NonNull
    @Override
    public SwitchViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.switch_item, parent, false);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = DesignConstants.MENU_ROW_HEIGHT;
        return new SwitchViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SwitchViewHolder holder, int position) {

        holder.switchView.setOnCheckedChangeListener(null);
        holder.switchView.setTextColor(DesignConstants.TEXT_COLOR);
        if (position < getFirstCallModeRow()) {
            holder.switchView.setText(R.string.capabilities_activity_group_call);
            holder.switchView.setChecked(activity.getAccessMode());
            holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> activity.setAccessMode(isChecked));
            return;
        }

        int index = position - getFirstCallModeRow();
        ConversationConfig.CallMode callMode = CALL_MODES[index];
        holder.switchView.setText(CALL_MODE_TITLES[index]);
        holder.switchView.setChecked(activity.getCallMode() == callMode);
        // A mode is chosen by switching it on; switching the current one off keeps it.
        holder.switchView.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.post(() -> activity.setCallMode(callMode));
            } else {
                buttonView.setChecked(true);
            }
        });
    }

    @Override
    public int getItemCount() {

        return getFirstCallModeRow() + CALL_MODES.length;
    }
}
