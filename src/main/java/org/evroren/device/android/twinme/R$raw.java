/*
 * Maps raw resource names to integer resource ids, one public static int field each. The private
 * constructor keeps the class from being instantiated, so it only holds these values. The fields
 * are not final, so their values can be reassigned at run time.
 */
package org.evroren.device.android.twinme;

public final class R$raw {
    private R$raw() {
    }

    public static int audio_call_ringtone = 2131886080;
    public static int beep = 2131886081;
    public static int call_end_ringtone = 2131886083;
    public static int certification_animation_success = 2131886084;
    public static int connecting_ringtone = 2131886085;
    public static int help = 2131886087;
    public static int licenses = 2131886088;
    public static int notification_ringtone = 2131886089;
    public static int opensource = 2131886090;
    public static int privacy_policy = 2131886091;
    public static int ringing_ringtone = 2131886092;
    public static int shield_animation = 2131886093;
    public static int terms_of_service = 2131886094;
    public static int tool = 2131886095;
    public static int twinme_logo = 2131886096;
    public static int video_call_ringtone = 2131886097;
}
