package app.resources2;

import org.evroren.device.android.twinme.R;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Layouts {

    /**
     * Plain static int, not final, so it cannot be a switch case label.
     */
    public static int layoutOne = 2131427402;

    public static int edit_profile_activity = R.layout.edit_profile_activity;
    public static int fatal_error_activity = R.layout.fatal_error_activity;
    public static int propagating_profile_activity = R.layout.propagating_profile_activity;
}
