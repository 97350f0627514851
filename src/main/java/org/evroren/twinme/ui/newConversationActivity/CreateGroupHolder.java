/*
 * Row holder for the entry at the top of the new-conversation list that opens group creation.
 */
package org.evroren.twinme.ui.newConversationActivity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.style.DesignConstants;

import app.resources.ResourceIds;

public class CreateGroupHolder extends RecyclerView.ViewHolder {

    /**
     * Applies the shared row height, colors and title font to the inflated view, and routes a tap
     * to the activity's openCreateGroup, which starts group creation for a result.
     */
    CreateGroupHolder(final NewConversationActivity activity, final View itemView) {

        super(itemView);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_VIEW_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.ITEM_BACKGROUND_COLOR);
        itemView.setOnClickListener(view -> activity.openCreateGroup());

        TextView textView = itemView.findViewById(ResourceIds.createGroupTitleView);
        DesignConstants.updateTextFont(textView, DesignConstants.TEXT_FONT);
        textView.setTextColor(DesignConstants.ITEM_TEXT_COLOR);
    }
}
