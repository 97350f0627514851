/*
 * Feeds the main side menu to a list widget from a fixed table of rows: a profile header (LEVEL0),
 * section headings (LEVEL1) and entries (LEVEL2). getView inflates one of two layouts based on the
 * row's level and styles it. The header shows the ProfileInfo given through setProfile, or a
 * default avatar and a placeholder name, and passes taps on the avatar, name and username area to
 * the activity. Every other row reports taps to the OnItemClickListener along with its
 * MainMenuItem. Observer registration does nothing, so setProfile and setHideLastItems never
 * notify the list themselves.
 */
package org.evroren.twinme.ui.mainActivity;

import android.database.DataSetObserver;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evroren.device.android.twinme.R;
import app.style.BitmapConfig;
import app.style.DesignConstants;

import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;

import app.util2.ClipboardUtils;

import info.ProfileInfo;

public class MainMenuAdapter implements ListAdapter {
    /**
     * Table order is display order. The last two entries are the logout heading and the sign-out
     * row, which getCount leaves out while hideLastItems is true.
     */
    static private final MainMenuItem[] MENU_ITEMS;

    static {
        MENU_ITEMS = new MainMenuItem[]{
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL0, R.string.profile_activity_title, MainMenuItem.MenuItemAction.PROFILE),

                // PERSONALIZE
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL1, R.string.settings_activity_personalize_heading_title, MainMenuItem.MenuItemAction.NO_ACTION),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_personalization, MainMenuItem.MenuItemAction.PERSONALIZATION),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_message_settings, MainMenuItem.MenuItemAction.MESSAGE_SETTINGS),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_sound_settings, MainMenuItem.MenuItemAction.SOUND_SETTINGS),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_privacy, MainMenuItem.MenuItemAction.PRIVACY),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.preference_chat_title, MainMenuItem.MenuItemAction.TRANSFER_CALL),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_settings_advanced, MainMenuItem.MenuItemAction.SETTINGS_ADVANCED),

                // ABOUT
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL1, R.string.settings_about_twinme_heading_title, MainMenuItem.MenuItemAction.NO_ACTION),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.main_activity_help_title, MainMenuItem.MenuItemAction.HELP),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_about_title, MainMenuItem.MenuItemAction.ABOUT_TWINME),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_account_Info, MainMenuItem.MenuItemAction.ACCOUNT),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.application_settings_upgrade, MainMenuItem.MenuItemAction.UPGRADE),

                // LOGOUT
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL1, R.string.remove_account_activity_title, MainMenuItem.MenuItemAction.NO_ACTION),
                new MainMenuItem(MainMenuItem.MenuItemLevel.LEVEL2, R.string.remove_account_activity_title, MainMenuItem.MenuItemAction.SIGN_OUT)

        };
    }


    private final OnItemClickListener listener;
    /**
     * Holds the table's elements as a raw List, so getView and getItemViewType cast each element
     * back to MainMenuItem.
     */
    final List items = new ArrayList<>();
    final MainActivity activity;
    /**
     * True by default, so the two logout rows stay hidden until setHideLastItems(false) is called.
     */
    private boolean hideLastItems = true;
    private ProfileInfo profile;

    public interface OnItemClickListener {
        void onItemClick(MainMenuItem menuItem);
    }

    MainMenuAdapter(@NonNull MainActivity activity, OnItemClickListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.items.addAll(Arrays.asList(MENU_ITEMS));
    }

    /**
     * Resolves the theme's actionBarSize attribute to pixels and returns 0 when the theme does not
     * define it. In that case the header's top margin in getView becomes minus half of 32dp.
     */
    private int getActionBarHeight() {

        TypedValue tv = new TypedValue();
        if (this.activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data,this.activity.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public void setHideLastItems(boolean hide) {
        this.hideLastItems = hide;
    }

    public void setProfile(ProfileInfo profileInfo) {
        this.profile = profileInfo;
    }

    ////////////////////////////////////////////////////////////
    //
    // Implement ListAdapter interface
    //

    @Override
    public boolean areAllItemsEnabled() {
        // All rows report as enabled, including the section headings, so every row can receive
        // clicks.
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {

    }

    @Override
    public int getCount() {
        // The table has 15 entries, so hiding the last two gives 13 rows, which drops the logout
        // heading and the sign-out entry.
        if (hideLastItems) {
            return items.size() - 2;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is used as the id. hasStableIds stays accurate only while the items list is
        // left unchanged after construction.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MainMenuItem menuItem = (MainMenuItem) items.get(position);
        View view = convertView;


        // Inflates a layout only when no recycled view is passed in. LEVEL0 uses the member_0
        // layout, and LEVEL1 and LEVEL2 share the member_2 layout.
        if (view == null) {
            if (menuItem.getLevel() == MainMenuItem.MenuItemLevel.LEVEL0) {
                view = this.activity.getLayoutInflater().inflate(R.layout.main_menu_member_0_item, parent, false);
            } else {
                view = this.activity.getLayoutInflater().inflate(R.layout.main_menu_member_2_item, parent, false);
            }
        }


        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        TextView actionTextView = null;

        if (menuItem.getLevel() == MainMenuItem.MenuItemLevel.LEVEL0) {
            view.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
            // Row heights scale with HEIGHT_RATIO: at a ratio of 1 the header is 260 px, a heading
            // 154 px and an entry 110 px.
            layoutParams.height = (int) (260f * DesignConstants.HEIGHT_RATIO);

            view.findViewById(R.id.main_menu_member_0_item_username_layout).setOnClickListener(v -> this.activity.onUsernameLayoutClick());

            RoundedView backgroundAvatar = view.findViewById(R.id.main_menu_member_0_item_avatar_background_view);
            backgroundAvatar.setColor(DesignConstants.getMainColor());

            CircularImageView avatar = view.findViewById(R.id.main_menu_member_0_item_avatar_view);
            avatar.setOnClickListener(v -> this.activity.onProfileClick());

            // delta is 32dp in pixels, and the margin puts that span in the middle of the action
            // bar height. For example, with a 56dp bar at density 2, (112 - 64) * 0.5 gives a 24
            // px top margin.
            float delta = (32 * this.activity.getResources().getDisplayMetrics().density);
            float topMargin = (getActionBarHeight() - delta) * 0.5f;

            ViewGroup.MarginLayoutParams avatarLayoutParams = (ViewGroup.MarginLayoutParams) avatar.getLayoutParams();
            avatarLayoutParams.topMargin = (int) topMargin;

            TextView nameView = view.findViewById(R.id.main_menu_member_0_item_name_view);
            DesignConstants.updateTextFont(nameView, DesignConstants.PROFILE_NAME_FONT);
            nameView.setTextColor(DesignConstants.TEXT_COLOR);
            nameView.setOnClickListener(v -> this.activity.onProfileClick());

            // Without a profile, the application's default avatar and the no-profile title are
            // shown.
            if (this.profile != null) {
                avatar.setImages(view.getContext(), null, new BitmapConfig(this.profile.getAvatar(), 0.5f, 0.5f, 0.5f));
                nameView.setText(this.profile.getName());
            } else {
                avatar.setImages(view.getContext(), null, new BitmapConfig(activity.getTwinmeApplication().getDefaultAvatar(), 0.5f, 0.5f, 0.5f));
                nameView.setText(this.activity.getString(R.string.main_menu_no_profile_title));
            }

            // The header returns here, so it skips the row-wide click listener and the title text
            // set below; only its avatar, name and username area react to taps.
            return view;
        }


        switch (menuItem.getLevel()) {
            case LEVEL0:
                break;

            case LEVEL1:
                view.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
                layoutParams.height = (int) (154f * DesignConstants.HEIGHT_RATIO);
                actionTextView = view.findViewById(R.id.main_menu_member_1_item_action_view);
                DesignConstants.updateTextFont(actionTextView, DesignConstants.FONT_SECTION_TITLE);
                actionTextView.setTextColor(DesignConstants.TEXT_COLOR);
                ImageView accessoryImageView = view.findViewById(R.id.main_menu_item_disclosure_indicator);
                // Headings hide the disclosure arrow and entries show it, so each level sets this
                // explicitly.
                accessoryImageView.setVisibility(View.GONE);
                break;

            case LEVEL2: {
                view.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
                layoutParams.height = (int) (110f * DesignConstants.HEIGHT_RATIO);
                actionTextView = view.findViewById(R.id.main_menu_member_2_item_action_view);
                DesignConstants.updateTextFont(actionTextView, DesignConstants.MENU_ITEM_FONT);
                actionTextView.setTextColor(DesignConstants.TEXT_COLOR);
                accessoryImageView = view.findViewById(R.id.main_menu_item_disclosure_indicator);
                accessoryImageView.setVisibility(View.VISIBLE);
                RoundedView miniBadgeView = view.findViewById(R.id.main_menu_item_mini_badge);
                miniBadgeView.setColor(DesignConstants.BADGE_COLOR);
                miniBadgeView.getLayoutParams().height = (int) (16f * DesignConstants.HEIGHT_RATIO);
                // Only the ABOUT_TWINME entry can show the badge, and only when the application
                // reports a new version. Every other path hides it, so a recycled entry view never
                // keeps a stale badge.
                if (menuItem.getAction() == MainMenuItem.MenuItemAction.ABOUT_TWINME) {
                    if (this.activity.getTwinmeApplication().hasNewVersion()) {
                        miniBadgeView.setVisibility(View.VISIBLE);
                    } else {
                        miniBadgeView.setVisibility(View.GONE);
                    }
                } else {
                    miniBadgeView.setVisibility(View.GONE);
                }

                break;
            }
        }

        view.setLayoutParams(layoutParams);
        // Assigned on every call so that a recycled view reports the item now at this position.
        // Headings get it too and pass their NO_ACTION item.
        view.setOnClickListener(v -> this.listener.onItemClick(menuItem));

        if (actionTextView != null) {
            // The title resource is passed through ClipboardUtils.formatTitle before display.
            String actionText = view.getResources().getString(menuItem.getTitleId());
            actionText = ClipboardUtils.formatTitle(actionText);
            actionTextView.setText(actionText);
            actionTextView.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        MainMenuItem menuItem = (MainMenuItem) items.get(position);
        switch (menuItem.getLevel()) {
            case LEVEL0:
                return 0;
            case LEVEL1:
                return 1;
            default:
                return 2;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public boolean isEmpty() {
        // Always reports non-empty, whatever getCount returns.
        return false;
    }
}
