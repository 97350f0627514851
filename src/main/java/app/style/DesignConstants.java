/*
 * Holds the app's ratios, colours, fonts and sizes as mutable public static fields read by every
 * screen. The static block fills them for the design screen itself, where both ratios are 1, so
 * each size starts equal to its design number. setupColors(Context, Settings) recomputes
 * everything in the order metrics, colours, fonts, sizes, because fonts and sizes multiply by the
 * ratios that setupMetrics has just set. Most fields are aliases filled from a single value in the
 * same pass, so they change only together and only through these setup methods. The public helpers
 * apply a FontSpec to a TextView and manage the main colour override.
 */
package app.style;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;

import app.ui.holders.SelectableItem;

/**
 * The app's design constants. Sizes are drawn on a 750 x 1334 design screen and scaled to the
 * device by setupColors, which each screen calls before it builds its views; colours follow the
 * light or dark theme mode and fonts follow the text scale of the settings.
 */
public class DesignConstants {

    /**
     * The settings the design reads: the ordinal of a ThemeMode and of a TextScale.
     */
    public interface Settings {

        /**
         * Compared by ordinal in isDarkMode: DARK always gives the dark colours, SYSTEM follows
         * the device night mode, and any other value gives the light colours.
         */
        int getThemeMode();

        /**
         * A TextScale ordinal, turned into a multiplying factor by getTextScale.
         */
        int getTextScale();
    }

    /**
     * These are floats so that the ratio divisions are done in floating point: 2340 / 1334f gives
     * about 1.754, whereas integer division would give 1.
     */
    private static final float DESIGN_WIDTH = 750f;
    private static final float DESIGN_HEIGHT = 1334f;

    /**
     * The opaque ARGB form of the first COLORS entry; getThemeColor masks off the alpha byte to
     * print it.
     */
    private static final int DEFAULT_MAIN_COLOR = 0xFF00AEFF;

    /**
     * The main colours offered by the colour menu, the default one first.
     */
    private static final String[] COLORS = {"#00AEFF", "#007AFF", "#5856D6", "#AF52DE", "#FF2D55", "#FD605D", "#FF9500", "#FFCC00", "#4CD964", "#5AC8FA", "#8E8E93"};

    /**
     * Created once when the class loads and reused by every FontSpec. MEDIUM is a separate family
     * at normal style, while BOLD is the regular family with the bold style.
     */
    private static final Typeface REGULAR = Typeface.create("sans-serif", Typeface.NORMAL);
    private static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    private static final Typeface BOLD = Typeface.create("sans-serif", Typeface.BOLD);

    /**
     * The shadow drawn under the round call buttons: the shadow image, the point of it that sits
     * under the button centre and the radius of the button in the image. Its strokeScale is the
     * largest button radius whose shadow stays inside the view.
     */
    public static final Metrics SHADOW = new Metrics(R.drawable.call_button_shadow, 0.5f, 0.52f, 0.4f);

    /**
     * Being final, these four are never changed by the setup methods. AVATAR_OVER_SIZE and
     * avatarOffset stay in design units, so scale(120) gives 210 pixels at a 1.754 ratio.
     */
    public static final float OVERLAY_OPACITY = 0.5f;
    public static final int transitionDuration = 300;
    public static final int AVATAR_OVER_SIZE = 120;
    public static final int avatarOffset = 40;

    /**
     * Null means the default colour. Only setCustomColor assigns it, and setupColors reads it
     * through getMainColor without resetting it, so a chosen colour survives a theme change.
     */
    private static String customColor;

    //
    // Screen and ratios
    //

    public static float HEIGHT_RATIO;
    /**
     * Every height alias below is set from the same division in setupMetrics. They are separate
     * fields, so assigning one outside setup leaves the others unchanged.
     */
    public static float heightRatio;
    public static float DESIGN_HEIGHT_RATIO;
    public static float heightScale;
    public static float scale;
    public static float SCALE;
    public static float designScale;
    public static float largeScale;
    /**
     * UNIT_HEIGHT and gap also hold HEIGHT_RATIO, the pixel height of one design unit.
     */
    public static float UNIT_HEIGHT;
    public static float gap;
    /**
     * The width ratio is computed separately from the height ratio, so on a 1080 x 2340 screen it
     * is 1.44 against 1.754. Each size below picks the axis it scales by.
     */
    public static float WIDTH_RATIO;
    public static float widthRatio;
    public static float DESIGN_WIDTH_RATIO;
    public static float widthScale;
    public static float UNIT_WIDTH;
    /**
     * The display density, which is 2 until the first setupColors call; no ratio or size in this
     * class is derived from it.
     */
    public static float densityRatio;
    public static float density;
    /**
     * DISPLAY_WIDTH is always the short side and DISPLAY_HEIGHT the long one, whatever the
     * orientation when the metrics were read.
     */
    public static int DISPLAY_WIDTH;
    public static int DISPLAY_HEIGHT;
    public static int displayHeight;

    //
    // Colours
    //

