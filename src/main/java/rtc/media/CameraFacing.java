/*
 * Enumerates which camera to use: any, back-facing, front-facing, or none.
 */
package rtc.media;

enum CameraFacing {
    ANY_CAMERA,
    FACING_BACK_CAMERA,
    FACING_FRONT_CAMERA,
    NO_CAMERA
}
