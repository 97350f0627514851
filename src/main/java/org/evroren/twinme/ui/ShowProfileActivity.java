/*
 * Shows one profile read-only, or, when the intent carries no profile id, a form for creating a
 * new profile with a name, a description and an avatar. onCreate builds every view in setupViews,
 * restores picker state and asks the IdentityService for the profile. The service answers through
 * the observer callbacks at the bottom, which store profile and profileAvatar and call
 * updateViews; that method switches between view mode (profile non-null) and edit mode. The fields
 * profile, profileAvatar, newAvatar, canSaveChanges and ignoreTextChanged are shared between the
 * text watchers, the save path and these callbacks. setupViews must run before updateViews, which
 * is why viewsCreated guards it.
 */
package org.evroren.twinme.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import views.ActionSheetView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.evroren.twinme.utils.RoundedView;

import app.resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.Profile;

import app.contacts.EventRegistry;
import app.contacts.IdentityService;
import app.contacts.Navigator;

import app.style.DesignConstants;

import utils.AvatarPicker;
import app.util.AppUtils;
import utils.InfoDialog;
import utils.MenuItem2;

import app.util2.ActivityHost;

/**
 * The activity is its own IdentityObserver, so every result of the IdentityService created in
 * onCreate lands in the callback methods near the end of this class.
 */
public class ShowProfileActivity extends TwinmeBaseActivity implements IdentityService.IdentityObserver {

    /**
     * Null in create mode and until getProfile answers; updateViews chooses view or edit mode from
     * this field alone.
     */
    private Profile profile;
    /**
     * Copied from profile on each updateViews call; the name watcher compares against it to decide
     * whether the name changed.
     */
    private String originalName;
    private String originalDescription;
    private IdentityService identityService;
    private AvatarPicker avatarPicker;
    /**
     * Stored avatar of the profile as delivered by getProfileImage or an observer callback; once
     * non-null, updateViews shows it without fetching again.
     */
    private Bitmap profileAvatar;
    /**
     * newAvatar, newAvatarPreview and avatarFile are set together by loadAvatarFromPicker; the
     * preview replaces profileAvatar on screen and the other two go to the service on save.
     */
    private Bitmap newAvatar;
    private Bitmap newAvatarPreview;
    private File avatarFile;
    private View modalView;
    /**
     * Offset between the modal's top and the finger's raw Y, recorded on ACTION_DOWN so the modal
     * keeps the same distance from the finger while moving.
     */
    private float viewY;
    private ProgressBar progressBar2;

    private ImageView avatarPlaceholderView;
    private ImageView avatarView;
    private TextView nameView;
    private EditText nameEditView;
    private EditText descriptionEditView;
    private TextView nameCharCountView;
    private TextView descriptionCharCountView;
    private View saveButtonView;
    private View addContactButtonView;
    private TextView descriptionView;
    private TextView descriptionHintView;
    private View editProfileView;
    private View descriptionBackgroundView;
    private View nameBackgroundView;
    private View inviteView;

    /**
     * Each TapListener is built with one of these values, and onSingleTapConfirmed switches on it
     * to pick the action for the view it is attached to.
     */
    private static final int TAPPABLE_DRAG = 0;
    private static final int TAPPABLE_SAVE_BUTTON = 1;
    private static final int TAPPABLE_NAME_EDIT = 2;
    private static final int TAPPABLE_DESCRIPTION_EDIT = 3;
    private static final int TAPPABLE_PICK_AVATAR = 4;
    private static final int TAPPABLE_EDIT = 5;
    private static final int TAPPABLE_INVITE = 6;

    /**
     * Set at the very end of setupViews; updateViews and the observer callbacks check it before
     * touching any view field.
     */
    private boolean viewsCreated = false;
    /**
     * Written to and read from the saved state bundle so the onboarding dialog in onReady is shown
     * at most once, even across recreation.
     */
    private boolean iOnboardingTextDisplay = false;
    /**
     * Raised by onProfileUpdated while it clears the edit fields, so enableSave ignores the text
     * changes that clearing causes.
     */
    private boolean ignoreTextChanged = false;
    /**
     * Mirrors the save button's look: true goes with full opacity, false with 0.5; enableSave acts
     * only while it is false.
     */
    private boolean canSaveChanges = false;
    /**
     * True when the intent had no parseable profile id; onReady uses it to decide whether to show
     * the onboarding text.
     */
    private boolean iNoProfile = false;

    //
    // Lifecycle
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Created before setupViews and updateViews because updateViews may call getProfileImage
        // on it.
        identityService = new IdentityService(this, getTwinmeContext(), this);
        setupViews();

        // avatarPicker is created inside setupViews, so restoring its state has to wait until
        // after that call.
        if (savedInstanceState != null && avatarPicker != null) {

            iOnboardingTextDisplay = savedInstanceState.getBoolean("showOnboarding");
            avatarPicker.onRestoreInstanceState(savedInstanceState);
            // Reloads the picker's selection so a picked avatar and its preview survive a
            // configuration change.
            loadAvatarFromPicker();
        }

        // Runs with profile still null, so the edit form is shown until getProfile's answer
        // reaches an observer callback.
        updateViews();

