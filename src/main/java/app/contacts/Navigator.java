package app.contacts;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.util.UUID;

/**
 * Moves between the screens: the static helpers the screens call.
 */
public final class Navigator {

    private Navigator() {
    }

    /**
     * The object the screen shows was deleted: the screen closes.
     */
    public static void handleObjectDeleted(@NonNull Activity activity, @NonNull UUID objectId) {

        activity.finish();
    }
}
