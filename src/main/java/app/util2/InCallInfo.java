package app.util2;

import android.graphics.Bitmap;
import android.graphics.Point;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.twinme.calls.CallStatus;

/**
 * The call in progress as the floating in-call view shows it: who is called, their avatar, the
 * call's state, whether video is on, and where the view was last placed.
 */
public class InCallInfo {

    @Nullable
    private final UUID contactId;
    @Nullable
    private final Bitmap avatar;
    @Nullable
    private final UUID originatorId;
    @Nullable
    private final CallStatus callMode;
    private final boolean videoMode;
    @Nullable
    private volatile Point position;

    public InCallInfo(@Nullable UUID contactId, @Nullable Bitmap avatar, @Nullable UUID originatorId, @Nullable CallStatus callMode, boolean videoMode) {

        this.contactId = contactId;
        this.avatar = avatar;
        this.originatorId = originatorId;
        this.callMode = callMode;
        this.videoMode = videoMode;
    }

    @Nullable
    public UUID getContactId() {

        return contactId;
    }

    @Nullable
    public UUID getOriginatorId() {

        return originatorId;
    }

    /**
     * The call's state, handed to the call screen when the in-call view is tapped.
     */
    @Nullable
    public CallStatus getCallMode() {

        return callMode;
    }

    @Nullable
    public Bitmap getAvatar() {

        return avatar;
    }

    @Nullable
    public Point getPosition() {

        return position;
    }

    public void setPosition(@Nullable Point position) {

        this.position = position;
    }
}
