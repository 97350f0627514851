package app.resources2;

import org.evroren.device.android.twinme.R;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Drawables {

    /**
     * Plain static ints, not final, so they cannot be switch case labels.
     */
    public static int drawableOne = 2131231120;

    public static int drawableTwo = 2131231122;

    public static int drawableThree = 2131231124;

    public static int drawableFour = 2131231327;

    public static int choose_photo_icon = R.drawable.choose_photo_icon;
    public static int take_photo_icon = R.drawable.take_photo_icon;
}
