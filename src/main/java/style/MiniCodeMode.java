package style;

/**
 * How the mini invitation code is shown. Stored by ordinal: append new constants.
 */
public enum MiniCodeMode {
    DEFAULT
}
