/*
 * Holds string resource ids as mutable static ints: eight fixed literals, followed by fields
 * copied from the app's generated R.string class.
 */
package app.resources2;

import org.evroren.device.android.twinme.R;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Strings {

    /**
     * stringOne through stringSeven are consecutive values, each one above the last.
     */
    public static int stringOne = 2131951930;
    public static int stringTwo = 2131951931;
    public static int stringThree = 2131951932;
    public static int stringFour = 2131951933;
    public static int stringFive = 2131951934;
    public static int stringSix = 2131951935;

    public static int stringSeven = 2131951936;

    /**
     * stringEight stands well apart from the consecutive run above.
     */
    public static int stringEight = 2131952825;

    /**
     * Each remaining field takes the R.string value of the same name when the class initialises.
     * Because none is final, callers may overwrite them, and every later reader sees the
     * reassignment.
     */
    public static int action_error_button = R.string.action_error_button;
    public static int action_error_message = R.string.action_error_message;
    public static int avatar_menu_choose_photo = R.string.avatar_menu_choose_photo;
    public static int avatar_menu_take_photo = R.string.avatar_menu_take_photo;
    public static int edit_profile_activity_title = R.string.edit_profile_activity_title;
    public static int edit_profile_title = R.string.edit_profile_title;
    public static int error_code_message = R.string.error_code_message;
    public static int fatal_error_message = R.string.fatal_error_message;
    public static int new_profile_title = R.string.new_profile_title;
    public static int no_storage_space_message = R.string.no_storage_space_message;
    public static int profile_name_hint = R.string.profile_name_hint;
    public static int profile_visibility_all = R.string.profile_visibility_all;
    public static int profile_visibility_default = R.string.profile_visibility_default;
    public static int profile_visibility_none = R.string.profile_visibility_none;
    public static int profile_visibility_title = R.string.profile_visibility_title;
}
