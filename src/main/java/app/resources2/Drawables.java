package app.resources2;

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
}
