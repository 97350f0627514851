/*
 * Shows a switch row whose change listener the caller supplies on each bind rather than the holder
 * keeping one. bind detaches any listener and sets the text and state. It then either reattaches
 * the given listener at full opacity or disables the switch at half opacity.
 */
package app.ui.holders;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.utils.SwitchView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class SwitchViewHolder extends RecyclerView.ViewHolder {

    private final SwitchView switchView;

    public SwitchViewHolder(@NonNull View itemView) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        switchView = itemView.findViewById(ResourceIds.switch_view);
        switchView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        switchView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
        switchView.setTextColor(DesignConstants.FONT_COLOR);
    }

    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        switchView.setTextColor(DesignConstants.FONT_COLOR);
    }

    /**
     * COMPLEX_UNIT_PX means the FontSpec size is taken as pixels, not scaled by the user's font
     * setting.
     */
    private void applyFont() {
        switchView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        switchView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
    }

    public void bind(String title, boolean on, boolean clickable, CompoundButton.OnCheckedChangeListener listener) {
        switchView.setText(title);
        // Clearing the listener before setChecked keeps the previous row's listener from firing
        // for this row's state when the holder is recycled.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(on);
        if (clickable) {
            switchView.setEnabled(true);
            switchView.setClickable(true);
            switchView.setOnCheckedChangeListener(listener);
            // Opacity is set on both branches because a recycled holder may still carry the other
            // state's alpha.
            switchView.setAlpha(1);
        } else {
            switchView.setEnabled(false);
            switchView.setClickable(false);
            switchView.setAlpha(0.5f);
        }

        applyFont();
        applyColors();
    }
}
