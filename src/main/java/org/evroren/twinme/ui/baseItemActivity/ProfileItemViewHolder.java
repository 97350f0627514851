/*
 * Binds a contact-profile card into a conversation list row. The constructor styles a white
 * rectangular background and the name and description text, and it wires taps and long presses
 * according to two flags. bind accepts only ContactItem entries: it shows the avatar, the name and
 * a description built from a formatted resource with that name, and it applies the row's corner
 * radii on each call. unbind clears only the name.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import app.style.BitmapConfig;
import app.style.DesignConstants;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import org.evroren.twinme.utils.CircularImageView;

class ProfileItemViewHolder extends ItemViewHolder2 {

    private final GradientDrawable background;
    private final TextView nameView;
    private final CircularImageView avatarView;
    private final TextView descriptionView;

    //
    // Constructors
    //

    ProfileItemViewHolder(@NonNull BaseItemActivity activity, @NonNull View itemView, boolean promotionAllowed, boolean showOnly) {

        super(activity, itemView, ResourceIds.profile_item_layout, ResourceIds.profile_item_container, ResourceIds.profile_item_overlay, ResourceIds.profile_item_selector, ResourceIds.profile_item_state);

        View view = itemView.findViewById(ResourceIds.profile_item_content_view);
        background = new GradientDrawable();
        // mutate gives this drawable its own state, so the corner radii changed on each bind
        // affect this row alone.
        background.mutate();
        background.setColor(DesignConstants.WHITE_COLOR);
        background.setShape(GradientDrawable.RECTANGLE);
        view.setBackground(background);
        background.setStroke(2, Color.TRANSPARENT);
        // setOnClickListener below turns clicking back on, so the card reacts to taps only when
        // promotionAllowed is true.
        view.setClickable(false);

        nameView = itemView.findViewById(ResourceIds.profile_item_name);
        DesignConstants.setFont(nameView, DesignConstants.TITLE_FONT);
        nameView.setTextColor(DesignConstants.BLACK_COLOR);
        avatarView = itemView.findViewById(ResourceIds.profile_item_avatar);
        descriptionView = itemView.findViewById(ResourceIds.profile_item_description);
        DesignConstants.setFont(descriptionView, DesignConstants.CONTENT_FONT_SIZE);
        descriptionView.setTextColor(DesignConstants.BLACK_COLOR);

        if (promotionAllowed) {
            // In select mode a tap toggles selection through onContentClick. Otherwise the bound
            // item is cast to ContactItem and its own onItemClick handles the tap.
            view.setOnClickListener((v) -> {
                if (getActivity().isSelectItemMode()) {
                    onContentClick();
                } else {
                    ContactItem contactItem = (ContactItem) getDescriptor();
                    contactItem.onItemClick();
                }
            });
        }

        // Long press is wired only when showOnly is true. The handler returns true, which consumes
        // the press so no click follows it.
        if (showOnly) {
            view.setOnLongClickListener((v) -> {
                BaseItem item = getDescriptor();
                activity.onItemLongPress(item);
                return true;
            });
        }
    }

    //
    // Override Methods
    //

    @Override
    List getViewList() {

        return new ArrayList<View>() {
            {
                add(getMainView());
            }
        };
    }


    @Override
    void bind(BaseItem baseItem) {

        // Items of any other type leave the views unchanged, and super.bind is not called for
        // them.
        if (!(baseItem instanceof ContactItem)) {
            return;
        }

        super.bind(baseItem);

        final ContactItem descriptor = (ContactItem) baseItem;

        Bitmap avatar = descriptor.getAvatar();
        if (avatar != null) {
            avatarView.setImages(avatarView.getContext(), null, new BitmapConfig(avatar, 0.5f, 0.5f, 0.5f));
            avatarView.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the avatar's space, so the layout stays the same
            // with or without an avatar.
            avatarView.setVisibility(View.INVISIBLE);
        }

        background.setCornerRadii(getCornerRadii());
        nameView.setText(descriptor.getName());
        descriptionView.setText(String.format(getString(ResourceIds2.profile_item_message), descriptor.getName()));
    }

    @Override
    void unbind() {

        nameView.setText(null);
    }
}
