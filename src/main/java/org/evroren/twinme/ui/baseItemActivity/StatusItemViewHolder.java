package org.evroren.twinme.ui.baseItemActivity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * A delivery row of the details screen: the status and its time, with the status icon or the
 * reader's avatar (hidden when the screen shows no avatar).
 */
class StatusItemViewHolder extends AvatarItemViewHolder {

    private final TextView textView;
    private final View avatarView;
    private final boolean showAvatar;

    StatusItemViewHolder(@NonNull BaseItemActivity activity, @NonNull View itemView, boolean showAvatar) {

        super(activity, itemView, R.id.status_item_layout, R.id.status_item_icon, R.id.status_item_avatar, R.id.status_item_background,
                R.id.status_item_menu, R.id.status_item_color_icon);

        this.showAvatar = showAvatar;
        textView = itemView.findViewById(R.id.status_item_text);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        avatarView = itemView.findViewById(R.id.status_item_avatar);
    }

    @Override
    void bindDescriptor(BaseItem baseItem) {

        super.bindDescriptor(baseItem);

        updateStatus();
    }

    @Override
    void updateStatus() {

        textView.setText(getDescriptor().getSubtitle(getActivity()));
        if (!showAvatar) {
            avatarView.setVisibility(View.GONE);
        }
    }
}
