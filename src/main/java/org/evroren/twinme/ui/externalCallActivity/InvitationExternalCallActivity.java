/*
 * Builds the invitation screen for an external call and derives one invitation link from the call
 * receiver's outbound twincode, which several controls then act on. setupViews inflates the
 * layout, styles each view from DesignConstants and the parent's color fields, and wires the click
 * handlers. onExternalCallUpdated lets the parent handle the new call, then writes the link into
 * the footer. The copy and share handlers both go through getLink and do nothing when it returns
 * null. footerView is only assigned at the end of setupViews, so setupViews has to run before
 * onExternalCallUpdated can write into it.
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import androidx.core.view.ViewCompat;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;
import app.util2.ClipboardUtils;
import model.CallReceiver;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ParsedUri;

import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.ClickToCallView;
import org.evroren.twinme.utils.RoundedView;

/**
 * Invitation screen for an external call. It builds a rounded card with a header and three colored
 * rows, an actions pill, no/yes buttons and a main-color button. It also fills the inherited
 * titleView, avatarView, iconView, actionTextView and callView fields from this layout. The action
 * copies the call receiver's link, yes and the main button share it, and the footer shows it.
 */
public class InvitationExternalCallActivity extends AbstractExternalCallActivity {

    /**
     * The footer under the main button; onExternalCallUpdated writes the link here, so it must be
     * set by setupViews before any update arrives.
     */
    private TextView footerView;

