package unnamed;

/**
 * The steps of a restore or a verification that BackupService reports: the backup is being read
 * (STARTING), its differences wait for the user's confirmation (WAIT_CONFIRM), it ended
 * (TERMINATED, with a TerminateReason), or the user cancelled it (CANCEL).
 */
public enum RestoreState {
    STARTING,
    WAIT_CONFIRM,
    TERMINATED,
    CANCEL
}
