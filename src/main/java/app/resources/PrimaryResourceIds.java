/*
 * Holds integer resource ids as public static fields of an abstract class, so callers read them as
 * PrimaryResourceIds.name and never build an instance. The first group gives numbers written
 * directly in this class under upper and lower letter names. Each letter has a base field and
 * numbered variants. The second group copies values from R.layout when the class is initialized.
 * There are no methods. The fields are not final, so each read returns the field's current value,
 * and an assignment made anywhere changes what every later reader sees.
 */
package app.resources;

import org.evroren.device.android.twinme.R;

/*
    Resource id numbers.
 */
public abstract class PrimaryResourceIds {
    /**
     * Upper-letter fields run A to Z, each as a base field followed by the 0, 1, 2 and 3 variants.
     * The literals fall into separate bands that do not overlap. Base fields lie between
     * 2131558457 and 2131558484, the 0 variants between 2131558512 and 2131558539, the 1 variants
     * between 2131558596 and 2131558654, the 2 variants between 2131558728 and 2131558755, and the
     * 3 variants between 2131558786 and 2131558813. Within each band the values rise with the
     * letter.
     */
    static public int upperA = 2131558457;
    static public int upperA0 = 2131558512;
    static public int upperA1 = 2131558596;
    static public int upperA2 = 2131558728;
    static public int upperA3 = 2131558786;
    static public int upperB = 2131558458;
    static public int upperB0 = 2131558513;
    static public int upperB1 = 2131558597;
    static public int upperB2 = 2131558729;
    static public int upperB3 = 2131558787;
    static public int upperC = 2131558459;
    static public int upperC0 = 2131558514;
    static public int upperC1 = 2131558598;
    static public int upperC2 = 2131558730;
    static public int upperC3 = 2131558788;
    /**
     * upperD0 is 2131558516 while upperC0 is 2131558514, so the 0 band skips a value here. Adding
     * a fixed step per letter to upperA0 does not give the right id.
     */
    static public int upperD = 2131558460;
    static public int upperD0 = 2131558516;
    static public int upperD1 = 2131558599;
    static public int upperD2 = 2131558732;
    static public int upperD3 = 2131558789;
    static public int upperE = 2131558461;
    static public int upperE0 = 2131558517;
    static public int upperE1 = 2131558600;
    static public int upperE2 = 2131558733;
    static public int upperE3 = 2131558790;
    static public int upperF = 2131558462;
    static public int upperF0 = 2131558518;
    static public int upperF1 = 2131558601;
    static public int upperF2 = 2131558734;
    static public int upperF3 = 2131558791;
    static public int upperG = 2131558463;
    static public int upperG0 = 2131558519;
    static public int upperG1 = 2131558602;
    static public int upperG2 = 2131558735;
    static public int upperG3 = 2131558792;
    static public int upperH = 2131558464;
    static public int upperH0 = 2131558520;
    static public int upperH1 = 2131558603;
    static public int upperH2 = 2131558736;
    static public int upperH3 = 2131558793;
    static public int upperI = 2131558465;
    static public int upperI0 = 2131558521;
    static public int upperI1 = 2131558604;
    static public int upperI2 = 2131558737;
    static public int upperI3 = 2131558794;
    static public int upperJ = 2131558466;
    static public int upperJ0 = 2131558522;
    /**
     * The 1 band jumps from upperI1 2131558604 to upperJ1 2131558607, and later from upperU1
     * 2131558619 to upperV1 2131558627 and on to upperW1 2131558651. Look each id up by its field
     * name and never compute it from the letter's position.
     */
    static public int upperJ1 = 2131558607;
    static public int upperJ2 = 2131558738;
    static public int upperJ3 = 2131558796;
    static public int upperK = 2131558467;
    static public int upperK0 = 2131558523;
    static public int upperK1 = 2131558608;
    static public int upperK2 = 2131558739;
    static public int upperK3 = 2131558797;
    static public int upperL = 2131558468;
    static public int upperL0 = 2131558524;
    static public int upperL1 = 2131558609;
    static public int upperL2 = 2131558740;
    static public int upperL3 = 2131558798;
    static public int upperM = 2131558469;
    static public int upperM0 = 2131558525;
    static public int upperM1 = 2131558610;
    static public int upperM2 = 2131558741;
    static public int upperM3 = 2131558799;
    static public int upperN = 2131558470;
    static public int upperN0 = 2131558526;
    static public int upperN1 = 2131558611;
    static public int upperN2 = 2131558742;
    /**
     * The 3 band jumps here too: upperM3 is 2131558799 and upperN3 is 2131558803. Any code that
     * counts ids from upperA3 must handle these gaps.
     */
    static public int upperN3 = 2131558803;
    static public int upperO = 2131558471;
    static public int upperO0 = 2131558527;
    static public int upperO1 = 2131558612;
    static public int upperO2 = 2131558743;
    static public int upperO3 = 2131558804;
    static public int upperP = 2131558472;
    static public int upperP0 = 2131558528;
    static public int upperP1 = 2131558613;
    static public int upperP2 = 2131558744;
    static public int upperP3 = 2131558807;
    static public int upperQ = 2131558473;
    static public int upperQ0 = 2131558529;
    static public int upperQ1 = 2131558614;
    static public int upperQ2 = 2131558745;
    static public int upperQ3 = 2131558808;
    static public int upperR = 2131558474;
    static public int upperR0 = 2131558530;
    static public int upperR1 = 2131558615;
    static public int upperR2 = 2131558746;
    static public int upperR3 = 2131558809;
    static public int upperS = 2131558475;
    static public int upperS0 = 2131558531;
    static public int upperS1 = 2131558616;
    static public int upperS2 = 2131558747;
    static public int upperS3 = 2131558810;
    static public int upperT = 2131558476;
    static public int upperT0 = 2131558532;
    static public int upperT1 = 2131558618;
    static public int upperT2 = 2131558749;
    static public int upperT3 = 2131558811;
    static public int upperU = 2131558477;
    static public int upperU0 = 2131558533;
    static public int upperU1 = 2131558619;
    static public int upperU2 = 2131558750;
    static public int upperU3 = 2131558812;
    static public int upperV = 2131558478;
    static public int upperV0 = 2131558534;
    static public int upperV1 = 2131558627;
    static public int upperV2 = 2131558751;
    static public int upperV3 = 2131558813;
    static public int upperW = 2131558479;
    static public int upperW0 = 2131558535;
    static public int upperW1 = 2131558651;
    static public int upperW2 = 2131558752;
    /**
     * From W through Z the upper-letter fields stop at the 2 variant; no upperW3, upperX3, upperY3
     * or upperZ3 exists. Code that builds a name with a 3 suffix for these letters finds no field.
     */
    static public int upperX = 2131558480;
    static public int upperX0 = 2131558536;
    static public int upperX1 = 2131558652;
    static public int upperX2 = 2131558753;
    /**
     * Base values are not consecutive at this point: upperX is 2131558480 and upperY is
     * 2131558483. Adding the letter offset to upperA (2131558457 + 24) gives 2131558481, which is
     * not upperY.
     */
    static public int upperY = 2131558483;
    static public int upperY0 = 2131558537;
    static public int upperY1 = 2131558653;
    static public int upperY2 = 2131558754;
    static public int upperZ = 2131558484;
    static public int upperZ0 = 2131558539;
    static public int upperZ1 = 2131558654;
    static public int upperZ2 = 2131558755;
    /**
     * Lower-letter fields repeat the upper layout with the 0 to 3 variants for every letter, A
     * through Z. Their bands sit between the upper bands: lower base fields lie between 2131558428
     * and 2131558456, just below upperA, and the lower 0 variants lie between 2131558485 and
     * 2131558511, just below upperA0. Since the bands interleave and each rises strictly, every
     * literal in this class is distinct, so a value maps back to exactly one field.
     */
    static public int lowerA = 2131558428;
    static public int lowerA0 = 2131558485;
    static public int lowerA1 = 2131558540;
    static public int lowerA2 = 2131558655;
    static public int lowerA3 = 2131558756;
    /**
     * lowerB is 2131558430, two above lowerA, and gaps recur at lowerL and lowerP. A lower
     * letter's id cannot be taken as lowerA plus its alphabet index.
     */
    static public int lowerB = 2131558430;
    static public int lowerB0 = 2131558486;
    static public int lowerB1 = 2131558542;
    static public int lowerB2 = 2131558656;
    static public int lowerB3 = 2131558757;
    static public int lowerC = 2131558431;
    static public int lowerC0 = 2131558487;
    static public int lowerC1 = 2131558543;
    static public int lowerC2 = 2131558657;
    static public int lowerC3 = 2131558758;
    static public int lowerD = 2131558432;
    static public int lowerD0 = 2131558488;
    static public int lowerD1 = 2131558544;
    static public int lowerD2 = 2131558658;
    static public int lowerD3 = 2131558759;
    static public int lowerE = 2131558433;
    static public int lowerE0 = 2131558489;
    static public int lowerE1 = 2131558548;
    static public int lowerE2 = 2131558659;
    static public int lowerE3 = 2131558760;
    static public int lowerF = 2131558434;
    static public int lowerF0 = 2131558490;
    static public int lowerF1 = 2131558549;
    static public int lowerF2 = 2131558660;
    static public int lowerF3 = 2131558761;
    static public int lowerG = 2131558435;
    static public int lowerG0 = 2131558491;
    static public int lowerG1 = 2131558550;
    static public int lowerG2 = 2131558661;
    static public int lowerG3 = 2131558762;
    static public int lowerH = 2131558436;
    static public int lowerH0 = 2131558492;
    static public int lowerH1 = 2131558551;
    static public int lowerH2 = 2131558662;
    static public int lowerH3 = 2131558766;
    static public int lowerI = 2131558437;
    static public int lowerI0 = 2131558493;
    static public int lowerI1 = 2131558552;
    static public int lowerI2 = 2131558663;
    static public int lowerI3 = 2131558767;
    static public int lowerJ = 2131558438;
    static public int lowerJ0 = 2131558494;
    static public int lowerJ1 = 2131558553;
    static public int lowerJ2 = 2131558664;
    static public int lowerJ3 = 2131558768;
    static public int lowerK = 2131558439;
    static public int lowerK0 = 2131558495;
    static public int lowerK1 = 2131558554;
    static public int lowerK2 = 2131558665;
    static public int lowerK3 = 2131558770;
    static public int lowerL = 2131558441;
    static public int lowerL0 = 2131558496;
    static public int lowerL1 = 2131558570;
    static public int lowerL2 = 2131558666;
    static public int lowerL3 = 2131558771;
    static public int lowerM = 2131558442;
    static public int lowerM0 = 2131558497;
    static public int lowerM1 = 2131558572;
    /**
     * The 2 band for lower letters leaps from lowerL2 2131558666 to lowerM2 2131558699 and again
     * to lowerO2 2131558716, so the band is far wider than its 26 entries.
     */
    static public int lowerM2 = 2131558699;
    static public int lowerM3 = 2131558772;
    static public int lowerN = 2131558443;
    static public int lowerN0 = 2131558498;
    static public int lowerN1 = 2131558573;
    static public int lowerN2 = 2131558700;
    static public int lowerN3 = 2131558773;
    static public int lowerO = 2131558444;
    static public int lowerO0 = 2131558499;
    static public int lowerO1 = 2131558574;
    static public int lowerO2 = 2131558716;
    static public int lowerO3 = 2131558774;
    static public int lowerP = 2131558446;
    static public int lowerP0 = 2131558500;
    static public int lowerP1 = 2131558575;
    static public int lowerP2 = 2131558717;
    static public int lowerP3 = 2131558775;
    static public int lowerQ = 2131558447;
    static public int lowerQ0 = 2131558501;
    static public int lowerQ1 = 2131558576;
    static public int lowerQ2 = 2131558718;
    static public int lowerQ3 = 2131558776;
    static public int lowerR = 2131558448;
    static public int lowerR0 = 2131558502;
    static public int lowerR1 = 2131558577;
    static public int lowerR2 = 2131558719;
    static public int lowerR3 = 2131558777;
    static public int lowerS = 2131558449;
    static public int lowerS0 = 2131558504;
    static public int lowerS1 = 2131558588;
    static public int lowerS2 = 2131558720;
    static public int lowerS3 = 2131558778;
    static public int lowerT = 2131558450;
    static public int lowerT0 = 2131558505;
    static public int lowerT1 = 2131558589;
    static public int lowerT2 = 2131558721;
    static public int lowerT3 = 2131558779;
    static public int lowerU = 2131558451;
    static public int lowerU0 = 2131558506;
    static public int lowerU1 = 2131558590;
    static public int lowerU2 = 2131558722;
    static public int lowerU3 = 2131558780;
    static public int lowerV = 2131558452;
    static public int lowerV0 = 2131558507;
    static public int lowerV1 = 2131558591;
    static public int lowerV2 = 2131558723;
    static public int lowerV3 = 2131558781;
    static public int lowerW = 2131558453;
    static public int lowerW0 = 2131558508;
    static public int lowerW1 = 2131558592;
    static public int lowerW2 = 2131558724;
    static public int lowerW3 = 2131558782;
    static public int lowerX = 2131558454;
    static public int lowerX0 = 2131558509;
    static public int lowerX1 = 2131558593;
    static public int lowerX2 = 2131558725;
    static public int lowerX3 = 2131558783;
    static public int lowerY = 2131558455;
    static public int lowerY0 = 2131558510;
    static public int lowerY1 = 2131558594;
    static public int lowerY2 = 2131558726;
    static public int lowerY3 = 2131558784;
    static public int lowerZ = 2131558456;
    static public int lowerZ0 = 2131558511;
    static public int lowerZ1 = 2131558595;
    static public int lowerZ2 = 2131558727;
    static public int lowerZ3 = 2131558785;