    //
    // Override AbstractExternalCallActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    /**
     * Builds the whole screen in one pass, and the order matters: colors are set up before any
     * DesignConstants color is read, and the layout is inflated before any findViewById, which
     * would return null on an empty content view.
     */
    @Override
    protected void setupViews() {

        // Runs first so the colors read from DesignConstants further down, such as getMainColor
        // for the main button, are set for this application.
        DesignConstants.setupColors(this, getTwinmeApplication());
        // Every findViewById below depends on this layout having been inflated.
        setContentView(PrimaryResourceIds.invitation_external_call_activity);

        // One color drives the status bar, the toolbar and the insets handling, so the three
        // match.
        int colorID = AbstractExternalCallActivity.toolbarColor;

        setStatusBarColor(colorID);

        setupColoredToolbar(ResourceIds.invitation_external_call_activity_tool_bar, colorID);
        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(Color.BLACK);

        setTitle(getString(ResourceIds2.invitation_external_call_activity_title));

        applyWindowInsets(ResourceIds.invitation_external_call_activity_layout, ResourceIds.invitation_external_call_activity_tool_bar,
                ResourceIds.invitation_external_call_activity_content_view, colorID, false);

        findViewById(ResourceIds.invitation_external_call_activity_content_view).setBackgroundColor(Color.BLACK);

        View twinmeView = findViewById(ResourceIds.invitation_external_call_activity_card_view);
        // RoundRectShape radii are in pixels, so the 6 dp corner is scaled by the system density:
        // at density 3.0 it becomes 18 px.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float radius = 6f * density;
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // every corner of the card is rounded equally.
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable twinmeBackgroundShape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        twinmeBackgroundShape.getPaint().setColor(AbstractExternalCallActivity.cardFillColor);

        // The outline is a second shape with the same radii, so it follows the fill's corners
        // exactly; its stroke width of 3 is in pixels and is not scaled by density.
        ShapeDrawable twinmeStrokeShape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        twinmeStrokeShape.getPaint().setColor(AbstractExternalCallActivity.cardStrokeColor);
        twinmeStrokeShape.getPaint().setStyle(Paint.Style.STROKE);
        twinmeStrokeShape.getPaint().setStrokeWidth(3f);

        // Layer order matters: the fill is drawn first and the stroke on top, so the outline stays
        // visible over the fill.
        Drawable[] backgrounds = {twinmeBackgroundShape, twinmeStrokeShape};
        LayerDrawable twinmeBackgroundLayer = new LayerDrawable(backgrounds);
        ViewCompat.setBackground(twinmeView, twinmeBackgroundLayer);

        View headerView = findViewById(ResourceIds.invitation_external_call_activity_header_view);
        // Only the first four values, the top-left and top-right corners, are rounded; the
        // header's bottom edge stays square where it meets the rows.
        float[] headerRadii = {radius, radius, radius, radius, 0, 0, 0, 0};
        ShapeDrawable headerBackgroundShape = new ShapeDrawable(new RoundRectShape(headerRadii, null, null));
        headerBackgroundShape.getPaint().setColor(AbstractExternalCallActivity.innerCardFillColor);

        ShapeDrawable headerStrokeShape = new ShapeDrawable(new RoundRectShape(headerRadii, null, null));
        headerStrokeShape.getPaint().setColor(AbstractExternalCallActivity.cardStrokeColor);
        headerStrokeShape.getPaint().setStyle(Paint.Style.STROKE);
        headerStrokeShape.getPaint().setStrokeWidth(3f);

        Drawable[] headerBackgrounds = {headerBackgroundShape, headerStrokeShape};
        LayerDrawable headerBackgroundLayer = new LayerDrawable(headerBackgrounds);
        ViewCompat.setBackground(headerView, headerBackgroundLayer);

        // The header height scales with the screen: 90 design units times HEIGHT_RATIO, truncated
        // to whole pixels, e.g. 90 × 1.2 = 108 px.
        headerView.getLayoutParams().height = (int) (90f * DesignConstants.HEIGHT_RATIO);

        RoundedView rowOneView = (RoundedView) findViewById(ResourceIds.invitation_external_call_activity_row_one_view);
        rowOneView.setColor(AbstractExternalCallActivity.rowOneColor);
        ViewGroup.MarginLayoutParams rowOneLayoutParams = (ViewGroup.MarginLayoutParams) rowOneView.getLayoutParams();
        // Both the absolute left margin and the start margin are set, so the 20-unit indent
        // applies whichever of the two the parent layout reads.
        rowOneLayoutParams.leftMargin = (int) (20f * DesignConstants.WIDTH_RATIO);
        rowOneLayoutParams.setMarginStart((int) (20f * DesignConstants.WIDTH_RATIO));

        RoundedView rowTwoView = (RoundedView) findViewById(ResourceIds.invitation_external_call_activity_row_two_view);
        rowTwoView.setColor(AbstractExternalCallActivity.rowTwoColor);
        ViewGroup.MarginLayoutParams rowTwoLayoutParams = (ViewGroup.MarginLayoutParams) rowTwoView.getLayoutParams();
        rowTwoLayoutParams.leftMargin = (int) (20f * DesignConstants.WIDTH_RATIO);
        rowTwoLayoutParams.setMarginStart((int) (20f * DesignConstants.WIDTH_RATIO));

        RoundedView rowThreeView = (RoundedView) findViewById(ResourceIds.invitation_external_call_activity_row_three_view);
        rowThreeView.setColor(AbstractExternalCallActivity.rowThreeColor);
        ViewGroup.MarginLayoutParams rowThreeLayoutParams = (ViewGroup.MarginLayoutParams) rowThreeView.getLayoutParams();
        rowThreeLayoutParams.leftMargin = (int) (20f * DesignConstants.WIDTH_RATIO);
        rowThreeLayoutParams.setMarginStart((int) (20f * DesignConstants.WIDTH_RATIO));

        View actionsView = findViewById(ResourceIds.invitation_external_call_activity_actions_view);
        // 26 dp corners on all four sides round the ends of the actions view into a pill.
        float imageRadius = 26f * Resources.getSystem().getDisplayMetrics().density;
        float[] imageRadii = {imageRadius, imageRadius, imageRadius, imageRadius, imageRadius, imageRadius, imageRadius, imageRadius};
        ShapeDrawable imageMaskBackgroundDrawable = new ShapeDrawable(new RoundRectShape(imageRadii, null, null));
        imageMaskBackgroundDrawable.getPaint().setColor(AbstractExternalCallActivity.actionFillColor);
        ViewCompat.setBackground(actionsView, imageMaskBackgroundDrawable);

        int left = (int) (20f * DesignConstants.WIDTH_RATIO);
        // The right margin mixes both ratios: 52 units of HEIGHT_RATIO plus 44 units of
        // WIDTH_RATIO, e.g. 52 + 44 = 96 px when both ratios are 1.0.
        int right = (int) (52f * DesignConstants.HEIGHT_RATIO + 44f * DesignConstants.WIDTH_RATIO);
        ViewGroup.MarginLayoutParams actionsViewLayoutParams = (ViewGroup.MarginLayoutParams) actionsView.getLayoutParams();
        actionsViewLayoutParams.leftMargin = left;
        actionsViewLayoutParams.rightMargin = right;
        actionsViewLayoutParams.setMarginStart(left);
        actionsViewLayoutParams.setMarginEnd(right);

        titleView = (TextView) findViewById(ResourceIds.invitation_external_call_activity_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        titleView.setTextColor(Color.WHITE);

        avatarView = (CircularImageView) findViewById(ResourceIds.invitation_external_call_activity_avatar_view);
        ViewGroup.MarginLayoutParams avatarViewLayoutParams = (ViewGroup.MarginLayoutParams) avatarView.getLayoutParams();
        // The avatar sits 24 width units in from the end edge; both the right and end margins are
        // set for the same reason as the rows.
        int avatarMargin = (int) (24f * DesignConstants.WIDTH_RATIO);
        avatarViewLayoutParams.rightMargin = avatarMargin;
        avatarViewLayoutParams.setMarginEnd(avatarMargin);

        TextView safeCallTextView = (TextView) findViewById(ResourceIds.invitation_external_call_activity_safe_call_text_view);
        DesignConstants.updateTextFont(safeCallTextView, DesignConstants.SUBTITLE_FONT);
        safeCallTextView.setTextColor(Color.WHITE);

        View closeView = findViewById(ResourceIds.invitation_external_call_activity_close_view);
        // The close view is a white rounded rectangle with 11 dp corners, scaled by density like
        // the card.
        float closeImageRadius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] closeImageRadii = {closeImageRadius, closeImageRadius, closeImageRadius, closeImageRadius, closeImageRadius, closeImageRadius, closeImageRadius, closeImageRadius};
        ShapeDrawable closeBackgroundDrawable = new ShapeDrawable(new RoundRectShape(closeImageRadii, null, null));
        closeBackgroundDrawable.getPaint().setColor(Color.WHITE);

        ViewCompat.setBackground(closeView, closeBackgroundDrawable);
        // The close view and the action text both call onActionClick, so tapping either one copies
        // the link.
        closeView.setOnClickListener(v -> onActionClick());

        iconView = (ImageView) findViewById(ResourceIds.invitation_external_call_activity_icon_view);

        actionTextView = (TextView) findViewById(ResourceIds.invitation_external_call_activity_action_text_view);
        DesignConstants.updateTextFont(actionTextView, DesignConstants.FONT_BUTTON);
        actionTextView.setTextColor(Color.WHITE);
        actionTextView.setOnClickListener(v -> onActionClick());

        View noView = findViewById(ResourceIds.invitation_external_call_activity_no_view);
        // Only the no and yes containers get click listeners; the rounded views, icons and labels
        // inside them are only styled.
        noView.setOnClickListener(v -> onNoClick());

        RoundedView noActionView = (RoundedView) findViewById(ResourceIds.invitation_external_call_activity_no_action_view);
        // The no and yes buttons share one look: a black fill with a 1-unit border in borderColor.
        noActionView.setBorder(1f, AbstractExternalCallActivity.borderColor);
        noActionView.setColor(Color.BLACK);

        ImageView noIconView = (ImageView) findViewById(ResourceIds.invitation_external_call_activity_no_icon_view);
        noIconView.setColorFilter(Color.WHITE);

        TextView noActionTextView = (TextView) findViewById(ResourceIds.invitation_external_call_activity_no_action_text_view);
        DesignConstants.updateTextFont(noActionTextView, DesignConstants.FONT_BUTTON);
        noActionTextView.setTextColor(Color.WHITE);

        View yesView = findViewById(ResourceIds.invitation_external_call_activity_yes_view);
        // Tapping yes opens the share chooser through onYesClick.
        yesView.setOnClickListener(v -> onYesClick());

        RoundedView yesActionView = (RoundedView) findViewById(ResourceIds.invitation_external_call_activity_yes_action_view);
        yesActionView.setBorder(1f, AbstractExternalCallActivity.borderColor);
        yesActionView.setColor(Color.BLACK);

        ImageView yesIconView = (ImageView) findViewById(ResourceIds.invitation_external_call_activity_yes_icon_view);
        yesIconView.setColorFilter(Color.WHITE);

        TextView yesActionTextView = (TextView) findViewById(ResourceIds.invitation_external_call_activity_yes_action_text_view);
        DesignConstants.updateTextFont(yesActionTextView, DesignConstants.FONT_BUTTON);
        yesActionTextView.setTextColor(Color.WHITE);

        View twimeView = findViewById(ResourceIds.invitation_external_call_activity_twinme_view);
        twimeView.setOnClickListener(v -> onTwinmeClick());
        // The button height is set in code, and a negative bottom margin of half that height pulls
        // the button down: a height of 61 gives (int) 30.5 = 30, so a margin of -30.
        twimeView.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) twimeView.getLayoutParams();
        layoutParams.bottomMargin = -(int) (DesignConstants.BUTTON_HEIGHT * 0.5);

