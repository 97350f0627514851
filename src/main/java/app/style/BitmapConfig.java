/*
 * Immutable bitmap placement with a start point and scale; flip, rotation and offsets are also
 * exposed.
 */
package app.style;

import android.graphics.Bitmap;

public class BitmapConfig {

    public final Bitmap bitmap;

    public final float startX;

    public final float startY;

    public final float scale;

    public final boolean flipped;

    public final int rotation;

    public final float offsetX;

    public final float offsetY;

    public BitmapConfig(Bitmap bitmap, float startX, float startY, float scale) {

        this.bitmap = bitmap;
        this.startX = startX;
        this.startY = startY;
        this.scale = scale;
        // This constructor fixes flip, rotation and both offsets at their neutral values.
        this.flipped = false;
        this.rotation = 0;
        this.offsetX = 0;
        this.offsetY = 0;
    }
}
