/*
 * Holds integer ids in two groups: literal numbers under code-letter names, and fields copied from
 * R.menu when the class is initialized. Because the class is abstract, callers reach these only
 * through static access.
 */
package app.resources;

import org.evroren.device.android.twinme.R;

/*
    Resource id numbers.
 */
public abstract class SecondaryResourceIds {
    static public int codeA = 2131689472;
    /**
     * The values rise but skip: codeA is 2131689472 and codeB is 2131689474.
     */
    static public int codeB = 2131689474;
    static public int codeC = 2131689476;
    static public int codeD = 2131689477;
    static public int codeE = 2131689478;
    static public int codeF = 2131689479;
    static public int codeG = 2131689480;
    static public int codeH = 2131689482;
    static public int codeI = 2131689483;
    static public int codeJ = 2131689484;
    static public int codeK = 2131689485;
    static public int codeL = 2131689486;
    static public int codeM = 2131689487;
    static public int codeN = 2131689488;

    /**
     * Each field copies the R.menu field with the identical name.
     */
    static public int addParticipantsRoomMenu = R.menu.addParticipantsRoomMenu;
    static public int add_group_member_menu = R.menu.add_group_member_menu;
    static public int conversationsMenu = R.menu.conversationsMenu;
    static public int enter_code_menu = R.menu.enter_code_menu;
    static public int streamingAudioMenu = R.menu.streamingAudioMenu;
}