        // The cast truncates half the height before the density multiplies it, e.g. a height of 61
        // gives 30, then 90 px at density 3.0.
        float twinmeRadius = (int) (DesignConstants.BUTTON_HEIGHT * 0.5) * Resources.getSystem().getDisplayMetrics().density;
        float[] twimeRadii = {twinmeRadius, twinmeRadius, twinmeRadius, twinmeRadius, twinmeRadius, twinmeRadius, twinmeRadius, twinmeRadius};
        ShapeDrawable twimeBackgroundDrawable = new ShapeDrawable(new RoundRectShape(twimeRadii, null, null));
        twimeBackgroundDrawable.getPaint().setColor(DesignConstants.getMainColor());
        ViewCompat.setBackground(twimeView, twimeBackgroundDrawable);

        ImageView twimeIconView = (ImageView) findViewById(ResourceIds.invitation_external_call_activity_twinme_icon_view);
        twimeIconView.setColorFilter(Color.WHITE);
        ViewGroup.LayoutParams twimeIconViewLayoutParams = twimeIconView.getLayoutParams();
        // The icon is square because both sides use HEIGHT_RATIO: 42 units each.
        twimeIconViewLayoutParams.height = (int) (42f * DesignConstants.HEIGHT_RATIO);
        twimeIconViewLayoutParams.width = (int) (42f * DesignConstants.HEIGHT_RATIO);

