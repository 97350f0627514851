/*
 * Shows a label row with a title and an optional icon tinted in the main color. The constructor
 * sets the height, background, font and colors once. bind sets the text and icon visibility, then
 * reapplies font, colors and icon tint, so each rebind reflects the current style values.
 */
package app.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class LabelViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final ImageView iconView;

    public LabelViewHolder(@NonNull View itemView) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        titleView = itemView.findViewById(ResourceIds.label_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
        titleView.setTextColor(DesignConstants.FONT_COLOR);

        iconView = itemView.findViewById(ResourceIds.label_image_view);
        iconView.setColorFilter(DesignConstants.getMainColor());
    }

    /**
     * Also re-tints the icon, since getMainColor is read on each call rather than fixed at
     * construction.
     */
    private void applyColors() {
        titleView.setTextColor(DesignConstants.FONT_COLOR);
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        iconView.setColorFilter(DesignConstants.getMainColor());
    }

    private void applyFont() {
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
    }

    public void bind(String title, boolean showIcon) {
        titleView.setText(title);

        // A hidden icon is INVISIBLE, not GONE, so it still takes up its space in the layout.
        if (showIcon) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        applyFont();
        applyColors();

    }
}
