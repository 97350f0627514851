/*
 * Holds one row of the profile list at a fixed height, with a name, an avatar and a selection
 * border. bind fills a profile row, rounds the border on the layout's trailing side and shows the
 * border only for the selected profile. bindAddProfile fills the add-profile row with the given
 * title and icon and hides the border.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.utils.AvatarView;

import app.util2.ClipboardUtils;

import info.ProfileInfo;
import app.resources.ResourceIds;
import app.style.DesignConstants;

public class ProfileViewHolder extends RecyclerView.ViewHolder {
    private final TextView titleView;
    private final AvatarView avatarView;
    private final View selectionBorder;
    private static final int ITEM_HEIGHT = (int) (160 * DesignConstants.scale);
    private final GradientDrawable cornerBackground;

    ProfileViewHolder(View v) {
        super(v);

        ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
        layoutParams.height = ITEM_HEIGHT;
        // Resizes the params from inflation so every row gets ITEM_HEIGHT, whatever the layout
        // file specifies.
        v.setLayoutParams(layoutParams);

        avatarView = v.findViewById(ResourceIds.main_activity_profile_list_item_avatar_view);

        selectionBorder = v.findViewById(ResourceIds.main_activity_profile_list_item_selection_border);
        selectionBorder.setVisibility(View.INVISIBLE);

        //
        // Selected Profile Border
        //
        cornerBackground = new GradientDrawable();
        // mutate keeps this drawable's state apart from other drawables, since bind changes its
        // radii and colour on each call.
        cornerBackground.mutate();
        cornerBackground.setColor(DesignConstants.cardColor);
        cornerBackground.setShape(GradientDrawable.RECTANGLE);
        selectionBorder.setBackground(cornerBackground);

        titleView = v.findViewById(ResourceIds.main_activity_profile_list_item_name_view);
        DesignConstants.applyTextStyle(titleView, DesignConstants.labelFont);
        titleView.setTextColor(DesignConstants.primaryTextColor);
    }

    public void bind(ProfileInfo profileInfo, boolean isSelected) {
        // 18 dp converted with the system density on each bind.
        float cornerRadius = 18 * Resources.getSystem().getDisplayMetrics().density;

        if (ClipboardUtils.isLayoutRtl()) {
            // Radii come in pairs for top-left, top-right, bottom-right and bottom-left.
            // Right-to-left layouts round the left corners and the other branch rounds the right
            // corners, so the rounded side always faces the end of the layout.
            cornerBackground.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
        } else {
            cornerBackground.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
        }

        titleView.setText(profileInfo.getName());
        avatarView.setImageBitmap(profileInfo.getAvatar());
        avatarView.setVisibility(View.VISIBLE);
        // Replaces the card colour set in the constructor with the accent colour on every bind.
        cornerBackground.setColor(DesignConstants.accentColor());

        if (isSelected) {
            selectionBorder.setVisibility(View.VISIBLE);
        } else {
            selectionBorder.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The leading row: the entry that adds a profile, never selected.
     */
    public void bindAddProfile(String title, Bitmap icon) {
        titleView.setText(title);
        avatarView.setImageBitmap(icon);
        selectionBorder.setVisibility(View.INVISIBLE);
    }
}