        // This is the same params object as above, cast again to reach its margins.
        ViewGroup.MarginLayoutParams twimeIconViewMarginLayoutParams  = (ViewGroup.MarginLayoutParams) twimeIconView.getLayoutParams();
        twimeIconViewMarginLayoutParams.leftMargin = (int) (36f * DesignConstants.WIDTH_RATIO);
        twimeIconViewMarginLayoutParams.setMarginStart((int) (36f * DesignConstants.WIDTH_RATIO));

        TextView twimeTitleTextView = (TextView)findViewById(ResourceIds.invitation_external_call_activity_twinme_title_view);
        DesignConstants.updateTextFont(twimeTitleTextView, DesignConstants.TITLE_FONT);
        twimeTitleTextView.setTextColor(Color.WHITE);

        ViewGroup.MarginLayoutParams twimeTitleTextViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) twimeTitleTextView.getLayoutParams();
        twimeTitleTextViewMarginLayoutParams.leftMargin = (int) (36f * DesignConstants.WIDTH_RATIO);
        twimeTitleTextViewMarginLayoutParams.rightMargin = (int) (36f * DesignConstants.WIDTH_RATIO);
        twimeTitleTextViewMarginLayoutParams.setMarginStart((int) (36f * DesignConstants.WIDTH_RATIO));
        twimeTitleTextViewMarginLayoutParams.setMarginEnd((int) (36f * DesignConstants.WIDTH_RATIO));

        TextView twimeFooterTextView = (TextView)findViewById(ResourceIds.invitation_external_call_activity_twinme_footer_view);
        DesignConstants.updateTextFont(twimeFooterTextView, DesignConstants.FONT_FOOTER);
        twimeFooterTextView.setTextColor(DesignConstants.FOOTER_TEXT_COLOR);
        ViewGroup.MarginLayoutParams twimeFooterTextViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) twimeFooterTextView.getLayoutParams();
        // The top margin equals half the button height, the same size as the button's negative
        // bottom margin above.
        twimeFooterTextViewMarginLayoutParams.topMargin = (int) (DesignConstants.BUTTON_HEIGHT * 0.5);

        callView = (ClickToCallView) findViewById(ResourceIds.invitation_external_call_activity_click_to_call_view);
        // Assigned last; onExternalCallUpdated depends on this field being set.
        footerView = twimeFooterTextView;
    }

    @Override
    public void onExternalCallUpdated(CallReceiver externalCall) {

        // The parent handles the update first; getLink then reads the inherited externalCall, so
        // the footer shows the current receiver's link, and a null link empties the text.
        super.onExternalCallUpdated(externalCall);
        footerView.setText(getLink());
    }

    /**
     * The action copies the link.
     */
    @Override
    protected void onActionClick() {

        // When getLink returns null nothing is copied and no toast appears; otherwise a short
        // toast confirms the copy.
        String link = getLink();
        if (link != null) {
            ClipboardUtils.copyToClipboard(this, link);
            Toast.makeText(this, R.string.invitation_external_call_activity_copied, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Yes shares the link.
     */
    @Override
    protected void onYesClick() {

        String link = getLink();
        if (link != null) {
            // Plain-text ACTION_SEND: the subject is the screen title, and the body is the message
            // string with the link filled in as its format argument.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.invitation_external_call_activity_title));
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.invitation_external_call_activity_message, link));
            // The chooser makes the user pick the target app each time; its title is null.
            startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    /**
     * The link callers open: the invitation to the call receiver's twincode.
     */
    @Nullable
    private String getLink() {

        // Returns null when there is no call or the call has no outbound twincode id. Otherwise it
        // builds an Invitation ParsedUri from that id and returns its string form. The footer and
        // both button handlers rely on this null case.
        return externalCall == null || externalCall.getTwincodeOutboundId() == null ? null
                : new ParsedUri(ParsedUri.Kind.Invitation, externalCall.getTwincodeOutboundId()).toString();
    }
}
