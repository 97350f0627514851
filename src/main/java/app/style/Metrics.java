/*
 * Holds an index with start and end ratios and a width, deriving a stroke scale once.
 */
package app.style;

public class Metrics {
    public final int index;
    public final float startRatio;
    public final float endRatio;
    public final float width;
    public final float strokeScale;

    public Metrics(int index, float startRatio, float endRatio, float width) {
        this.index = index;
        this.startRatio = startRatio;
        this.endRatio = endRatio;
        this.width = width;
        // Half the width over the larger remainder, e.g. width 10, ratios 0.2 and 0.6 give 5 / 0.8
        // = 6.25.
        this.strokeScale = 0.5f * width / Math.max(1f - startRatio, 1f - endRatio);
    }
}