    public static int MAIN_COLOR;
    /**
     * These backgrounds all copy BACKGROUND_COLOR in setupColors: black in dark mode and white in
     * light mode.
     */
    public static int BACKGROUND_COLOR;
    public static int backgroundColor;
    public static int WINDOW_BACKGROUND_COLOR;
    public static int surfaceColor;
    public static int CONTENT_BACKGROUND_COLOR;
    public static int LIST_BACKGROUND;
    public static int CELL_BACKGROUND_COLOR;
    public static int ITEM_BACKGROUND_COLOR;
    public static int CONVERSATION_BACKGROUND_COLOR;
    public static int WEB_VIEW_BACKGROUND_COLOR;
    public static int PREVIEW_BACKGROUND_COLOR;
    public static int HEADER_BACKGROUND_COLOR;
    public static int loadingBackgroundColor;
    /**
     * voiceBackgroundColor and avatarRowColor copy this secondary background rather than the main
     * one.
     */
    public static int BACKGROUND_COLOR_SECONDARY;
    public static int voiceBackgroundColor;
    public static int avatarRowColor;
    /**
     * The primary text colour, white on dark and black on light. The six names after it get the
     * same value in one chained assignment, and ITEM_TEXT_COLOR through scaleTextColor copy it
     * next.
     */
    public static int TEXT_COLOR;
    public static int textColor;
    public static int FONT_COLOR;
    public static int fontColor;
    public static int FONT_COLOR_DEFAULT;
    public static int primaryTextColor;
    public static int textColorPrimary;
    public static int ITEM_TEXT_COLOR;
    public static int titleColor;
    public static int FONT_COLOR_MESSAGE;
    public static int CALL_TEXT_COLOR;
    public static int zoomTextColor;
    public static int scaleTextColor;
    /**
     * GREY_COLOR down to COUNTER_COLOR all copy this secondary text colour, so they change
     * together.
     */
    public static int SECONDARY_TEXT_COLOR;
    public static int GREY_COLOR;
    public static int subtitleColor;
    public static int SUBTITLE_TEXT_COLOR;
    public static int descriptionColor;
    public static int DESCRIPTION_TEXT_COLOR;
    public static int messageColor;
    public static int TIME_TEXT_COLOR;
    public static int FOOTER_TEXT_COLOR;
    public static int OPTION_TEXT_COLOR;
    public static int COUNTER_COLOR;
    /**
     * The placeholder pair is set in one assignment and uses its own values, distinct from the
     * secondary text grey.
     */
    public static int PLACEHOLDER_COLOR;
    public static int placeholderColor;
    /**
     * EDIT_TEXT_COLOR has its own ternary instead of copying TEXT_COLOR, though both give the same
     * values in each mode.
     */
    public static int EDIT_TEXT_COLOR;
    public static int inputTextColor;
    /**
     * The four field-background names after this one copy its value.
     */
    public static int EDIT_TEXT_BACKGROUND_COLOR;
    public static int fieldBackgroundColor;
    public static int TEXT_FIELD_BACKGROUND_COLOR;
    public static int INPUT_BACKGROUND_COLOR;
    public static int NAME_BACKGROUND;
    /**
     * The toolbar, status bar and navigation bar colours are computed separately but equal the
     * main background in both modes.
     */
    public static int TOOLBAR_COLOR;
    public static int toolbarColor;
    public static int statusBarColor;
    public static int NAVIGATION_BAR_COLOR;
    /**
     * The overlay colours carry alpha in their top byte, 0xB3 in dark mode against 0x80 in light,
     * so the dark overlay is more opaque. primaryColor and loadingColor copy this value.
     */
    public static int OVERLAY_COLOR;
    public static int overlayColor;
    public static int OVERLAY_VIEW_COLOR;
    public static int primaryColor;
    public static int loadingColor;
    public static int OVERLAY_NAVIGATION_BAR_COLOR;
    /**
     * Popups, menus, sheets, panels and cards share one surface colour. In light mode it is white
     * like the background; in dark mode it is lighter than the black background.
     */
    public static int POPUP_BACKGROUND_COLOR;
    public static int MENU_BACKGROUND_COLOR;
    public static int sheetBackgroundColor;
    public static int panelColor;
    public static int CARD_BACKGROUND_COLOR;
    public static int cardColor;
    public static int POPUP_TEXT_COLOR;
    /**
     * BORDER_COLOR, strokeColor and cardStrokeColor copy the separator colour.
     */
    public static int SEPARATOR_COLOR;
    public static int BORDER_COLOR;
    public static int strokeColor;
    public static int cardStrokeColor;
    /**
     * The icon tint chain and the four copies after it follow the theme.
     */
    public static int ICON_COLOR;
    public static int iconColor;
    public static int iconTint;
    public static int itemIconColor;
    public static int ACTION_ICON_COLOR;
    public static int closeIconColor;
    public static int imageTintColor;
    /**
     * The delete, accept and decline colours are the same in both themes, because their
     * assignments ignore the dark flag.
     */
    public static int DELETE_COLOR;
    public static int ACCEPT_COLOR;
    public static int DECLINE_COLOR;
    /**
     * Fixed black and white that do not change with the theme.
     */
    public static int BLACK_COLOR;
    public static int WHITE_COLOR;
    public static int blueColor;
    public static int redColor;
    public static int orangeColor;
    /**
     * The grey item colour; circles, back views, rounded views and the slide and scroll marks copy
     * it.
     */
    public static int GREY_ITEM_COLOR;
    public static int CIRCLE_COLOR;
    public static int BACK_VIEW_COLOR;
    public static int ROUNDED_VIEW_COLOR;
    public static int slideMarkColor;
    public static int scrollMarkColor;
    /**
     * The avatar placeholder and its two copies follow the field grey. AVATAR_BORDER_COLOR equals
     * the background colour in each mode.
     */
    public static int AVATAR_PLACEHOLDER_COLOR;
    public static int AVATAR_BACKGROUND;
    public static int AVATAR_BACKGROUND_COLOR;
    public static int AVATAR_BORDER_COLOR;
    public static int AVATAR_STATUS_COLOR;
    public static int ACTIVE_COLOR;
    public static int HEADER_COLOR;
    /**
     * BUBBLE_BACKGROUND_COLOR and PEER_BUBBLE_COLOR differ in both modes, so the two kinds of
     * bubble remain distinguishable.
     */
    public static int BUBBLE_BACKGROUND_COLOR;
    public static int PEER_BUBBLE_COLOR;
    public static int PEER_TEXT_COLOR;
    public static int DATE_VIEW_COLOR;
    /**
     * The badge red is fixed, and callBadgeColor copies it.
     */
    public static int BADGE_COLOR;
    public static int callBadgeColor;
    /**
     * buttonTextColor is white in both modes, while the button background follows the theme.
     */
    public static int BUTTON_BACKGROUND_COLOR;
    public static int buttonTextColor;
    public static int callColor;
    public static int videoCallColor;
    public static int actionColor;
    public static int highlightColor;
    /**
     * SPECIAL_TEXT_COLOR copies highlightColor, which has the primary text values.
     */
    public static int SPECIAL_TEXT_COLOR;
    /**
     * Shadow colours are translucent black, with a higher alpha in dark mode.
     */
    public static int shadowColor;
    public static int SELECTED_BACKGROUND_COLOR;
    public static int SELECTED_VIEW_COLOR;
    public static int SELECTED_BORDER_COLOR;
    public static int PREVIEW_BORDER_COLOR;
    /**
     * CLOSE_COLOR is translucent white on dark and translucent black on light.
     */
    public static int CLOSE_COLOR;
    public static int OVERFLOW_BACKGROUND_COLOR;
    public static int MENU_TITLE_COLOR;
    /**
     * The gradient colours are fixed and follow neither setCustomColor nor the theme.
     */
    public static int GRADIENT_START_COLOR;
    public static int GRADIENT_END_COLOR;
    public static int overlayGradientStartColor;
    public static int overlayGradientEndColor;
    public static int STATUS_PRIMARY;
    public static int STATUS_SECONDARY;
    /**
     * The splash background and text follow the theme; only the logo colour is fixed.
     */
    public static int SPLASH_SCREEN_COLOR;
    public static int SPLASH_SCREEN_LOGO_COLOR;
    public static int SPLASH_SCREEN_TEXT_COLOR;

    //
    // Fonts
    //

