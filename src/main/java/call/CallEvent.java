/*
 * Enumerates call-service events and gives each a numeric code and a flag marking the events tied
 * to foreground work.
 */
package call;

import org.evroren.evroren.ServiceEvent;

/**
 * Events of the call service, each with its own code.
 */
public enum CallEvent implements ServiceEvent {
    START_CALL, // 0
    ON_ERROR, // 1
    START_FOREGROUND_FAILURE(true), // 2
    ADD_NEW_INCOMING_CALL, // 3
    PLACE_CALL, // 4
    GET_IDENTITY_IMAGE(true), // 5
    NO_NOTIFICATION_INFO; // 6

    private final boolean foreground;

    CallEvent() {
        foreground = false;
    }

    CallEvent(boolean foreground) {
        this.foreground = foreground;
    }

    @Override
    public boolean isForeground() {
        return foreground;
    }

    @Override
    public int getCode() {
        // Codes rise from 4100 in declaration order, so START_CALL is 4100 and
        // NO_NOTIFICATION_INFO is 4106; reordering the constants changes every later code.
        return ordinal() + 4100;
    }
}
