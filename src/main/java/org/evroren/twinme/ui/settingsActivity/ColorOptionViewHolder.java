/*
 * Draws one swatch cell in one of three forms: a named color, an unnamed item shown as an icon
 * over a fixed backdrop, or the default entry's icon. The cell size is fixed when the holder is
 * built. A bordered ring is shown around the cell only when it is checked.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.ui.holders.SelectableItem;
import app.style.DesignConstants;

import org.evroren.twinme.utils.RoundedView;

public class ColorOptionViewHolder extends RecyclerView.ViewHolder {

    /**
     * 80 scaled by HEIGHT_RATIO and truncated to an int.
     */
    private static final int ITEM_HEIGHT = (int) (80f * DesignConstants.HEIGHT_RATIO);

    @NonNull
    private final RoundedView colorView;

    @NonNull
    private final ImageView imageView;

    @NonNull
    private final View backgroundView;

    @NonNull
    private final RoundedView borderView;

    ColorOptionViewHolder(@NonNull View itemView, int itemWidth) {

        super(itemView);

        // Requires itemView to already carry layout params, which inflating against a parent with
        // attachToRoot false provides; otherwise this dereferences null.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = ITEM_HEIGHT;
        layoutParams.width = itemWidth;
        itemView.setLayoutParams(layoutParams);

        borderView = itemView.findViewById(R.id.color_option_view_border);
        // The ring is styled once here, and bind and bindDefault re-apply the same style whenever
        // they show it.
        borderView.setBorder(2f, DesignConstants.SELECTED_BORDER_COLOR);
        borderView.setColor(DesignConstants.BACKGROUND_COLOR);

        colorView = itemView.findViewById(R.id.color_option_view_color);

        imageView = itemView.findViewById(R.id.color_option_view_image);

        backgroundView = itemView.findViewById(R.id.color_option_view_background);
        // Backdrop drawn behind the icon of unnamed items only.
        backgroundView.setBackgroundColor(Color.argb(255, 35, 42, 69));
    }

    public void bind(SelectableItem item) {

        if (item.getName() != null) {
            // Item names must be strings Color.parseColor accepts, such as "#RRGGBB"; any other
            // name makes it throw IllegalArgumentException.
            colorView.setColor(Color.parseColor(item.getName()));
            colorView.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps each layer's space, so the cell layout does not
            // shift between forms.
            backgroundView.setVisibility(View.INVISIBLE);
            imageView.setVisibility(View.INVISIBLE);

        } else {
            colorView.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageDrawable(ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.color_image_icon, null));
        }

        // The checked flag is set by ColorListAdapter just before bind, so the ring tracks the
        // adapter's selection.
        if (item.getChecked()) {
            borderView.setVisibility(View.VISIBLE);
            borderView.setBorder(2f, DesignConstants.SELECTED_BORDER_COLOR);
            borderView.setColor(DesignConstants.BACKGROUND_COLOR);
        } else {
            borderView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The default entry shows only its icon, with neither the color layer nor the backdrop.
     */
    public void bindDefault(boolean selected) {

        colorView.setVisibility(View.INVISIBLE);
        backgroundView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(itemView.getResources(), R.drawable.default_color_icon, null));

        if (selected) {
            borderView.setVisibility(View.VISIBLE);
            borderView.setBorder(2f, DesignConstants.SELECTED_BORDER_COLOR);
            borderView.setColor(DesignConstants.BACKGROUND_COLOR);
        } else {
            borderView.setVisibility(View.INVISIBLE);
        }
    }
}
