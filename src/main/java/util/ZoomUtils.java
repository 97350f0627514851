package util;

/**
 * Zoom factors of a camera.
 */
public final class ZoomUtils {

    private ZoomUtils() {
    }

    /**
     * The zoom asked for, kept between the camera's smallest and largest zoom.
     */
    public static float computeZoom(float zoom, float minZoom, float maxZoom) {

        return Math.max(minZoom, Math.min(zoom, maxZoom));
    }
}
