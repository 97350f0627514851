package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import schedule.Schedule;

/**
 * What a caller may do: audio, video, messages during the call, group calls, zoom, and the
 * schedule when calls are taken. Stored as text, the names of the allowed capabilities separated
 * by ';' and the schedule as "schedule=...".
 */
public class CallCapabilities {

    private static final String AUDIO = "audio";
    private static final String VIDEO = "video";
    private static final String MESSAGE = "message";
    private static final String GROUP_CALL = "group-call";
    private static final String ZOOM = "zoom";
    private static final String SCHEDULE = "schedule=";

    private boolean audio;
    private boolean video;
    private boolean message;
    private boolean groupCall;
    private boolean zoom;
    @Nullable
    private Schedule schedule;

    /**
     * Everything allowed at any time.
     */
    public CallCapabilities() {

        audio = true;
        video = true;
        message = true;
        groupCall = true;
        zoom = true;
    }

    /**
     * The capabilities written by toString: a capability not named is not allowed.
     */
    public CallCapabilities(@NonNull String capabilities) {

        for (String capability : capabilities.split(";")) {
            if (capability.startsWith(SCHEDULE)) {
                schedule = Schedule.parse(capability.substring(SCHEDULE.length()));
            } else if (AUDIO.equals(capability)) {
                audio = true;
            } else if (VIDEO.equals(capability)) {
                video = true;
            } else if (MESSAGE.equals(capability)) {
                message = true;
            } else if (GROUP_CALL.equals(capability)) {
                groupCall = true;
            } else if (ZOOM.equals(capability)) {
                zoom = true;
            }
        }
    }

    public boolean hasAudio() {

        return audio;
    }

    public void setAudio(boolean audio) {

        this.audio = audio;
    }

    public boolean hasVideo() {

        return video;
    }

    public void setVideo(boolean video) {

        this.video = video;
    }

    public boolean hasMessage() {

        return message;
    }

    public void setMessage(boolean message) {

        this.message = message;
    }

    public boolean isGroupCallAllowed() {

        return groupCall;
    }

    public boolean isZoomAllowed() {

        return zoom;
    }

    @Nullable
    public Schedule getSchedule() {

        return schedule;
    }

    public void setSchedule(@Nullable Schedule schedule) {

        this.schedule = schedule;
    }

    @Override
    @NonNull
    public String toString() {

        StringBuilder sb = new StringBuilder();
        append(sb, audio, AUDIO);
        append(sb, video, VIDEO);
        append(sb, message, MESSAGE);
        append(sb, groupCall, GROUP_CALL);
        append(sb, zoom, ZOOM);
        if (schedule != null) {
            append(sb, true, SCHEDULE + schedule);
        }
        return sb.toString();
    }

    private static void append(@NonNull StringBuilder sb, boolean allowed, @NonNull String capability) {

        if (allowed) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(capability);
        }
    }
}
