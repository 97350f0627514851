/*
 * Names the ringtones for incoming audio and video calls, the outgoing call stages and the end of
 * a call.
 */
package call;

public enum RingtoneType {
    RINGTONE_INCOMING_AUDIO_CALL,
    RINGTONE_INCOMING_VIDEO_CALL,
    RINGTONE_OUTGOING_CALL_CONNECTING,
    RINGTONE_OUTGOING_CALL_RINGING,
    RINGTONE_END
}
