package unnamed;

/**
 * What stopped a restore: no room for the backup's data, words that do not open the backup, a
 * backup of another account (verify mode), or a file that is no backup.
 */
public enum RestoreError {
    NO_SPACE_LEFT,
    INVALID_KEY,
    DIFFERENT_ACCOUNT,
    INVALID_FILE
}
