/*
 * Holds view ids as mutable static ints. The upper and lower groups are fixed integer literals,
 * and the named fields at the end copy their values from the app's generated R.id class.
 */
package app.resources2;

import org.evroren.device.android.twinme.R;

public abstract class Ids {

    /**
     * None of the fields is final, so any code may reassign them and every later reader sees the
     * change. The literals also stay as written when resources are regenerated, unlike the R.id
     * copies below.
     */
    public static int idUpperA = 2131361897;
    public static int idUpperB = 2131361898;
    /**
     * idUpperA to idUpperG hold consecutive values, each one more than the previous; the later
     * upper fields skip ahead with gaps.
     */
    public static int idUpperC = 2131361899;
    public static int idUpperD = 2131361900;
    public static int idUpperE = 2131361901;
    public static int idUpperF = 2131361902;
    public static int idUpperG = 2131361903;
    public static int idUpperH = 2131361953;
    public static int idUpperI = 2131361955;
    public static int idUpperJ = 2131361956;
    public static int idUpperK = 2131361962;
    public static int idUpperL = 2131361963;
    public static int idUpperM = 2131362774;
    public static int idUpperN = 2131363549;
    public static int idUpperO = 2131363559;
    public static int idUpperP = 2131363688;
    public static int idUpperQ = 2131363689;
    public static int idUpperR = 2131363914;
    public static int idUpperS = 2131363915;
    public static int idUpperT = 2131364311;
    public static int idUpperU = 2131364312;
    /**
     * idUpperV through idUpperZ again rise in steps of one, and idLowerA0 continues that run with
     * the next value.
     */
    public static int idUpperV = 2131364801;
    public static int idUpperW = 2131364802;
    public static int idUpperX = 2131364803;
    public static int idUpperY = 2131364804;
    public static int idUpperZ = 2131364805;
    
    /**
     * Each lower field from A to L has a partner with a 0 suffix. The plain lower fields from A to
     * Z run consecutively, and idUpperA's value is one past idLowerZ.
     */
    public static int idLowerA = 2131361871;
    /**
     * The 0-suffixed values rise by one, except for jumps before F0, I0 and K0.
     */
    public static int idLowerA0 = 2131364806;
    public static int idLowerB = 2131361872;
    public static int idLowerB0 = 2131364807;
    public static int idLowerC = 2131361873;
    public static int idLowerC0 = 2131364808;
    public static int idLowerD = 2131361874;
    public static int idLowerD0 = 2131364809;
    public static int idLowerE = 2131361875;
    public static int idLowerE0 = 2131364810;
    public static int idLowerF = 2131361876;
    public static int idLowerF0 = 2131364813;
    public static int idLowerG = 2131361877;
    public static int idLowerG0 = 2131364814;
    public static int idLowerH = 2131361878;
    public static int idLowerH0 = 2131364815;
    public static int idLowerI = 2131361879;
    public static int idLowerI0 = 2131364829;
    public static int idLowerJ = 2131361880;
    public static int idLowerJ0 = 2131364830;
    public static int idLowerK = 2131361881;
    public static int idLowerK0 = 2131364846;
    public static int idLowerL = 2131361882;
    public static int idLowerL0 = 2131364847;
    public static int idLowerM = 2131361883;
    /**
     * From M onward the lower fields have no 0-suffixed partner.
     */
    public static int idLowerN = 2131361884;
    public static int idLowerO = 2131361885;
    public static int idLowerP = 2131361886;
    public static int idLowerQ = 2131361887;
    public static int idLowerR = 2131361888;
    public static int idLowerS = 2131361889;
    public static int idLowerT = 2131361890;
    public static int idLowerU = 2131361891;
    public static int idLowerV = 2131361892;
    public static int idLowerW = 2131361893;
    public static int idLowerX = 2131361894;
    public static int idLowerY = 2131361895;
    public static int idLowerZ = 2131361896;

    /**
     * These fields read R.id when the class initialises, so they hold whatever ids the build
     * generated, and each name matches its R.id entry one to one.
     */
    public static int edit_profile_activity_action_button_update = R.id.edit_profile_activity_action_button_update;
    public static int edit_profile_activity_action_title = R.id.edit_profile_activity_action_title;
    public static int edit_profile_activity_avatar_container = R.id.edit_profile_activity_avatar_container;
    public static int edit_profile_activity_avatar_header_background = R.id.edit_profile_activity_avatar_header_background;
    public static int edit_profile_activity_avatar_view = R.id.edit_profile_activity_avatar_view;
    public static int edit_profile_activity_button_label = R.id.edit_profile_activity_button_label;
    public static int edit_profile_activity_description_box = R.id.edit_profile_activity_description_box;
    public static int edit_profile_activity_description_box_text = R.id.edit_profile_activity_description_box_text;
    public static int edit_profile_activity_description_cursor_text = R.id.edit_profile_activity_description_cursor_text;
    public static int edit_profile_activity_description_section = R.id.edit_profile_activity_description_section;
    public static int edit_profile_activity_footer = R.id.edit_profile_activity_footer;
    public static int edit_profile_activity_name_box = R.id.edit_profile_activity_name_box;
    public static int edit_profile_activity_name_box_text = R.id.edit_profile_activity_name_box_text;
    public static int edit_profile_activity_name_cursor_text = R.id.edit_profile_activity_name_cursor_text;
    public static int edit_profile_activity_progress_bar = R.id.edit_profile_activity_progress_bar;
    public static int edit_profile_activity_root_view = R.id.edit_profile_activity_root_view;
    public static int edit_profile_activity_sheet = R.id.edit_profile_activity_sheet;
    public static int edit_profile_activity_toolbar = R.id.edit_profile_activity_toolbar;
    /**
     * Two fatal error entries and one sheet entry follow the edit profile group, and like the rest
     * each mirrors its R.id namesake.
     */
    public static int fatal_error_activity_image = R.id.fatal_error_activity_image;
    public static int fatal_error_activity_message = R.id.fatal_error_activity_message;
    public static int sheet_draggable_view = R.id.sheet_draggable_view;
}
