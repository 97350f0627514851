/*
 * Lists the kinds of failure a call operation can report.
 */
package call;

public enum CallError {
    CALL_IN_PROGRESS,
    CONTACT_NOT_FOUND,
    CONNECTION_NOT_FOUND,
    CAMERA_ERROR,
    INTERNAL_ERROR
}
