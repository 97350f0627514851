/*
 * Holds the shareable state of a tinting drawable: the wrapped drawable's constant state, a tint
 * list and mode, and change flags. The copy constructor shares the source's references, or keeps
 * defaults when given null; newDrawable builds a TintDrawable from this state.
 */
package tint;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

final class TintState extends Drawable.ConstantState {

    int changingFlags;
    Drawable.ConstantState drawableState;

    // State from original tintable.
    ColorStateList tintList = null;
    PorterDuff.Mode tintMode = TintDefaults.l;

    TintState(TintState source) {
        if (source != null) {
            changingFlags = source.changingFlags;
            drawableState = source.drawableState;
            tintList = source.tintList;
            tintMode = source.tintMode;
        }
    }

    boolean hasDrawableState() {
        return null != drawableState;
    }

    @Override
    public int getChangingConfigurations() {
        int changingFlags = this.changingFlags;
        if (null != drawableState) {
            // Merges the wrapped state's flags so configuration changes affecting either are
            // reported.
            changingFlags = changingFlags | drawableState.getChangingConfigurations();
        }

        return changingFlags;
    }

    @Override
    public Drawable newDrawable() {
        return newDrawable(null);
    }

    @Override
    public Drawable newDrawable(Resources res) {
        // With no resources argument, res is passed on as null.
        return new TintDrawable(this, res);
    }
}
