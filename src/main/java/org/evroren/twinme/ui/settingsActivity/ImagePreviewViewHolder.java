/*
 * Shows one row with a title and either a bitmap preview or a bordered solid color swatch, plus a
 * divider on every row except the last. The row height is fixed at construction. Colors and fonts
 * are re-read from DesignConstants on every bind.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.utils.RoundedView;

public class ImagePreviewViewHolder extends RecyclerView.ViewHolder {

    /**
     * 120 scaled by HEIGHT_RATIO and truncated, which makes these rows taller than a color option
     * cell.
     */
    private static final int ITEM_HEIGHT = (int) (120f * DesignConstants.HEIGHT_RATIO);

    @NonNull
    private final TextView titleView;

    @NonNull
    private final RoundedView colorView;

    @NonNull
    private final ImageView imageView;

    @NonNull
    private final View dividerView;

    ImagePreviewViewHolder(@NonNull View view) {
        super(view);

        // Requires the view to already have layout params, as it does when inflated against a
        // parent.
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ITEM_HEIGHT;
        view.setLayoutParams(layoutParams);

        titleView = view.findViewById(R.id.image_preview_view_title);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);

        colorView = view.findViewById(R.id.image_preview_view_background);
        colorView.setBorder(2f, DesignConstants.PREVIEW_BORDER_COLOR);

        imageView = view.findViewById(R.id.image_preview_view_preview);

        dividerView = view.findViewById(R.id.image_preview_view_divider);
        dividerView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
    }

    private void applyColors() {

        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
    }

    private void applyTextStyle() {

        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
    }

    public void bind(int color, String title, Bitmap preview, boolean lastItem) {

        titleView.setText(title);

        // A non-null bitmap wins, and the color argument is then ignored; GONE removes the unused
        // layer from layout entirely.
        if (preview != null) {
            colorView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageBitmap(preview);

        } else {
            colorView.setColor(color);
            colorView.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);
            // Forces the swatch to redraw with the newly set color.
            colorView.invalidate();
        }

        // Hiding the divider on the last row avoids a separator line below the final entry.
        if (lastItem) {
            dividerView.setVisibility(View.GONE);
        } else {
            dividerView.setVisibility(View.VISIBLE);
        }

        // Re-applied on every bind so a recycled row picks up any change in the DesignConstants
        // values.
        applyColors();
        applyTextStyle();
    }
}
