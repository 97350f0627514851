package coachmarks;

import android.graphics.Point;

import androidx.annotation.NonNull;

/**
 * What a coach mark shows: a message next to a highlighted area of the screen, given by its
 * top-left corner, size and corner radius in the coach mark view's coordinates.
 */
public class CoachMarkConfig {

    public enum Kind {
        CONTACT_CAPABILITIES
    }

    @NonNull
    private final String message;
    @NonNull
    private final Kind kind;
    private final boolean dimBackground;
    private final boolean actionOnTap;
    @NonNull
    private final Point position;
    private final int width;
    private final int height;
    private final float radius;

    /**
     * With dimBackground the rest of the screen is darkened around the area. With actionOnTap a
     * tap on the area runs the coach mark's action; any other tap closes it.
     */
    public CoachMarkConfig(@NonNull String message, @NonNull Kind kind, boolean dimBackground, boolean actionOnTap, @NonNull Point position, int width, int height, float radius) {

        this.message = message;
        this.kind = kind;
        this.dimBackground = dimBackground;
        this.actionOnTap = actionOnTap;
        this.position = position;
        this.width = width;
        this.height = height;
        this.radius = radius;
    }

    @NonNull
    public String getMessage() {

        return message;
    }

    @NonNull
    public Kind getKind() {

        return kind;
    }

    public boolean isDimBackground() {

        return dimBackground;
    }

    public boolean isActionOnTap() {

        return actionOnTap;
    }

    @NonNull
    public Point getPosition() {

        return position;
    }

    public int getWidth() {

        return width;
    }

    public int getHeight() {

        return height;
    }

    public float getRadius() {

        return radius;
    }
}
