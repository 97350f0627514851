package app.call;

import android.app.Activity;

import androidx.annotation.NonNull;

import core.AvatarLoader;

/**
 * Runs for a screen the call that its items ask for (CallEvent) and tells the listener when it
 * starts and when it stops. The events carry no call yet (see CallEvent): handling one starts the
 * action and stop ends it.
 */
public class CallHelper {

    @NonNull
    private final CallListener listener;
    private boolean started;

    public CallHelper(@NonNull Activity activity, @NonNull AvatarLoader context, @NonNull CallListener listener) {

        this.listener = listener;
    }

    public void handleCallEvent(@NonNull CallEvent callEvent) {

        if (!started) {
            started = true;
            listener.onActionStarted();
        }
    }

    public void stop() {

        if (started) {
            started = false;
            listener.onActionStopped();
        }
    }
}
