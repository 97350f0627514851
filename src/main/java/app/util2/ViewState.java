package app.util2;

import android.graphics.Point;

/**
 * Position and display mode of a floating view, kept by the application while screens change.
 */
public class ViewState {

    public enum Mode {
        DEFAULT
    }

    private Point position;
    private Mode mode = Mode.DEFAULT;

    public Point getPosition() {

        return position;
    }

    public void setPosition(Point position) {

        this.position = position;
    }

    public Mode getMode() {

        return mode;
    }

    public void setMode(Mode mode) {

        this.mode = mode;
    }
}
