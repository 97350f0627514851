package app.resources2;

/**
 * This class serves principally as a centralized repository for various resource ids for use within main source code.
 */
public abstract class Layouts {

    /**
     * Plain static int, not final, so it cannot be a switch case label.
     */
    public static int layoutOne = 2131427402;
}
