/*
 * Text size choices: follow the system, or one of three fixed sizes.
 */
package app.style;

public enum TextScale {
    SYSTEM, SMALL, LARGE, EXTRA_LARGE
}
