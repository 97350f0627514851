/*
 * Holds three integer ids, written as literals, as public static fields.
 */
package app.resources;

/*
    Resource id numbers.
 */
public abstract class TertiaryResourceIds {
    static public int textA = 2132018027;
    static public int textB = 2132018029;
    static public int textC = 2132018033;
}
