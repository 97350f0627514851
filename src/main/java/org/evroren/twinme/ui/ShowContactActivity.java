/*
 * Shows one contact's details screen, with its avatar, names, call buttons, trust state and links
 * to the contact's other screens. onCreate builds the views, reads the contact id from the intent
 * and creates a ShowContactService presenter, which reports back through onContactLoaded,
 * onContactChanged, onUnavailable, onAvatar, onContactRemoved and onPrepareCall. Those callbacks
 * copy contact data into fields, and updateView draws from the fields only once the views are
 * built, the activity is resumed and a contact is known. Click handlers open other activities
 * keyed by the contact id, and each call action is allowed only when no call is active, the
 * capability is present, a peer exists and no certification invitation is pending. A scroll
 * listener grows and shrinks the avatar between two sizes computed in initViews.
 */
package org.evroren.twinme.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;

import menus.AvatarPicker;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.ui.callActivity.CallActivity;
import org.evroren.twinme.ui.cleanupActivity.TypeCleanUpActivity;
import org.evroren.twinme.ui.contacts.AuthentifiedRelationActivity;
import org.evroren.twinme.ui.contacts.ContactCapabilitiesActivity;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.conversationFilesActivity.ConversationFilesActivity;
import org.evroren.twinme.ui.exportActivity.ExportActivity;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;
import org.evroren.twinme.utils.coachmark.CoachMarkView;

import app.contacts.ShowContactService;

import coachmarks.CoachMarkConfig;

import app.model.Group;
import app.model.TrustLevel;

import certification.Certification;
import certification.CertificationDate;
import certification.CertificationPeriod;

import app.resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.style.BitmapConfig;
import app.style.DesignConstants;
import app.style.ThemeMode;

import app.util2.BaseItemView;
import dialogs.ConfirmDialog;
import utils.MenuItem2;

//
// Override the TwinmeBaseActivity class to provide specific customization
//

public class ShowContactActivity extends TwinmeBaseActivity implements ShowContactService.ShowContactListener {

    //
    // Private fields
    //

    private static int avatarInset;
    /**
     * avatarBaseSize plus twice avatarInset, so the largest size the avatar image may reach while
     * scrolling. It is also used to place the header below the avatar and to pad the header
     * height.
     */
    private static int avatarSize;

    /**
     * Created in onCreate only when the intent carries a usable contact id. It stays null
     * otherwise, which is why every use is null-checked.
     */
    private ShowContactService presenter;
    /**
     * Last contact delivered by the presenter. It is null until the first callback, and updateView
     * draws nothing while it is null.
     */
    private Group contact;
    private UUID contactId;
    private String contactName;
    private String contactDescription;
    private Bitmap avatarBitmap;
    private String twincodeLabel;
    private Bitmap defaultAvatar;
    /**
     * Set at the end of setupViews. applyTheme, onThemeChanged and updateView return early until
     * then, because the view fields are unassigned before it.
     */
    private boolean viewReady = false;
    /**
     * Records a removal that arrived while the screen was not resumed, so that onResume can finish
     * the activity instead.
     */
    private boolean contactDeleted = false;
    /**
     * A value of -1 means not yet known. updateAvatarSize replaces it on first use with avatarSize
     * minus avatarInset, the size setupViews gives the image.
     */
    private float currentAvatarSize = -1;
    /**
     * Scroll position seen by the previous scroll event. A value of -1 means none yet, and the
     * scroll listener then assumes avatarInset, the offset onResume scrolls to.
     */
    private float lastScrollY = -1;
    /**
     * Guards the one-time initial scroll in onResume so that later resumes keep the user's
     * position.
     */
    private boolean scrollRestored = false;

    private View contentView;
    private View headerView;

    private ScrollView scrollView;
    private View avatarRow;
    private CoachMarkView coachMarkView;

    private TextView deleteLabel;
    private TextView resetLabel;
    private ImageView lastCallsIcon;
    private TextView conversationLabel;
    private TextView conversationFilesLabel;
    private TextView cleanUpLabel;
    private ImageView cleanUpIcon;
    private TextView exportLabel;
    private TextView editIdentityLabel;
    private TextView lastCallsLabel;
    private ImageView exportIcon;
    private TextView descriptionView;
    private View loadingView;
    private TextView authenticateLabel;
    private View authenticateRow;
    private View capabilitiesRow;
    private TextView capabilitiesLabel;
    private View editIdentityRow;
    private RoundedView editBackground;
    private TextView editLabel;
    private View videoCallRow;
    private RoundedView videoCallBackground;
    private TextView videoCallLabel;
    private View callRow;
    private RoundedView callBackground;
    private TextView callLabel;
    private TextView subtitleView;
    private TextView nameView;
    private View nameRowLayout;
    private CircularImageView avatarCircle;
    private TextView titleView;
    private TextView authenticateTitle;
    private ImageView authenticateIcon;
    private ImageView avatarImage;

    //
    // Private methods
    //

    private boolean isPendingInvitation() {

        // A contact counts as a pending invitation when its certification exists and is enabled
        // but not yet active. Call buttons treat this state as disabled and send the user to
        // showIdentityDialog instead.
        return contact != null && contact.getCapabilities().getCertification() != null
                && contact.getCapabilities().getCertification().isEnabled()
                && !contact.getCapabilities().getCertification().isActive();
    }

