package unnamed;

/**
 * Why a restore or a verification ended: done, cancelled, or stopped by a RestoreError.
 */
public enum TerminateReason {
    SUCCESS,
    CANCEL,
    ERROR
}
