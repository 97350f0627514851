/*
 * Shows a row with a text value and an icon, with two bind variants. bind takes a caller color and
 * an icon flag, and always resets opacity to full. bindDimmed uses the default font color, always
 * shows the icon, and sets either half or full opacity. Each variant sets every property the other
 * one changes, so a recycled holder bound by either carries nothing over.
 */
package app.ui.holders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class TextValueViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;
    private final ImageView iconView;

    public TextValueViewHolder(@NonNull View itemView) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        textView = itemView.findViewById(ResourceIds.value_text_view);
        DesignConstants.updateTextFont(textView, DesignConstants.TEXT_FONT);
        textView.setTextColor(DesignConstants.FONT_COLOR);

        iconView = itemView.findViewById(ResourceIds.value_image_view);
    }

    /**
     * Only the background is reset; each bind variant sets the text color itself.
     */
    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
    }

    private void applyFont() {
        DesignConstants.updateTextFont(textView, DesignConstants.TEXT_FONT);
    }

    public void bind(String text, @ColorInt int color, boolean hideIcon) {
        textView.setText(text);
        textView.setTextColor(color);
        // GONE frees the icon's space, unlike INVISIBLE.
        if (hideIcon) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setVisibility(View.VISIBLE);
        }

        this.itemView.setAlpha(1f);

        applyFont();
        applyColors();
    }

    public void bindDimmed(String text, boolean dimmed) {
        textView.setText(text);
        textView.setTextColor(DesignConstants.FONT_COLOR);
        iconView.setVisibility(View.VISIBLE);

        if (dimmed) {
            this.itemView.setAlpha(0.5f);
        } else {
            this.itemView.setAlpha(1f);
        }

        applyFont();
        applyColors();
    }

}
