package p8;

/**
 * How the link that makes a contact reached me.
 */
public enum ConnectionMethod {
    QR_CODE
}
