package org.evroren.evroren;

/**
 * Identifies each service of the library in its configuration.
 */
public enum ServiceId {
    MANAGEMENT_SERVICE_ID,
    PEER_CALL_SERVICE_ID,
    TWINCODE_INBOUND_SERVICE_ID,
    ACCOUNT_SERVICE_ID
}
