/*
 * Theme choices: follow the system setting, or force light or dark.
 */
package app.style;

public enum ThemeMode {
    SYSTEM, LIGHT, DARK
}
