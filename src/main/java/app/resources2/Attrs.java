package app.resources2;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Attrs {

    /**
     * Plain static ints, not final, so they cannot be switch case labels.
     */
    public static int attrOne = 2130968625;
    public static int attrTwo = 2130969325;

    public static int attrThree = 2130969617;
}
