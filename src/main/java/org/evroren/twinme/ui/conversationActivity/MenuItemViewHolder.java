/*
 * Holds one row of the conversation menu: a title, a square icon frame with a colored background,
 * and an icon. The constructor fixes the sizes and makes the title and icon frame fully
 * transparent. bind fills in the item's text and tinted icon, then animates both to full or half
 * opacity after the delay the adapter computes.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;
import org.evroren.twinme.utils.RoundedView;

public class MenuItemViewHolder extends RecyclerView.ViewHolder {

    /**
     * Computed once when the class loads, from the design ratio in effect at that time.
     */
    private static final int ITEM_HEIGHT = (int) (124 * DesignConstants.DESIGN_HEIGHT_RATIO);

    private final TextView titleView;
    private final View iconFrame;
    private final RoundedView iconBackground;
    private final ImageView iconView;

    MenuItemViewHolder(View view) {
        super(view);

        final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = ITEM_HEIGHT;
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.TRANSPARENT);

        titleView = view.findViewById(ResourceIds.conversation_menu_item_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.MENU_ITEM_FONT);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        // Starts transparent so the animation in bind fades the title in; the icon frame below
        // starts the same way.
        titleView.setAlpha(0);

        iconFrame = view.findViewById(ResourceIds.conversation_menu_item_icon_container_view);
        iconFrame.setAlpha(0);
        ViewGroup.LayoutParams layoutParams1 = iconFrame.getLayoutParams();
        layoutParams1.width = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams1.height = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams layoutParams4 = (ViewGroup.MarginLayoutParams) iconFrame.getLayoutParams();
        layoutParams4.leftMargin = (int) (30 * DesignConstants.DESIGN_WIDTH_RATIO);
        layoutParams4.rightMargin = (int) (30 * DesignConstants.DESIGN_WIDTH_RATIO);

        iconBackground = view.findViewById(ResourceIds.conversation_menu_item_rounded_view);
        // Overwritten in bind with GRADIENT_START_COLOR.
        iconBackground.setColor(DesignConstants.getMainColor());

        iconView = view.findViewById(ResourceIds.conversation_menu_item_image_view);
        layoutParams1 = iconView.getLayoutParams();
        layoutParams1.width = (int) (40 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams1.height = (int) (40 * DesignConstants.DESIGN_HEIGHT_RATIO);
    }

    public void bind(@NonNull Context context, @NonNull MenuItem item, int delay) {

        titleView.setText(item.getTitle());

        iconView.setImageDrawable(ResourcesCompat.getDrawable(context.getResources(), item.getImage(), context.getTheme()));
        // Tints the icon with the item's own color.
        iconView.setColorFilter(item.getImageColor());

        iconBackground.setColor(DesignConstants.GRADIENT_START_COLOR);
        final float alpha;
        if (item.isEnabled()) {
            alpha = 1.0f;

        } else {
            alpha = 0.5f;
        }
        // The alpha is not reset before animating, so a recycled row fades from its current
        // opacity. Half opacity for a disabled item is only visual, as the adapter's click handler
        // does not check isEnabled.
        iconFrame.animate().alpha(alpha).setDuration(200).setStartDelay(delay);
        titleView.animate().alpha(alpha).setDuration(200).setStartDelay(delay);
    }
}
