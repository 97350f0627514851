/*
 * Shows one call receiver, chosen by the id in the launching intent, and lets the user change its
 * capabilities and a single time-window schedule. onCreate builds the views and asks
 * ExternalCallService for the receiver. The externalCall field stays null until
 * onExternalCallUpdated stores one; that method then loads the identity avatar and calls
 * updateView, which fills the labels, loads the receiver's avatar and ends in updateScheduleView.
 * The start and end date and time fields are shared by the pickers, the labels and saveSchedule,
 * so each picker edit reformats the labels and sends a rebuilt schedule through
 * updateExternalCall. Capability edits are sent only after the menu has hidden, and a scroll
 * listener resizes the header avatar between a minimum size and scrollThreshold.
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.twinme.ui.EditIdentityActivity;
import org.evroren.twinme.ui.LastCallsActivity;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;
import org.evroren.twinme.utils.SwitchView;

import app.model.CallCapabilities;
import app.model.ContactInfo;

import model.CallReceiver;
import services.ExternalCallService;

import org.evroren.device.android.twinme.R;

import app.style.BitmapConfig;
import app.style.DesignConstants;

import schedule.CalendarDate;
import schedule.DateTime;
import schedule.DateTimeRange;
import schedule.Schedule;
import schedule.TimeOfDay;

/**
 * Acts as the service observer, so receiver loads and changes arrive here. It is also the menu's
 * hide listener, so capability edits are applied only once the menu has closed.
 */
public class ShowExternalCallActivity extends TwinmeBaseActivity implements ExternalCallService.Observer, MenuCallCapabilitiesView.HideListener {

    private View headerView;
    private View editView;
    private View deleteView;
    private ImageView avatarImage;
    private TextView titleLabel;
    private TextView nameLabel;
    private TextView addressLabel;
    private TextView subtitleLabel;
    private TextView statusLabel;
    private TextView startDateLabel;
    private TextView endDateLabel;
    private TextView startTimeLabel;
    private TextView endTimeLabel;
    private CircularImageView circularAvatar;
    private SwitchView scheduleSwitch;

    /**
     * Static, so shared by every instance of this activity. Set in initViews and read by
     * setupViews, onResume, the scroll listener and updateHeaderHeight. It is both the distance
     * onResume scrolls and the amount subtracted from scrollThreshold for the avatar's starting
     * size.
     */
    private static int headerSize;
    private static int scrollThreshold;
    /**
     * Rows holding the start and end date and time buttons. They are visible only while the
     * receiver's schedule is enabled.
     */
    private View schedule;
    private View schedulePeriod;

    private ScrollView scrollView;

    private ExternalCallService externalCallService;
    private View menuOverlay;
    private CallReceiver externalCall;
    /**
     * avatar is the receiver's own image, fetched once by updateView and then reused.
     * defaultAvatar is the identity avatar drawn in the small circular view.
     */
    private Bitmap avatar;
    private Bitmap defaultAvatar;
    /**
     * Becomes true at the end of setupViews, and updateView returns early until then.
     */
    private boolean viewsReady = false;
    /**
     * Makes the header stretch and the initial scroll in onResume happen on the first resume only.
     */
    private boolean scrolledOnResume = false;
    private MenuCallCapabilitiesView menuCapabilities;

    /**
     * The schedule window being edited on screen, shared by the pickers, updateDateTimeLabels and
     * saveSchedule. It is filled from the receiver's first schedule period by updateScheduleView,
     * from the next hour by initDefaultSchedule, or by the pickers. CalendarDate months are
     * 1-based here: the pickers subtract 1 when opening and add 1 on selection.
     */
    private CalendarDate startDate;
    private TimeOfDay startTime;
    private CalendarDate endDate;
    private TimeOfDay endTime;

    /**
     * -1 marks "not yet set". updateHeaderHeight then starts from scrollThreshold - headerSize,
     * and the scroll listener starts from headerSize.
     */
    private float headerHeight = -1;
    private float lastScrollY = -1;

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    public void initViews() {

        headerSize = (int) (DesignConstants.AVATAR_OVER_SIZE * DesignConstants.WIDTH_RATIO);
        // Example: with headerSize 40 and AVATAR_MIN_SIZE 100, scrollThreshold is 100 + 80 = 180.
        // The avatar then starts 140 wide and can range from 100 to 180.
        scrollThreshold = DesignConstants.AVATAR_MIN_SIZE + headerSize * 2;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initWindow();

        // setupViews runs before the service is created, so viewsReady is already true before any
        // request is made.
        setupViews();

        externalCallService = new ExternalCallService(this, getTwinmeContext(), this);
        Intent intent = getIntent();
        // The same extra key that the open* methods use to hand the id to the screens they start.
        String externalCallReceiverId = intent.getStringExtra("org.evroren.device.android.twinme.CallReceiverId");
        // Without an id there is nothing to show, so the activity finishes. A string that is not a
        // UUID makes UUID.fromString throw IllegalArgumentException.
        if (externalCallReceiverId != null) {
            externalCallService.getExternalCall(UUID.fromString(externalCallReceiverId));
        } else {
            finish();
        }

        showProgress();
    }

    @Override
    public void onDestroy() {

        // The service is disposed first, while the activity is still intact.
        externalCallService.dispose();

        super.onDestroy();
    }

