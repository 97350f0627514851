/*
 * Names the two camera directions, front and back, that a call can use.
 */
package call;

public enum CameraFacing {
    FRONT, BACK
}
