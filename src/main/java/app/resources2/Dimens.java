package app.resources2;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Dimens {

    /**
     * Plain static ints, not final: every read takes the current value, and none can label a
     * switch case.
     */
    public static int dimenOne = 2131165277;
    public static int dimenTwo = 2131165278;

    public static int dimenThree = 2131166231;
    public static int dimenFour = 2131166234;
    public static int dimenFive = 2131166237;
    public static int dimenSix = 2131166239;
    public static int dimenSeven = 2131166240;
    public static int dimenEight = 2131166241;
    public static int dimenNine = 2131166242;
    public static int dimenTen = 2131166243;
}
