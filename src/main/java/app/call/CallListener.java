package app.call;

/**
 * Told by a CallHelper when the call that it runs for a screen starts and stops.
 */
public interface CallListener {

    void onActionStarted();

    void onActionStopped();

    /**
     * A call event raised from an item of the screen.
     */
    void onCallEvent(CallEvent callEvent);
}