    /**
     * These fields copy R.layout values as the class initializes, so each matches the value the
     * R.layout field holds at that moment. Each field keeps the exact R.layout name, mixing
     * camelCase and snake_case as those names do. Renaming a layout means changing both the
     * R.layout reference and this field's name, or callers break.
     */
    static public int account_activity = R.layout.account_activity;
    static public int action_item = R.layout.action_item;
    static public int addParticipantsRoomActivity = R.layout.addParticipantsRoomActivity;
    static public int add_group_member_activity = R.layout.add_group_member_activity;
    static public int add_group_member_item = R.layout.add_group_member_item;
    static public int add_group_member_selected_item = R.layout.add_group_member_selected_item;
    static public int adminRoomActivity = R.layout.adminRoomActivity;
    static public int call_conversation_view = R.layout.call_conversation_view;
    static public int call_list_item = R.layout.call_list_item;
    static public int call_participant_view = R.layout.call_participant_view;
    static public int call_quality_view = R.layout.call_quality_view;
    static public int click_to_call_view = R.layout.click_to_call_view;
    static public int contactItem = R.layout.contactItem;
    static public int contact_capabilities_activity = R.layout.contact_capabilities_activity;
    static public int conversation_files_file_list_entry = R.layout.conversation_files_file_list_entry;
    static public int conversation_files_grid = R.layout.conversation_files_grid;
    static public int conversation_files_link_list_entry = R.layout.conversation_files_link_list_entry;
    static public int conversation_files_media_grid = R.layout.conversation_files_media_grid;
    static public int conversation_menu_item = R.layout.conversation_menu_item;
    static public int conversation_menu_view = R.layout.conversation_menu_view;
    static public int conversation_option_item = R.layout.conversation_option_item;
    static public int conversation_reaction_item = R.layout.conversation_reaction_item;
    static public int createGroupItem = R.layout.createGroupItem;
    static public int create_group_activity = R.layout.create_group_activity;
    static public int delete_account_activity = R.layout.delete_account_activity;
    static public int delete_account_confirm_activity = R.layout.delete_account_confirm_activity;
    static public int deleted_account_activity = R.layout.deleted_account_activity;
    static public int edit_external_call_activity = R.layout.edit_external_call_activity;
    static public int enter_invitation_code_activity = R.layout.enter_invitation_code_activity;
    static public int fullscreen_media_image_item = R.layout.fullscreen_media_image_item;
    static public int fullscreen_media_item = R.layout.fullscreen_media_item;
    static public int group_avatar_item = R.layout.group_avatar_item;
    static public int header_item = R.layout.header_item;
    static public int image_preview_item = R.layout.image_preview_item;
    static public int invitation_external_call_activity = R.layout.invitation_external_call_activity;
    static public int label_item = R.layout.label_item;
    static public int main_activity_profile_list_item = R.layout.main_activity_profile_list_item;
    static public int main_fragment_header = R.layout.main_fragment_header;
    static public int main_tabs_item = R.layout.main_tabs_item;
    static public int menu_call_capabilities_view = R.layout.menu_call_capabilities_view;
    /**
     * A camelCase name like this one copies the R.layout field of the same spelling, just as the
     * snake_case entries around it do. Keep the spelling identical so the field names the same
     * layout.
     */
    static public int newConversationActivity = R.layout.newConversationActivity;
    static public int owners_public_links_filter_entry = R.layout.owners_public_links_filter_entry;
    static public int participantItem = R.layout.participantItem;
    static public int premium_service_view = R.layout.premium_service_view;
    static public int premium_services_activity = R.layout.premium_services_activity;
    static public int premium_services_footer = R.layout.premium_services_footer;
    static public int premium_services_item = R.layout.premium_services_item;
    static public int quality_of_service_item = R.layout.quality_of_service_item;
    static public int replyView = R.layout.replyView;
    static public int restriction_view = R.layout.restriction_view;
    static public int rich_text_item = R.layout.rich_text_item;
    static public int sectionHeaderItem = R.layout.sectionHeaderItem;
    static public int section_title_item = R.layout.section_title_item;
    static public int selectedParticipantItem = R.layout.selectedParticipantItem;
    static public int settings_activity_clickable_item = R.layout.settings_activity_clickable_item;
    static public int settings_activity_ringtone_item = R.layout.settings_activity_ringtone_item;
    static public int settings_activity_section_title_item = R.layout.settings_activity_section_title_item;
    static public int settings_activity_switch_item = R.layout.settings_activity_switch_item;
    static public int showGroupActivity = R.layout.showGroupActivity;
    static public int snackbar_view = R.layout.snackbar_view;
    static public int streamingAudioActivity = R.layout.streamingAudioActivity;
    static public int streamingAudioItem = R.layout.streamingAudioItem;
    static public int switch_item = R.layout.switch_item;
    static public int text_item = R.layout.text_item;
    static public int text_value_item = R.layout.text_value_item;
    static public int theme_mode_item = R.layout.theme_mode_item;
    static public int toggle_row_item = R.layout.toggle_row_item;
    /**
     * This is the last layout entry. Adding a layout means adding a field here, with the same
     * public static non-final form as the rest, so callers can reach it in the same way.
     */
    static public int voiceRecorderMessageView = R.layout.voiceRecorderMessageView;
}
