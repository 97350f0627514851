/*
 * Gathers drawable resource ids as public static ints, each copied from the matching R.drawable
 * field when the class is first loaded. The fields are not final and nothing here recomputes them,
 * so each keeps its load-time id unless some code assigns it. Each field has its resource's name,
 * so a lookup here reads like a lookup on R.drawable.
 */
package app.resources;

import org.evroren.device.android.twinme.R;

/*
    Drawable resource ids, each field read from the generated R.
 */
public abstract class DrawableIds {
    /**
     * The fields are ordered by name, ignoring case, so a new id goes where its name sorts.
     */
    public static int actionIcon = R.drawable.actionIcon;
    public static int action_bar_info = R.drawable.action_bar_info;
    /**
     * anonymous_avatar, default_avatar, group_avatar, no_avatar and onboarding_avatar are five
     * separate fields, each read from its own R.drawable entry.
     */
    public static int anonymous_avatar = R.drawable.anonymous_avatar;
    public static int camera_icon = R.drawable.camera_icon;
    public static int choosePhotoIcon = R.drawable.choosePhotoIcon;
    public static int cleanup_icon = R.drawable.cleanup_icon;
    public static int darkImage = R.drawable.darkImage;
    public static int default_avatar = R.drawable.default_avatar;
    public static int delete_icon = R.drawable.delete_icon;
    public static int deleted_icon = R.drawable.deleted_icon;
    /**
     * The dark and light variants are separate fields. This class selects neither by theme, so the
     * reader chooses, for instance with DesignConstants.isDarkMode.
     */
    public static int enable_notifications_dark = R.drawable.enable_notifications_dark;
    public static int enable_notifications_light = R.drawable.enable_notifications_light;
    public static int exit_fullscreen_icon = R.drawable.exit_fullscreen_icon;
    public static int export_icon = R.drawable.export_icon;
    public static int fullscreen_icon = R.drawable.fullscreen_icon;
    public static int gallery_icon = R.drawable.gallery_icon;
    public static int group_avatar = R.drawable.group_avatar;
    /**
     * Another dark and light pair, with no selection made here.
     */
    public static int header_image_dark = R.drawable.header_image_dark;
    public static int header_image_light = R.drawable.header_image_light;
    public static int invite_scan_icon = R.drawable.invite_scan_icon;
    public static int invite_send_icon = R.drawable.invite_send_icon;
    public static int lightImage = R.drawable.lightImage;
    public static int logo_orange = R.drawable.logo_orange;
    public static int lowShieldIcon = R.drawable.lowShieldIcon;
    public static int menuFirstIcon = R.drawable.menuFirstIcon;
    public static int menuSecondIcon = R.drawable.menuSecondIcon;
    public static int migration_from_current_device_icon = R.drawable.migration_from_current_device_icon;
    public static int migration_to_current_device_icon = R.drawable.migration_to_current_device_icon;
    public static int new_space_meditation = R.drawable.new_space_meditation;
    public static int no_avatar = R.drawable.no_avatar;
    /**
     * Each name keeps its resource's own spelling, camel case or underscored alike, so a field
     * reads the same as its R.drawable entry.
     */
    public static int notification_audio_message_icon = R.drawable.notification_audio_message_icon;
    public static int notification_deleted_contact_icon = R.drawable.notification_deleted_contact_icon;
    public static int notification_file_message_icon = R.drawable.notification_file_message_icon;
    public static int notification_group_joined_icon = R.drawable.notification_group_joined_icon;
    public static int notification_image_message_icon = R.drawable.notification_image_message_icon;
    public static int notification_invitation_icon = R.drawable.notification_invitation_icon;
    public static int notification_missed_audio_call_icon = R.drawable.notification_missed_audio_call_icon;
    public static int notification_missed_video_call_icon = R.drawable.notification_missed_video_call_icon;
    public static int notification_new_contact_icon = R.drawable.notification_new_contact_icon;
    public static int notification_reset_conversation_icon = R.drawable.notification_reset_conversation_icon;
    public static int notification_text_message_icon = R.drawable.notification_text_message_icon;
    public static int notification_updated_contact_icon = R.drawable.notification_updated_contact_icon;
    public static int notification_video_message_icon = R.drawable.notification_video_message_icon;
    public static int onboarding_avatar = R.drawable.onboarding_avatar;
    public static int onboarding_enter_code = R.drawable.onboarding_enter_code;
    public static int placeholder_icon = R.drawable.placeholder_icon;
    public static int quality_original_icon = R.drawable.quality_original_icon;
    public static int quality_standard_icon = R.drawable.quality_standard_icon;
    public static int received_icon = R.drawable.received_icon;
    public static int remoteCameraIcon = R.drawable.remoteCameraIcon;
    public static int rich_text_empty_icon = R.drawable.rich_text_empty_icon;
    public static int sending_circle_icon = R.drawable.sending_circle_icon;
    /**
     * Layouts one and two come in dark and light variants; layout three has a single id with no
     * theme variant.
     */
    public static int setting_title_layout_one_dark = R.drawable.setting_title_layout_one_dark;
    public static int setting_title_layout_one_light = R.drawable.setting_title_layout_one_light;
    public static int setting_title_layout_three = R.drawable.setting_title_layout_three;
    public static int setting_title_layout_two_dark = R.drawable.setting_title_layout_two_dark;
    public static int setting_title_layout_two_light = R.drawable.setting_title_layout_two_light;
    public static int shieldIcon = R.drawable.shieldIcon;
    public static int star_selected = R.drawable.star_selected;
    public static int star_unselected = R.drawable.star_unselected;
    public static int takePhotoIcon = R.drawable.takePhotoIcon;
    /**
     * All fields are assigned in declaration order during class initialization, before the first
     * read through this class returns.
     */
    public static int timeout_circle_icon = R.drawable.timeout_circle_icon;
}
