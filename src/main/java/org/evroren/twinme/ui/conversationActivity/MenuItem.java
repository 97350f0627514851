/*
 * Describes one entry of the conversation menu, picking its title string and icon drawable once in
 * the constructor from the Action, so the getters only return stored values. A Context is needed
 * at construction to read the string resource, and the icon colour is the same for every entry.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * An entry of the conversation menu: its action, title and icon; a disabled entry is shown dimmed
 * and does nothing.
 */
public class MenuItem {

    public enum Action {
        RESET,
        MANAGE_CONVERSATION,
        MEDIAS_AND_FILES,
        FILE,
        GALLERY,
        VIDEO,
        PHOTO
    }

    @NonNull
    private final Action action;
    @NonNull
    private final String title;
    /**
     * Drawable resource id chosen from the action.
     */
    private final int image;
    private final boolean enabled;

    /**
     * Package-private, so entries are built only by code in this package.
     */
    MenuItem(@NonNull Context context, @NonNull Action action, boolean enabled) {

        this.action = action;
        this.enabled = enabled;
        // Each named case sets both title and image; PHOTO has no case and is reached through
        // default, so an Action constant added later without its own case would also get the photo
        // title and icon.
        switch (action) {
            case RESET:
                title = context.getString(R.string.conversation_menu_reset_title);
                image = R.drawable.notification_reset_conversation_icon;
                break;

            case MANAGE_CONVERSATION:
                title = context.getString(R.string.conversation_menu_manage_title);
                image = R.drawable.action_edit;
                break;

            case MEDIAS_AND_FILES:
                title = context.getString(R.string.conversation_menu_medias_title);
                image = R.drawable.gallery_icon;
                break;

            case FILE:
                title = context.getString(R.string.conversation_menu_file_title);
                image = R.drawable.notification_file_message_icon;
                break;

            case GALLERY:
                title = context.getString(R.string.conversation_menu_gallery_title);
                image = R.drawable.choose_photo_icon;
                break;

            case VIDEO:
                title = context.getString(R.string.conversation_menu_video_title);
                image = R.drawable.notification_video_message_icon;
                break;

            default:
                title = context.getString(R.string.conversation_menu_photo_title);
                image = R.drawable.take_photo_icon;
                break;
        }
    }

    @NonNull
    public Action getAction() {

        return action;
    }

    @NonNull
    public String getTitle() {

        return title;
    }

    public int getImage() {

        return image;
    }

    /**
     * Same white for every entry, whatever its action or enabled state.
     */
    public int getImageColor() {

        return DesignConstants.WHITE_COLOR;
    }

    public boolean isEnabled() {

        return enabled;
    }
}
