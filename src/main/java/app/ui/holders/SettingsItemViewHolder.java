/*
 * Shows a settings row with a title in TEXT_FONT and a subtitle in SUBTITLE_FONT, and sends taps
 * to the listener's setting click handler. The constructor sets up the style and the click
 * listener. bind stores the setting, sets both texts, and reapplies fonts and colors.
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

public class SettingsItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Row height scaled by SCALE and used instead of ITEM_HEIGHT; with SCALE 2 it is 220 pixels.
     */
    private final static int ROW_HEIGHT = (int) (DesignConstants.SCALE * 110.0F);

    private final TextView titleView;
    private final TextView subtitleView;

    /**
     * Setting from the latest bind, passed to onSettingClick at tap time; it is null before the
     * first bind.
     */
    private UISetting item;

    public SettingsItemViewHolder(@NonNull View itemView, @NonNull SettingsListener actionListener) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = ROW_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        titleView = itemView.findViewById(ResourceIds.settings_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
        titleView.setTextColor(DesignConstants.FONT_COLOR);

        subtitleView = itemView.findViewById(ResourceIds.settings_subtitle_view);
        DesignConstants.updateTextFont(subtitleView, DesignConstants.SUBTITLE_FONT);
        subtitleView.setTextColor(DesignConstants.FONT_COLOR);

        this.itemView.setOnClickListener(view -> {
            actionListener.onSettingClick(item);
        });
    }

    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        titleView.setTextColor(DesignConstants.FONT_COLOR);
        subtitleView.setTextColor(DesignConstants.FONT_COLOR);
    }

    private void applyFont() {
        DesignConstants.updateTextFont(subtitleView, DesignConstants.SUBTITLE_FONT);
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
    }

    /**
     * The subtitle comes from the caller rather than from the setting, so the caller decides what
     * value text to show.
     */
    public void bind(UISetting UISetting, String subtitle) {
        this.item = UISetting;
        titleView.setText(item.getTitle());
        subtitleView.setText(subtitle);

        applyFont();
        applyColors();
    }
}
