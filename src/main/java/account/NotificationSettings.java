package account;

import androidx.annotation.NonNull;

/**
 * The settings of the app's notification channel: its id and whether it plays a sound and
 * vibrates.
 */
public class NotificationSettings {

    @NonNull
    private final String name;
    private boolean soundEnabled = true;
    private boolean vibrationEnabled = true;

    public NotificationSettings(@NonNull String name) {

        this.name = name;
    }

    @NonNull
    public String getName() {

        return name;
    }

    public boolean isSoundEnabled() {

        return soundEnabled;
    }

    public void setSoundEnabled(boolean soundEnabled) {

        this.soundEnabled = soundEnabled;
    }

    public boolean isVibrationEnabled() {

        return vibrationEnabled;
    }

    public void setVibrationEnabled(boolean vibrationEnabled) {

        this.vibrationEnabled = vibrationEnabled;
    }
}
