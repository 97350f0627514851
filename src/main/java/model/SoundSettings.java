package model;

/**
 * The sound settings chosen in the preferences, stored by ordinal: append new constants.
 */
public enum SoundSettings {
    DEFAULT;

    /**
     * The settings stored as value; a value outside the enum reads as DEFAULT.
     */
    public static SoundSettings fromValue(int value) {

        final SoundSettings[] values = values();
        return value >= 0 && value < values.length ? values[value] : DEFAULT;
    }
}
