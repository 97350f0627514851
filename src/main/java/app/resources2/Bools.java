package app.resources2;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Bools {

    /**
     * Plain static ints, not final, so they cannot be switch case labels.
     */
    public static int boolOne = 2131099709;
    public static int boolTwo = 2131099710;

    public static int boolThree = 2131100635;
}