    public static FontSpec TEXT_FONT;
    /**
     * TEXT_FONT and its aliases hold the same FontSpec object, 32 design units in the regular
     * face. Every font size here is in pixels, already multiplied by HEIGHT_RATIO and the text
     * scale.
     */
    public static FontSpec TEXT_STYLE;
    public static FontSpec textStyle;
    public static FontSpec bodyFont;
    public static FontSpec regularFont;
    public static FontSpec valueStyle;
    public static FontSpec CONTENT_FONT_SIZE;
    public static FontSpec BUBBLE_FONT;
    public static FontSpec MESSAGE_FONT;
    public static FontSpec CARD_FONT;
    /**
     * The title names share one 34-unit medium FontSpec.
     */
    public static FontSpec TITLE_FONT;
    public static FontSpec titleFont;
    public static FontSpec FONT_MENU_TITLE;
    public static FontSpec FONT_TOOLBAR_TITLE;
    public static FontSpec headingFont;
    public static FontSpec FONT_MEDIUM_TITLE;
    /**
     * HEADER_FONT is 36 units bold, and FONT_BOLD_TITLE and featureTitleStyle point to the same
     * object.
     */
    public static FontSpec HEADER_FONT;
    public static FontSpec headerFont;
    public static FontSpec FONT_BOLD_TITLE;
    /**
     * FONT_BOLD34 is a separate 34-unit bold object: the same size as the title font, but bold.
     */
    public static FontSpec FONT_BOLD34;
    public static FontSpec featureTitleStyle;
    /**
     * The 28-unit regular subtitle font, shared by the description, caption and detail names.
     */
    public static FontSpec SUBTITLE_FONT;
    public static FontSpec FONT_TOOLBAR_SUBTITLE;
    public static FontSpec descriptionFont;
    public static FontSpec descriptionStyle;
    public static FontSpec featureTextStyle;
    public static FontSpec detailFont;
    public static FontSpec captionFont;
    public static FontSpec SECONDARY_STYLE;
    /**
     * The 24-unit regular font, shared by the counter, date, time and badge names.
     */
    public static FontSpec SMALL_FONT;
    public static FontSpec FONT_REGULAR_SMALL;
    public static FontSpec REACTION_ITEM_STYLE;
    public static FontSpec COUNTER_FONT;
    public static FontSpec counterFont;
    public static FontSpec COUNTER_STYLE;
    public static FontSpec INFO_STYLE;
    public static FontSpec FONT_INFO;
    public static FontSpec FONT_FOOTER;
    public static FontSpec FONT_DATE;
    public static FontSpec TIME_FONT;
    public static FontSpec timeTextStyle;
    public static FontSpec BADGE_FONT;
    public static FontSpec COUNT_FONT;
    public static FontSpec COUNT_TEXT_STYLE;
    /**
     * The button font is 32 units medium: the body size in a heavier face.
     */
    public static FontSpec BUTTON_FONT;
    public static FontSpec FONT_BUTTON;
    public static FontSpec buttonFont;
    public static FontSpec FONT_ACTION;
    public static FontSpec MENU_ACTION_FONT;
    public static FontSpec DELETE_FONT;
    public static FontSpec deleteLabelFont;
    public static FontSpec saveLabelFont;
    public static FontSpec SHARE_FONT;
    public static FontSpec resetStyle;
    /**
     * ITEM_FONT matches TEXT_FONT in face and size but is a separate object, as is EDIT_TEXT_FONT.
     */
    public static FontSpec ITEM_FONT;
    public static FontSpec FONT_ITEM;
    public static FontSpec MENU_FONT;
    public static FontSpec MENU_ITEM_FONT;
    public static FontSpec FILTER_FONT;
    public static FontSpec FILE_NAME_FONT;
    /**
     * Labels and section titles share one 28-unit medium font.
     */
    public static FontSpec LABEL_FONT;
    public static FontSpec labelFont;
    public static FontSpec LABEL_STYLE;
    public static FontSpec semiBoldFont;
    public static FontSpec SECTION_FONT;
    public static FontSpec FONT_SECTION_TITLE;
    /**
     * The name font, 34 units medium, is a separate object from the title font even though it has
     * the same face and size.
     */
    public static FontSpec NAME_FONT;
    public static FontSpec nameLabelFont;
    public static FontSpec PROFILE_NAME_FONT;
    public static FontSpec initialsFont;
    public static FontSpec EDIT_TEXT_FONT;
    public static FontSpec INPUT_FONT;
    public static FontSpec SEARCH_FONT;
    public static FontSpec NAME_TEXT_STYLE;
    /**
     * Each name from here down gets its own FontSpec in setupFonts.
     */
    public static FontSpec LINK_FONT;
    /**
     * CODE_FONT, 48 units bold, is the largest size that setupFonts builds.
     */
    public static FontSpec CODE_FONT;
    public static FontSpec FONT_LARGE;
    public static FontSpec FONT_MEDIUM;
    public static FontSpec ZOOM_FONT;
    public static FontSpec scaleFont;
    /**
     * Three regular sizes: 30 units for the chronometer, 22 for the clock and 26 for durations.
     */
    public static FontSpec CHRONOMETER_FONT;
    public static FontSpec CLOCK_FONT;
    public static FontSpec DURATION_FONT;
    public static FontSpec ARTIST_FONT;
    public static FontSpec SUMMARY_FONT;
    public static FontSpec SPLASH_SCREEN_FONT;
    /**
     * The snackbar title and message fonts: 30 units medium and 28 units regular.
     */
    public static FontSpec FONT_SNACKBAR_TITLE;
    public static FontSpec FONT_SNACKBAR_MESSAGE;

    //
    // Sizes
    //

    public static int ACTION_BAR_ICON_PADDING;
    /**
     * These four copy ACTION_BAR_ICON_PADDING, which is 20 width units.
     */
    public static int TOOLBAR_ICON_PADDING;
    public static int MENU_ICON_PADDING;
    public static int PADDING;
    public static int iconPadding;
    /**
     * Action sizes mix axes: heights and the image scale by HEIGHT_RATIO, while widths and side
     * margins scale by WIDTH_RATIO.
     */
    public static int ACTION_HEIGHT;
    public static int ACTION_WIDTH;
    public static int ACTION_IMAGE_SIZE;
    public static int ACTION_IMAGE_VERTICAL_MARGIN;
    public static int ACTION_VIEW_MARGIN;
    public static int ACTION_VIEW_TOP_MARGIN;
    public static int actionPadding;
    public static int actionsTopMargin;
    public static int AVATAR_AREA_HEIGHT;
    /**
     * AVATAR_HEIGHT and AVATAR_WIDTH both scale 100 units by HEIGHT_RATIO, so the avatar stays
     * square on any screen.
     */
    public static int AVATAR_HEIGHT;
    public static int AVATAR_WIDTH;
    public static int AVATAR_MAX_HEIGHT;
    public static int avatarMaxHeight;
    public static int AVATAR_MAX_WIDTH;
    public static int avatarMaxWidth;
    public static int AVATAR_MIN_WIDTH;
    public static int AVATAR_HEIGHT_RANGE;
    public static int AVATAR_MIN_SIZE;
    public static int AVATAR_TOP_MARGIN;
    public static int avatarBaseSize;
    public static int avatarRowHeight;
    public static int avatarRowLeftMargin;
    public static int avatarRowTopMargin;
    public static int BACK_CLICKABLE_VIEW_HEIGHT;
    public static int BACK_CLICKABLE_VIEW_LEFT_MARGIN;
    public static int BACK_CLICKABLE_VIEW_TOP_MARGIN;
    public static int BACK_VIEW_HEIGHT;
    public static int BACK_VIEW_LEFT_MARGIN;
    public static int BACK_VIEW_TOP_MARGIN;
    public static int badgeMargin;
    public static int badgeSize;
    public static int bottomContainerOffset;
    public static int BUTTON_HEIGHT;
    public static int buttonHeight;
    public static int BUTTON_WIDTH;
    public static int BUTTON_MARGIN;
    public static int BUTTON_TEXT_MARGIN;
    public static int BUTTON_BOTTOM_MARGIN;
    public static int buttonPadding;
    public static int cancelHeight;
    public static int cancelWidth;
    public static int cardHeight;
    public static int cardTopMargin;
    public static int cardWidth;
    /**
     * CONTAINER_WIDTH is 686 width units, and CONTENT_WIDTH, fieldWidth and itemWidth copy it.
     */
    public static int CONTAINER_HEIGHT;
    public static int CONTAINER_WIDTH;
    public static int CONTENT_WIDTH;
    public static int fieldWidth;
    public static int itemWidth;
    public static int CONTENT_TOP_MARGIN;
    /**
     * The sheet and content positions below are fractions of DISPLAY_HEIGHT, not design units.
     */
    public static int CONTENT_VIEW_INITIAL_POSITION;
    public static int contentInitialY;
    public static int CONTENT_Y;
    public static int SHEET_Y;
    public static int SHEET_TOP;
    public static int modalMaxY;
    public static int CONTENT_VIEW_MIN_POSITION;
    public static int modalMinY;
    /**
     * The top position is a tenth of the display height, and SHEET_MIN_TOP, SHEET_EDIT_TOP and
     * modalKeyboardY copy it.
     */
    public static int CONTENT_VIEW_TOP_POSITION;
    public static int SHEET_MIN_TOP;
    public static int SHEET_EDIT_TOP;
    public static int modalKeyboardY;
    public static int SHEET_MAX_TOP;
    public static int contentInset;
    public static int contentOffset;
    public static int DATE_LABEL_MARGIN;
    public static int DATE_VIEW_RIGHT_MARGIN;
    public static int DATE_VIEW_WIDTH;
    public static int TIME_VIEW_WIDTH;
    public static int DESCRIPTION_HEIGHT;
    public static int DESCRIPTION_VIEW_HEIGHT;
    public static int descriptionEditHeight;
    public static int descriptionFieldHeight;
    /**
     * The drag handle is 10 units tall and sits 14 units down; the handle and slide mark names
     * copy both values.
     */
    public static int dragHandleHeight;
    public static int handleHeight;
    public static int SLIDE_MARK_HEIGHT;
    public static int dragHandleTopMargin;
    public static int handleTopMargin;
    public static int SLIDE_MARK_TOP_MARGIN;
    public static int slideMarkContainerHeight;
    public static int slideMarkContainerLeftMargin;
    public static int slideMarkContainerTopMargin;
    /**
     * Edit fields are 82 units tall, the same as BUTTON_HEIGHT, though computed separately.
     */
    public static int EDIT_VIEW_HEIGHT;
    public static int fieldHeight;
    public static int INPUT_LAYOUT_HEIGHT;
    public static int editButtonHeight;
    public static int INPUT_LAYOUT_TOP_MARGIN;
    public static int editContactRowHeight;
    public static int editGroupHeight;
    public static int HEADER_CARD_HEIGHT;
    public static int HEADER_CARD_TOP_MARGIN;
    public static int HEADER_HEIGHT;
    public static int headerViewHeight;
    public static int HEADER_LEFT_MARGIN;
    public static int HEADER_OFFSET;
    public static int HEADER_TOP_MARGIN;
    public static int headerMinHeight;
    public static int minHeight;
    public static int headerPadding;
    /**
     * The 34-unit side margin, scaled by width, which five other margin and padding names copy.
     */
    public static int horizontalMargin;
    public static int sideMargin;
    public static int TEXT_SIDE_MARGIN;
    public static int TEXT_MARGIN;
    public static int inviteMargin;
    public static int horizontalPadding;
    public static int verticalMargin;
    public static int iconSize;
    public static int ITEM_ICON_SIZE;
    public static int inviteImageMargin;
    public static int inviteImageSize;
    /**
     * Rows are 124 units tall, and six names copy ITEM_HEIGHT, lastCallsHeight among them.
     */
    public static int ITEM_HEIGHT;
    public static int ITEM_VIEW_HEIGHT;
    public static int SECTION_ITEM_HEIGHT;
    public static int rowHeight;
    public static int MENU_ITEM_HEIGHT;
    public static int MENU_ROW_HEIGHT;
    public static int lastCallsHeight;
    public static int ITEM_TOP_MARGIN;
    public static int SECTION_ITEM_TOP_MARGIN;
    public static int rowTopMargin;
    public static int OPTION_VIEW_TOP_MARGIN;
    /**
     * The 40-unit top margin, which six section, title and name margins copy.
     */
    public static int labelTopMargin;
    public static int SECTION_TOP_MARGIN;
    public static int SECTION_TITLE_TOP_MARGIN;
    public static int sectionMargin;
    public static int titleTopMargin;
    public static int titleRowTopMargin;
    public static int nameTopMargin;
    public static int linkHeight;
    public static int linkWidth;
    public static int MENU_BOTTOM_MARGIN;
    public static int MENU_PADDING;
    public static int TOOLBAR_TEXT_ITEM_PADDING;
    public static int TOOLBAR_TEXT_PADDING;
    public static int pageIndicatorMargin;
    public static int pageIndicatorSize;
    public static int PENDING_VIEW_SIZE;
    public static int resetHeight;
    public static int resetSideInset;
    public static int SAFE_AREA_TOP_MARGIN;
    public static int scrollButtonHeight;
    public static int scrollButtonLeftMargin;
    public static int scrollButtonTopMargin;
    /**
     * The scroll indicator is 6 units tall with a 10-unit top margin; THUMB_HEIGHT and
     * THUMB_TOP_MARGIN copy these two values.
     */
    public static int scrollIndicatorHeight;
    public static int THUMB_HEIGHT;
    public static int scrollIndicatorTopMargin;
    public static int THUMB_TOP_MARGIN;
    public static int SEARCH_VIEW_HEIGHT;
    public static int SEARCH_BAR_HEIGHT;
    public static int SELECTED_ITEM_SIZE;
    public static int sheetHeight;
    public static int sheetLeftMargin;
    public static int sheetTopMargin;
    public static int TOOLBAR_HEIGHT;
    public static int TOOLBAR_LEFT_MARGIN;
    public static int TOOLBAR_TOP_MARGIN;

