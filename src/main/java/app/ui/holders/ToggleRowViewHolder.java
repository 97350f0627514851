/*
 * Shows a row with a title, an optional icon and an optional divider line. The constructor sets
 * the height, background, text style and divider color. bind sets the title and visibilities, then
 * reapplies font and colors. The divider color is set only in the constructor, not in applyColors.
 */
package app.ui.holders;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class ToggleRowViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final ImageView iconView;
    private final View dividerView;

    public ToggleRowViewHolder(@NonNull View itemView) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        titleView = itemView.findViewById(ResourceIds.toggle_title_view);
        // The font is applied as a typeface plus a pixel size, so TEXT_FONT.size is taken as a
        // pixel value.
        titleView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
        titleView.setTextColor(DesignConstants.FONT_COLOR);

        iconView = itemView.findViewById(ResourceIds.toggle_image_view);

        dividerView = itemView.findViewById(ResourceIds.toggle_separator_view);
        dividerView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
    }

    private void applyColors() {
        titleView.setTextColor(DesignConstants.FONT_COLOR);
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
    }

    private void applyFont() {
        titleView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
    }

    public void bind(String title, boolean hideIcon, boolean hideDivider) {
        titleView.setText(title);
        // A hidden icon becomes INVISIBLE and keeps its space, while a hidden divider becomes GONE
        // and gives up its space.
        if (!hideIcon) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }
        if (hideDivider) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        applyFont();
        applyColors();
    }
}
