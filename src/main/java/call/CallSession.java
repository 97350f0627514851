/*
 * Contract for a call session that holds an audio route state, an active flag, an identifier and a
 * set of participants.
 */
package call;

import androidx.annotation.NonNull;

import java.util.Set;

import audio.AudioRoute;

public interface CallSession {

    void setState(@NonNull AudioRoute state);

    @NonNull AudioRoute getState();

    boolean isActive();

    String getSessionId();

    @NonNull Set getParticipants();

}
