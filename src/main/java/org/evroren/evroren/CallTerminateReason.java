package org.evroren.evroren;

/**
 * Why a call ended. The order gives the codes 0 to 20 that the call messages carry.
 */
public enum CallTerminateReason {
    SUCCESS,
    BUSY,
    CANCEL,
    CONNECTIVITY_ERROR,
    DECLINE,
    DISCONNECTED,
    GENERAL_ERROR,
    GONE,
    NOT_AUTHORIZED,
    REVOKED,
    TIMEOUT,
    UNKNOWN,
    TRANSFER_DONE,
    SCHEDULE,
    MERGE,
    NO_PRIVATE_KEY,
    NO_SECRET_KEY,
    DECRYPT_ERROR,
    ENCRYPT_ERROR,
    NO_PUBLIC_KEY,
    NOT_ENCRYPTED
}
