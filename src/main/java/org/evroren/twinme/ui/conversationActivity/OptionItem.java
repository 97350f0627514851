/*
 * Holds one option of an item's menu, choosing its title and icon once from the Type in the
 * constructor so that the getters only return them. Building one needs a Context to read the title
 * string.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

/**
 * An option of the menu of one item of the conversation: answer it, copy its text, delete it, like
 * it or show its details; a disabled option is shown dimmed and does nothing.
 */
public class OptionItem {

    public enum Type {
        REPLY,
        COPY,
        DELETE,
        LIKE,
        INFO
    }

    @NonNull
    private final Type type;
    @NonNull
    private final String title;
    /**
     * Drawable resource id chosen from the type.
     */
    private final int image;
    private final boolean enabled;

    OptionItem(@NonNull Context context, @NonNull Type type, boolean enabled) {

        this.type = type;
        this.enabled = enabled;
        // DELETE has no test of its own and is reached through the final else, so any Type not
        // matched by these checks also gets the delete title and icon.
        if (type == Type.REPLY) {
            title = context.getString(R.string.conversation_option_reply_title);
            image = R.drawable.text_item_reply_icon;
        } else if (type == Type.COPY) {
            title = context.getString(R.string.conversation_option_copy_title);
            image = R.drawable.conversation_option_copy_icon;
        } else if (type == Type.LIKE) {
            title = context.getString(R.string.conversation_option_like_title);
            image = R.drawable.annotation_icon;
        } else if (type == Type.INFO) {
            // INFO uses the application's details title rather than a string of its own.
            title = context.getString(R.string.application_details_title);
            image = R.drawable.action_bar_info;
        } else {
            title = context.getString(R.string.conversation_option_delete_title);
            image = R.drawable.conversation_option_delete_icon;
        }
    }

    @NonNull
    public Type getType() {

        return type;
    }

    @NonNull
    public String getTitle() {

        return title;
    }

    public int getImage() {

        return image;
    }

    public boolean isEnabled() {

        return enabled;
    }
}
