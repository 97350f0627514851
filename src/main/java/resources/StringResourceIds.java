package resources;

import org.evroren.device.android.twinme.R;

/*
    String resource ids, each field read from the generated R.
 */
public abstract class StringResourceIds {
    public static int addParticipantsTitle = R.string.addParticipantsTitle;
    public static int streamingAudioTitle = R.string.streamingAudioTitle;
    public static int unknownArtist = R.string.unknownArtist;
}
