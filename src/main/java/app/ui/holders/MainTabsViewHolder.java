/*
 * Shows a bar of five tab buttons with an indicator that moves under the selected one. Each tab's
 * click listener writes the new tab into the owner's app state and then calls updateSelection.
 * updateSelection reads the selected tab back, resets all five icons to the default tint, tints
 * the selected icon with the main color and moves the indicator. refresh repeats that step and
 * then reapplies the background and indicator colors. Because the app state is shared with the
 * owner, a selection made elsewhere shows here only on the next refresh or tab click.
 */
package app.ui.holders;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.twinme.ui.AppState;
import app.util2.ActivityHost;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class MainTabsViewHolder extends RecyclerView.ViewHolder {

    /**
     * Tint for every unselected tab icon.
     */
    private static final int DEFAULT_TINT = Color.argb(0xff, 0x77, 0x8a, 0x9f);

    /**
     * Source of the shared app state that holds the selected tab.
     */
    @NonNull
    private final ActivityHost owner;
    @NonNull
    private final ImageView callsIcon;
    @NonNull
    private final ImageView contactsIcon;
    @NonNull
    private final ImageView conversationsIcon;
    @NonNull
    private final ImageView notificationsIcon;
    @NonNull
    private final ImageView profilesIcon;
    @NonNull
    private final View indicator;

    public MainTabsViewHolder(@NonNull View itemView, @NonNull ActivityHost owner) {
        super(itemView);
        this.owner = owner;
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        // Each listener stores the tab before calling updateSelection, because updateSelection
        // reads the selection back from the app state.
        itemView.findViewById(ResourceIds.tabs_profiles_view).setOnClickListener(view -> {
            this.owner.getAppState().setSelectedTab(AppState.Tab.PROFILES);
            updateSelection();
        });
        profilesIcon = itemView.findViewById(ResourceIds.tabs_profiles_image);
        itemView.findViewById(ResourceIds.tabs_calls_view).setOnClickListener(view -> {
            this.owner.getAppState().setSelectedTab(AppState.Tab.CALLS);
            updateSelection();
        });
        callsIcon = itemView.findViewById(ResourceIds.tabs_calls_image);
        itemView.findViewById(ResourceIds.tabs_contacts_view).setOnClickListener(view -> {
            this.owner.getAppState().setSelectedTab(AppState.Tab.CONTACTS);
            updateSelection();
        });
        contactsIcon = itemView.findViewById(ResourceIds.tabs_contacts_image);
        itemView.findViewById(ResourceIds.tabs_conversations_view).setOnClickListener(view -> {
            this.owner.getAppState().setSelectedTab(AppState.Tab.CONVERSATIONS);
            updateSelection();
        });
        conversationsIcon = itemView.findViewById(ResourceIds.tabs_conversations_image);
        itemView.findViewById(ResourceIds.tabs_notifications_view).setOnClickListener(view -> {
            this.owner.getAppState().setSelectedTab(AppState.Tab.NOTIFICATIONS);
            updateSelection();
        });
        notificationsIcon = itemView.findViewById(ResourceIds.tabs_notifications_image);

        // The icons get no tint here; they keep the layout's look until the first updateSelection.
        indicator = itemView.findViewById(ResourceIds.tabs_indicator_view);
        indicator.setBackgroundColor(DesignConstants.getMainColor());
    }

    private void resetColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        indicator.setBackgroundColor(DesignConstants.getMainColor());
    }

    private void updateSelection() {
        profilesIcon.setColorFilter(DEFAULT_TINT);
        callsIcon.setColorFilter(DEFAULT_TINT);
        contactsIcon.setColorFilter(DEFAULT_TINT);
        conversationsIcon.setColorFilter(DEFAULT_TINT);
        notificationsIcon.setColorFilter(DEFAULT_TINT);

        // Each of the five tabs takes a fifth of the display width.
        float width = (float) (DesignConstants.DISPLAY_WIDTH / 5.0);
        // getSelectedTab is compared with the enum ordinals. The indicator's x is the tab index
        // times a fifth of the width, so with DISPLAY_WIDTH 1080, CONTACTS sits at 432. If the
        // value matches no tab, every icon keeps the default tint and the indicator stays where it
        // was.
        if (owner.getAppState().getSelectedTab() == AppState.Tab.PROFILES.ordinal()) {
            profilesIcon.setColorFilter(DesignConstants.getMainColor());
            indicator.setX(0);
        } else if (owner.getAppState().getSelectedTab() == AppState.Tab.CALLS.ordinal()) {
            callsIcon.setColorFilter(DesignConstants.getMainColor());
            indicator.setX(width);
        } else if (owner.getAppState().getSelectedTab() == AppState.Tab.CONTACTS.ordinal()) {
            contactsIcon.setColorFilter(DesignConstants.getMainColor());
            indicator.setX(width * 2);
        } else if (owner.getAppState().getSelectedTab() == AppState.Tab.CONVERSATIONS.ordinal()) {
            conversationsIcon.setColorFilter(DesignConstants.getMainColor());
            indicator.setX(width * 3);
        } else if (owner.getAppState().getSelectedTab() == AppState.Tab.NOTIFICATIONS.ordinal()) {
            notificationsIcon.setColorFilter(DesignConstants.getMainColor());
            indicator.setX(width * 4);
        }
    }

    /**
     * Rereads the selected tab and the current main color, then restores the background and
     * indicator color.
     */
    public void refresh() {
        this.updateSelection();
        this.resetColors();
    }
}
