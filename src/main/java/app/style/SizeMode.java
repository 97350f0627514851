/*
 * Three size choices, ordered from smallest to largest.
 */
package app.style;

public enum SizeMode {
    SMALL, STANDARD, LARGE
}