    /**
     * Inflates the layout, sizes the rows from DesignConstants and wires every click handler.
     * onCreate runs it before creating the presenter, so the views exist before any presenter
     * callback can reach them.
     */
    private void setupViews() {

        // Colors are set up from the app state before the layout is inflated, so the
        // DesignConstants values read below match the current theme.
        DesignConstants.setupColors(this, getAppState());

        setContentView(LayoutIds.showContactActivity);

        //
        // Setup Action Bar
        //
        setupDefaultToolbar(ViewIds.toolbar);

        setTitle(getString(StringIds.titleContact));
        // The toolbar is hidden while the contact is shown normally. The invalid-contact and
        // unavailable paths show it again together with the loading view.
        showToolBar(false);
        showBackButton(true);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        applyWindowInsets(ViewIds.container, -1, -1, DesignConstants.BACKGROUND_COLOR, true);

        this.avatarImage = findViewById(ViewIds.avatarImageView);
        // The avatar starts at avatarSize minus avatarInset, the same value updateAvatarSize later
        // starts from. For example, with a base size of 100 and an inset of 10, avatarSize is 120
        // and the image starts at 110.
        ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();
        layoutParams.width = avatarSize - avatarInset;
        layoutParams.height = avatarSize - avatarInset;

        this.avatarRow = findViewById(ViewIds.avatarRowView);
        this.avatarRow.setOnClickListener(view -> closeScreen());
        this.avatarRow.getLayoutParams().height = DesignConstants.avatarRowHeight;
        ViewGroup.MarginLayoutParams avatarRowLayoutParams = (ViewGroup.MarginLayoutParams) avatarRow.getLayoutParams();
        avatarRowLayoutParams.leftMargin = DesignConstants.avatarRowLeftMargin;
        avatarRowLayoutParams.topMargin = DesignConstants.avatarRowTopMargin;

        final RoundedView avatarBackground = findViewById(ViewIds.avatarBackground);
        avatarBackground.setColor(DesignConstants.avatarRowColor);

        this.headerView = findViewById(ViewIds.headerLayout);
        // Places the header just below the full-size avatar, moved up by HEADER_OFFSET so the two
        // overlap.
        this.headerView.setY(avatarSize - DesignConstants.HEADER_OFFSET);
        setupHeaderView(this.headerView);

        View cardView = findViewById(ViewIds.cardLayout);
        ViewGroup.LayoutParams cardLayoutParams = cardView.getLayoutParams();
        cardLayoutParams.height = DesignConstants.cardHeight;
        GradientDrawable shape = new GradientDrawable();
        shape.mutate();
        shape.setColor(Color.rgb(244, 244, 244));
        shape.setShape(GradientDrawable.RECTANGLE);
        cardView.setBackground(shape);
        // A corner radius of half the card height, scaled by the display density, rounds the card
        // ends.
        shape.setCornerRadius(DesignConstants.cardHeight / 2f * Resources.getSystem().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams cardViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
        cardViewMarginLayoutParams.topMargin = DesignConstants.cardTopMargin;

        this.scrollView = findViewById(ViewIds.scrollLayout);
        // The scroll listener turns each scroll into a change in avatar size. The delta is
        // positive when the content moves back down, which grows the avatar. For example, if the
        // last position was 40 and the current one is 50, the delta is -10 and the avatar shrinks
        // by 10.
        this.scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // The first event has no previous position, so the listener uses avatarInset, matching
            // the scrollBy that onResume posts.
            if (lastScrollY == -1) {
                lastScrollY = avatarInset;
            }
            float scrollY = lastScrollY - scrollView.getScrollY();
            updateAvatarSize(scrollY);
            lastScrollY = scrollView.getScrollY();
        });

        this.nameView = findViewById(ViewIds.nameText);
        this.nameRowLayout = findViewById(ViewIds.nameRowLayout);
        // The 34-unit row height is scaled by HEIGHT_RATIO. updateView subtracts the same amount
        // when it narrows the name for trusted contacts.
        this.nameRowLayout.getLayoutParams().height = (int) (34f * DesignConstants.HEIGHT_RATIO);

        ViewGroup.MarginLayoutParams titleRowLayout = (ViewGroup.MarginLayoutParams) findViewById(ViewIds.titleRowLayout).getLayoutParams();
        titleRowLayout.topMargin = DesignConstants.titleRowTopMargin;

        View editContactRow = findViewById(ViewIds.editContactRow);
        editContactRow.setOnClickListener(view -> onEditContactClick());
        editContactRow.getLayoutParams().height = DesignConstants.editContactRowHeight;

        ImageView editIcon = findViewById(ViewIds.editContactIcon);
        editIcon.setColorFilter(DesignConstants.accentColor());

        this.subtitleView = findViewById(ViewIds.subtitleText);

        this.contentView = findViewById(ViewIds.contentLayout);
        ViewGroup.MarginLayoutParams contentLayoutParams = (ViewGroup.MarginLayoutParams) contentView.getLayoutParams();
        contentLayoutParams.topMargin = DesignConstants.CONTENT_TOP_MARGIN;

        View conversationRowView = findViewById(ViewIds.conversationRow);
        conversationRowView.setOnClickListener(view -> onConversationClick());
        conversationRowView.getLayoutParams().height = DesignConstants.rowHeight;
        this.callBackground = findViewById(ViewIds.callBackground);
        this.callLabel = findViewById(ViewIds.callLabel);
        this.videoCallRow = findViewById(ViewIds.videoCallRow);
        this.videoCallRow.setOnClickListener(view -> onVideoCallClick(false));
        this.videoCallRow.getLayoutParams().height = DesignConstants.rowHeight;
        this.videoCallBackground = findViewById(ViewIds.videoCallBackground);
        this.videoCallLabel = findViewById(ViewIds.videoCallLabel);
        this.callRow = findViewById(ViewIds.callRow);
        this.callRow.setOnClickListener(view -> onCallClick());
        this.callRow.getLayoutParams().height = DesignConstants.rowHeight;
        this.editBackground = findViewById(ViewIds.editBackground);
        this.editBackground.setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        this.editLabel = findViewById(ViewIds.editLabel);
        this.editIdentityRow = findViewById(ViewIds.editIdentityRow);
        this.editIdentityRow.setOnClickListener(view -> onEditIdentityClick());
        this.editIdentityRow.getLayoutParams().height = DesignConstants.buttonHeight;
        ViewGroup.MarginLayoutParams editItentityRowLayoutParams = (ViewGroup.MarginLayoutParams) this.editIdentityRow.getLayoutParams();
        editItentityRowLayoutParams.topMargin = DesignConstants.rowTopMargin;

