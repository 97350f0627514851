/*
 * Pairs a typeface with a size, constructible only within app.style.
 */
package app.style;

import android.graphics.Typeface;

public class FontSpec {

    public final Typeface typeface;

    public final float size;

    FontSpec(Typeface typeface, float size) {
        this.typeface = typeface;
        this.size = size;
    }
}
