package app.resources2;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Mipmaps {

    /**
     * Plain static ints, not final, so they cannot be switch case labels.
     */
    public static int mipmapOne = 2131558701;
    public static int mipmapTwo = 2131558702;

    public static int mipmapThree = 2131558709;
}