        this.capabilitiesLabel = findViewById(ViewIds.capabilitiesLabel);
        ViewGroup.MarginLayoutParams capabilitiesLabelLayoutParams = (ViewGroup.MarginLayoutParams) this.capabilitiesLabel.getLayoutParams();
        capabilitiesLabelLayoutParams.topMargin = DesignConstants.labelTopMargin;
        this.titleView = findViewById(ViewIds.titleText);

        this.avatarCircle = findViewById(ViewIds.avatarCircle);

        this.authenticateRow = findViewById(ViewIds.authenticateRow);
        this.authenticateRow.setOnClickListener(view -> onAuthenticateClick());
        this.authenticateRow.getLayoutParams().height = DesignConstants.buttonHeight;

        this.authenticateTitle = findViewById(ViewIds.authenticateTitle);
        this.authenticateIcon = findViewById(ViewIds.authenticateIcon);

        this.authenticateLabel = findViewById(ViewIds.authenticateLabel);
        ViewGroup.MarginLayoutParams authenticateLabelLayoutParams = (ViewGroup.MarginLayoutParams) this.authenticateLabel.getLayoutParams();
        authenticateLabelLayoutParams.topMargin = DesignConstants.labelTopMargin;

        this.capabilitiesRow = findViewById(ViewIds.capabilitiesRow);
        this.capabilitiesRow.setOnClickListener(view -> onCapabilitiesClick());
        this.capabilitiesRow.getLayoutParams().height = DesignConstants.buttonHeight;
        ViewGroup.MarginLayoutParams capabilitiesRowLayoutParams = (ViewGroup.MarginLayoutParams) this.capabilitiesRow.getLayoutParams();
        capabilitiesRowLayoutParams.topMargin = DesignConstants.rowTopMargin;

        this.cleanUpLabel = findViewById(ViewIds.cleanUpLabel);

        // An 11-unit radius scaled to pixels by the display density. RoundRectShape needs eight
        // values, an x and y radius for each of the four corners, so the radius fills the whole
        // array.
        final float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadius = new float[8];
        outerRadius[0] = radius;
        outerRadius[1] = radius;
        outerRadius[2] = radius;
        outerRadius[3] = radius;
        outerRadius[4] = radius;
        outerRadius[5] = radius;
        outerRadius[6] = radius;
        outerRadius[7] = radius;
        TextView resetButton = findViewById(ViewIds.resetButton);
        DesignConstants.applyStyle(resetButton, DesignConstants.resetStyle);
        resetButton.setTextColor(Color.WHITE);
        resetButton.setPadding(DesignConstants.buttonPadding, 0, DesignConstants.buttonPadding, 0);
        // The reset button opens the remote camera information dialog rather than the reset
        // action, which is wired to the reset row further down.
        resetButton.setOnClickListener(view -> showRemoteCameraDialog());
        resetButton.getLayoutParams().height = DesignConstants.resetHeight;
        ViewGroup.MarginLayoutParams resetLayoutParams = (ViewGroup.MarginLayoutParams) resetButton.getLayoutParams();
        // The negative top margin of half the button height pulls the button up over the view
        // above it. The negative side margins widen it by resetSideInset on each side.
        resetLayoutParams.topMargin = -(int) (DesignConstants.resetHeight * 0.5f);
        resetLayoutParams.leftMargin = -DesignConstants.resetSideInset;
        resetLayoutParams.rightMargin = -DesignConstants.resetSideInset;
        ShapeDrawable resetShape = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        resetShape.getPaint().setColor(DesignConstants.accentColor());
        resetButton.setBackground(resetShape);

        this.conversationFilesLabel = findViewById(ViewIds.conversationFilesLabel);
        ViewGroup.MarginLayoutParams conversationFilesLabelLayoutParams = (ViewGroup.MarginLayoutParams) this.conversationFilesLabel.getLayoutParams();
        conversationFilesLabelLayoutParams.topMargin = DesignConstants.labelTopMargin;
        View lastCallsRow = findViewById(ViewIds.lastCallsRow);
        lastCallsRow.getLayoutParams().height = DesignConstants.buttonHeight;
        ViewGroup.MarginLayoutParams lastCallsRowLayoutParams = (ViewGroup.MarginLayoutParams) lastCallsRow.getLayoutParams();
        lastCallsRowLayoutParams.topMargin = DesignConstants.rowTopMargin;
        lastCallsRow.setOnClickListener(view -> onLastCallsClick());
        this.exportLabel = findViewById(ViewIds.exportLabel);

        this.lastCallsLabel = findViewById(ViewIds.lastCallsLabel);
        ViewGroup.MarginLayoutParams lastCallsLabelLayoutParams = (ViewGroup.MarginLayoutParams) this.lastCallsLabel.getLayoutParams();
        lastCallsLabelLayoutParams.topMargin = DesignConstants.labelTopMargin;

