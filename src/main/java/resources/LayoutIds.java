/*
 * Exposes the app's layout resource ids as static fields under the names it uses, each copied from
 * the generated R.layout when the class is loaded.
 */
package resources;

import org.evroren.device.android.twinme.R;

/*
    Layout resource ids, each field read from the generated R.
 */
public abstract class LayoutIds {
    /**
     * Not final, so they are not compile-time constants: callers read the value from this class at
     * run time instead of inlining it.
     */
    public static int activity_edit_identity = R.layout.activity_edit_identity;
    public static int conversationItem = R.layout.conversationItem;
    public static int conversationsFragment = R.layout.conversationsFragment;
    public static int enable_notifications_activity = R.layout.enable_notifications_activity;
    public static int menu_photo_view = R.layout.menu_photo_view;
    public static int menu_select_color_view = R.layout.menu_select_color_view;
    public static int showContactActivity = R.layout.showContactActivity;
    public static int show_profile_activity = R.layout.show_profile_activity;
    public static int splash_screen_activity = R.layout.splash_screen_activity;
    public static int web_view_activity = R.layout.web_view_activity;
}
