/*
 * Wraps the platform AudioManager for a call: start saves the current mode and computes the device
 * state once, and stop turns the speaker off, unmutes the microphone and puts the saved mode back.
 * updateAudioDeviceState maps platform output types onto AudioDevice values, picks one and tells
 * the listener only when the pick or the set of devices changes.
 */
package app.twinme.core.audio;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashSet;
import java.util.Set;

/**
 * Routes the call audio: audio mode, microphone mute, speaker and the device in use, reported to
 * a listener as devices come and go.
 */
public class AudioRouter {

    public enum AudioDevice {
        NONE,
        SPEAKER_PHONE,
        WIRED_HEADSET,
        EARPIECE,
        BLUETOOTH
    }

    public interface AudioManagerEvents {

        void onAudioDeviceChanged(@NonNull AudioDevice selectedAudioDevice, @NonNull Set<AudioDevice> availableAudioDevices);
    }

    @NonNull
    private final AudioManager audioManager;
    @Nullable
    private AudioManagerEvents listener;
    private boolean running;
    /**
     * Written by start and read by stop, so the mode restored is the one seen at the last start.
     */
    private int savedMode;
    @NonNull
    private AudioDevice defaultAudioDevice = AudioDevice.NONE;
    @NonNull
    private AudioDevice selectedAudioDevice = AudioDevice.NONE;
    /**
     * The device set from the last update, kept so the next update can tell whether anything
     * changed.
     */
    @NonNull
    private final Set<AudioDevice> audioDevices = new HashSet<>();

    @NonNull
    public static AudioRouter create(@NonNull Context context) {

        return new AudioRouter((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    }

    private AudioRouter(@NonNull AudioManager audioManager) {

        this.audioManager = audioManager;
    }

    /**
     * The mode in force before start is given back by stop.
     */
    public void start(@NonNull AudioManagerEvents listener) {

        this.listener = listener;
        running = true;
        // Read before updateAudioDeviceState runs, so the mode saved is the one in force before
        // this router took over.
        savedMode = audioManager.getMode();
        // On the first run the stored state is NONE and an empty set, so the listener hears of any
        // found device or any non-NONE default.
        updateAudioDeviceState();
    }

    public void stop() {

        running = false;
        // Clearing the listener means later updates still track devices but notify nobody.
        listener = null;
        audioManager.setSpeakerphoneOn(false);
        audioManager.setMicrophoneMute(false);
        audioManager.setMode(savedMode);
    }

    public boolean isRunning() {

        return running;
    }

    public int getMode() {

        return audioManager.getMode();
    }

    public void setMode(int mode) {

        audioManager.setMode(mode);
    }

    public void setMicrophoneMute(boolean mute) {

        audioManager.setMicrophoneMute(mute);
    }

    public void setSpeakerphoneOn(boolean on) {

        audioManager.setSpeakerphoneOn(on);
    }

    /**
     * The device used when no headset is plugged: NONE leaves the choice to the earpiece.
     */
    public void setDefaultAudioDevice(@NonNull AudioDevice device) {

        defaultAudioDevice = device;
    }

    @NonNull
    public AudioDevice getSelectedAudioDevice() {

        return selectedAudioDevice;
    }

    /**
     * Lists the output devices and selects a headset first, else the default device; the listener
     * hears of a change.
     */
    public void updateAudioDeviceState() {

        Set<AudioDevice> devices = new HashSet<>();
        for (AudioDeviceInfo info : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
            // Three wired types fold into WIRED_HEADSET, and unlisted types are skipped, so the
            // set may be empty.
            switch (info.getType()) {
                case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                case AudioDeviceInfo.TYPE_USB_HEADSET:
                    devices.add(AudioDevice.WIRED_HEADSET);
                    break;

                case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                    devices.add(AudioDevice.BLUETOOTH);
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE:
                    devices.add(AudioDevice.EARPIECE);
                    break;

                case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                    devices.add(AudioDevice.SPEAKER_PHONE);
                    break;

                default:
                    break;
            }
        }
        AudioDevice selected;
        // A wired headset wins over Bluetooth when both are present, and the default is chosen
        // even if it is absent from the set.
        if (devices.contains(AudioDevice.WIRED_HEADSET)) {
            selected = AudioDevice.WIRED_HEADSET;
        } else if (devices.contains(AudioDevice.BLUETOOTH)) {
            selected = AudioDevice.BLUETOOTH;
        } else {
            selected = defaultAudioDevice;
        }
        // Example: the selection stays WIRED_HEADSET but a Bluetooth device appears, so the sets
        // differ and changed is true.
        boolean changed = selected != selectedAudioDevice || !devices.equals(audioDevices);
        selectedAudioDevice = selected;
        audioDevices.clear();
        audioDevices.addAll(devices);
        if (changed && listener != null) {
            // The listener gets its own copy of the set, so changes it makes leave audioDevices
            // untouched.
            listener.onAudioDeviceChanged(selectedAudioDevice, new HashSet<>(audioDevices));
        }
    }
}
