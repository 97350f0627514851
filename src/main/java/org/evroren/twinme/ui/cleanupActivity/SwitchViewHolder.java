/*
 * One list row with a labelled switch, sized and styled from DesignConstants. User toggles go to
 * the CheckedListener given at construction, while bind sets the label and state without reaching
 * it.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.SwitchView;
import app.style.DesignConstants;

public class SwitchViewHolder extends RecyclerView.ViewHolder {

    /**
     * 120 design units times DESIGN_HEIGHT_RATIO, truncated once at class load; a ratio of 1.5
     * gives 180 pixels.
     */
    private static final int rowHeight = (int) (120 * DesignConstants.DESIGN_HEIGHT_RATIO);

    private final SwitchView switchView;
    private final CheckedListener adapter;
    private final CompoundButton.OnCheckedChangeListener switchListener;

    public SwitchViewHolder(View itemView, CheckedListener adapter) {

        super(itemView);

        this.adapter = adapter;

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = rowHeight;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.CELL_BACKGROUND_COLOR);

        switchView = itemView.findViewById(R.id.clean_up_switch_cell_switch_view);
        DesignConstants.updateTextFont(switchView, DesignConstants.TEXT_FONT);
        switchView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        // Kept in a field so bind can put the same listener back after detaching it.
        switchListener = (compoundButton, checked) -> this.adapter.onCheckedChanged(checked);
        switchView.setOnCheckedChangeListener(switchListener);
    }

    private void applyColors() {

        itemView.setBackgroundColor(DesignConstants.CELL_BACKGROUND_COLOR);
        switchView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
    }

    private void applyTextStyle() {

        DesignConstants.updateTextFont(switchView, DesignConstants.TEXT_FONT);
    }

    /**
     * Reapplies font and colors on each bind, so a recycled row picks up the current
     * DesignConstants values.
     */
    public void bind(String label, boolean checked) {

        switchView.setText(label);
        // Detach the listener so that restoring the state does not notify it.
        switchView.setOnCheckedChangeListener(null);
        switchView.setChecked(checked);
        switchView.setOnCheckedChangeListener(switchListener);
        applyTextStyle();
        applyColors();
    }

    public interface CheckedListener {

        void onCheckedChanged(boolean value);

    }
}