    @Override
    public void onResume() {

        // Once, stretch the header to at least the visible height and scroll past the avatar overflow.
        if (scrollView != null && !scrolledOnResume) {
            scrolledOnResume = true;

            Rect r = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            // Before the first layout the header's height is 0, so the visible window height is
            // used instead; the larger of the two always wins.
            int availableSpace = headerView.getHeight();
            if (availableSpace < r.height()) {
                availableSpace = r.height();
            }

            ViewGroup.LayoutParams layoutParams = headerView.getLayoutParams();
            // Adds scrollThreshold so the content is taller than the visible area and can scroll.
            // Example: a visible height of 1800 and a scrollThreshold of 180 give a header 1980
            // pixels high.
            layoutParams.height = availableSpace + scrollThreshold;
            // Posted so it runs after the pending layout. If this is the first scroll, the
            // listener starts lastScrollY at headerSize, so the first event has a difference of 0
            // and leaves the avatar at its starting size.
            scrollView.post(() -> scrollView.scrollBy(0, headerSize));
        }

        super.onResume();

        // Back from the screens it opened: the call receiver is read again, renamed or deleted.
        if (externalCall != null) {
            externalCallService.getExternalCall(externalCall.getId());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    //
    // Override ExternalCallService.Observer methods
    //

    @Override
    public void onCapabilitiesChanged() {

        // Use the default observer implementation.
        ExternalCallService.Observer.super.onCapabilitiesChanged();
    }

    @Override
    public void onExternalCallRemoved(CallReceiver externalCall) {

        // Use the default observer implementation.
        ExternalCallService.Observer.super.onExternalCallRemoved(externalCall);
    }

    @Override
    public void onExternalCallChanged(CallReceiver externalCall) {

        // Ignores changes that arrive before a receiver is loaded and changes to other receivers.
        // A matching change goes through onExternalCallUpdated, like the first load.
        if (this.externalCall == null || !externalCall.getId().equals(this.externalCall.getId())) {

            return;
        }

        onExternalCallUpdated(externalCall);
    }

    @Override
    public void onExternalCallCreated(CallReceiver externalCall) {

        // Use the default observer implementation.
        ExternalCallService.Observer.super.onExternalCallCreated(externalCall);
    }

    @Override
    public void onExternalCallDeleted(UUID externalCallId) {

        // The screen closes only when the deleted id is the one being shown, or the one to show is gone.
        if (externalCall == null || externalCallId.equals(externalCall.getId())) {

            finish();
        }
    }

    @Override
    public void onExternalCallUpdated(final CallReceiver externalCall) {

        // Keep the external call and load its identity avatar before refreshing the view.
        this.externalCall = externalCall;

        // The avatar field is not cleared here. An avatar loaded earlier keeps being shown after a
        // rename or capability change unless onAvatarUpdated replaces it.
        if (externalCallService != null) {

            externalCallService.getIdentityAvatar(externalCall, (Bitmap bitmap) -> {

                defaultAvatar = bitmap;

                // Reads the field rather than the parameter, so a newer receiver stored while the
                // identity avatar was loading is the one refreshed. refreshImage is requested only
                // when the receiver has its own avatar id.
                if (ShowExternalCallActivity.this.externalCall != null && ShowExternalCallActivity.this.externalCall.getAvatarId() != null) {

                    externalCallService.refreshImage(ShowExternalCallActivity.this.externalCall.getAvatarId());
                }

                updateView();
            });
        } else {

            // Without a service, the application's default avatar goes into the circular view and
            // updateView runs at once.
            defaultAvatar = getTwinmeApplication().getDefaultAvatar();

            updateView();
        }
    }

    @Override
    public void onProfileChanged(CopyResult errorStatus) {

        // Use the default observer implementation.
        ExternalCallService.Observer.super.onProfileChanged(errorStatus);
    }

    @Override
    public void onAvatarUpdated(Bitmap avatar) {

        // A non-null value lets updateView draw the image directly instead of fetching it; a null
        // value makes updateView fetch the avatar again.
        this.avatar = avatar;
        updateView();
    }

    @Override
    public void onTwincodeAction(ContactInfo contactInfo) {

        // Use the default observer implementation.
        ExternalCallService.Observer.super.onTwincodeAction(contactInfo);
    }

    @Override
    public void onAvatarChanged(Bitmap avatar) {

        // Use the default observer implementation.
        ExternalCallService.Observer.super.onAvatarChanged(avatar);
    }

    //
    // Private Methods
    //

    protected void openEditIdentity() {

        // Passes the receiver's id under the same extra key that onCreate reads. This method,
        // openInvitation and openEditExternalCall dereference externalCall directly, so a receiver
        // must already be loaded when they run.
        startActivityWithId(EditIdentityActivity.class, "org.evroren.device.android.twinme.CallReceiverId", this.externalCall.getId());
    }

    protected void openInvitation() {

        // Bound to the click view stored as deleteView.
        startActivityWithId(InvitationExternalCallActivity.class, "org.evroren.device.android.twinme.CallReceiverId", this.externalCall.getId());
    }

    protected void openEditExternalCall(){

        startActivityWithId(EditExternalCallActivity.class, "org.evroren.device.android.twinme.CallReceiverId", this.externalCall.getId());
    }

    protected void openLastCalls() {

        // A click that comes before the receiver is loaded does nothing here.
        if (this.externalCall != null) {

            startActivityWithId(LastCallsActivity.class, "org.evroren.device.android.twinme.CallReceiverId", this.externalCall.getId());
        }
    }

    protected void onShowMenuClick() {

        showMenu();
    }

    private void setupViews() {

        // Colors are set up before any view below reads a DesignConstants color.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.external_call_activity_main);
        setTitle(getString(R.string.show_external_call_activity_title));
        showToolBar(false);
        showBackButton(true);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        avatarImage = findViewById(R.id.show_external_call_activity_avatar_image);
        avatarImage.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);

        ViewGroup.LayoutParams avatarImageLayoutParams = avatarImage.getLayoutParams();
        // The avatar starts square at scrollThreshold - headerSize. updateHeaderHeight takes the
        // same value as its first height, so the first resize grows or shrinks from the size set
        // here.
        avatarImageLayoutParams.width = scrollThreshold - headerSize;
        avatarImageLayoutParams.height = avatarImageLayoutParams.width;

        headerView = findViewById(R.id.show_external_call_activity_header);
        headerView.setY(scrollThreshold - DesignConstants.HEADER_OFFSET);
        setupHeaderView(headerView);

        scrollView = findViewById(R.id.show_external_call_activity_scroll);
        // Each scroll event turns the change in scroll offset into a size change for the avatar.
        // Scrolling down by 30 pixels gives a difference of -30 and shrinks the avatar by 30;
        // scrolling up grows it.
        scrollView.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (lastScrollY == -1){

                // On the first event the previous offset is taken to be headerSize, the offset
                // that onResume scrolls to.
                lastScrollY = headerSize;
            }
            updateHeaderHeight(lastScrollY - scrollView.getScrollY());
            lastScrollY = scrollView.getScrollY();
        });

