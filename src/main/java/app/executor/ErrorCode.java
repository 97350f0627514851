package app.executor;

/**
 * What an executor's assertion found wrong; the context logs it.
 */
public enum ErrorCode {
    BIND_ACCOUNT_MIGRATION,
    CONTACT_INVARIANT,
    CREATE_CONTACT1_NAME,
    INVALID_FACTORY_ID,
    INVALID_POSITION,
    INVALID_SUBJECT,
    INVALID_TWINCODE,
    NULL_OBJECT,
    NULL_RESULT,
    PARAMETER,
    NULL_SUBJECT
}
