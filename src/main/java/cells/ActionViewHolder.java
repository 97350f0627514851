package cells;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.cleanupActivity.CleanUpActivity;
import app.style.DesignConstants;

/**
 * The delete action of the clean-up screen. It is enabled only while an item with content is
 * selected; deleting is a premium service, so a tap offers it.
 */
public class ActionViewHolder extends RecyclerView.ViewHolder {

    private final TextView actionView;
    private boolean enabled;

    public ActionViewHolder(@NonNull View itemView, @NonNull CleanUpActivity activity) {

        super(itemView);

        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        actionView = itemView.findViewById(R.id.clean_up_action_cell_text_view);
        actionView.setText(R.string.clean_up_activity_delete);
        actionView.setOnClickListener(view -> {
            if (enabled) {
                activity.showPremiumPopup();
            }
        });
    }

    public void onBind(boolean enabled) {

        this.enabled = enabled;
        actionView.setEnabled(enabled);
        actionView.setTextColor(DesignConstants.DELETE_COLOR);
        actionView.setAlpha(enabled ? 1.0f : 0.5f);
    }
}
