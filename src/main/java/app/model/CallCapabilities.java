package app.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import certification.Certification;

/**
 * What a twincode's owner lets its peers do, read from the twincode's "capabilities" attribute:
 * "name=value" entries separated by ';'. Audio and video calls are allowed unless an entry
 * "audio=0" or "video=0" says otherwise; "certification=..." holds when calls may be made.
 */
public class CallCapabilities {

    public static final String ATTRIBUTE = "capabilities";

    private boolean audio = true;
    private boolean video = true;
    @Nullable
    private Certification certification;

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
                case "certification":
                    certification = Certification.parse(item);
                    break;
            }
        }
    }

    public boolean hasAudio() {

        return audio;
    }

    public boolean hasVideo() {

        return video;
    }

    @Nullable
    public Certification getCertification() {

        return certification;
    }
}