    static {
        // Design values until the first screen calls setupColors.
        setupMetrics((int) DESIGN_WIDTH, (int) DESIGN_HEIGHT, 2f);
        // Colours start in light mode, because the block passes false.
        setupColors(false);
        // Fonts start at text scale 1 and run after setupMetrics, because every font size
        // multiplies by HEIGHT_RATIO.
        setupFonts(1f);
        // Sizes come last for the same reason; with both ratios at 1, each size equals its design
        // number.
        setupSizes();
    }

    //
    // Public Methods
    //

    /**
     * Reads the screen size, the theme mode and the text scale, and computes every ratio, colour,
     * font and size from them.
     */
    public static void setupColors(Context context, Settings settings) {

        // The pixel size, night mode and font scale are read fresh from the resources on each
        // call.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        Configuration configuration = context.getResources().getConfiguration();
        // The design is portrait: the width is the short side.
        setupMetrics(Math.min(metrics.widthPixels, metrics.heightPixels), Math.max(metrics.widthPixels, metrics.heightPixels), metrics.density);
        // Colours need only the dark flag, but fonts and sizes must run after setupMetrics,
        // because both read the ratios it has just computed.
        setupColors(isDarkMode(configuration, settings.getThemeMode()));
        setupFonts(getTextScale(configuration, settings.getTextScale()));
        setupSizes();
    }

    public static boolean isDarkMode(Configuration configuration, int themeMode) {

        // Keeps only the night bits of uiMode. The device setting counts only when themeMode is
        // SYSTEM, so with any mode other than SYSTEM or DARK a night-mode device still gets the
        // light colours.
        int nightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return (nightMode == Configuration.UI_MODE_NIGHT_YES && themeMode == ThemeMode.SYSTEM.ordinal()) || themeMode == ThemeMode.DARK.ordinal();
    }

    /**
     * The main colour: the custom colour when one is set, the default one otherwise.
     */
    public static int getMainColor() {

        // Parsed on every call rather than cached, so the result always reflects the latest
        // setCustomColor.
        if (customColor != null) {
            return Color.parseColor(customColor);
        }
        return DEFAULT_MAIN_COLOR;
    }

    /**
     * accentColor follows the custom colour, while defaultColor below ignores it.
     */
    public static int accentColor() {

        return getMainColor();
    }

    public static int defaultColor() {

        return DEFAULT_MAIN_COLOR;
    }

    /**
     * The main colour as "#RRGGBB", for the colour picker.
     */
    public static String getThemeColor() {

        if (customColor != null) {
            return customColor;
        }
        // %06X zero-pads to six upper-case hex digits: 0xFF00AEFF & 0xFFFFFF is 0x00AEFF, which
        // prints as "#00AEFF".
        return String.format("#%06X", DEFAULT_MAIN_COLOR & 0xFFFFFF);
    }

    /**
     * Sets the main colour from a "#RRGGBB" string; null goes back to the default colour.
     */
    public static void setCustomColor(String color) {

        // Only MAIN_COLOR is refreshed here. The theme-dependent fields wait for the next
        // setupColors, which reads the custom colour again.
        customColor = color;
        MAIN_COLOR = getMainColor();
    }

    /**
     * The colour menu's items, named by their "#RRGGBB" value.
     */
    public static List<SelectableItem> getColors() {

        // Builds a new list on each call, one SelectableItem per COLORS entry, in array order.
        List<SelectableItem> colors = new ArrayList<>();
        for (String color : COLORS) {
            colors.add(new SelectableItem(color));
        }
        return colors;
    }

    public static int scale(int size) {

        // Converts design units to pixels on the height axis, truncating: scale(100) gives 175 at
        // a 1.754 ratio.
        return (int) (size * HEIGHT_RATIO);
    }

    /**
     * Sets both the typeface and the pixel size from one FontSpec, so a view picks up a new text
     * scale only when this is called again after setupColors.
     */
    public static void updateTextFont(TextView textView, FontSpec font) {

        textView.setTypeface(font.typeface);
        // COMPLEX_UNIT_PX applies the size as raw pixels, so the device font scale is not applied
        // a second time on top of the one already in font.size.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
    }

