package app.resources2;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Strings {

    /**
     * Plain static ints, not final. stringOne to stringSeven are consecutive, 2131951930 through
     * 2131951936.
     */
    public static int stringOne = 2131951930;
    public static int stringTwo = 2131951931;
    public static int stringThree = 2131951932;
    public static int stringFour = 2131951933;
    public static int stringFive = 2131951934;
    public static int stringSix = 2131951935;

    public static int stringSeven = 2131951936;

    public static int stringEight = 2131952825;
}