        // A missing or unparseable extra leaves profileId null, which puts the screen in create
        // mode.
        final UUID profileId = AppUtils.parseUuid(getIntent().getStringExtra("org.evroren.device.android.twinme.ProfileId"));
        if (profileId != null) {
            identityService.getProfile(profileId);
        } else {

            iNoProfile = true;
        }

        // The progress bar is hidden again in onCreateProfile, or through hideProgress.
        showProgress();
    }

    @Override
    public void onDestroy() {
        // Releases the service and the picker before the base class teardown runs.
        identityService.dispose();

        if (avatarPicker != null) {
            avatarPicker.dispose();
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Hides the soft keyboard when the activity pauses; the name field's window token serves
        // for every field in this window.
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEditView.getWindowToken(), 0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (avatarPicker != null) {
            avatarPicker.onSaveInstanceState(outState);
        }

        // Read back in onCreate together with the picker's own state.
        outState.putBoolean("showOnboarding", iOnboardingTextDisplay);
    }

    //
    // Private methods
    //

    private void setupViews() {
        // Fills the DesignConstants values that every sizing and colouring step below reads, so it
        // must come first.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(LayoutIds.show_profile_activity);

        setTitle(getString(StringIds.profile_view_activity_display_name));
        showToolBar(false);
        showBackButton(true);
        setStatusBarColor(DesignConstants.backgroundColor);

        applyWindowInsets(ViewIds.profile_view_root_view, -1, -1, DesignConstants.backgroundColor, true);

        // The picker is created here, so onCreate, onDestroy and onSaveInstanceState may find it
        // non-null after this method.
        avatarPicker = new AvatarPicker(this);
        avatarView = findViewById(ViewIds.profile_view_avatarview);
        avatarView.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
        // A single tap on the avatar goes through TAPPABLE_PICK_AVATAR to pickAvatarIfNoProfile,
        // so it only opens the picker in create mode.
        final GestureDetector tapGesture1 = new GestureDetector(this, new TapListener(TAPPABLE_PICK_AVATAR));
        //noinspection ClickableViewAccessibility
        avatarView.setOnTouchListener((v, event) -> tapGesture1.onTouchEvent(event));

        ViewGroup.LayoutParams avatarViewLayoutParams = avatarView.getLayoutParams();
        avatarViewLayoutParams.width = DesignConstants.avatarMaxWidth;
        avatarViewLayoutParams.height = DesignConstants.avatarMaxHeight;
        avatarPlaceholderView = findViewById(ViewIds.profile_view_avatarview_default);
        avatarPlaceholderView.setVisibility(View.VISIBLE);
        // The placeholder opens the picker directly, with no profile check.
        avatarPlaceholderView.setOnClickListener(v -> avatarPicker.showPicker());

        addContactButtonView = findViewById(ViewIds.profile_view_add_button_view);
        addContactButtonView.setOnClickListener(v -> showInviteMenu());

        ViewGroup.MarginLayoutParams addContactButtonLayoutParams = (ViewGroup.MarginLayoutParams) addContactButtonView.getLayoutParams();
        // Margins throughout are design values scaled by heightRatio and truncated to int; with
        // heightRatio 1.5, 85 becomes 127.5 and then 127 px.
        addContactButtonLayoutParams.topMargin = (int) (DesignConstants.heightRatio * 85f);

        RoundedView editProfileButton = findViewById(ViewIds.profile_view_edit_button);
        // Alpha 76 of 255 gives roughly 30 percent black.
        editProfileButton.setColor(Color.argb(76, 0, 0, 0));

        modalView = findViewById(ViewIds.profile_view_modal_view);
        // The modal starts at modalMaxY, the upper limit that handleAvatarDrag's move bounds
        // allow.
        modalView.setY(DesignConstants.modalMaxY);
        setupView(modalView);

        View modalScrollIndicatorView = findViewById(ViewIds.profile_view_scroll_indicator_view);
        ViewGroup.LayoutParams scrollIndicatorLayoutParams = modalScrollIndicatorView.getLayoutParams();
        scrollIndicatorLayoutParams.height = DesignConstants.scrollIndicatorHeight;
        GradientDrawable paintScroll = new GradientDrawable();
        // mutate keeps colour and radius changes on this drawable from reaching other users of a
        // shared drawable state.
        paintScroll.mutate();
        paintScroll.setColor(Color.rgb(244, 244, 244));
        paintScroll.setShape(GradientDrawable.RECTANGLE);
        modalScrollIndicatorView.setBackground(paintScroll);
        // Radius is half the indicator height scaled by screen density; a height of 6 at density 3
        // gives 9.
        paintScroll.setCornerRadius(DesignConstants.scrollIndicatorHeight / 2.0f * Resources.getSystem().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams scrollIndicatorLayout = (ViewGroup.MarginLayoutParams) modalScrollIndicatorView.getLayoutParams();
        scrollIndicatorLayout.topMargin = DesignConstants.scrollIndicatorTopMargin;
        View scrollButtonView = findViewById(ViewIds.profile_view_scroll_button);
        final GestureDetector tapGesture0 = new GestureDetector(this, new TapListener(TAPPABLE_DRAG));
        //noinspection ClickableViewAccessibility
        scrollButtonView.setOnTouchListener((v, event) -> {

            tapGesture0.onTouchEvent(event);
            handleAvatarDrag(event);
            return true;
        });

        ViewGroup.LayoutParams profileViewScrollButtonLayoutParams = scrollButtonView.getLayoutParams();
        profileViewScrollButtonLayoutParams.height = DesignConstants.scrollButtonHeight;
        final ViewGroup.MarginLayoutParams scrollButtonLayout = (ViewGroup.MarginLayoutParams) scrollButtonView.getLayoutParams();
        scrollButtonLayout.leftMargin = DesignConstants.scrollButtonLeftMargin;
        scrollButtonLayout.topMargin = DesignConstants.scrollButtonTopMargin;

        RoundedView scrollButtonMarkView = findViewById(ViewIds.profile_view_scroll_mark);
        scrollButtonMarkView.setColor(DesignConstants.scrollMarkColor);

        //noinspection ClickableViewAccessibility
        modalView.setOnTouchListener((v, event) -> handleAvatarDrag(event));

        nameView = findViewById(ViewIds.profile_view_name_view);
        DesignConstants.setFont(nameView, DesignConstants.titleFont);
        nameView.setTextColor(DesignConstants.fontColor);
        ViewGroup.MarginLayoutParams nameViewLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(ViewIds.profile_view_name_content_view).getLayoutParams();
        nameViewLayoutParams.topMargin = DesignConstants.nameTopMargin;

        nameBackgroundView = findViewById(ViewIds.profile_view_name_textView_background);
        // 11 density-independent pixels in pixels; at density 2 the corner radius is 22 px.
        float radius = Resources.getSystem().getDisplayMetrics().density * 11f;
        // RoundRectShape takes eight values, an x and y radius for each of the four corners; this
        // array is reused for the other rounded backgrounds below.
        float[] outerRadius = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable nameBackgroundDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        nameBackgroundDrawable.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        nameBackgroundView.setBackground(nameBackgroundDrawable);

        final ViewGroup.LayoutParams nameBackgroundViewLayoutParam = nameBackgroundView.getLayoutParams();
        nameBackgroundViewLayoutParam.width = DesignConstants.BUTTON_WIDTH;
        nameBackgroundViewLayoutParam.height = DesignConstants.buttonHeight;
        ViewGroup.MarginLayoutParams nameBackgroundLayoutParam = (ViewGroup.MarginLayoutParams) nameBackgroundView.getLayoutParams();
        nameBackgroundLayoutParam.topMargin = (int) (DesignConstants.heightRatio * 40f);

        nameEditView = findViewById(ViewIds.profile_edit_name_textView);
        DesignConstants.setEditTextFont(nameEditView, DesignConstants.regularFont);
        nameEditView.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        nameEditView.setHintTextColor(DesignConstants.placeholderColor);
        // The 32 limit here and in the counter text must match, or the counter could show more
        // than its maximum.
        nameEditView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Updates the counter after every edit, for example "5/32" after five characters.
                nameCharCountView.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), 32));

                // Save is enabled for a non-empty name that differs from the loaded one; otherwise
                // it is disabled only when no newly picked avatar is pending, so an avatar alone
                // keeps save available.
                if (!s.toString().isEmpty() && (!s.toString().equals(originalName))) {

                    enableSave();
                } else if (newAvatar == null) {

                    canSaveChanges = false;
                    saveButtonView.setAlpha(0.5f);
                }
            }
        });

        final GestureDetector tapGesture2 = new GestureDetector(this, new TapListener(TAPPABLE_NAME_EDIT));
        // Unlike the other handlers, this one returns the detector's result, so the field itself
        // can also handle the event when the detector does not consume it.
        nameEditView.setOnTouchListener((v, event) -> {

            boolean res = tapGesture2.onTouchEvent(event);
            handleAvatarDrag(event);
            return res;
        });

        nameCharCountView = findViewById(ViewIds.profile_view_name_character_count);
        DesignConstants.setFont(nameCharCountView, DesignConstants.SMALL_FONT);
        nameCharCountView.setTextColor(DesignConstants.fontColor);
        nameCharCountView.setText("0/32");
        ViewGroup.MarginLayoutParams nameCharCountLayoutParams = (ViewGroup.MarginLayoutParams) nameCharCountView.getLayoutParams();
        nameCharCountLayoutParams.topMargin = (int) (DesignConstants.heightRatio * 2f);

        descriptionBackgroundView = findViewById(ViewIds.profile_view_description_textView_background);
        ShapeDrawable descriptionBackgroundDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        descriptionBackgroundDrawable.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        descriptionBackgroundView.setBackground(descriptionBackgroundDrawable);

        final ViewGroup.LayoutParams descriptionBackgroundViewLayoutParam = descriptionBackgroundView.getLayoutParams();
        descriptionBackgroundViewLayoutParam.width = DesignConstants.BUTTON_WIDTH;
        descriptionBackgroundViewLayoutParam.height = DesignConstants.descriptionEditHeight;
        ViewGroup.MarginLayoutParams descriptionBackgroundLayoutParam = (ViewGroup.MarginLayoutParams) descriptionBackgroundView.getLayoutParams();
        descriptionBackgroundLayoutParam.topMargin = (int) (DesignConstants.heightRatio * 44f);

        descriptionEditView = findViewById(ViewIds.profile_edit_description_textView);
        DesignConstants.setEditTextFont(descriptionEditView, DesignConstants.regularFont);
        descriptionEditView.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        descriptionEditView.setHintTextColor(DesignConstants.placeholderColor);
        // Same rule as the name: 128 matches the counter denominator.
        descriptionEditView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        descriptionEditView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                descriptionCharCountView.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), 128));
                // Any edit enables save, including one that returns the text to its original
                // value.
                enableSave();
            }
        });

        final GestureDetector tapGesture3 = new GestureDetector(this, new TapListener(TAPPABLE_DESCRIPTION_EDIT));
        // Taps focus the description and open the keyboard through showDescriptionKeyboard; all
        // events also drive the modal drag.
        descriptionEditView.setOnTouchListener((v, event) -> {

            tapGesture3.onTouchEvent(event);
            handleAvatarDrag(event);
            return true;
        });

        descriptionCharCountView = findViewById(ViewIds.profile_view_description_character_count);
        DesignConstants.setFont(descriptionCharCountView, DesignConstants.SMALL_FONT);
        descriptionCharCountView.setTextColor(DesignConstants.fontColor);
        descriptionCharCountView.setText("0/128");
        ViewGroup.MarginLayoutParams descriptionCharCountViewLayoutParams = (ViewGroup.MarginLayoutParams) descriptionCharCountView.getLayoutParams();
        descriptionCharCountViewLayoutParams.topMargin = (int) (DesignConstants.heightRatio * 2f);

        saveButtonView = findViewById(ViewIds.profile_view_save_button);
        saveButtonView.setOnClickListener(v -> saveProfile());
        // Starts dimmed; enableSave raises it to full opacity once there is something to save.
        saveButtonView.setAlpha(0.5f);
        final GestureDetector tapGesture1b = new GestureDetector(this, new TapListener(TAPPABLE_SAVE_BUTTON));
        // Taps reach saveProfile through TAPPABLE_SAVE_BUTTON, and returning true keeps the whole
        // gesture in this handler.
        saveButtonView.setOnTouchListener((v, event) -> {

            tapGesture1b.onTouchEvent(event);
            handleAvatarDrag(event);
            return true;
        });

        final ViewGroup.LayoutParams saveButtonLayoutParams = saveButtonView.getLayoutParams();
        saveButtonLayoutParams.width = DesignConstants.BUTTON_WIDTH;
        saveButtonLayoutParams.height = DesignConstants.buttonHeight;
        ShapeDrawable saveButtonDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        saveButtonDrawable.getPaint().setColor(DesignConstants.getMainColor());
        saveButtonView.setBackground(saveButtonDrawable);
        ViewGroup.MarginLayoutParams saveButtonLayoutParam = (ViewGroup.MarginLayoutParams) saveButtonView.getLayoutParams();
        saveButtonLayoutParam.topMargin = (int) (DesignConstants.heightRatio * 52f);

        TextView saveButtonTextView = findViewById(ViewIds.profile_view_save_button_view);
        DesignConstants.setFont(saveButtonTextView, DesignConstants.buttonFont);
        saveButtonTextView.setTextColor(Color.WHITE);

        editProfileView = findViewById(ViewIds.profile_view_edit_button_view);
        final GestureDetector tapGestureEdit = new GestureDetector(this, new TapListener(TAPPABLE_EDIT));
        editProfileView.setOnTouchListener((v, event) -> {

            tapGestureEdit.onTouchEvent(event);
            handleAvatarDrag(event);
            return true;
        });

        final ViewGroup.LayoutParams editProfileViewLayoutParams = editProfileView.getLayoutParams();
        editProfileViewLayoutParams.height = DesignConstants.editButtonHeight;
        ImageView editProfileImageView = findViewById(ViewIds.profile_view_edit_button_view_image);
        final int color = DesignConstants.getMainColor();
        // Tints the edit icon with the main colour also used for the save and invite backgrounds.
        editProfileImageView.setColorFilter(color);

        inviteView = findViewById(ViewIds.profile_view_invite_button_view);
        final GestureDetector tapGestureInvite = new GestureDetector(this, new TapListener(TAPPABLE_INVITE));
        inviteView.setOnTouchListener((v, event) -> {

            tapGestureInvite.onTouchEvent(event);
            handleAvatarDrag(event);
            return true;
        });
        ViewGroup.MarginLayoutParams inviteViewLayoutParams = (ViewGroup.MarginLayoutParams) inviteView.getLayoutParams();
        inviteViewLayoutParams.topMargin = (int) (DesignConstants.heightRatio * 66f);
        ShapeDrawable inviteBackgroundDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        inviteBackgroundDrawable.getPaint().setColor(DesignConstants.getMainColor());
        inviteView.setBackground(inviteBackgroundDrawable);

        ImageView inviteImageView = findViewById(ViewIds.profile_view_invite_button_view_image);
        ViewGroup.MarginLayoutParams inviteImageViewLayoutParams = (ViewGroup.MarginLayoutParams) inviteImageView.getLayoutParams();
        inviteImageViewLayoutParams.leftMargin = DesignConstants.inviteMargin;
        // Chained assignment gives the top and bottom margins the same value.
        inviteImageViewLayoutParams.bottomMargin = inviteImageViewLayoutParams.topMargin = DesignConstants.inviteImageMargin;
        //noinspection SuspiciousNameCombination
        inviteImageViewLayoutParams.setMarginStart(DesignConstants.inviteMargin);
        ViewGroup.LayoutParams inviteImageViewLayoutParam = inviteImageView.getLayoutParams();
        // Square icon: width and height share inviteImageSize.
        inviteImageViewLayoutParam.width = inviteImageViewLayoutParam.height = DesignConstants.inviteImageSize;

        TextView inviteTextView = findViewById(ViewIds.profile_view_invite_button_view_text);
        DesignConstants.setFont(inviteTextView, DesignConstants.regularFont);
        inviteTextView.setTextColor(Color.WHITE);
        ViewGroup.MarginLayoutParams inviteTextViewLayoutParams = (ViewGroup.MarginLayoutParams) inviteTextView.getLayoutParams();
        inviteTextViewLayoutParams.leftMargin = DesignConstants.inviteMargin;
        inviteTextViewLayoutParams.rightMargin = DesignConstants.inviteMargin;
        //noinspection SuspiciousNameCombination
        inviteTextViewLayoutParams.setMarginStart(DesignConstants.inviteMargin);
        //noinspection SuspiciousNameCombination
        inviteTextViewLayoutParams.setMarginEnd(DesignConstants.inviteMargin);

        descriptionView = findViewById(ViewIds.profile_view_description_view);
        DesignConstants.setFont(descriptionView, DesignConstants.descriptionFont);
        descriptionView.setTextColor(DesignConstants.descriptionColor);

        descriptionHintView = findViewById(ViewIds.profile_view_description_hint_view);
        DesignConstants.setFont(descriptionHintView, DesignConstants.SMALL_FONT);
        descriptionHintView.setTextColor(DesignConstants.fontColor);
        ViewGroup.MarginLayoutParams descriptionHintViewLayoutParams = (ViewGroup.MarginLayoutParams) descriptionHintView.getLayoutParams();
        descriptionHintViewLayoutParams.topMargin = (int) (DesignConstants.heightRatio * 60f);

        // Assigned last among the views, so showProgress and hideProgress check it for null before
        // use.
        progressBar2 = findViewById(ViewIds.profile_view_progress_indicator_view);

        // From here on updateViews and the observer callbacks may touch the view fields.
        viewsCreated = true;
    }

    /**
     * Routes a confirmed single tap to the action chosen by mTappable; one listener is made per
     * tappable view.
     */
    class TapListener extends GestureDetector.SimpleOnGestureListener {

        private final int mTappable;

        public TapListener(int tappable) {

            mTappable = tappable;
        }

        @Override
        public void onLongPress(MotionEvent event) {

        }

        /**
         * GestureDetector reports this only after the double-tap timeout passes with no second
         * tap, so actions fire slightly after the finger lifts.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {

            switch (mTappable) {
                case TAPPABLE_DRAG:
                    closeScreen();
                    break;

                case TAPPABLE_SAVE_BUTTON:
                    saveProfile();
                    break;

                case TAPPABLE_PICK_AVATAR:
                    pickAvatarIfNoProfile();
                    break;

                case TAPPABLE_NAME_EDIT:
                    showNameKeyboard();
                    break;

                case TAPPABLE_DESCRIPTION_EDIT:
                    showDescriptionKeyboard();
                    break;

                case TAPPABLE_EDIT:
                    openEditProfile();
                    break;

                case TAPPABLE_INVITE:
                    openAddContact();
                    break;

                default:
                    break;
            }

            return true;
        }

        @Override
        public boolean onDown(MotionEvent event) {

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent event) {

            return false;
        }
    }

    private void showInviteMenu() {

        // Both menu actions need the profile id, so nothing opens without a loaded profile.
        if (profile == null) {
            return;
        }

        final ViewGroup container = findViewById(ViewIds.profile_view_root_view);

        final ActionSheetView actionSheetView = new ActionSheetView(this, null);
        // Each action dismisses the sheet and then starts AddContactActivity for this profile, one
        // in scan mode and one in invite mode.
        actionSheetView.setObserver(new ActionSheetView.ActionSheetObserver() {
            @Override
            public void onFirstAction() {

                actionSheetView.dismiss();

                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId());
                intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.SCAN);
                intent.setClass(getBaseContext(), AddContactActivity.class);
                startActivity(intent);
            }

            @Override
            public void onClose() {

                // Removing the sheet here pairs with addView below; the navigation bar colour set
                // at the end of this method is restored as well.
                container.removeView(actionSheetView);
                restoreNavigationBarColor();
            }

            @Override
            public void onSecondAction() {

                actionSheetView.dismiss();

                Intent intent = new Intent();
                intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId());
                intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.INVITE);
                intent.setClass(getBaseContext(), AddContactActivity.class);
                startActivity(intent);
            }
        });
        container.addView(actionSheetView);

        // Two entries, a scan entry and a share entry, each with its own icon.
        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(getString(StringIds.add_contact_activity_scan), DrawableIds.no_avatar));
        menuItems.add(new MenuItem2(getString(StringIds.add_contact_activity_share), DrawableIds.logo_orange));

        actionSheetView.setItems(menuItems, this);
        actionSheetView.openMenu(false);
        // The navigation bar takes the overlay colour while the sheet is open; onClose restores
        // it.
        getWindow().setNavigationBarColor(DesignConstants.overlayColor);
    }

    private void pickAvatarIfNoProfile() {

        // The avatar tap only picks an image in create mode; an existing profile's avatar is
        // changed elsewhere.
        if (profile != null) {

            return;
        }

        avatarPicker.showPicker();
    }

    private void saveProfile() {

        // A blank name or no picked avatar stops the save and shows an informational dialog
        // instead; both fields are required.
        if (nameEditView.getText().toString().trim().isEmpty() || newAvatar == null) {

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.new_space_meditation);
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.setOnCancelListener(dialog -> {
            });
            infoDialog.setup(Html.fromHtml(getString(StringIds.profile_view_activity_entry_fields_are_mandatory)), bitmap, getString(StringIds.application_ok), infoDialog::dismiss);
            infoDialog.show();

            return;
        }

        // Dims the button once the inputs pass the checks.
        saveButtonView.setAlpha(0.5f);

        String name = nameEditView.getText().toString().trim();

        if (name.isEmpty() && originalName != null) {
            name = originalName;
        }

        // Trimmed so leading or trailing spaces alone do not count as a change against
        // originalDescription.
        final String description = descriptionEditView.getText().toString().trim();
        if (!name.equals(originalName) || !description.equals(originalDescription) || newAvatar != null) {

            Bitmap avatar = profileAvatar;

            if (newAvatar != null) {

                avatar = newAvatar;
            }

            // An existing profile is updated here. With no profile (create mode) it is made.
            if (profile != null) {

                // The service's reply arrives through the observer callbacks below, which switch
                // the screen to view mode.
                identityService.updateProfile(profile, name, description, avatar, avatarFile);
            } else {

                identityService.createProfile(name, description, avatar, avatarFile);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {

        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        if (avatarPicker != null) {
            // The picker processes the returned image first; only a successful result is then read
            // back through loadAvatarFromPicker.
            avatarPicker.onActivityResult(requestCode, resultCode, imageReturnedIntent);

            if (resultCode == RESULT_OK) {
                loadAvatarFromPicker();
            }
        }
    }

    private void loadAvatarFromPicker() {

        // The picker hands over the file path, the full image and a preview through a callback;
        // all three are stored before updateViews shows the preview.
        avatarPicker.getSelectedImage((path, avatar, avatarPreview) -> {
            newAvatar = avatar;
            newAvatarPreview = avatarPreview;
            avatarFile = new File(path);

            // Set directly rather than through enableSave, so the ignoreTextChanged guard does not
            // apply to a picked avatar.
            canSaveChanges = true;
            avatarPlaceholderView.setVisibility(View.GONE);

            updateViews();
        });
    }

    private void enableSave() {

        // Flips the state only once: when saving is already enabled, or while fields are being
        // cleared programmatically, nothing changes.
        if (!ignoreTextChanged && !canSaveChanges) {

            canSaveChanges = true;
            saveButtonView.setAlpha(1.0f);
        }
    }

    //
    // Private methods
    //

    private void updateViews() {

        // Observer callbacks can arrive before setupViews finishes; this guard keeps them away
        // from unassigned view fields.
        if (!viewsCreated) {
            return;
        }

        // View mode hides every editing control and shows the read-only name, description and
        // invite buttons; edit mode is the exact opposite set.
        if (profile != null) {

            // The originals are refreshed on every call, so the name watcher always compares
            // against the latest loaded values.
            originalName = profile.getName();
            originalDescription = profile.getDescription();
            nameView.setText(originalName);
            descriptionView.setText(originalDescription);

            nameBackgroundView.setVisibility(View.GONE);
            descriptionBackgroundView.setVisibility(View.GONE);
            nameEditView.setVisibility(View.GONE);
            descriptionEditView.setVisibility(View.GONE);
            nameCharCountView.setVisibility(View.GONE);
            descriptionCharCountView.setVisibility(View.GONE);
            saveButtonView.setVisibility(View.GONE);

            addContactButtonView.setVisibility(View.VISIBLE);

            descriptionView.setVisibility(View.VISIBLE);
            descriptionHintView.setVisibility(View.VISIBLE);
            inviteView.setVisibility(View.VISIBLE);
            editProfileView.setVisibility(View.VISIBLE);
        } else {
            // In create mode originalName stays null, so the hint is set; it is skipped only when
            // originalName is an empty string.
            if (originalName == null || !originalName.isEmpty()) {
                nameEditView.setHint(getResources().getString(StringIds.application_identity_name));
            }

            nameBackgroundView.setVisibility(View.VISIBLE);
            descriptionBackgroundView.setVisibility(View.VISIBLE);
            nameEditView.setVisibility(View.VISIBLE);
            descriptionEditView.setVisibility(View.VISIBLE);
            nameCharCountView.setVisibility(View.VISIBLE);
            descriptionCharCountView.setVisibility(View.VISIBLE);
            saveButtonView.setVisibility(View.VISIBLE);

            addContactButtonView.setVisibility(View.GONE);

            descriptionView.setVisibility(View.GONE);
            descriptionHintView.setVisibility(View.GONE);
            inviteView.setVisibility(View.GONE);
            editProfileView.setVisibility(View.GONE);

            // Showing the form enables saving at once unless a programmatic clear is in progress.
            enableSave();
        }

        // With a cached stored avatar, a picked preview still takes priority; returning here skips
        // the service fetch.
        if (profileAvatar != null) {

            avatarView.setImageBitmap(newAvatarPreview != null ? newAvatarPreview : profileAvatar);
            avatarView.setBackgroundColor(Color.TRANSPARENT);
            avatarPlaceholderView.setVisibility(View.GONE);
            return;
        }

        // Otherwise the image is fetched asynchronously; profile is passed even when null in
        // create mode.
        identityService.getProfileImage(profile, avatar -> {
            profileAvatar = avatar;
            // Neither a stored avatar nor a preview: the placeholder colour and icon are shown
            // again.
            if (profileAvatar == null && newAvatarPreview == null) {

                avatarView.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
                avatarPlaceholderView.setVisibility(View.VISIBLE);

            } else {

                avatarView.setImageBitmap(newAvatarPreview != null ? newAvatarPreview : profileAvatar);
                avatarView.setBackgroundColor(Color.TRANSPARENT);
                avatarPlaceholderView.setVisibility(View.GONE);
                if (newAvatarPreview != null) {
                    // A preview arriving with the fetched image counts as a change, so save is
                    // enabled.
                    enableSave();
                }
            }
        });
    }

    // Drags the modal view and resizes the avatar to follow it.
    protected boolean handleAvatarDrag(MotionEvent event) {

        // ACTION_DOWN records the finger offset; ACTION_MOVE moves the modal and shrinks or grows
        // the avatar by the same vertical distance. Example: modal at 800 and finger down at raw
        // 900 gives viewY -100; moving to raw 850 gives y 750 and deltaY 50, so the modal goes to
        // 750 and the avatar loses 50 px of width and height.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                viewY = modalView.getY() - event.getRawY();
                break;
            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                float y = event.getRawY() + viewY;
                float deltaY = modalView.getY() - y;

                // Both bounds are strict; a move outside them leaves the modal where it is, but
                // the avatar is still resized below.
                if (y > DesignConstants.modalMinY && y < DesignConstants.modalMaxY) {
                    modalView.animate().y(event.getRawY() + viewY).setDuration(0).start();
                }

                // deltaY is positive when dragging up, so moving the modal up shrinks the avatar
                // and moving it down enlarges it.
                float width = avatarView.getWidth() - deltaY;
                float height = avatarView.getHeight() - deltaY;

                // Width is clamped to the range from AVATAR_MIN_WIDTH to avatarMaxWidth, height to
                // the AVATAR_HEIGHT_RANGE band below avatarMaxHeight.
                if (width < DesignConstants.AVATAR_MIN_WIDTH) {
                    width = DesignConstants.AVATAR_MIN_WIDTH;
                } else if (width > DesignConstants.avatarMaxWidth) {
                    width = DesignConstants.avatarMaxWidth;
                }

                if (height < DesignConstants.avatarMaxHeight - DesignConstants.AVATAR_HEIGHT_RANGE) {
                    height = DesignConstants.avatarMaxHeight - DesignConstants.AVATAR_HEIGHT_RANGE;
                } else if (height > DesignConstants.avatarMaxHeight) {
                    height = DesignConstants.avatarMaxHeight;
                }

                final ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
                layoutParams.width = (int) width;
                layoutParams.height = (int) height;
                avatarView.requestLayout();
                break;
            default:
                // Other actions, such as ACTION_CANCEL, report false; the modal's own touch
                // listener returns this value.
                return false;
        }
        return true;
    }

    /**
     * Jumps the modal to modalKeyboardY without the drag bounds check and resizes the avatar by
     * the distance moved, using the same clamps as handleAvatarDrag.
     */
    protected void resetAvatarLayout() {

        final float y = DesignConstants.modalKeyboardY;
        final float deltaY = modalView.getY() - y;

        modalView.animate().y(y).setDuration(0).start();

        float width = avatarView.getWidth() - deltaY;
        float height = avatarView.getHeight() - deltaY;

        if (width < DesignConstants.AVATAR_MIN_WIDTH) {
            width = DesignConstants.AVATAR_MIN_WIDTH;
        } else if (width > DesignConstants.avatarMaxWidth) {
            width = DesignConstants.avatarMaxWidth;
        }

        if (height < DesignConstants.avatarMaxHeight - DesignConstants.AVATAR_HEIGHT_RANGE) {
            height = DesignConstants.avatarMaxHeight - DesignConstants.AVATAR_HEIGHT_RANGE;
        } else if (height > DesignConstants.avatarMaxHeight) {
            height = DesignConstants.avatarMaxHeight;
        }

        final ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        avatarView.requestLayout();
    }

    protected void showNameKeyboard() {

        // The cursor goes to the end only when the field gains focus, so taps on an already
        // focused field leave the cursor alone.
        boolean selectAll = !nameEditView.hasFocus();
        nameEditView.requestFocus();
        if (selectAll) {

            nameEditView.setSelection(nameEditView.getText().length());
        }
        InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {

            keyboard.showSoftInput(nameEditView, InputMethodManager.SHOW_IMPLICIT);
            // The layout is moved for the keyboard only when the input method service was
            // available.
            resetAvatarLayout();
        }
    }

    protected void showDescriptionKeyboard() {
        final boolean selectAll = !descriptionEditView.hasFocus();
        descriptionEditView.requestFocus();
        if (selectAll) {

            // Same cursor rule as the name field.
            descriptionEditView.setSelection(descriptionEditView.getText().length());
        }
        final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (keyboard != null) {

            keyboard.showSoftInput(descriptionEditView, InputMethodManager.SHOW_IMPLICIT);
            resetAvatarLayout();
        }
    }

    protected void openEditProfile() {

        if (profile != null) {

            // Passes the profile UUID under the same extra key onCreate reads.
            startActivityWithId(EditProfileActivity.class, "org.evroren.device.android.twinme.ProfileId", profile.getId());
        }
    }

    protected void openAddContact() {

        if (profile != null) {

            Intent intent = new Intent(this, AddContactActivity.class);
            // Sends the id as a string, the form onCreate's parseUuid expects when it reads this
            // extra.
            intent.putExtra("org.evroren.device.android.twinme.ProfileId", profile.getId().toString());

            intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.INVITE_ONLY);
            startActivity(intent);
        }
    }

    //
    // IdentityService.IdentityObserver methods
    //

    @Override
    public void onProfileUpdated(Profile updatedProfile, Bitmap avatar) {

        // Stores the saved profile and avatar; updateViews below then switches to view mode
        // because profile is now non-null.
        profile = updatedProfile;
        profileAvatar = avatar;
        if (viewsCreated) {

            // The flag makes enableSave ignore these clears; the name watcher still sees empty
            // text and dims save when no new avatar is pending.
            ignoreTextChanged = true;
            nameEditView.setText("");
            descriptionEditView.setText("");
            ignoreTextChanged = false;
        }

        restoreNavigationBarColor();
        updateViews();
    }

    @Override
    public void onContactInfo(ContactInfo contactObject) {

        // Unlike onProfileUpdated, the fields are cleared without ignoreTextChanged, so the
        // description watcher's enableSave runs during the clear.
        profile = contactObject.getProfile();
        if (viewsCreated) {
            nameEditView.setText("");
            descriptionEditView.setText("");
        }

        // The profile's image is fetched before updateViews, so the avatar is in place when the
        // mode switches.
        identityService.getProfileImage(profile, avatar -> {
            profileAvatar = avatar;
            updateViews();
        });
    }

    /**
     * The group and space callbacks of the observer do nothing on this screen.
     */
    public void onCreateGroup2(Group2 groupObject) {
    }

    public void onDeleteGroup2(Group2 groupObject) {

    }

    @Override
    public void onGroupCreated(Group group, Bitmap avatar) {
    }

    @Override
    public void onRegistrationRequired() {

        EventRegistry.handleRegistrationRequired(this);
    }

    public void onUpdateContacts() {
    }

    @Override
    public void onContactInfoUpdated(ContactInfo contactObject, Bitmap avatar) {
    }

    @Override
    public void onAvatarLoaded(Bitmap avatar) {

        // Caching the avatar lets updateViews display it without another fetch.
        profileAvatar = avatar;
        updateViews();
    }

    @Override
    public void onGroupUpdated(Group group, Bitmap avatar) {
    }

    public void onUpdateSpaces() {
    }

    @Override
    public void onSpaceCreated(ContactInfo space) {
    }

    @Override
    public void onSpaceUpdated(ContactInfo space) {
    }

    @Override
    public void onCreateProfile(Profile profile) {

        this.profile = profile;
        if (viewsCreated) {
            nameEditView.setText("");
            descriptionEditView.setText("");
            // The progress bar shown by onCreate is hidden once the new profile exists.
            progressBar2.setVisibility(View.GONE);
        }

        // The activity finishes only after the new profile's image has arrived and the views have
        // been refreshed.
        identityService.getProfileImage(this.profile, avatar -> {

            profileAvatar = avatar;
            updateViews();
            finish();
        });
    }

    public void onUpdateProfile(Profile profile) {

        // Ignores updates for other profiles or when none is shown; the incoming profile must not
        // be null because its id is read.
        if (this.profile != null && profile.getId().equals(this.profile.getId())) {

            this.profile = profile;
            if (viewsCreated) {
                nameEditView.setText("");
                descriptionEditView.setText("");
            }
            updateViews();
        }
    }

    @Override
    public void showProgress() {

        // Null-guarded because progressBar2 is assigned only at the end of setupViews.
        if (progressBar2 != null && progressBar2.getVisibility() != View.VISIBLE) {
            progressBar2.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {

        if (progressBar2 != null && progressBar2.getVisibility() == View.VISIBLE) {
            progressBar2.setVisibility(View.GONE);
        }
    }

    @Override
    public void onError() {

        EventRegistry.onError(this);
    }

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] items) {

        // When the picker reports that its permissions were not granted, an alert with the avatar
        // settings title and an OK action is shown.
        if (!avatarPicker.checkPermissions(items)) {
            showAlert(getString(StringIds.settings_activity_avatar), 0, new ActivityHost.ResourceAction(StringIds.application_ok) {
            });
        }
    }

    public void onConnected() {

    }

    public void onReady() {
        // Shows the onboarding dialog in create mode, once; the flag is set before the dialog and
        // saved across recreation.
        if (iNoProfile && !iOnboardingTextDisplay) {

            iOnboardingTextDisplay = true;

            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), DrawableIds.new_space_meditation);
            InfoDialog infoDialog = new InfoDialog(this);
            infoDialog.setOnCancelListener(dialog -> {
            });
            infoDialog.setup(Html.fromHtml(getString(StringIds.profile_view_activity_onboarding_text)), bitmap, getString(StringIds.application_ok), infoDialog::dismiss);
            infoDialog.show();
        }
    }
}
