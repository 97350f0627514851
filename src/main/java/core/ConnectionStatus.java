package core;

/**
 * State of the connection to the server.
 */
public enum ConnectionStatus {
    NO_SERVICE,
    NO_INTERNET,
    CONNECTING,
    CONNECTED
}
