/*
 * Holds a width and height, with initial copies keeping the values given at construction.
 */
package app.style;

public class Size2 {

    public final int width;

    public final int height;

    public final int initialWidth;

    public final int initialHeight;

    public Size2(int width, int height) {
        this.width = width;
        this.height = height;
        this.initialWidth = width;
        this.initialHeight = height;
    }
}