        View headerCardView = findViewById(R.id.show_external_call_activity_header_card);
        ViewGroup.LayoutParams layoutParams = headerCardView.getLayoutParams();
        layoutParams.height = DesignConstants.HEADER_CARD_HEIGHT;
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.mutate();
        gradientDrawable.setColor(Color.rgb(244, 244, 244));
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(headerCardView, gradientDrawable);
        // The corner radius is half the card height times the display density, which rounds the
        // short ends of the card.
        gradientDrawable.setCornerRadius(DesignConstants.HEADER_CARD_HEIGHT / 2.0f * Resources.getSystem().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams backMarginLayoutParams = (ViewGroup.MarginLayoutParams) headerCardView.getLayoutParams();
        backMarginLayoutParams.topMargin = DesignConstants.HEADER_CARD_TOP_MARGIN;

        View backView = findViewById(R.id.show_external_call_activity_back_click_view);
        backView.setOnClickListener(view -> onBackClick());
        backView.getLayoutParams().height = DesignConstants.BACK_VIEW_HEIGHT;
        backMarginLayoutParams = (ViewGroup.MarginLayoutParams) backView.getLayoutParams();
        backMarginLayoutParams.leftMargin = DesignConstants.BACK_VIEW_LEFT_MARGIN;
        backMarginLayoutParams.topMargin = DesignConstants.BACK_VIEW_TOP_MARGIN;

        RoundedView backRoundedView = findViewById(R.id.show_external_call_activity_back_rounded_view);
        backRoundedView.setColor(DesignConstants.BACK_VIEW_COLOR);

        titleLabel = findViewById(R.id.show_external_call_activity_title);
        DesignConstants.updateTextFont(titleLabel, DesignConstants.TITLE_FONT);
        titleLabel.setTextColor(DesignConstants.TEXT_COLOR);

        View optionView = findViewById(R.id.show_external_call_activity_option_click_view);
        ViewGroup.MarginLayoutParams optionNameMarginLayoutParams = (ViewGroup.MarginLayoutParams) optionView.getLayoutParams();
        optionNameMarginLayoutParams.topMargin = DesignConstants.OPTION_VIEW_TOP_MARGIN;

        editView = findViewById(R.id.show_external_call_activity_edit_click_view);
        editView.setOnClickListener(view -> openEditExternalCall());
        editView.getLayoutParams().height = DesignConstants.EDIT_VIEW_HEIGHT;

        ImageView editImageView = findViewById(R.id.show_external_call_activity_edit_image_view);
        editImageView.setColorFilter(DesignConstants.getMainColor());

        deleteView = findViewById(R.id.show_external_call_activity_delete_click_view);
        deleteView.setOnClickListener(view -> openInvitation());
        ViewGroup.MarginLayoutParams deleteMarginLayoutParams = (ViewGroup.MarginLayoutParams) deleteView.getLayoutParams();
        deleteMarginLayoutParams.topMargin = DesignConstants.ACTION_VIEW_TOP_MARGIN;
        // 11 scaled by the display density, for example 22 pixels at density 2. RoundRectShape
        // takes eight radii, an x and y pair for each corner. The array is reused for the four
        // date and time backgrounds, and each gets its own ShapeDrawable so their paints stay
        // separate.
        final float radi = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] corners = new float[] {radi, radi, radi, radi, radi, radi, radi, radi};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());
        ViewCompat.setBackground(deleteView, shapeDrawable);

        ImageView deleteImageView = findViewById(R.id.show_external_call_activity_delete_image_view);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) deleteImageView.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.ACTION_VIEW_MARGIN;
        marginLayoutParams.setMarginStart(DesignConstants.ACTION_VIEW_MARGIN);
        marginLayoutParams.bottomMargin = marginLayoutParams.topMargin = DesignConstants.ACTION_IMAGE_VERTICAL_MARGIN;

        ViewGroup.LayoutParams imageLayoutParams = deleteImageView.getLayoutParams();
        imageLayoutParams.width = DesignConstants.ACTION_IMAGE_SIZE;
        imageLayoutParams.height = imageLayoutParams.width;

        TextView deleteLabel = findViewById(R.id.show_external_call_activity_delete_label);
        DesignConstants.updateTextFont(deleteLabel, DesignConstants.FONT_ACTION);
        deleteLabel.setTextColor(Color.WHITE);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) deleteLabel.getLayoutParams();
        marginLayoutParams.rightMargin = marginLayoutParams.leftMargin = DesignConstants.ACTION_VIEW_MARGIN;
        marginLayoutParams.setMarginStart(DesignConstants.ACTION_VIEW_MARGIN);
        marginLayoutParams.setMarginEnd(DesignConstants.ACTION_VIEW_MARGIN);

        addressLabel = findViewById(R.id.show_external_call_activity_address);
        DesignConstants.updateTextFont(addressLabel, DesignConstants.descriptionFont);
        addressLabel.setTextColor(DesignConstants.DESCRIPTION_TEXT_COLOR);

        nameLabel = findViewById(R.id.show_external_call_activity_name);
        DesignConstants.updateTextFont(nameLabel, DesignConstants.NAME_FONT);
        nameLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) nameLabel.getLayoutParams();
        marginLayoutParams.topMargin = (int) (60f * DesignConstants.HEIGHT_RATIO);

        View nameView = findViewById(R.id.show_external_call_activity_edit_identity_click_view);
        nameView.setOnClickListener(view -> openEditIdentity());
        nameView.getLayoutParams().height = DesignConstants.SECTION_ITEM_HEIGHT;
        ViewGroup.MarginLayoutParams nameMarginLayoutParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
        nameMarginLayoutParams.topMargin = DesignConstants.SECTION_ITEM_TOP_MARGIN;

        TextView identityTitleLabel = findViewById(R.id.show_external_call_activity_identity_title);
        DesignConstants.updateTextFont(identityTitleLabel, DesignConstants.FONT_SECTION_TITLE);
        identityTitleLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) identityTitleLabel.getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.SECTION_TITLE_TOP_MARGIN;

        subtitleLabel = findViewById(R.id.show_external_call_activity_subtitle);
        DesignConstants.updateTextFont(subtitleLabel, DesignConstants.FONT_ITEM);
        subtitleLabel.setTextColor(DesignConstants.TEXT_COLOR);

        circularAvatar = findViewById(R.id.show_external_call_activity_avatar_view);

        TextView scheduleTitleLabel = findViewById(R.id.show_external_call_activity_status_title);
        DesignConstants.updateTextFont(scheduleTitleLabel, DesignConstants.FONT_SECTION_TITLE);
        scheduleTitleLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) scheduleTitleLabel.getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.SECTION_TITLE_TOP_MARGIN;

        View scheduleView = findViewById(R.id.show_external_call_activity_status_click_view);
        // Tapping the status row opens the capabilities menu.
        scheduleView.setOnClickListener(view -> {
            onShowMenuClick();
        });
        scheduleView.getLayoutParams().height = DesignConstants.SECTION_ITEM_HEIGHT;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) scheduleView.getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.SECTION_ITEM_TOP_MARGIN;

        statusLabel = findViewById(R.id.show_external_call_activity_status_label);
        DesignConstants.updateTextFont(statusLabel, DesignConstants.FONT_ITEM);
        statusLabel.setTextColor(DesignConstants.TEXT_COLOR);

        View scheduleSpaceView = findViewById(R.id.show_external_call_activity_schedule_space_clickable_view);
        scheduleSpaceView.getLayoutParams().height = DesignConstants.SECTION_ITEM_HEIGHT;

        scheduleSwitch = findViewById(R.id.show_external_call_activity_schedule_switch);
        DesignConstants.updateTextFont(scheduleSwitch, DesignConstants.FONT_ITEM);
        scheduleSwitch.setTextColor(DesignConstants.TEXT_COLOR);
        // Every toggle of the switch saves the schedule through onScheduleToggled.
        scheduleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onScheduleToggled());

        schedule = findViewById(R.id.show_external_call_activity_start_schedule_date_time);
        schedule.getLayoutParams().height = DesignConstants.SECTION_ITEM_HEIGHT;

        TextView invitationAlwaysLabel = findViewById(R.id.show_external_call_activity_start_invitation_title);
        DesignConstants.updateTextFont(invitationAlwaysLabel, DesignConstants.FONT_ITEM);
        invitationAlwaysLabel.setTextColor(DesignConstants.TEXT_COLOR);

        View startDateTimeView = findViewById(R.id.show_external_call_activity_start_date_click_view);
        startDateTimeView.setOnClickListener(view -> openStartDatePicker());
        startDateTimeView.getLayoutParams().width = DesignConstants.DATE_VIEW_WIDTH;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) startDateTimeView.getLayoutParams();
        marginLayoutParams.rightMargin = DesignConstants.DATE_VIEW_RIGHT_MARGIN;
        ShapeDrawable dateTimeShapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        dateTimeShapeDrawable.getPaint().setColor(DesignConstants.DATE_VIEW_COLOR);
        ViewCompat.setBackground(startDateTimeView, dateTimeShapeDrawable);

        startDateLabel = findViewById(R.id.show_external_call_activity_start_date);
        DesignConstants.updateTextFont(startDateLabel, DesignConstants.FONT_DATE);
        startDateLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) startDateLabel.getLayoutParams();
        marginLayoutParams.rightMargin = marginLayoutParams.leftMargin = DesignConstants.DATE_LABEL_MARGIN;

        // The variable named endDateTimeView first holds the start-time click view. It is then
        // reused for the end date and end time views below.
        View endDateTimeView = findViewById(R.id.show_external_call_activity_start_time_click_view);
        endDateTimeView.setOnClickListener(view -> openStartTimePicker());
        endDateTimeView.getLayoutParams().width = DesignConstants.TIME_VIEW_WIDTH;
        dateTimeShapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        dateTimeShapeDrawable.getPaint().setColor(DesignConstants.DATE_VIEW_COLOR);
        ViewCompat.setBackground(endDateTimeView, dateTimeShapeDrawable);

        startTimeLabel = findViewById(R.id.show_external_call_activity_start_time);
        DesignConstants.updateTextFont(startTimeLabel, DesignConstants.FONT_DATE);
        startTimeLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) startTimeLabel.getLayoutParams();
        marginLayoutParams.rightMargin = marginLayoutParams.leftMargin = DesignConstants.DATE_LABEL_MARGIN;

        schedulePeriod = findViewById(R.id.show_external_call_activity_end_schedule_date_time);
        schedulePeriod.getLayoutParams().height = DesignConstants.SECTION_ITEM_HEIGHT;

        TextView periodLabel = findViewById(R.id.show_external_call_activity_period_title);
        DesignConstants.updateTextFont(periodLabel, DesignConstants.FONT_ITEM);
        periodLabel.setTextColor(DesignConstants.TEXT_COLOR);

        endDateTimeView = findViewById(R.id.show_external_call_activity_end_date_click_view);
        endDateTimeView.setOnClickListener(view -> openEndDatePicker());
        endDateTimeView.getLayoutParams().width = DesignConstants.DATE_VIEW_WIDTH;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) endDateTimeView.getLayoutParams();
        marginLayoutParams.rightMargin = DesignConstants.DATE_VIEW_RIGHT_MARGIN;
        dateTimeShapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        dateTimeShapeDrawable.getPaint().setColor(DesignConstants.DATE_VIEW_COLOR);
        ViewCompat.setBackground(endDateTimeView, dateTimeShapeDrawable);

        endDateLabel = findViewById(R.id.show_external_call_activity_end_date);
        DesignConstants.updateTextFont(endDateLabel, DesignConstants.FONT_DATE);
        endDateLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) endDateLabel.getLayoutParams();
        marginLayoutParams.rightMargin = marginLayoutParams.leftMargin = DesignConstants.DATE_LABEL_MARGIN;

        endDateTimeView = findViewById(R.id.show_external_call_activity_end_time_click_view);
        endDateTimeView.setOnClickListener(view -> openEndTimePicker());
        endDateTimeView.getLayoutParams().width = DesignConstants.TIME_VIEW_WIDTH;
        dateTimeShapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        dateTimeShapeDrawable.getPaint().setColor(DesignConstants.DATE_VIEW_COLOR);
        ViewCompat.setBackground(endDateTimeView, dateTimeShapeDrawable);

        endTimeLabel = findViewById(R.id.show_external_call_activity_end_time);
        DesignConstants.updateTextFont(endTimeLabel, DesignConstants.FONT_DATE);
        endTimeLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) endTimeLabel.getLayoutParams();
        marginLayoutParams.rightMargin = marginLayoutParams.leftMargin = DesignConstants.DATE_LABEL_MARGIN;

        TextView historyTitleLabel = findViewById(R.id.show_external_call_activity_history_title);
        DesignConstants.updateTextFont(historyTitleLabel, DesignConstants.FONT_SECTION_TITLE);
        historyTitleLabel.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) historyTitleLabel.getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.SECTION_TITLE_TOP_MARGIN;

        View lastCallsView = findViewById(R.id.show_external_call_activity_last_calls_click_view);
        lastCallsView.getLayoutParams().height = DesignConstants.SECTION_ITEM_HEIGHT;

        nameMarginLayoutParams = (ViewGroup.MarginLayoutParams) lastCallsView.getLayoutParams();
        nameMarginLayoutParams.topMargin = DesignConstants.SECTION_ITEM_TOP_MARGIN;
        lastCallsView.setOnClickListener(view -> openLastCalls());

        TextView lastCallsLabel = findViewById(R.id.show_external_call_activity_last_calls_label);
        DesignConstants.updateTextFont(lastCallsLabel, DesignConstants.FONT_ITEM);
        lastCallsLabel.setTextColor(DesignConstants.TEXT_COLOR);

        menuOverlay = findViewById(R.id.show_external_call_activity_overlay);
        menuOverlay.setBackgroundColor(DesignConstants.OVERLAY_COLOR);
        // Tapping the overlay asks the menu to hide.
        menuOverlay.setOnClickListener((View view) -> {
            hideMenu();
        });
        menuCapabilities = findViewById(R.id.show_external_call_activity_menu_capabilities);
        // Starts INVISIBLE, which is the state showMenu checks before opening the menu.
        menuCapabilities.setVisibility(View.INVISIBLE);
        // Registers this activity so the menu can report back to it.
        menuCapabilities.setObserver(this);
        menuCapabilities.setActivity(this);

        progressBar = findViewById(R.id.show_external_call_activity_progress_bar);

        viewsReady = true;
    }

    //
    // Override MenuCallCapabilitiesView.HideListener
    //


    @Override
    public void onHideComplete() {

        // Runs once the menu has finished hiding. The overlay and navigation bar color set in
        // showMenu are undone, and only then are the toggles read and any change sent by
        // updateCapabilities.
        menuCapabilities.setVisibility(View.INVISIBLE);
        menuOverlay.setVisibility(View.INVISIBLE);

        getWindow().setNavigationBarColor(DesignConstants.BACKGROUND_COLOR);

        updateCapabilities();
    }

    private void showMenu() {

        if (externalCall != null) {

            // A second tap while the menu is open does nothing. Each time the menu opens it is
            // loaded with the receiver's current capabilities.
            if (menuCapabilities.getVisibility() == View.INVISIBLE) {

                menuCapabilities.setVisibility(View.VISIBLE);
                menuOverlay.setVisibility(View.VISIBLE);
                menuCapabilities.setCapabilities(externalCall.getCapabilities());

                getWindow().setNavigationBarColor(DesignConstants.OVERLAY_NAVIGATION_BAR_COLOR);
            }
        }
    }

    private void hideMenu() {

        menuCapabilities.hide();
    }

    /**
     * Resizes the square avatar by diffY and clamps the size to the range from AVATAR_MIN_SIZE to
     * scrollThreshold. Example with minimum 100 and threshold 180: starting at 140, a diff of -30
     * gives 110, and a further -20 would give 90, which is clamped to 100. A diff of +100 from 140
     * is clamped to 180.
     */
    private void updateHeaderHeight(float diffY) {

        int avatarMargin = DesignConstants.AVATAR_MIN_SIZE;
        if (headerHeight == -1){
            headerHeight = scrollThreshold - headerSize;
        }
        float newHeight = headerHeight + diffY;
        if (newHeight < avatarMargin){
            newHeight = avatarMargin;
        } else if (newHeight > scrollThreshold){
            newHeight = scrollThreshold;
        }
        // Layout is requested only when the clamped size actually changes, so scrolling past
        // either limit causes no relayout.
        if (newHeight != headerHeight) {
            ViewGroup.LayoutParams params = avatarImage.getLayoutParams();
            params.height = params.width = (int) newHeight;
            avatarImage.requestLayout();
            headerHeight = newHeight;
        }
    }

    /**
     * Reads the menu's three toggles and compares them with the flags in the receiver's
     * capabilities. If any differ, it sets all three on that capabilities object and sends it with
     * the receiver's name and identity name.
     */
    private void updateCapabilities() {

        if (externalCall != null) {

            CallCapabilities callcapabilities = externalCall.getCapabilities();

            boolean newAudio = menuCapabilities.isCapabilityEnabled(1);
            boolean newVideo = menuCapabilities.isCapabilityEnabled(2);
            boolean newMessage = menuCapabilities.isCapabilityEnabled(3);

            // When all three toggles match the stored flags, no service call is made, so closing
            // the menu without changes sends nothing.
            if (callcapabilities.hasAudio() != newAudio || callcapabilities.hasVideo() != newVideo
                    || callcapabilities.hasMessage() != newMessage) {

                callcapabilities.setAudio(newAudio);
                callcapabilities.setVideo(newVideo);
                callcapabilities.setMessage(newMessage);

                // Only the name, identity name and capabilities are passed; the other arguments
                // are null.
                externalCallService.updateExternalCall(externalCall, externalCall.getName(), null,
                        externalCall.getIdentityName(), null, null, null, callcapabilities);
            }
        }
    }

    /**
     * Called on each switch change. If the receiver has no schedule yet, a window starting at the
     * next whole hour is prepared first, so saveSchedule has start and end values. The switch
     * state then becomes the enabled flag in saveSchedule.
     */
    private void onScheduleToggled() {

        if (externalCall != null) {
            CallCapabilities callCapabilities = externalCall.getCapabilities();
            Schedule schedule = callCapabilities.getSchedule();
            if (schedule == null) {
                initDefaultSchedule();
            }
            saveSchedule();
        }
    }

    private void updateScheduleView() {

        if (externalCall == null) {

            return;
        }

        CallCapabilities callCapabilities = externalCall.getCapabilities();

        // Enabled capabilities are joined with ", " in audio, video, message order. For example,
        // audio and message only give the audio text, a comma, then the message text.
        SpannableStringBuilder actions = new SpannableStringBuilder();
        if (callCapabilities.hasAudio()) {
            actions.append(getString(R.string.create_external_call_activity_security_audio_info));
        }
        if (callCapabilities.hasVideo()) {

            if (!actions.toString().isEmpty()) {
                actions.append(", ");
            }
            actions.append(getString(R.string.create_external_call_activity_security_video_info));
        }
        if (callCapabilities.hasMessage()) {

            if (!actions.toString().isEmpty()) {
                actions.append(", ");
            }
            actions.append(getString(R.string.create_external_call_activity_security_message_info));
        }

        SpannableStringBuilder status = new SpannableStringBuilder();
        status.append(getString(R.string.editcalls_activity_status));
        // The status title keeps the main text color. The capability list on the next line gets
        // the secondary color through a span starting after the newline.
        status.setSpan(new ForegroundColorSpan(DesignConstants.TEXT_COLOR), 0, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The second line is added only when at least one capability is on.
        if (!actions.toString().isEmpty()) {

            status.append("\n");
            int start = status.length();
            status.append(actions.toString());
            status.setSpan(new ForegroundColorSpan(DesignConstants.SECONDARY_TEXT_COLOR), start, status.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        statusLabel.setText(status);

        Schedule callSchedule = callCapabilities.getSchedule();
        if (callSchedule != null) {

            // Row visibility follows the enabled flag, but the period values below are still
            // loaded into the fields when the schedule is disabled.
            if (callSchedule.isEnabled()) {

                schedule.setVisibility(View.VISIBLE);
                schedulePeriod.setVisibility(View.VISIBLE);

            } else {

                schedule.setVisibility(View.GONE);
                schedulePeriod.setVisibility(View.GONE);
            }

            if (!callSchedule.getPeriods().isEmpty()) {

                // Only the first period is read. Inside this block the local named schedulePeriod
                // hides the field of the same name, whose visibility was already set above.
                DateTimeRange schedulePeriod = (DateTimeRange) callSchedule.getPeriods().get(0);

                startDate = schedulePeriod.start.date;
                startTime = schedulePeriod.start.time;
                endDate = schedulePeriod.end.date;
                endTime = schedulePeriod.end.time;

                // Passes false so that displaying the loaded values does not write them straight
                // back to the service.
                updateDateTimeLabels(false);
            } else {

                startDateLabel.setText("");
                startTimeLabel.setText("");
                endDateLabel.setText("");
                endTimeLabel.setText("");
            }

            scheduleSwitch.setChecked(callSchedule.isEnabled());
        } else {

            // Without a schedule the switch is off and both rows are hidden. The date and time
            // fields keep whatever values they held before.
            scheduleSwitch.setChecked(false);
            schedule.setVisibility(View.GONE);
            schedulePeriod.setVisibility(View.GONE);
        }
    }

    /**
     * Builds a one-hour window starting at the next whole hour. Example: at 14:37, adding an hour
     * gives 15:37 and setting the minute to 0 gives 15:00, so the window runs from 15:00 to 16:00.
     * At 23:20 the start becomes 00:00 on the next day, and the date fields follow because they
     * are read from the same calendar.
     */
    private void initDefaultSchedule() {

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        calendar.add(Calendar.HOUR, 1);
        calendar.set(Calendar.MINUTE, 0);

        startDate = CalendarDate.from(calendar);
        startTime = TimeOfDay.from(calendar);

        calendar.add(Calendar.HOUR, 1);
        endDate = CalendarDate.from(calendar);
        endTime = TimeOfDay.from(calendar);
    }

    /**
     * Opens on the stored start date, or on today if there is none. Months are converted between
     * the picker's 0-based and CalendarDate's 1-based numbering. A chosen date reformats the
     * labels and saves.
     */
    private void openStartDatePicker() {

        Calendar calendar = Calendar.getInstance();

        int day;
        int month;
        int year;

        if (startDate != null) {
            day = startDate.day;
            month = startDate.month - 1;
            year = startDate.year;
        } else {
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }

        DatePickerDialog.OnDateSetListener dateListener = (view, year1, monthOfYear, dayOfMonth) -> {
            startDate = new CalendarDate(year1, monthOfYear + 1, dayOfMonth);
            updateDateTimeLabels(true);
        };

        DatePickerDialog datePicker = new DatePickerDialog(this, dateListener, year, month, day);
        // The minimum is the current time, so days before today cannot be picked.
        datePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
        datePicker.show();
    }

    /**
     * Same as the start picker, but for the end date.
     */
    private void openEndDatePicker() {

        Calendar calendar = Calendar.getInstance();

        int day;
        int month;
        int year;

        if (endDate != null) {
            day = endDate.day;
            month = endDate.month - 1;
            year = endDate.year;
        } else {
            day = calendar.get(Calendar.DAY_OF_MONTH);
            month = calendar.get(Calendar.MONTH);
            year = calendar.get(Calendar.YEAR);
        }

        DatePickerDialog.OnDateSetListener dateListener = (view, year1, monthOfYear, dayOfMonth) -> {
            endDate = new CalendarDate(year1, monthOfYear + 1, dayOfMonth);
            updateDateTimeLabels(true);
        };

        DatePickerDialog datePicker = new DatePickerDialog(this, dateListener, year, month, day);
        // The end date cannot precede the start date's day. Without a start date there is no
        // minimum.
        if (startDate != null) {
            calendar.set(startDate.year, startDate.month - 1, startDate.day);
            datePicker.getDatePicker().setMinDate(calendar.getTimeInMillis());
        }
        datePicker.show();
    }

    /**
     * Opens on the stored start time, or on the current time if there is none. The chosen hour and
     * minute replace startTime, and the labels are reformatted and saved. No minimum is applied.
     */
    private void openStartTimePicker() {

        Calendar calendar = Calendar.getInstance();

        int hour;
        int minute;

        if (startTime != null) {
            hour = startTime.hour;
            minute = startTime.minute;
        } else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        TimePickerDialog.OnTimeSetListener timeListener = (view, hour1, minute1) -> {
            startTime = new TimeOfDay(hour1, minute1);
            updateDateTimeLabels(true);
        };

        // The true argument opens the dialog in 24-hour mode whatever the device setting, while
        // the labels follow that setting.
        new TimePickerDialog(this, timeListener, hour, minute, true).show();
    }

    /**
     * Same as the start time picker, but for endTime; nothing compares the result with the start.
     */
    private void openEndTimePicker() {

        Calendar calendar = Calendar.getInstance();

        int hour;
        int minute;

        if (endTime != null) {
            hour = endTime.hour;
            minute = endTime.minute;
        } else {
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            minute = calendar.get(Calendar.MINUTE);
        }

        TimePickerDialog.OnTimeSetListener timeListener = (view, hour1, minute1) -> {
            endTime = new TimeOfDay(hour1, minute1);
            updateDateTimeLabels(true);
        };

        new TimePickerDialog(this, timeListener, hour, minute, true).show();
    }

    /**
     * Formats the start and end fields in the default time zone into the four labels. It also
     * saves the schedule when updateSchedule is true, which the picker listeners pass and
     * updateScheduleView does not.
     */
    private void updateDateTimeLabels(boolean updateSchedule){

        Calendar calendarStart = new DateTime(startDate, startTime).toCalendar(TimeZone.getDefault());
        Calendar calendarEnd = new DateTime(endDate, endTime).toCalendar(TimeZone.getDefault());

        // The 12-hour pattern gives text such as "03:00 PM"; when the device uses 24-hour time the
        // same moment shows as "15:00".
        String time = "hh:mm a";
        boolean is24Hour = DateFormat.is24HourFormat(this);
        if (is24Hour){
            time = "HH:mm";
        }

        // Two-digit day, abbreviated month name and four-digit year, in the default locale.
        java.text.DateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
        startDateLabel.setText(dateFormat.format(calendarStart.getTime()));
        endDateLabel.setText(dateFormat.format(calendarEnd.getTime()));

        dateFormat = new SimpleDateFormat(time, Locale.getDefault());
        startTimeLabel.setText(dateFormat.format(calendarStart.getTime()));
        endTimeLabel.setText(dateFormat.format(calendarEnd.getTime()));

        if (updateSchedule){
            saveSchedule();
        }
    }

    /**
     * Builds a new one-period schedule from the four date and time fields in the default time zone
     * and sends it through updateExternalCall. The switch's current state becomes the schedule's
     * enabled flag. Does nothing before a receiver is loaded.
     */
    private void saveSchedule() {

        if (externalCall == null) {

            return;
        }

        CallCapabilities callCapabilities = externalCall.getCapabilities();

        DateTime scheduleStart = new DateTime(startDate, startTime);
        DateTime scheduleEnd = new DateTime(endDate, endTime);

        DateTimeRange period = new DateTimeRange(scheduleStart, scheduleEnd);
        // The new schedule is set in place of the receiver's previous one, so any further periods
        // it held are not kept.
        Schedule schedule = new Schedule(false, TimeZone.getDefault(), Collections.singletonList(period));
        schedule.setEnabled(scheduleSwitch.isChecked());

        callCapabilities.setSchedule(schedule);

        externalCallService.updateExternalCall(externalCall, externalCall.getName(), null,
                externalCall.getIdentityName(), null, null, null, callCapabilities);
    }

    /**
     * Fills the header, labels and circular identity avatar from the loaded receiver. It then
     * shows the receiver's avatar, fetching it once if none is cached, and renders the schedule
     * section. Returns early until both the views and a receiver exist.
     */
    private void updateView() {

        if (!viewsReady || externalCall == null) {
            return;
        }

        String name = externalCall.getName();
        String subtitle = externalCall.getIdentityName();

        titleLabel.setText(name);

        String address = externalCall.getDescription();

        addressLabel.setText(address);
        addressLabel.setVisibility(View.VISIBLE);
        nameLabel.setVisibility(View.VISIBLE);
        deleteView.setVisibility(View.VISIBLE);
        editView.setVisibility(View.VISIBLE);

        subtitleLabel.setText(subtitle);

        // The circular view always shows defaultAvatar, the identity avatar loaded in
        // onExternalCallUpdated.
        circularAvatar.setImages(this, null, new BitmapConfig(defaultAvatar, 0.5f, 0.5f, 0.5f));

        // When no avatar is cached, the schedule section is rendered only inside the fetch
        // callback, after the avatar result arrives. If the result is null, the placeholder color
        // is kept and the next updateView fetches again.
        if (avatar == null) {
            externalCallService.getAvatar(externalCall, (Bitmap bitmap) -> {
                avatar = bitmap;

                if (avatar != null) {
                    avatarImage.setImageBitmap(avatar);
                } else {

                    avatarImage.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
                }

                updateScheduleView();
            });
        } else {
            avatarImage.setImageBitmap(avatar);
            updateScheduleView();
        }
    }
}