    /**
     * This wrapper and the ones below all delegate to updateTextFont and behave identically.
     */
    public static void setFont(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    public static void applyTextStyle(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    public static void setTextFont(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    public static void applyStyle(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    public static void updateEditTextFont(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    public static void setEditTextFont(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    public static void applyFont(TextView textView, FontSpec font) {

        updateTextFont(textView, font);
    }

    /**
     * The font of a message made only of emojis: the fewer the emojis, the larger the font.
     */
    public static FontSpec getEmojiFont(int count) {

        // Counts of 1, 2 and 3 get 120, 96 and 72 units; zero, negative and larger counts all get
        // 56. The text scale is fixed at 1 here, so the text scale setting has no effect.
        switch (count) {
            case 1:
                return font(REGULAR, 120, 1f);
            case 2:
                return font(REGULAR, 96, 1f);
            case 3:
                return font(REGULAR, 72, 1f);
            default:
                return font(REGULAR, 56, 1f);
        }
    }

    /**
     * The emoji font of the given size setting.
     */
    public static FontSpec getEmojiFont(Context context, SizeMode sizeMode) {

        // Like the text fonts under TextScale.SYSTEM, the emojis follow the font size of the device.
        float textScale = context.getResources().getConfiguration().fontScale;
        // SMALL and LARGE give 56 and 96 units, and any other mode gets 72. A null sizeMode throws
        // NullPointerException at the switch.
        switch (sizeMode) {
            case SMALL:
                return font(REGULAR, 56, textScale);
            case LARGE:
                return font(REGULAR, 96, textScale);
            default:
                return font(REGULAR, 72, textScale);
        }
    }

    //
    // Private Methods
    //

    private static FontSpec font(Typeface typeface, float size, float textScale) {

        // Converts to a pixel size: 32 units at a 1.754 ratio and a text scale of 1.15 gives about
        // 64.6 pixels.
        return new FontSpec(typeface, size * HEIGHT_RATIO * textScale);
    }

    private static float getTextScale(Configuration configuration, int textScale) {

        // Each setting maps to a fixed factor; any ordinal other than SMALL, LARGE or EXTRA_LARGE
        // falls through to the device font scale.
        if (textScale == TextScale.SMALL.ordinal()) {
            return 0.85f;
        } else if (textScale == TextScale.LARGE.ordinal()) {
            return 1.15f;
        } else if (textScale == TextScale.EXTRA_LARGE.ordinal()) {
            return 1.3f;
        }
        // SYSTEM follows the font size of the device.
        return configuration.fontScale;
    }

    private static void setupMetrics(int width, int height, float displayDensity) {

        // Callers pass the short side as the width. The static block passes the design size
        // itself, which makes both ratios exactly 1.
        DISPLAY_WIDTH = width;
        DISPLAY_HEIGHT = displayHeight = height;
        // The single height ratio is copied into eight fields by one chained assignment.
        HEIGHT_RATIO = heightRatio = DESIGN_HEIGHT_RATIO = heightScale = scale = SCALE = designScale = largeScale = DISPLAY_HEIGHT / DESIGN_HEIGHT;
        UNIT_HEIGHT = HEIGHT_RATIO;
        gap = HEIGHT_RATIO;
        // The four width fields receive one ratio in the same way.
        WIDTH_RATIO = widthRatio = DESIGN_WIDTH_RATIO = widthScale = DISPLAY_WIDTH / DESIGN_WIDTH;
        UNIT_WIDTH = WIDTH_RATIO;
        densityRatio = displayDensity;
        density = densityRatio;
    }

    private static void setupColors(boolean dark) {

        // Read again first, so that a custom colour set before a theme change is kept.
        MAIN_COLOR = getMainColor();
        // The background chain comes first because the copies on the following lines read
        // BACKGROUND_COLOR.
        BACKGROUND_COLOR = backgroundColor = WINDOW_BACKGROUND_COLOR = dark ? 0xFF000000 : 0xFFFFFFFF;
        surfaceColor = BACKGROUND_COLOR;
        CONTENT_BACKGROUND_COLOR = BACKGROUND_COLOR;
        LIST_BACKGROUND = BACKGROUND_COLOR;
        CELL_BACKGROUND_COLOR = BACKGROUND_COLOR;
        ITEM_BACKGROUND_COLOR = BACKGROUND_COLOR;
        CONVERSATION_BACKGROUND_COLOR = BACKGROUND_COLOR;
        WEB_VIEW_BACKGROUND_COLOR = BACKGROUND_COLOR;
        PREVIEW_BACKGROUND_COLOR = BACKGROUND_COLOR;
        HEADER_BACKGROUND_COLOR = BACKGROUND_COLOR;
        loadingBackgroundColor = BACKGROUND_COLOR;
        BACKGROUND_COLOR_SECONDARY = dark ? 0xFF1C1C1E : 0xFFF2F2F7;
        voiceBackgroundColor = BACKGROUND_COLOR_SECONDARY;
        avatarRowColor = BACKGROUND_COLOR_SECONDARY;
        TEXT_COLOR = textColor = FONT_COLOR = fontColor = FONT_COLOR_DEFAULT = primaryTextColor = textColorPrimary = dark ? 0xFFFFFFFF : 0xFF000000;
        ITEM_TEXT_COLOR = TEXT_COLOR;
        titleColor = TEXT_COLOR;
        FONT_COLOR_MESSAGE = TEXT_COLOR;
        CALL_TEXT_COLOR = TEXT_COLOR;
        zoomTextColor = TEXT_COLOR;
        scaleTextColor = TEXT_COLOR;
        SECONDARY_TEXT_COLOR = dark ? 0xFF9A9AA0 : 0xFF8E8E93;
        GREY_COLOR = SECONDARY_TEXT_COLOR;
        subtitleColor = SECONDARY_TEXT_COLOR;
        SUBTITLE_TEXT_COLOR = SECONDARY_TEXT_COLOR;
        descriptionColor = SECONDARY_TEXT_COLOR;
        DESCRIPTION_TEXT_COLOR = SECONDARY_TEXT_COLOR;
        messageColor = SECONDARY_TEXT_COLOR;
        TIME_TEXT_COLOR = SECONDARY_TEXT_COLOR;
        FOOTER_TEXT_COLOR = SECONDARY_TEXT_COLOR;
        OPTION_TEXT_COLOR = SECONDARY_TEXT_COLOR;
        COUNTER_COLOR = SECONDARY_TEXT_COLOR;
        PLACEHOLDER_COLOR = placeholderColor = dark ? 0xFF5E5E64 : 0xFFB4B4BA;
        EDIT_TEXT_COLOR = dark ? 0xFFFFFFFF : 0xFF000000;
        inputTextColor = EDIT_TEXT_COLOR;
        EDIT_TEXT_BACKGROUND_COLOR = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        fieldBackgroundColor = EDIT_TEXT_BACKGROUND_COLOR;
        TEXT_FIELD_BACKGROUND_COLOR = EDIT_TEXT_BACKGROUND_COLOR;
        INPUT_BACKGROUND_COLOR = EDIT_TEXT_BACKGROUND_COLOR;
        NAME_BACKGROUND = EDIT_TEXT_BACKGROUND_COLOR;
        TOOLBAR_COLOR = toolbarColor = dark ? 0xFF000000 : 0xFFFFFFFF;
        statusBarColor = dark ? 0xFF000000 : 0xFFFFFFFF;
        NAVIGATION_BAR_COLOR = dark ? 0xFF000000 : 0xFFFFFFFF;
        OVERLAY_COLOR = overlayColor = dark ? 0xB3000000 : 0x80000000;
        OVERLAY_VIEW_COLOR = OVERLAY_COLOR;
        primaryColor = OVERLAY_COLOR;
        loadingColor = OVERLAY_COLOR;
        OVERLAY_NAVIGATION_BAR_COLOR = dark ? 0xFF000000 : 0xFF808080;
        POPUP_BACKGROUND_COLOR = dark ? 0xFF2C2C2E : 0xFFFFFFFF;
        MENU_BACKGROUND_COLOR = POPUP_BACKGROUND_COLOR;
        sheetBackgroundColor = POPUP_BACKGROUND_COLOR;
        panelColor = POPUP_BACKGROUND_COLOR;
        CARD_BACKGROUND_COLOR = POPUP_BACKGROUND_COLOR;
        cardColor = POPUP_BACKGROUND_COLOR;
        POPUP_TEXT_COLOR = dark ? 0xFFFFFFFF : 0xFF000000;
        SEPARATOR_COLOR = dark ? 0xFF38383A : 0xFFE5E5EA;
        BORDER_COLOR = SEPARATOR_COLOR;
        strokeColor = SEPARATOR_COLOR;
        cardStrokeColor = SEPARATOR_COLOR;
        ICON_COLOR = iconColor = iconTint = dark ? 0xFFEBEBF5 : 0xFF3C3C43;
        itemIconColor = ICON_COLOR;
        ACTION_ICON_COLOR = ICON_COLOR;
        closeIconColor = ICON_COLOR;
        imageTintColor = ICON_COLOR;
        DELETE_COLOR = 0xFFFD605D;
        ACCEPT_COLOR = 0xFF4CD964;
        DECLINE_COLOR = 0xFFFD605D;
        BLACK_COLOR = 0xFF000000;
        WHITE_COLOR = 0xFFFFFFFF;
        blueColor = dark ? 0xFF0A84FF : 0xFF007AFF;
        redColor = 0xFFFD605D;
        orangeColor = dark ? 0xFFFF9F0A : 0xFFFF9500;
        GREY_ITEM_COLOR = dark ? 0xFF48484A : 0xFFC7C7CC;
        CIRCLE_COLOR = GREY_ITEM_COLOR;
        BACK_VIEW_COLOR = GREY_ITEM_COLOR;
        ROUNDED_VIEW_COLOR = GREY_ITEM_COLOR;
        slideMarkColor = GREY_ITEM_COLOR;
        scrollMarkColor = GREY_ITEM_COLOR;
        AVATAR_PLACEHOLDER_COLOR = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        AVATAR_BACKGROUND = AVATAR_PLACEHOLDER_COLOR;
        AVATAR_BACKGROUND_COLOR = AVATAR_PLACEHOLDER_COLOR;
        AVATAR_BORDER_COLOR = dark ? 0xFF000000 : 0xFFFFFFFF;
        AVATAR_STATUS_COLOR = 0xFF4CD964;
        ACTIVE_COLOR = AVATAR_STATUS_COLOR;
        HEADER_COLOR = dark ? 0xFF1C1C1E : 0xFFFFFFFF;
        BUBBLE_BACKGROUND_COLOR = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        PEER_BUBBLE_COLOR = dark ? 0xFF3A3A3C : 0xFFE5E5EA;
        PEER_TEXT_COLOR = dark ? 0xFFFFFFFF : 0xFF000000;
        DATE_VIEW_COLOR = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        BADGE_COLOR = 0xFFFD605D;
        callBadgeColor = BADGE_COLOR;
        BUTTON_BACKGROUND_COLOR = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        buttonTextColor = 0xFFFFFFFF;
        callColor = 0xFF4CD964;
        videoCallColor = dark ? 0xFF0A84FF : 0xFF007AFF;
        actionColor = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        highlightColor = dark ? 0xFFFFFFFF : 0xFF000000;
        SPECIAL_TEXT_COLOR = highlightColor;
        shadowColor = dark ? 0x66000000 : 0x33000000;
        SELECTED_BACKGROUND_COLOR = dark ? 0xFF2C2C2E : 0xFFF2F2F7;
        SELECTED_VIEW_COLOR = SELECTED_BACKGROUND_COLOR;
        SELECTED_BORDER_COLOR = dark ? 0xFFFFFFFF : 0xFF000000;
        PREVIEW_BORDER_COLOR = dark ? 0xFF38383A : 0xFFE5E5EA;
        CLOSE_COLOR = dark ? 0x99FFFFFF : 0x99000000;
        OVERFLOW_BACKGROUND_COLOR = dark ? 0xFF636366 : 0xFF8E8E93;
        MENU_TITLE_COLOR = dark ? 0xFF9A9AA0 : 0xFF8E8E93;
        GRADIENT_START_COLOR = 0xFF00AEFF;
        GRADIENT_END_COLOR = 0xFF007AFF;
        overlayGradientStartColor = 0x00000000;
        overlayGradientEndColor = 0x99000000;
        STATUS_PRIMARY = dark ? 0xB3000000 : 0x80000000;
        STATUS_SECONDARY = dark ? 0xFF000000 : 0xFFFFFFFF;
        SPLASH_SCREEN_COLOR = dark ? 0xFF000000 : 0xFFFFFFFF;
        SPLASH_SCREEN_LOGO_COLOR = 0xFF00AEFF;
        SPLASH_SCREEN_TEXT_COLOR = dark ? 0xFF9A9AA0 : 0xFF8E8E93;
    }

    private static void setupFonts(float textScale) {

        // Each alias group is built once and then referenced, so all names in a group share one
        // FontSpec object.
        TEXT_FONT = TEXT_STYLE = textStyle = bodyFont = regularFont = font(REGULAR, 32, textScale);
        valueStyle = TEXT_FONT;
        CONTENT_FONT_SIZE = TEXT_FONT;
        BUBBLE_FONT = TEXT_FONT;
        MESSAGE_FONT = TEXT_FONT;
        CARD_FONT = TEXT_FONT;
        TITLE_FONT = titleFont = font(MEDIUM, 34, textScale);
        FONT_MENU_TITLE = TITLE_FONT;
        FONT_TOOLBAR_TITLE = TITLE_FONT;
        headingFont = TITLE_FONT;
        FONT_MEDIUM_TITLE = TITLE_FONT;
        HEADER_FONT = headerFont = font(BOLD, 36, textScale);
        FONT_BOLD_TITLE = HEADER_FONT;
        FONT_BOLD34 = font(BOLD, 34, textScale);
        featureTitleStyle = HEADER_FONT;
        SUBTITLE_FONT = font(REGULAR, 28, textScale);
        FONT_TOOLBAR_SUBTITLE = SUBTITLE_FONT;
        descriptionFont = SUBTITLE_FONT;
        descriptionStyle = SUBTITLE_FONT;
        featureTextStyle = SUBTITLE_FONT;
        detailFont = SUBTITLE_FONT;
        captionFont = SUBTITLE_FONT;
        SECONDARY_STYLE = SUBTITLE_FONT;
        SMALL_FONT = FONT_REGULAR_SMALL = font(REGULAR, 24, textScale);
        REACTION_ITEM_STYLE = SMALL_FONT;
        COUNTER_FONT = counterFont = SMALL_FONT;
        COUNTER_STYLE = SMALL_FONT;
        INFO_STYLE = SMALL_FONT;
        FONT_INFO = SMALL_FONT;
        FONT_FOOTER = SMALL_FONT;
        FONT_DATE = SMALL_FONT;
        TIME_FONT = SMALL_FONT;
        timeTextStyle = SMALL_FONT;
        BADGE_FONT = SMALL_FONT;
        COUNT_FONT = SMALL_FONT;
        COUNT_TEXT_STYLE = SMALL_FONT;
        BUTTON_FONT = FONT_BUTTON = buttonFont = font(MEDIUM, 32, textScale);
        FONT_ACTION = BUTTON_FONT;
        MENU_ACTION_FONT = BUTTON_FONT;
        DELETE_FONT = BUTTON_FONT;
        deleteLabelFont = BUTTON_FONT;
        saveLabelFont = BUTTON_FONT;
        SHARE_FONT = BUTTON_FONT;
        resetStyle = BUTTON_FONT;
        ITEM_FONT = FONT_ITEM = font(REGULAR, 32, textScale);
        MENU_FONT = ITEM_FONT;
        MENU_ITEM_FONT = ITEM_FONT;
        FILTER_FONT = ITEM_FONT;
        FILE_NAME_FONT = ITEM_FONT;
        LABEL_FONT = labelFont = LABEL_STYLE = font(MEDIUM, 28, textScale);
        semiBoldFont = LABEL_FONT;
        SECTION_FONT = LABEL_FONT;
        FONT_SECTION_TITLE = LABEL_FONT;
        NAME_FONT = font(MEDIUM, 34, textScale);
        nameLabelFont = NAME_FONT;
        PROFILE_NAME_FONT = NAME_FONT;
        initialsFont = NAME_FONT;
        EDIT_TEXT_FONT = font(REGULAR, 32, textScale);
        INPUT_FONT = EDIT_TEXT_FONT;
        SEARCH_FONT = EDIT_TEXT_FONT;
        NAME_TEXT_STYLE = EDIT_TEXT_FONT;
        LINK_FONT = font(MEDIUM, 28, textScale);
        CODE_FONT = font(BOLD, 48, textScale);
        FONT_LARGE = font(BOLD, 44, textScale);
        FONT_MEDIUM = font(MEDIUM, 36, textScale);
        ZOOM_FONT = font(MEDIUM, 28, textScale);
        scaleFont = ZOOM_FONT;
        CHRONOMETER_FONT = font(REGULAR, 30, textScale);
        CLOCK_FONT = font(REGULAR, 22, textScale);
        DURATION_FONT = font(REGULAR, 26, textScale);
        ARTIST_FONT = font(REGULAR, 28, textScale);
        SUMMARY_FONT = font(REGULAR, 28, textScale);
        SPLASH_SCREEN_FONT = font(REGULAR, 30, textScale);
        FONT_SNACKBAR_TITLE = font(MEDIUM, 30, textScale);
        FONT_SNACKBAR_MESSAGE = font(REGULAR, 28, textScale);
    }

    private static void setupSizes() {

        // Each size is truncated to int after scaling, so values round down: 20 units at a 1.44
        // width ratio give 28 pixels.
        ACTION_BAR_ICON_PADDING = (int) (20 * WIDTH_RATIO);
        TOOLBAR_ICON_PADDING = ACTION_BAR_ICON_PADDING;
        MENU_ICON_PADDING = ACTION_BAR_ICON_PADDING;
        PADDING = ACTION_BAR_ICON_PADDING;
        iconPadding = ACTION_BAR_ICON_PADDING;
        ACTION_HEIGHT = (int) (120 * HEIGHT_RATIO);
        ACTION_WIDTH = (int) (160 * WIDTH_RATIO);
        ACTION_IMAGE_SIZE = (int) (60 * HEIGHT_RATIO);
        ACTION_IMAGE_VERTICAL_MARGIN = (int) (20 * HEIGHT_RATIO);
        ACTION_VIEW_MARGIN = (int) (34 * WIDTH_RATIO);
        ACTION_VIEW_TOP_MARGIN = (int) (30 * HEIGHT_RATIO);
        actionPadding = (int) (20 * WIDTH_RATIO);
        actionsTopMargin = (int) (40 * HEIGHT_RATIO);
        AVATAR_AREA_HEIGHT = (int) (100 * HEIGHT_RATIO);
        AVATAR_HEIGHT = (int) (100 * HEIGHT_RATIO);
        AVATAR_WIDTH = (int) (100 * HEIGHT_RATIO);
        // The largest avatar is the full design width on both axes: 750 units at a 1.44 ratio give
        // 1080 pixels.
        AVATAR_MAX_HEIGHT = avatarMaxHeight = (int) (750 * WIDTH_RATIO);
        AVATAR_MAX_WIDTH = avatarMaxWidth = (int) (750 * WIDTH_RATIO);
        AVATAR_MIN_WIDTH = (int) (240 * WIDTH_RATIO);
        // AVATAR_HEIGHT_RANGE and AVATAR_MIN_WIDTH scale by width, unlike AVATAR_MIN_SIZE just
        // below, which scales by height.
        AVATAR_HEIGHT_RANGE = (int) (300 * WIDTH_RATIO);
        AVATAR_MIN_SIZE = (int) (120 * HEIGHT_RATIO);
        AVATAR_TOP_MARGIN = (int) (40 * HEIGHT_RATIO);
        avatarBaseSize = (int) (750 * WIDTH_RATIO);
        avatarRowHeight = (int) (120 * HEIGHT_RATIO);
        avatarRowLeftMargin = (int) (34 * WIDTH_RATIO);
        avatarRowTopMargin = (int) (20 * HEIGHT_RATIO);
        BACK_CLICKABLE_VIEW_HEIGHT = (int) (100 * HEIGHT_RATIO);
        BACK_CLICKABLE_VIEW_LEFT_MARGIN = (int) (18 * WIDTH_RATIO);
        BACK_CLICKABLE_VIEW_TOP_MARGIN = (int) (40 * HEIGHT_RATIO);
        BACK_VIEW_HEIGHT = (int) (64 * HEIGHT_RATIO);
        BACK_VIEW_LEFT_MARGIN = (int) (34 * WIDTH_RATIO);
        BACK_VIEW_TOP_MARGIN = (int) (58 * HEIGHT_RATIO);
        badgeMargin = (int) (8 * HEIGHT_RATIO);
        badgeSize = (int) (36 * HEIGHT_RATIO);
        bottomContainerOffset = (int) (40 * HEIGHT_RATIO);
        BUTTON_HEIGHT = buttonHeight = (int) (82 * HEIGHT_RATIO);
        // 686 width units give 987 pixels at a 1.44 ratio, leaving 32 units on each side of the
        // 750-unit width, which matches BUTTON_MARGIN.
        BUTTON_WIDTH = (int) (686 * WIDTH_RATIO);
        BUTTON_MARGIN = (int) (32 * WIDTH_RATIO);
        BUTTON_TEXT_MARGIN = BUTTON_MARGIN;
        BUTTON_BOTTOM_MARGIN = (int) (40 * HEIGHT_RATIO);
        buttonPadding = (int) (30 * WIDTH_RATIO);
        cancelHeight = (int) (52 * HEIGHT_RATIO);
        cancelWidth = (int) (52 * WIDTH_RATIO);
        cardHeight = (int) (120 * HEIGHT_RATIO);
        cardTopMargin = (int) (30 * HEIGHT_RATIO);
        cardWidth = (int) (686 * WIDTH_RATIO);
        CONTAINER_HEIGHT = (int) (120 * HEIGHT_RATIO);
        CONTAINER_WIDTH = (int) (686 * WIDTH_RATIO);
        CONTENT_WIDTH = CONTAINER_WIDTH;
        fieldWidth = CONTAINER_WIDTH;
        itemWidth = CONTAINER_WIDTH;
        CONTENT_TOP_MARGIN = (int) (40 * HEIGHT_RATIO);
        // These positions scale the display height directly: on a 2340-pixel screen, 0.25 gives
        // 585, 0.6 gives 1404 and 0.75 gives 1755.
        CONTENT_VIEW_INITIAL_POSITION = (int) (DISPLAY_HEIGHT * 0.25f);
        contentInitialY = CONTENT_VIEW_INITIAL_POSITION;
        CONTENT_Y = CONTENT_VIEW_INITIAL_POSITION;
        SHEET_Y = CONTENT_VIEW_INITIAL_POSITION;
        SHEET_TOP = CONTENT_VIEW_INITIAL_POSITION;
        modalMaxY = CONTENT_VIEW_INITIAL_POSITION;
        CONTENT_VIEW_MIN_POSITION = (int) (DISPLAY_HEIGHT * 0.6f);
        modalMinY = CONTENT_VIEW_MIN_POSITION;
        // A tenth of 2340 gives 234, shared by the top position and its copies.
        CONTENT_VIEW_TOP_POSITION = (int) (DISPLAY_HEIGHT * 0.1f);
        SHEET_MIN_TOP = CONTENT_VIEW_TOP_POSITION;
        SHEET_EDIT_TOP = CONTENT_VIEW_TOP_POSITION;
        modalKeyboardY = CONTENT_VIEW_TOP_POSITION;
        SHEET_MAX_TOP = (int) (DISPLAY_HEIGHT * 0.75f);
        // Zero times any ratio stays zero, so this size, along with SAFE_AREA_TOP_MARGIN,
        // slideMarkContainerTopMargin and TOOLBAR_TOP_MARGIN, never changes with the screen.
        contentInset = (int) (0 * HEIGHT_RATIO);
        contentOffset = (int) (40 * HEIGHT_RATIO);
        DATE_LABEL_MARGIN = (int) (16 * WIDTH_RATIO);
        DATE_VIEW_RIGHT_MARGIN = (int) (20 * WIDTH_RATIO);
        DATE_VIEW_WIDTH = (int) (240 * WIDTH_RATIO);
        TIME_VIEW_WIDTH = (int) (160 * WIDTH_RATIO);
        DESCRIPTION_HEIGHT = (int) (240 * HEIGHT_RATIO);
        DESCRIPTION_VIEW_HEIGHT = DESCRIPTION_HEIGHT;
        descriptionEditHeight = DESCRIPTION_HEIGHT;
        descriptionFieldHeight = DESCRIPTION_HEIGHT;
        dragHandleHeight = (int) (10 * HEIGHT_RATIO);
        handleHeight = dragHandleHeight;
        SLIDE_MARK_HEIGHT = dragHandleHeight;
        dragHandleTopMargin = (int) (14 * HEIGHT_RATIO);
        handleTopMargin = dragHandleTopMargin;
        SLIDE_MARK_TOP_MARGIN = dragHandleTopMargin;
        slideMarkContainerHeight = (int) (40 * HEIGHT_RATIO);
        slideMarkContainerLeftMargin = (int) (34 * WIDTH_RATIO);
        slideMarkContainerTopMargin = (int) (0 * HEIGHT_RATIO);
        EDIT_VIEW_HEIGHT = (int) (82 * HEIGHT_RATIO);
        fieldHeight = EDIT_VIEW_HEIGHT;
        INPUT_LAYOUT_HEIGHT = EDIT_VIEW_HEIGHT;
        editButtonHeight = EDIT_VIEW_HEIGHT;
        INPUT_LAYOUT_TOP_MARGIN = (int) (20 * HEIGHT_RATIO);
        editContactRowHeight = (int) (120 * HEIGHT_RATIO);
        editGroupHeight = (int) (120 * HEIGHT_RATIO);
        HEADER_CARD_HEIGHT = (int) (64 * HEIGHT_RATIO);
        HEADER_CARD_TOP_MARGIN = (int) (20 * HEIGHT_RATIO);
        HEADER_HEIGHT = (int) (120 * HEIGHT_RATIO);
        headerViewHeight = HEADER_HEIGHT;
        HEADER_LEFT_MARGIN = (int) (34 * WIDTH_RATIO);
        HEADER_OFFSET = (int) (60 * HEIGHT_RATIO);
        HEADER_TOP_MARGIN = (int) (40 * HEIGHT_RATIO);
        headerMinHeight = (int) (120 * HEIGHT_RATIO);
        minHeight = headerMinHeight;
        headerPadding = (int) (20 * HEIGHT_RATIO);
        horizontalMargin = (int) (34 * WIDTH_RATIO);
        sideMargin = horizontalMargin;
        TEXT_SIDE_MARGIN = horizontalMargin;
        TEXT_MARGIN = horizontalMargin;
        inviteMargin = horizontalMargin;
        horizontalPadding = horizontalMargin;
        verticalMargin = (int) (20 * HEIGHT_RATIO);
        iconSize = (int) (40 * HEIGHT_RATIO);
        ITEM_ICON_SIZE = iconSize;
        inviteImageMargin = (int) (20 * HEIGHT_RATIO);
        inviteImageSize = (int) (60 * HEIGHT_RATIO);
        // 124 units give 217 pixels at a 1.754 ratio, and the six row-height copies take the same
        // value.
        ITEM_HEIGHT = (int) (124 * HEIGHT_RATIO);
        ITEM_VIEW_HEIGHT = ITEM_HEIGHT;
        SECTION_ITEM_HEIGHT = ITEM_HEIGHT;
        rowHeight = ITEM_HEIGHT;
        MENU_ITEM_HEIGHT = ITEM_HEIGHT;
        MENU_ROW_HEIGHT = ITEM_HEIGHT;
        lastCallsHeight = ITEM_HEIGHT;
        ITEM_TOP_MARGIN = (int) (20 * HEIGHT_RATIO);
        SECTION_ITEM_TOP_MARGIN = ITEM_TOP_MARGIN;
        rowTopMargin = ITEM_TOP_MARGIN;
        OPTION_VIEW_TOP_MARGIN = ITEM_TOP_MARGIN;
        labelTopMargin = (int) (40 * HEIGHT_RATIO);
        SECTION_TOP_MARGIN = labelTopMargin;
        SECTION_TITLE_TOP_MARGIN = labelTopMargin;
        sectionMargin = labelTopMargin;
        titleTopMargin = labelTopMargin;
        titleRowTopMargin = labelTopMargin;
        nameTopMargin = labelTopMargin;
        linkHeight = (int) (60 * HEIGHT_RATIO);
        linkWidth = (int) (300 * WIDTH_RATIO);
        MENU_BOTTOM_MARGIN = (int) (40 * HEIGHT_RATIO);
        MENU_PADDING = (int) (20 * WIDTH_RATIO);
        TOOLBAR_TEXT_ITEM_PADDING = MENU_PADDING;
        TOOLBAR_TEXT_PADDING = MENU_PADDING;
        pageIndicatorMargin = (int) (20 * HEIGHT_RATIO);
        pageIndicatorSize = (int) (30 * WIDTH_RATIO);
        PENDING_VIEW_SIZE = (int) (40 * HEIGHT_RATIO);
        resetHeight = (int) (82 * HEIGHT_RATIO);
        resetSideInset = (int) (20 * WIDTH_RATIO);
        SAFE_AREA_TOP_MARGIN = (int) (0 * HEIGHT_RATIO);
        scrollButtonHeight = (int) (80 * HEIGHT_RATIO);
        scrollButtonLeftMargin = (int) (34 * WIDTH_RATIO);
        scrollButtonTopMargin = (int) (20 * HEIGHT_RATIO);
        scrollIndicatorHeight = (int) (6 * HEIGHT_RATIO);
        THUMB_HEIGHT = scrollIndicatorHeight;
        scrollIndicatorTopMargin = (int) (10 * HEIGHT_RATIO);
        THUMB_TOP_MARGIN = scrollIndicatorTopMargin;
        SEARCH_VIEW_HEIGHT = (int) (100 * HEIGHT_RATIO);
        SEARCH_BAR_HEIGHT = SEARCH_VIEW_HEIGHT;
        SELECTED_ITEM_SIZE = (int) (160 * HEIGHT_RATIO);
        sheetHeight = (int) (100 * HEIGHT_RATIO);
        sheetLeftMargin = (int) (34 * WIDTH_RATIO);
        sheetTopMargin = (int) (20 * HEIGHT_RATIO);
        // The toolbar's 112 units give 196 pixels at a 1.754 ratio.
        TOOLBAR_HEIGHT = (int) (112 * HEIGHT_RATIO);
        TOOLBAR_LEFT_MARGIN = (int) (18 * WIDTH_RATIO);
        TOOLBAR_TOP_MARGIN = (int) (0 * HEIGHT_RATIO);
    }
}
