package org.evroren.evroren;

/**
 * The account of the device.
 */
public interface AccountService {

    /**
     * Why an account operation, such as a migration to another device, failed.
     */
    enum ErrorCode {
        INTERNAL_ERROR,
        NO_SPACE_LEFT,
        IO_ERROR,
        REVOKED,
        BAD_PEER_VERSION,
        BAD_DATABASE,
        SECURE_STORE_ERROR
    }
}
