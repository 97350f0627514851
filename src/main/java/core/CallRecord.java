package core;

/**
 * An incoming peer connection: whether it is the peer that the called twincode is paired with.
 */
public class CallRecord {

    public final boolean authorized;

    public CallRecord(boolean authorized) {

        this.authorized = authorized;
    }
}