        View conversationFilesRow = findViewById(ViewIds.conversationFilesRow);
        conversationFilesRow.getLayoutParams().height = DesignConstants.buttonHeight;
        ViewGroup.MarginLayoutParams conversationFilesRowLayoutParams = (ViewGroup.MarginLayoutParams) conversationFilesRow.getLayoutParams();
        conversationFilesRowLayoutParams.topMargin = DesignConstants.rowTopMargin;
        conversationFilesRow.setOnClickListener(view -> onConversationFilesClick());
        this.editIdentityLabel = findViewById(ViewIds.editIdentityLabel);
        this.exportIcon = findViewById(ViewIds.exportIcon);
        View exportRow = findViewById(ViewIds.exportRow);
        exportRow.getLayoutParams().height = DesignConstants.buttonHeight;
        exportRow.setOnClickListener(view -> onExportClick());
        this.descriptionView = findViewById(ViewIds.descriptionView);
        this.cleanUpIcon = findViewById(ViewIds.cleanUpIcon);
        View cleanUpRow = findViewById(ViewIds.cleanUpRow);
        cleanUpRow.getLayoutParams().height = DesignConstants.buttonHeight;
        cleanUpRow.setOnClickListener(view -> onCleanUpClick());
        // This listener removes itself on its first call, so it runs once, after layout has given
        // cleanUpRow a position.
        this.headerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                headerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Make the header at least as tall as the visible window.
                Rect r = new Rect();
                getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // The bottom edge of cleanUpRow is the content height. It is raised to the visible
                // window height when shorter, then avatarSize is added because the header starts
                // that far down. For example, a bottom edge of 900 in a 1600-pixel frame gives
                // 1600 plus avatarSize.
                int finalHeight = (int) (cleanUpRow.getY() + cleanUpRow.getHeight());
                if (finalHeight < r.height()) {
                    finalHeight = r.height();
                }
                headerView.getLayoutParams().height = finalHeight + avatarSize;
                headerView.requestLayout();
            }
        });

        this.conversationLabel = findViewById(ViewIds.conversationLabel);
        this.lastCallsIcon = findViewById(ViewIds.lastCallsIcon);

        this.loadingView = findViewById(ViewIds.loadingView);
        this.loadingView.setBackgroundColor(DesignConstants.loadingBackgroundColor);
        this.resetLabel = findViewById(ViewIds.resetLabel);
        // The reset row hands the loaded contact back to the presenter through
        // onResetConversationClick.
        findViewById(ViewIds.resetRow).setOnClickListener(view -> onResetConversationClick());

        this.deleteLabel = findViewById(ViewIds.deleteLabel);

        this.coachMarkView = findViewById(ViewIds.coachMarkView);
        // Acting on the coach mark hides it, records it as hidden for CONTACT_CAPABILITIES in the
        // app state and opens the capabilities screen. Closing it only hides the view and records
        // nothing.
        CoachMarkView.Listener coachMarkViewListener = new CoachMarkView.Listener() {

            @Override
            public void onCoachMarkShown() {

            }

            @Override
            public void onCoachMarkAction() {
                coachMarkView.setVisibility(View.GONE);
                getAppState().hideCoachMark(CoachMarkConfig.Kind.CONTACT_CAPABILITIES);
                onCapabilitiesClick();
            }

            @Override
            public void onCoachMarkClose() {

                coachMarkView.setVisibility(View.GONE);
            }
        };
        coachMarkView.setOnCoachMarkViewListener(coachMarkViewListener);

        // viewReady must be true before onThemeChanged and applyTheme run, since both return
        // immediately otherwise. Fonts are applied first, then colors.
        viewReady = true;
        onThemeChanged();
        applyTheme();
    }

    /**
     * The checks run in this order: without a peer, a toast is shown. When there is no active
     * call, audio is allowed and no invitation is pending, an outgoing audio call is started.
     * Without audio, a toast is shown. With a pending invitation, the identity dialog opens. When
     * another call is active, nothing happens.
     */
    private void onCallClick() {

        if (contact != null && contactId != null) {
            if (!contact.hasPeer()) {
                Toast.makeText(this, StringIds.toastUnavailable, Toast.LENGTH_SHORT).show();
                return;
            }

            if (getAppState().getActiveCall() == null && contact.getCapabilities().hasAudio() && !isPendingInvitation()) {
                Intent intent = new Intent();
                // CallActivity receives the id as a string extra, together with the outgoing call
                // mode.
                intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
                intent.putExtra("org.evroren.device.android.twinme.CallMode", CallStatus.OUTGOING_CALL);
                startActivityWithIntent(CallActivity.class, intent);

            } else if (!contact.getCapabilities().hasAudio()) {

                Toast.makeText(this, StringIds.toastCallNotAllowed, Toast.LENGTH_SHORT).show();
            } else if (isPendingInvitation()) {

                showIdentityDialog();
            }
        }
    }

    /**
     * A contact at LEVEL_4 opens the authenticated relation screen directly, with onboarding and
     * without a scan. Any other level with a peer opens the two-item relation menu.
     */
    private void onAuthenticateClick() {

        if (contact != null && contactId != null) {
            if (!contact.hasPeer()) {
                Toast.makeText(this, StringIds.toastUnavailable, Toast.LENGTH_SHORT).show();

            } else if (contact.getTrustLevel() == TrustLevel.LEVEL_4) {
                Intent intent = new Intent(this, AuthentifiedRelationActivity.class);
                intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
                intent.putExtra("org.evroren.device.android.twinme.StartScan", false);
                intent.putExtra("org.evroren.device.android.twinme.ShowOnboarding", true);
                startActivity(intent);

            } else {
                showRelationDialog();
            }
        }
    }

    private void onConversationClick() {

        // Only the id is required, so the conversation opens even before the presenter has
        // delivered the contact.
        if (contactId != null) {
            startActivityWithId(ConversationActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    private void onCleanUpClick() {

        if (contact != null && contactId != null) {
            startActivityWithId(TypeCleanUpActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    private void onConversationFilesClick() {

        if (contact != null && contactId != null) {
            startActivityWithId(ConversationFilesActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    private void onEditContactClick() {

        if (contact != null && contactId != null) {
            startActivityWithId(EditContactActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    private void onEditIdentityClick() {

        if (contact != null && contactId != null) {
            if (!contact.hasPeer()) {
                Toast.makeText(this, StringIds.toastUnavailable, Toast.LENGTH_SHORT).show();

            } else {
                startActivityWithId(EditIdentityActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
            }
        }
    }

    private void onExportClick() {

        if (contact != null && contactId != null) {
            startActivityWithId(ExportActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    private void onLastCallsClick() {

        if (contact != null && contactId != null) {
            startActivityWithId(LastCallsActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    /**
     * Acts only once a contact is loaded and the presenter exists, and passes the current contact
     * to the presenter.
     */
    private void onResetConversationClick() {

        if (contact != null) {
            if (presenter != null) {
                presenter.setContact(contact);
            }
        }
    }

    private void onCapabilitiesClick() {

        // Like the conversation, this requires only the id, so the coach mark action can open it
        // before the contact loads.
        if (contactId != null) {
            startActivityWithId(ContactCapabilitiesActivity.class, "org.evroren.device.android.twinme.ContactId", contactId);
        }
    }

    /**
     * Applies the same gating as onCallClick, using the video capability. certifyByVideoCall is
     * forwarded to CallActivity as an extra, and the relation menu and certify dialog pass true
     * for it.
     */
    private void onVideoCallClick(boolean certifyByVideoCall) {

        if (contact != null && contactId != null) {
            if (!contact.hasPeer()) {
                Toast.makeText(this, StringIds.toastUnavailable, Toast.LENGTH_SHORT).show();

            } else if (getAppState().getActiveCall() == null && contact.getCapabilities().hasVideo() && !isPendingInvitation()) {
                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.CertifyByVideoCall", certifyByVideoCall);
                intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
                intent.putExtra("org.evroren.device.android.twinme.CallMode", CallStatus.OUTGOING_VIDEO_CALL);
                startActivityWithIntent(CallActivity.class, intent);

            } else if (!contact.getCapabilities().hasVideo()) {

                Toast.makeText(this, StringIds.toastCallNotAllowed, Toast.LENGTH_SHORT).show();
            } else if (isPendingInvitation()) {

                showIdentityDialog();
            }
        }
    }

    /**
     * Adds an AvatarPicker menu over the container with two entries, scanning and certifying by
     * video. The menu removes itself in onMenuClosed, and the navigation bar color is switched
     * while it is open and reset on close.
     */
    private void showRelationDialog() {

        ViewGroup rootView = (ViewGroup) findViewById(ViewIds.container);
        final AvatarPicker itemView = new AvatarPicker(this, null);
        itemView.setObserver(new AvatarPicker.Observer() {

            @Override
            public void onFirstItemClick() {

                itemView.closeMenu();

                TrustLevel trustLevel = contact.getTrustLevel();

                Intent intent = new Intent(getApplicationContext(), AuthentifiedRelationActivity.class);
                intent.putExtra("org.evroren.device.android.twinme.ContactId", contactId.toString());
                // A scan is started for LEVEL_2, or for LEVEL_1 when the contact has no public key
                // yet. Onboarding is shown only for LEVEL_4. For example, a LEVEL_1 contact that
                // already has a key opens the screen without scanning.
                intent.putExtra("org.evroren.device.android.twinme.StartScan", trustLevel == TrustLevel.LEVEL_2 || (trustLevel == TrustLevel.LEVEL_1 && contact.getPublicKey() == null));
                intent.putExtra("org.evroren.device.android.twinme.ShowOnboarding", trustLevel == TrustLevel.LEVEL_4);
                startActivity(intent);
            }

            @Override
            public void onSecondItemClick() {

                itemView.closeMenu();

                if (contact != null && contactId != null) {
                    // Without the video capability, a toast naming the contact is shown.
                    // Otherwise, while the CERTIFIED_RELATION section is enabled, the explanation
                    // dialog comes first. Once that section is off, the certifying video call
                    // starts directly.
                    if (!contact.getCapabilities().hasVideo()) {
                        Toast.makeText(getApplicationContext(), String.format(getString(StringIds.formatNotCertified), contactName), Toast.LENGTH_SHORT).show();

                    } else {
                        if (getAppState().isSectionEnabled(AppState.Section.CERTIFIED_RELATION)) {
                            showCertifyDialog();

                        } else {
                            onVideoCallClick(true);
                        }
                    }
                }
            }

            @Override
            public void onMenuClosed() {

                rootView.removeView(itemView);
                getWindow().setNavigationBarColor(DesignConstants.BACKGROUND_COLOR);
            }
        });

        rootView.addView(itemView);

        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(getString(StringIds.menuFirst), DrawableIds.menuFirstIcon));
        menuItems.add(new MenuItem2(getString(StringIds.menuSecond), DrawableIds.menuSecondIcon));

        itemView.setMenuItems(menuItems, this);
        itemView.openMenu(false);
        getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
    }

    /**
     * Shows the explanation shown before a certifying video call. Confirming starts the call,
     * dismissing also starts it and turns the explanation off for later, and cancelling only
     * closes the dialog.
     */
    private void showCertifyDialog() {

        ViewGroup rootView = (ViewGroup) findViewById(ViewIds.container);
        final ConfirmDialog itemView = new ConfirmDialog(this, null);
        SpannableStringBuilder spannableTitle = new SpannableStringBuilder();
        spannableTitle.append(getString(StringIds.certifyNotDone));
        // The first span covers only the first string, because it is applied before the separator
        // and the second string are appended.
        spannableTitle.setSpan(new ForegroundColorSpan(DesignConstants.textColor), 0, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableTitle.append("\n\n");
        // pos marks where the description begins, so the smaller size and the highlight color
        // apply only to that second part.
        int pos = spannableTitle.length();
        spannableTitle.append(getString(StringIds.certifyDescription));
        spannableTitle.setSpan(new RelativeSizeSpan(0.94f), pos, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableTitle.setSpan(new ForegroundColorSpan(DesignConstants.highlightColor), pos, spannableTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        itemView.setSpannableTitle(spannableTitle);
        final Drawable image;
        boolean darkMode = false;
        final int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final int themeMode = getAppState().getThemeMode();
        // Dark artwork is chosen when the app theme follows the system and the system is in night
        // mode, or when the app theme is forced dark.
        if ((uiMode == Configuration.UI_MODE_NIGHT_YES && themeMode == ThemeMode.SYSTEM.ordinal()) || themeMode == ThemeMode.DARK.ordinal()) {
            darkMode = true;
        }
        image = ResourcesCompat.getDrawable(getResources(), (darkMode ? DrawableIds.darkImage : DrawableIds.lightImage), null);
        itemView.setImage(image);

        itemView.setMessage(getString(StringIds.certifyMessage) + "\n\n" + getString(StringIds.certifyDetails));
        itemView.setConfirmTitle(getString(StringIds.certifyConfirm));
        itemView.setCancelTitle(getString(StringIds.cancelLabel));
        itemView.setObserver(new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                itemView.dismiss();
                onVideoCallClick(true);
            }

            @Override
            public void onDismissClick() {

                // Disabling CERTIFIED_RELATION makes the relation menu's second item skip this
                // dialog from then on. The certifying call is still started.
                getAppState().setSectionEnabled(AppState.Section.CERTIFIED_RELATION, false);
                onVideoCallClick(true);
                itemView.dismiss();
            }

            @Override
            public void onCancelClick() {

                itemView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean confirm) {

                // The overlay is detached only after its closing animation ends, and the
                // navigation bar color is restored at the same time.
                rootView.removeView(itemView);
                restoreNavigationBarColor();
            }
        });

        rootView.addView(itemView);
        itemView.show();
        getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
    }

    /**
     * Runs on every resume and shows the capabilities coach mark only if the app state still asks
     * for it. The 500 ms delay lets layout settle. The target point adds the header's Y to the
     * row's Y because the capabilities row sits inside the header.
     */
    private void showCoachMark() {

        if (getAppState().shouldShowCoachMark(CoachMarkConfig.Kind.CONTACT_CAPABILITIES)) {
            coachMarkView.postDelayed(() -> {
                coachMarkView.setVisibility(View.VISIBLE);
                CoachMarkConfig coachMarkConfig = new CoachMarkConfig(getString(StringIds.coachMarkCapabilities), CoachMarkConfig.Kind.CONTACT_CAPABILITIES, true, true, new Point(0, (int) headerView.getY() + (int) capabilitiesRow.getY()), capabilitiesRow.getWidth(), capabilitiesRow.getHeight(), 0f);
                coachMarkView.openCoachMark(coachMarkConfig);
            }, 500);
        }
    }

    /**
     * Describes when the pending certification can happen, using only the first period. When the
     * start and end fall on the same date, the date and two times fill identityDialogSame.
     * Otherwise two full date-times are joined by a space. With no periods, a fixed empty-state
     * text is used.
     */
    private void showIdentityDialog() {

        if (contact != null && contact.getCapabilities().getCertification() != null) {
            Certification certification = contact.getCapabilities().getCertification();
            String message;
            if (certification != null && !certification.getPeriods().isEmpty()) {
                CertificationPeriod period = certification.getPeriods().get(0);
                CertificationDate start = period.start;
                CertificationDate end = period.end;

                if (start.date.equals(end.date)) {
                    message = String.format(getString(StringIds.identityDialogSame), start.formatDate(), start.formatTime(this), end.formatTime(this));
                } else {
                    message = String.format("%1$s %2$s", start.formatDateTime(this), end.formatDateTime(this));
                }

            } else {
                message = getString(StringIds.identityDialogEmpty);
            }

            showConfirmDialog(ViewIds.container, getString(StringIds.identityDialogTitle), message, true, null);
        }
    }

    /**
     * Adds the scroll delta to the current size and clamps the result between avatarBaseSize and
     * avatarSize. Layout is requested only when the size actually changes. For example, with a
     * base of 100, a maximum of 120 and a current size of 110, a delta of -15 gives 95, which is
     * clamped to 100.
     */
    private void updateAvatarSize(float scrollY) {

        if (currentAvatarSize == -1) {
            currentAvatarSize = avatarSize - avatarInset;
        }
        float newSize = (currentAvatarSize + scrollY);
        if (newSize < DesignConstants.avatarBaseSize) {
            newSize = DesignConstants.avatarBaseSize;

        } else if (newSize > avatarSize) {
            newSize = avatarSize;
        }

        if (newSize != currentAvatarSize) {
            ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();
            layoutParams.width = (int) newSize;
            layoutParams.height = (int) newSize;
            avatarImage.requestLayout();
            currentAvatarSize = newSize;
        }
    }

    /**
     * Draws the fields filled by the presenter callbacks. It does nothing until the views exist,
     * the activity is resumed and a contact is known, so onResume calls it again to catch data
     * that arrived while paused.
     */
    private void updateView() {

        if (viewReady && resumed && contact != null) {
            this.avatarImage.setImageBitmap(avatarBitmap);
            this.titleView.setText(twincodeLabel);
            this.nameView.setText(contactName);

            // When the contact has an empty or missing description, the subtitle row is removed
            // from the layout instead of showing blank text.
            if (contactDescription == null || contactDescription.isEmpty()) {
                this.subtitleView.setVisibility(View.GONE);
            } else {
                this.subtitleView.setText(contactDescription);
                this.subtitleView.setVisibility(View.VISIBLE);
            }

            this.avatarCircle.setImages(this, null, new BitmapConfig(defaultAvatar, 0.5f, 0.5f, 0.5f));

            // A half-transparent call row marks the action as unavailable. The click handler still
            // runs and explains why, through a toast or the identity dialog. onPrepareCall applies
            // the same conditions.
            if (getAppState().getActiveCall() == null && contact.getCapabilities().hasAudio() && contact.hasPeer() && !isPendingInvitation()) {
                this.callRow.setAlpha(1f);
            } else {
                this.callRow.setAlpha(0.5f);
            }

            if (getAppState().getActiveCall() == null && contact.getCapabilities().hasVideo() && contact.hasPeer() && !isPendingInvitation()) {
                this.videoCallRow.setAlpha(1f);
            } else {
                this.videoCallRow.setAlpha(0.5f);
            }

            if (!contact.hasPeer()) {
                this.editIdentityRow.setAlpha(0.5f);
            } else {
                this.editIdentityRow.setAlpha(1f);
            }

            // LEVEL_0 hides the authentication row. LEVEL_4 shows the verified title and shield
            // and reveals the name row, shifted right by 20 gaps, with the name narrowed by that
            // margin and the 34-unit row height. Every other level shows the not-certified title,
            // the low shield and no name row.
            if (contact.getTrustLevel() == TrustLevel.LEVEL_0) {
                this.authenticateRow.setVisibility(View.GONE);
                this.nameRowLayout.setVisibility(View.GONE);
                this.nameView.setMaxWidth((int) (DesignConstants.avatarBaseSize * 0.6667f));
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.nameRowLayout.getLayoutParams();
                layoutParams.leftMargin = 0;
                layoutParams.setMarginStart(0);
            } else {
                this.authenticateRow.setVisibility(View.VISIBLE);
                if (contact.getTrustLevel() == TrustLevel.LEVEL_4) {
                    this.authenticateTitle.setText(getString(StringIds.authenticateVerified));
                    this.authenticateIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.shieldIcon, null));
                    this.authenticateIcon.setColorFilter(Color.TRANSPARENT);
                    this.nameRowLayout.setVisibility(View.VISIBLE);
                    this.nameView.setMaxWidth((int) (DesignConstants.avatarBaseSize * 0.6667f - DesignConstants.gap * 20 - 34f * DesignConstants.HEIGHT_RATIO));
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.nameRowLayout.getLayoutParams();
                    layoutParams.leftMargin = (int) (DesignConstants.gap * 20);
                    layoutParams.setMarginStart((int) (DesignConstants.gap * 20));
                } else {
                    this.authenticateTitle.setText(getString(StringIds.certifyNotDone));
                    this.authenticateIcon.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.lowShieldIcon, null));
                    this.nameRowLayout.setVisibility(View.GONE);
                    this.nameView.setMaxWidth((int) (DesignConstants.avatarBaseSize * 0.6667f));
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.nameRowLayout.getLayoutParams();
                    layoutParams.leftMargin = 0;
                    layoutParams.setMarginStart(0);
                }
            }
        }
    }

    @Override
    public void onContactLoaded(Group contact, Bitmap avatar) {

        this.contact = contact;

        if (contact.isValid()) {
            restoreNavigationBarColor();
            this.contactName = contact.getName();
            avatarBitmap = avatar;
            if (avatarBitmap == null) {
                avatarBitmap = getAppState().getDefaultAvatar();
            }
            twincodeLabel = contact.getIdentityName();
            if (twincodeLabel == null) {
                twincodeLabel = getAppState().getDefaultName();
            }

            if (contact.getDescription() != null && !contact.getDescription().isEmpty()) {
                contactDescription = contact.getDescription();
            } else {
                contactDescription = contact.getPeerDescription();
            }

            if (presenter != null) {
                presenter.getIdentityImage(contact, result -> {
                    defaultAvatar = result;
                    updateView();
                });
                return;
            }
            defaultAvatar = getAppState().getDefaultAvatar();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            avatarRow.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            // The avatar is reset to its base size because the scroll-driven size no longer
            // applies once the scroll view is hidden.
            this.avatarImage.getLayoutParams().width = DesignConstants.avatarBaseSize;
            this.avatarImage.getLayoutParams().height = DesignConstants.avatarBaseSize;
            this.avatarImage.requestLayout();

            setStatusBarColor();
            showToolBar(true);
            showBackButton(true);

            applyWindowInsets(ViewIds.container, ViewIds.toolbar, ViewIds.loadingView, DesignConstants.loadingColor, true);
            setTitle(contact.getName());
            contactName = contact.getName();
            avatarBitmap = getAppState().getDefaultAvatar();
            twincodeLabel = getAppState().getDefaultName();
            defaultAvatar = getAppState().getDefaultAvatar();
        }

        updateView();
    }

    @Override
    public void onContactChanged(Group contact, Bitmap avatar) {

        if (!contact.getId().equals(contactId)) {
            return;
        }

        this.contact = contact;

        if (contact.isValid()) {
            this.contactName = contact.getName();
            avatarBitmap = avatar;
            if (avatarBitmap == null) {
                avatarBitmap = getAppState().getDefaultAvatar();
            }
            twincodeLabel = contact.getIdentityName();
            if (twincodeLabel == null) {
                twincodeLabel = getAppState().getDefaultName();
            }

            if (contact.getDescription() != null && !contact.getDescription().isEmpty()) {
                contactDescription = contact.getDescription();
            } else {
                contactDescription = contact.getPeerDescription();
            }

            if (presenter != null) {
                presenter.getIdentityImage(contact, result -> {
                    defaultAvatar = result;
                    updateView();
                });
                return;
            }
            defaultAvatar = getAppState().getDefaultAvatar();
        } else {
            loadingView.setVisibility(View.VISIBLE);
            avatarRow.setVisibility(View.GONE);
            headerView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            this.avatarImage.getLayoutParams().width = DesignConstants.avatarBaseSize;
            this.avatarImage.getLayoutParams().height = DesignConstants.avatarBaseSize;
            this.avatarImage.requestLayout();

            setStatusBarColor();
            showToolBar(true);
            showBackButton(true);

            applyWindowInsets(ViewIds.container, ViewIds.toolbar, ViewIds.loadingView, DesignConstants.loadingColor, true);

            this.contactName = contact.getName();
            avatarBitmap = getAppState().getDefaultAvatar();
            twincodeLabel = getAppState().getDefaultName();
            defaultAvatar = getAppState().getDefaultAvatar();
        }

        updateView();
    }

    @Override
    public void onUnavailable() {

        loadingView.setVisibility(View.VISIBLE);
        avatarRow.setVisibility(View.GONE);
        headerView.setVisibility(View.GONE);
        scrollView.setVisibility(View.GONE);
        this.avatarImage.getLayoutParams().width = DesignConstants.avatarBaseSize;
        this.avatarImage.getLayoutParams().height = DesignConstants.avatarBaseSize;
        this.avatarImage.requestLayout();

        setStatusBarColor();
        showToolBar(true);
        showBackButton(true);

        applyWindowInsets(ViewIds.container, ViewIds.toolbar, ViewIds.loadingView, DesignConstants.loadingColor, true);
    }

    @Override
    public void initViews() {

        avatarInset = (int) (DesignConstants.avatarOffset * DesignConstants.gap);
        avatarSize = DesignConstants.avatarBaseSize + (avatarInset * 2);
    }

    @Override
    public void onAvatar(Bitmap avatar) {
        avatarBitmap = avatar;
        avatarImage.setImageBitmap(avatar);
    }

    /**
     * Shows the remote camera information dialog with a single confirm action. Dismissing it also
     * disables the REMOTE_CAMERA_SETTING section in the app state.
     */
    public void showRemoteCameraDialog() {

        ViewGroup rootView = (ViewGroup) findViewById(ViewIds.container);
        final ConfirmDialog itemView = new ConfirmDialog(this, null);
        final Drawable image = ResourcesCompat.getDrawable(getResources(), DrawableIds.remoteCameraIcon, null);
        itemView.setImage(image);
        itemView.setTitle(getString(StringIds.remoteCameraTitle));
        itemView.setMessage(getString(StringIds.remoteCameraMessage));
        itemView.setConfirmTitle(getString(StringIds.remoteCameraConfirm));
        itemView.hideCancelAction();
        itemView.setObserver(new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                itemView.dismiss();
            }

            @Override
            public void onDismissClick() {

                itemView.dismiss();
                getAppState().setSectionEnabled(AppState.Section.REMOTE_CAMERA_SETTING, false);
            }

            @Override
            public void onCancelClick() {

                itemView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean confirm) {

                rootView.removeView(itemView);
                restoreNavigationBarColor();
            }
        });

        rootView.addView(itemView);
        itemView.show();
        getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
    }

    @Override
    public void applyTheme() {

        super.applyTheme();

        if (!viewReady) {
            return;
        }

        this.nameView.setTextColor(DesignConstants.textColor);
        this.subtitleView.setTextColor(DesignConstants.textColor);
        this.callBackground.setColor(DesignConstants.callColor);
        this.callLabel.setTextColor(DesignConstants.textColor);
        this.videoCallBackground.setColor(DesignConstants.videoCallColor);
        this.videoCallLabel.setTextColor(DesignConstants.textColor);
        this.editBackground.setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        this.editLabel.setTextColor(DesignConstants.textColor);
        this.capabilitiesLabel.setTextColor(DesignConstants.textColor);
        this.titleView.setTextColor(DesignConstants.textColor);
        this.authenticateTitle.setTextColor(DesignConstants.textColor);
        this.authenticateIcon.setColorFilter(DesignConstants.iconTint);
        this.authenticateLabel.setTextColor(DesignConstants.textColor);
        this.cleanUpLabel.setTextColor(DesignConstants.textColor);
        this.conversationFilesLabel.setTextColor(DesignConstants.textColor);
        this.exportLabel.setTextColor(DesignConstants.textColor);
        this.lastCallsLabel.setTextColor(DesignConstants.textColor);
        this.editIdentityLabel.setTextColor(DesignConstants.textColor);
        this.exportIcon.setColorFilter(DesignConstants.iconTint);
        this.descriptionView.setTextColor(DesignConstants.textColor);
        this.cleanUpIcon.setColorFilter(DesignConstants.iconTint);
        this.conversationLabel.setTextColor(DesignConstants.textColor);
        this.lastCallsIcon.setColorFilter(DesignConstants.iconTint);
        loadingView.setBackgroundColor(DesignConstants.loadingBackgroundColor);
        resetLabel.setTextColor(DesignConstants.textColor);
        deleteLabel.setTextColor(Color.RED);
    }

    @Override
    public void onThemeChanged() {

        super.onThemeChanged();

        if (!viewReady) {
            return;
        }

        DesignConstants.applyStyle(this.nameView, DesignConstants.TITLE_FONT);
        DesignConstants.applyStyle(this.subtitleView, DesignConstants.SUBTITLE_FONT);
        DesignConstants.applyStyle(this.callLabel, DesignConstants.BUTTON_FONT);
        DesignConstants.applyStyle(this.videoCallLabel, DesignConstants.BUTTON_FONT);
        DesignConstants.applyStyle(this.editLabel, DesignConstants.BUTTON_FONT);
        DesignConstants.applyStyle(this.capabilitiesLabel, DesignConstants.LABEL_FONT);
        DesignConstants.applyStyle(this.titleView, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.authenticateTitle, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.authenticateLabel, DesignConstants.LABEL_FONT);
        DesignConstants.applyStyle(this.cleanUpLabel, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.conversationFilesLabel, DesignConstants.LABEL_FONT);
        DesignConstants.applyStyle(this.exportLabel, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.lastCallsLabel, DesignConstants.LABEL_FONT);
        DesignConstants.applyStyle(this.editIdentityLabel, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.descriptionView, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.conversationLabel, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.resetLabel, DesignConstants.valueStyle);
        DesignConstants.applyStyle(this.deleteLabel, DesignConstants.valueStyle);
    }

    @Override
    public void onContactRemoved(UUID contactId) {

        if (contactId.equals(this.contactId)) {
            contactDeleted = true;
            if (resumed) {
                finish();
            }
        }
    }

    @Override
    public void onPrepareCall() {

        if (getAppState().getActiveCall() != null || (contact != null && (!contact.getCapabilities().hasAudio() || !contact.hasPeer() || isPendingInvitation()))) {
            this.callRow.setAlpha(0.5f);
        } else {
            this.callRow.setAlpha(1f);
        }

        if (getAppState().getActiveCall() != null || (contact != null && (!contact.getCapabilities().hasVideo() || !contact.hasPeer() || isPendingInvitation()))) {
            this.videoCallRow.setAlpha(0.5f);
        } else {
            this.videoCallRow.setAlpha(1f);
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // The views are built before the id is checked, so an invalid intent still finishes with
        // the layout in place.
        setupViews();

        contactId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
        // Without a usable id, the screen closes before any presenter is created, so presenter
        // stays null.
        if (contactId == null) {

            finish();
            return;
        }

        presenter = new ShowContactService(this, getTwinmeContext(), this, contactId);
    }

    @Override
    protected void onDestroy() {

        // presenter is null when onCreate finished early, so it is released only if it was
        // created.
        if (presenter != null) {
            presenter.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs only on the first resume and is posted so it runs after layout. It scrolls by
        // avatarInset, the offset the scroll listener uses as its first baseline.
        if (this.scrollView != null && !scrollRestored) {
            scrollRestored = true;

            scrollView.post(() -> scrollView.scrollBy(0, avatarInset));
        }

        // A removal recorded while paused is acted on now, and nothing is drawn for the removed
        // contact.
        if (contactDeleted) {

            finish();

        } else {

            updateView();
        }

        showCoachMark();
    }
}
