package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import certification.Certification;
import schedule.Schedule;

/**
 * What a twincode's owner lets its peers do, read from the twincode's "capabilities" attribute:
 * "name=value" entries separated by ';'. Audio and video calls, messages during a call, group
 * calls and zoom are allowed unless an entry such as "audio=0" says otherwise; "schedule=..." holds
 * when calls are taken and "certification=..." the peer's certification.
 */
public class CallCapabilities {

    public static final String ATTRIBUTE = "capabilities";
    /**
     * The kind of a call receiver's twincode.
     */
    public static final String CALL_RECEIVER = "callReceiver";

    private boolean audio = true;
    private boolean video = true;
    private boolean message = true;
    private boolean groupCall = true;
    private boolean zoom = true;
    @Nullable
    private Schedule schedule;
    @Nullable
    private Certification certification;
    /**
     * What the twincode is, when it is no contact's (CALL_RECEIVER).
     */
    @Nullable
    private String kind;

    /**
     * Everything allowed at any time.
     */
    public CallCapabilities() {
    }

    public CallCapabilities(@Nullable String value) {

        if (value == null) {
            return;
        }
        for (String entry : value.split(";")) {
            int index = entry.indexOf('=');
            if (index < 0) {
                continue;
            }
            String item = entry.substring(index + 1);
            switch (entry.substring(0, index)) {
                case "audio":
                    audio = !"0".equals(item);
                    break;
                case "video":
                    video = !"0".equals(item);
                    break;
                case "message":
                    message = !"0".equals(item);
                    break;
                case "groupCall":
                    groupCall = !"0".equals(item);
                    break;
                case "zoom":
                    zoom = !"0".equals(item);
                    break;
                case "schedule":
                    schedule = Schedule.parse(item);
                    break;
                case "certification":
                    certification = Certification.parse(item);
                    break;
                case "kind":
                    kind = item;
                    break;
            }
        }
    }

    public void setKind(@Nullable String kind) {

        this.kind = kind;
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

    /**
     * The calls a group takes: none, audio only, or audio and video.
     */
    public void setCallMode(@NonNull ConversationConfig.CallMode callMode) {

        audio = callMode != ConversationConfig.CallMode.CALL_DISABLED;
        video = callMode == ConversationConfig.CallMode.CALL_VIDEO;
    }

    /**
     * Whether the members of a group may send messages.
     */
    public void setAccessMode(boolean message) {

        this.message = message;
    }

    @Nullable
    public Schedule getSchedule() {

        return schedule;
    }

    public void setSchedule(@Nullable Schedule schedule) {

        this.schedule = schedule;
    }

    @Nullable
    public Certification getCertification() {

        return certification;
    }

    /**
     * The "capabilities" attribute value that the constructor reads back.
     */
    @Override
    @NonNull
    public String toString() {

        String value = "audio=" + (audio ? 1 : 0) + ";video=" + (video ? 1 : 0) + ";message=" + (message ? 1 : 0)
                + ";groupCall=" + (groupCall ? 1 : 0) + ";zoom=" + (zoom ? 1 : 0);
        if (kind != null) {
            value += ";kind=" + kind;
        }
        if (certification != null) {
            value += ";certification=" + certification;
        }
        return schedule == null ? value : value + ";schedule=" + schedule;
    }
}
