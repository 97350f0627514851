/*
 * Shows one setting's title in a tappable row and reports taps to the listener given at
 * construction. The constructor fixes the height, background, font and color once. bind stores the
 * setting and reapplies font and colors, so a recycled row picks up the current style values.
 */
package app.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.settingsActivity.SettingsListener;
import org.evroren.twinme.ui.settingsActivity.UISetting;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class ClickableItemViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;

    /**
     * Setting from the latest bind, passed on by the click listener as it stands at tap time, so
     * it is null if the row is tapped before any bind.
     */
    private UISetting item;


    public ClickableItemViewHolder(@NonNull View itemView, @NonNull SettingsListener actionListener) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        titleView = itemView.findViewById(ResourceIds.settings_action_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
        titleView.setTextColor(DesignConstants.FONT_COLOR);

        this.itemView.setOnClickListener(view -> {
            actionListener.onActionClick(item);
        });
    }

    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        titleView.setTextColor(DesignConstants.FONT_COLOR);
    }

    private void applyFont() {
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
    }

    public void bind(UISetting UISetting) {
        this.item = UISetting;
        titleView.setText(item.getTitle());

        applyFont();
        applyColors();
    }
}
