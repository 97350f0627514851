/*
 * Shows a bottom sheet for editing a profile's name, description, avatar and visibility. onCreate
 * reads a profile id from the intent, builds the views in initViews, and asks IdentityService for
 * the profile; the observer callbacks store the profile and avatar, and refreshView copies them
 * into any empty fields. Text watchers and image picks run updateSaveButton, which dims or
 * brightens the footer. A footer tap either finishes or opens the propagation screen, whose result
 * sets the visibility and calls saveProfile. saveProfile sends an update only when the name,
 * description or avatar differ from the stored values. The initialized flag keeps refreshView and
 * the theme methods from touching views before initViews has assigned them.
 */
package org.evroren.twinme.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.evroren.twinme.ui.profiles.AvatarPickerView;
import org.evroren.twinme.ui.profiles.PropagatingProfileActivity;
import org.evroren.twinme.ui.settingsActivity.ProfileUpdateDialog;
import org.evroren.twinme.utils.RoundedView;

import app.model.ContactInfo;
import app.model.Group;
import app.model.PeerInfo;
import app.model.Profile;

import app.contacts.EventRegistry;
import app.contacts.IdentityService;
import app.contacts.Navigator;

import utils.AvatarPicker;
import utils.MenuItem2;

import app.resources2.Drawables;
import app.resources2.Ids;
import app.resources2.Layouts;
import app.resources2.Strings;

import app.style.DesignConstants;

import app.util2.ActivityHost;

public class EditProfileActivity extends DraggableSheetActivity implements IdentityService.IdentityObserver {

    /**
     * Request code for the propagation screen; onActivityResult matches it to keep that result
     * apart from the avatar picker's results, which go to the picker.
     */
    private static final int PROPAGATING_PROFILE_REQUEST = 1;

    //
    // Private Fields
    //

    private View updateButton;
    private TextView titleView;
    private TextView privacyView;
    private TextView buttonLabel;
    /**
     * Stored name, cut to 32 characters, used as the baseline for change checks and as the
     * fallback when the name field is blank.
     */
    private String profileName;
    /**
     * Stored description, or "" when the profile has none, so that it compares equal to an empty
     * trimmed field.
     */
    private String profileDescription;
    /**
     * Avatar last delivered by the service; saveProfile sends it when no new image has been
     * picked.
     */
    private Bitmap avatarBitmap;
    /**
     * Resized copy of the picked image, shown in the avatar view in place of the stored avatar.
     */
    private Bitmap pendingAvatar;
    /**
     * Original picked image; while it is non-null the avatar counts as changed, and saveProfile
     * sends it.
     */
    private Bitmap newAvatar;
    /**
     * Set while refreshView fills the fields from code, so the text watchers' calls to
     * updateSaveButton return at once.
     */
    private boolean updatingText = false;
    private boolean canSave = false;
    /**
     * Cleared once saveProfile hands an update to the service; after that onPrimaryAction finishes
     * instead of opening the propagation screen again.
     */
    private boolean notSaved = true;
    /**
     * Set at the end of initViews; refreshView, onThemeChanged and applyTheme return early until
     * then because the view fields are still null.
     */
    private boolean initialized = false;
    private Profile profile;
    private IdentityService profileService;
    /**
     * File of the picked image, sent to updateProfile alongside the avatar bitmap.
     */
    private File avatarFile;
    private AvatarPicker avatarPicker;

    //
    // Private methods
    //

    private void onUpdateClick() {

        // The keyboard is hidden before the overlay opens so it does not cover the dialog.
        hideKeyboard();

        showProfileUpdateDialog();
    }

    /**
     * Adds an AvatarPickerView overlay to the root view and darkens the navigation bar to match
     * it. The picked image comes back later through onActivityResult and onImagePicked.
     */
    private void showAvatarMenu() {

        hideKeyboard();

        final ViewGroup rootView = findViewById(Ids.edit_profile_activity_root_view);
        final AvatarPickerView avatarPickerView = new AvatarPickerView(EditProfileActivity.this, null);
        avatarPickerView.setObserver(new AvatarPickerView.AvatarPickerObserver() {
            @Override
            public void onGalleryOptionClicked() {

                // The menu is closed before the gallery launches, so the overlay is dismissed by
                // the time the result arrives.
                avatarPickerView.closeMenu();

                avatarPicker.openGallery();
            }

            @Override
            public void onPhotoOptionClicked() {

                avatarPickerView.closeMenu();

                avatarPicker.openCamera();
            }

            @Override
            public void onDismissed() {

                // The overlay removes itself from the root view on dismissal, so each call to
                // showAvatarMenu adds a fresh one.
                rootView.removeView(avatarPickerView);

                getWindow().setNavigationBarColor(DesignConstants.BACKGROUND_COLOR);
            }
        });
        rootView.addView(avatarPickerView);
        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(getString(Strings.avatar_menu_take_photo), Drawables.take_photo_icon));
        menuItems.add(new MenuItem2(getString(Strings.avatar_menu_choose_photo), Drawables.choose_photo_icon));
        // The two entries are take photo and choose photo; the menu is not cancelable.
        avatarPickerView.setItems(menuItems, this);
        avatarPickerView.setCancelable(false);

        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_COLOR);
    }

    /**
     * The propagation screen shows the stored visibility; onActivityResult gets the one picked.
     */
    private void showPrivacyDialog() {

        startActivityForResult(new Intent(this, PropagatingProfileActivity.class), PROPAGATING_PROFILE_REQUEST);
    }

    /**
     * Reached only from onActivityResult for PROPAGATING_PROFILE_REQUEST.
     */
    private void onPrivacySelected(int index) {

        // Indexes match Profile.UpdateMode ordinals. Any other index, such as the -1 of a screen
        // closed without a choice, leaves the stored visibility unchanged but still saves, so the
        // edited text is kept.
        if (index == Profile.UpdateMode.NONE.ordinal()) {
            getTwinmeApplication().setProfileVisibility(Profile.UpdateMode.NONE);

        } else if (index == Profile.UpdateMode.DEFAULT.ordinal()) {
            getTwinmeApplication().setProfileVisibility(Profile.UpdateMode.DEFAULT);

        } else if (index == Profile.UpdateMode.ALL.ordinal()) {
            getTwinmeApplication().setProfileVisibility(Profile.UpdateMode.ALL);
        }

        // saveProfile can still return without sending anything when no field changed; in that
        // case notSaved stays true.
        saveProfile();
    }

    /**
     * Opens the update-mode menu preselected with the stored mode. A choice changes only the
     * stored visibility and the privacy line; the edited fields are not saved from here.
     */
    private void showProfileUpdateDialog() {

        final ViewGroup rootView = findViewById(Ids.edit_profile_activity_root_view);
        final ProfileUpdateDialog profileUpdateDialog = new ProfileUpdateDialog(EditProfileActivity.this, null);
        profileUpdateDialog.setActivity(this);
        profileUpdateDialog.setObserver(new ProfileUpdateDialog.Observer() {

            @Override
            public void onSelectValue(int optionId) {

                // The menu is closed first; its onCloseMenu callback then removes the dialog and
                // restores the navigation bar color.
                profileUpdateDialog.closeMenu();

                // optionId is the ordinal of the Profile.UpdateMode picked. The privacy line is
                // redrawn afterwards to show any visibility change.
                getTwinmeApplication().setProfileVisibility(Profile.UpdateMode.values()[optionId]);

                updatePrivacyText();
            }

            @Override
            public void onCloseMenu() {
                rootView.removeView(profileUpdateDialog);
                getWindow().setNavigationBarColor(DesignConstants.BACKGROUND_COLOR);
            }
        });
        rootView.addView(profileUpdateDialog);
        // Passing the current mode lets the menu mark the option that is already stored.
        profileUpdateDialog.openMenu(ProfileUpdateDialog.MenuType.PROFILE_UPDATE_MODE, getTwinmeApplication().getUpdateProfileMode());

        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_COLOR);
    }

    /**
     * Builds the update from the fields. A name that is blank after trimming falls back to
     * profileName. For example, a name field of "   " with an unchanged description and no picked
     * image returns without calling the service. With no loaded profile nothing is sent and
     * notSaved stays true.
     */
    private void saveProfile() {

        String name = nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            name = profileName;
        }

        String description = descriptionEditText.getText().toString().trim();
        if (name.equals(profileName) && description.equals(profileDescription) && newAvatar == null) {
            return;
        }

        // The stored avatar is sent when nothing was picked, so the update always carries an image
        // if one is known.
        Bitmap avatar = newAvatar != null ? newAvatar : avatarBitmap;
        if (profile != null) {
            // Cleared before the call, so a later footer tap finishes without waiting for the
            // service's answer.
            notSaved = false;
            profileService.updateProfile(profile, name, description, avatar, avatarFile);
        }
    }

    /**
     * Recomputes canSave and reflects it only as the footer's alpha.
     */
    private void updateSaveButton() {

        // Skipped while refreshView fills the fields, so a programmatic fill does not count as an
        // edit.
        if (updatingText) {
            return;
        }

        if (profile == null) {

            // With no loaded profile, saving needs both a non-blank name and a picked image.
            if (!nameEditText.getText().toString().trim().isEmpty() && newAvatar != null) {
                canSave = true;

            } else {
                canSave = false;
            }
        } else {
            String name = nameEditText.getText().toString().trim();
            // A blank name counts as unchanged, in the same way as in saveProfile.
            if (name.isEmpty()) {
                name = profileName;
            }

            String description = descriptionEditText.getText().toString().trim();
            if (!name.equals(profileName) || !description.equals(profileDescription) || newAvatar != null) {
                canSave = true;

            } else {
                canSave = false;
            }
        }

        // Full opacity when there is something to save, half when not.
        if (canSave) {
            footerView.setAlpha(1.0f);
        } else {
            footerView.setAlpha(0.5f);
        }
    }

    /**
     * Copies the profile into the view: the title, the update-button visibility, the privacy line,
     * the footer margin and the avatar.
     */
    private void refreshView() {

        // Called from onCreate and from the service callbacks; before initViews the views are
        // null.
        if (!initialized) {
            return;
        }

        if (profile != null) {
            profileName = profile.getName();
            // Trimmed to the name field's 32-character limit; for a 40-character name only the
            // first 32 are kept, so a field filled from it compares equal.
            if (profileName.length() > 32) {
                profileName = profileName.substring(0, 32);
            }
            titleView.setText(getString(Strings.edit_profile_title));
            if (profile.getDescription() != null) {
                profileDescription = profile.getDescription();

            } else {
                profileDescription = "";
            }
            // The update button and the privacy line exist only when editing a loaded profile;
            // without one the footer gets a 50-unit top margin instead.
            updateButton.setVisibility(View.VISIBLE);
            updatePrivacyText();

            ((ViewGroup.MarginLayoutParams) footerView.getLayoutParams()).topMargin = 0;

        } else {
            titleView.setText(getString(Strings.new_profile_title));
            updateButton.setVisibility(View.GONE);

            ((ViewGroup.MarginLayoutParams) footerView.getLayoutParams()).topMargin = (int) (50 * DesignConstants.HEIGHT_RATIO);
        }

        // The hint is set when profileName is null or non-empty, but not when it is an empty
        // string.
        if (profileName == null || !profileName.isEmpty()) {
            nameEditText.setHint(getResources().getString(Strings.profile_name_hint));
        }

        // Only empty fields are filled, so text the user has typed is not overwritten by a later
        // service callback.
        if (nameEditText.getText().toString().isEmpty()) {
            updatingText = true;
            nameEditText.setText(profileName);
            updatingText = false;
        }

        if (descriptionEditText.getText().toString().isEmpty()) {
            updatingText = true;
            descriptionEditText.setText(profileDescription);
            updatingText = false;
        }

        // A picked image fires no text watcher, so the save state is re-evaluated here.
        if (pendingAvatar != null) {
            updateSaveButton();
        }

        // The picked preview takes precedence over the stored avatar; a null result leaves the
        // current image in place.
        Bitmap img = pendingAvatar != null ? pendingAvatar : avatarBitmap;
        if (img != null) {
            avatarImage.setImageBitmap(img);
        }
    }

    /**
     * Builds a two-line text: the title in the default color, then the option name in the option
     * color. Any stored mode other than NONE or DEFAULT is shown as "all".
     */
    private void updatePrivacyText() {

        String optionName;
        if (getTwinmeApplication().getUpdateProfileMode() == Profile.UpdateMode.NONE.ordinal()) {
            optionName = getString(Strings.profile_visibility_none);

        } else if (getTwinmeApplication().getUpdateProfileMode() == Profile.UpdateMode.DEFAULT.ordinal()) {
            optionName = getString(Strings.profile_visibility_default);

        } else {
            optionName = getString(Strings.profile_visibility_all);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        String title = getString(Strings.profile_visibility_title);
        builder.append(title);
        builder.setSpan(new ForegroundColorSpan(DesignConstants.FONT_COLOR_DEFAULT), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.append("\n");

        // The second span starts after the newline, so only the option name gets the option color.
        int description_start = builder.length();
        builder.append(optionName);
        builder.setSpan(new ForegroundColorSpan(DesignConstants.OPTION_TEXT_COLOR), description_start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        privacyView.setText(builder);
    }

    /**
     * Stores the picked file, the original image and the resized image, then redraws. Runs after a
     * successful picker result and after the state is restored in onCreate.
     */
    private void onImagePicked() {

        avatarPicker.getSelectedImage((filePath, originalImage, resizedImage) -> {
            avatarFile = new File(filePath);
            newAvatar = originalImage;
            pendingAvatar = resizedImage;

            refreshView();
        });
    }

    //
    // Overridden IdentityService.IdentityObserver methods
    //

    @Override
    public void onTwincodeUpdated() {

    }

    /**
     * Keeps the profile and avatar from the service and redraws; the fields are filled only if
     * they are empty.
     */
    @Override
    public void onProfileUpdated(Profile profile, Bitmap avatar) {

        this.profile = profile;
        this.avatarBitmap = avatar;
        refreshView();
    }

    /**
     * A deletion notice closes the screen.
     */
    @Override
    public void onProfileDeleted(Profile profile) {

        finish();
    }

    @Override
    public void onProfileRemoved(Profile profile) {

    }

    @Override
    public void onContactUpdated(ContactInfo contact) {

    }

    @Override
    public void onGroupUpdated(Group group, Bitmap avatar) {

    }

    @Override
    public void onGroupJoined(PeerInfo group) {

    }

    @Override
    public void onGroupAvatarUpdated(Group group, Bitmap avatar) {

    }

    @Override
    public void onRegistrationRequired() {

        // Registration handling is left to EventRegistry.
        EventRegistry.handleRegistrationRequired(this);
    }

    /**
     * Reapplies the fonts after a theme change; before initViews the views do not exist yet.
     */
    @Override
    public void onThemeChanged() {

        super.onThemeChanged();

        if (!initialized) {
            return;
        }

        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);

        DesignConstants.updateEditTextFont(nameEditText, DesignConstants.INPUT_FONT);

        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_FONT);

        DesignConstants.updateEditTextFont(descriptionEditText, DesignConstants.INPUT_FONT);

        DesignConstants.updateTextFont(descriptionCounter, DesignConstants.COUNTER_FONT);

        DesignConstants.updateTextFont(privacyView, DesignConstants.TEXT_FONT);

        DesignConstants.updateTextFont(buttonLabel, DesignConstants.BUTTON_FONT);
    }

    /**
     * Reapplies the text colors; the button label stays white on the main-colored footer.
     */
    @Override
    public void applyTheme() {

        super.applyTheme();

        if (!initialized) {
            return;
        }

        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        nameEditText.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        nameCounter.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        descriptionEditText.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        descriptionCounter.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        privacyView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        buttonLabel.setTextColor(Color.WHITE);
    }

    @Override
    public void onNetworkChanged() {

    }

    @Override
    public void onGroupMemberUpdated(PeerInfo group) {

    }

    @Override
    public void onIdentityReset() {

    }

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] actionItems) {

        // When the picker does not handle the permission results, an error alert is shown.
        if (!avatarPicker.handleActionItems(actionItems)) {
            showAlert(getString(Strings.action_error_message), 0, new ActivityHost.ResourceAction(Strings.action_error_button) {});
        }
    }

    @Override
    public void onUuidNavigated(UUID twincodeId) {

        // Navigation to the twincode is left to Navigator.
        Navigator.navigate(EditProfileActivity.this, twincodeId);
    }

    //
    // Override DraggableSheetActivity methods
    //

    @Override
    protected void onPrimaryAction() {

        // Finishes when no profile is loaded, when there is no baseline name, or when an update
        // was already sent. Otherwise the propagation screen opens, and its result leads to
        // saveProfile.
        if (profile == null || profileName == null || !notSaved) {
            finish();

        } else {
            hideKeyboard();

            showPrivacyDialog();
        }
    }

    @Override
    public void onClose() {

        finish();
    }

    /**
     * Builds and styles every view and wires the listeners. It must run before refreshView, and it
     * sets initialized last.
     */
    @Override
    protected void initViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(Layouts.edit_profile_activity);
        setTitle(getString(Strings.edit_profile_activity_title));

        showToolBar(false);
        showBackButton(true);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        // The picker is created here, so the null checks on it elsewhere cover calls made before
        // or without initViews.
        avatarPicker = new AvatarPicker(this);

        avatarImage = findViewById(Ids.edit_profile_activity_avatar_view);
        avatarImage.setOnClickListener(view -> showAvatarMenu());

        final ViewGroup.LayoutParams avatarLayoutParams = avatarImage.getLayoutParams();
        avatarLayoutParams.width = DesignConstants.AVATAR_WIDTH;
        avatarLayoutParams.height = DesignConstants.AVATAR_HEIGHT;

        final View toolbarView = findViewById(Ids.edit_profile_activity_toolbar);
        // Every toolbar touch goes both to the gesture detector and to onDragSheet, and is
        // consumed so the toolbar drags the sheet.
        final GestureDetector gestureDetector = new GestureDetector(EditProfileActivity.this, new SheetGestureListener(0));
        toolbarView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        final ViewGroup.LayoutParams toolbarLayoutParams = toolbarView.getLayoutParams();
        toolbarLayoutParams.height = DesignConstants.TOOLBAR_HEIGHT;

        ViewGroup.MarginLayoutParams toolbarMarginLayoutParams = (ViewGroup.MarginLayoutParams) toolbarView.getLayoutParams();
        toolbarMarginLayoutParams.leftMargin = DesignConstants.TOOLBAR_LEFT_MARGIN;
        toolbarMarginLayoutParams.topMargin = DesignConstants.TOOLBAR_TOP_MARGIN;

        RoundedView sheetHeader = findViewById(Ids.edit_profile_activity_avatar_header_background);
        sheetHeader.setColor(DesignConstants.HEADER_COLOR);

        sheetView = findViewById(Ids.edit_profile_activity_sheet);
        sheetView.setY(DesignConstants.SHEET_TOP);
        // The sheet starts at SHEET_TOP and is registered with the drag handling.
        onViewAttached(sheetView);

        View draggableView = findViewById(Ids.sheet_draggable_view);
        draggableView.getLayoutParams().height = DesignConstants.SLIDE_MARK_HEIGHT;

        GradientDrawable bgShape = new GradientDrawable();
        bgShape.mutate();
        bgShape.setColor(Color.rgb(244, 244, 244));
        bgShape.setShape(GradientDrawable.RECTANGLE);
        draggableView.setBackground(bgShape);
        // The corner radius is half the slide mark's height, scaled by display density, which
        // gives a rounded bar.
        bgShape.setCornerRadius((DesignConstants.SLIDE_MARK_HEIGHT / 2.0f) * Resources.getSystem().getDisplayMetrics().density);

        ((ViewGroup.MarginLayoutParams) draggableView.getLayoutParams()).topMargin = DesignConstants.SLIDE_MARK_TOP_MARGIN;

        sheetView.setOnTouchListener((view, motionEvent) -> onDragSheet(motionEvent));

        titleView = findViewById(Ids.edit_profile_activity_action_title);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        ((ViewGroup.MarginLayoutParams) findViewById(Ids.edit_profile_activity_avatar_container).getLayoutParams()).topMargin = DesignConstants.AVATAR_TOP_MARGIN;

        View nameBox = findViewById(Ids.edit_profile_activity_name_box);
        // An 11-unit radius converted by display density; the eight values are the x and y radii
        // of the four corners. The same array rounds the name box, the description box and the
        // footer.
        final float r = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] inner = new float[]{r, r, r, r, r, r, r, r};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(inner, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.TEXT_FIELD_BACKGROUND_COLOR);
        nameBox.setBackground(shapeDrawable);

        nameBox.getLayoutParams().width = DesignConstants.itemWidth;
        nameBox.getLayoutParams().height = DesignConstants.ITEM_HEIGHT;
        ((ViewGroup.MarginLayoutParams) nameBox.getLayoutParams()).topMargin = (int) (40 * DesignConstants.HEIGHT_RATIO);

        nameEditText = findViewById(Ids.edit_profile_activity_name_box_text);
        DesignConstants.updateEditTextFont(nameEditText, DesignConstants.INPUT_FONT);
        nameEditText.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // The 32-character limit matches the counter and the truncation of profileName in
        // refreshView.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Shows the current length against the limit, for example "5/32", then
                // re-evaluates whether there is something to save.
                nameCounter.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), 32));
                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        final GestureDetector namegestureDetector = new GestureDetector(EditProfileActivity.this, new SheetGestureListener(2));
        nameEditText.setOnTouchListener((v, event) -> {

            // The detector's result is returned, so when it does not consume the event the edit
            // text still handles the touch itself, such as focus and cursor placement.
            boolean result = namegestureDetector.onTouchEvent(event);
            onDragSheet(event);

            return result;
        });

        nameCounter = findViewById(Ids.edit_profile_activity_name_cursor_text);
        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_FONT);
        nameCounter.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        nameCounter.setText(String.format(Locale.getDefault(), "0/%d", 32));

        ((ViewGroup.MarginLayoutParams) nameCounter.getLayoutParams()).topMargin = (int) (2 * DesignConstants.HEIGHT_RATIO);

        View descriptionBox = findViewById(Ids.edit_profile_activity_description_box);
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(inner, null, null));
        shape.getPaint().setColor(DesignConstants.TEXT_FIELD_BACKGROUND_COLOR);
        descriptionBox.setBackground(shape);

        descriptionBox.getLayoutParams().width = DesignConstants.itemWidth;
        descriptionBox.getLayoutParams().height = DesignConstants.DESCRIPTION_HEIGHT;
        ((ViewGroup.MarginLayoutParams) descriptionBox.getLayoutParams()).topMargin = (int) (44 * DesignConstants.HEIGHT_RATIO);

        descriptionEditText = findViewById(Ids.edit_profile_activity_description_box_text);
        DesignConstants.updateEditTextFont(descriptionEditText, DesignConstants.INPUT_FONT);
        descriptionEditText.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // The description is limited to 128 characters, matching its counter.
        descriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // For example, a 20-character description shows "20/128".
                descriptionCounter.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), 128));
                updateSaveButton();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        final GestureDetector descriptionGestureDetector = new GestureDetector(EditProfileActivity.this, new SheetGestureListener(3));
        descriptionEditText.setOnTouchListener((v, event) -> {

            boolean result = descriptionGestureDetector.onTouchEvent(event);
            onDragSheet(event);

            return result;
        });

        descriptionCounter = findViewById(Ids.edit_profile_activity_description_cursor_text);
        DesignConstants.updateTextFont(descriptionCounter, DesignConstants.COUNTER_FONT);
        descriptionCounter.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        descriptionCounter.setText(String.format(Locale.getDefault(), "0/%d", 128));

        ((ViewGroup.MarginLayoutParams) descriptionCounter.getLayoutParams()).topMargin = (int) (2 * DesignConstants.HEIGHT_RATIO);

        updateButton = findViewById(Ids.edit_profile_activity_action_button_update);
        updateButton.setOnClickListener(view -> onUpdateClick());

        final ViewGroup.LayoutParams layoutParams = updateButton.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = (int) (100 * DesignConstants.HEIGHT_RATIO);

        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) updateButton.getLayoutParams();
        marginLayoutParams.topMargin = (int) (50 * DesignConstants.HEIGHT_RATIO);
        marginLayoutParams.bottomMargin = (int) (30 * DesignConstants.HEIGHT_RATIO);

        privacyView = findViewById(Ids.edit_profile_activity_description_section);
        DesignConstants.updateTextFont(privacyView, DesignConstants.TEXT_FONT);
        privacyView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        footerView = findViewById(Ids.edit_profile_activity_footer);
        footerView.setOnClickListener(view -> onPrimaryAction());
        // The footer starts dimmed because nothing has been edited yet.
        footerView.setAlpha(0.5f);

        final GestureDetector footerGestureDetector = new GestureDetector(EditProfileActivity.this, new SheetGestureListener(1));
        // Footer touches feed the gesture detector and the sheet drag, and are consumed.
        footerView.setOnTouchListener((v, event) -> {

            footerGestureDetector.onTouchEvent(event);
            onDragSheet(event);

            return true;
        });

        ViewGroup.LayoutParams footerLayoutParams = footerView.getLayoutParams();
        footerLayoutParams.width = DesignConstants.itemWidth;
        footerLayoutParams.height = DesignConstants.ITEM_HEIGHT;

        ShapeDrawable footerShape = new ShapeDrawable(new RoundRectShape(inner, null, null));
        // The footer is filled with the main color, with the same rounded corners as the text
        // boxes.
        footerShape.getPaint().setColor(DesignConstants.getMainColor());
        footerView.setBackground(footerShape);

        buttonLabel = findViewById(Ids.edit_profile_activity_button_label);
        DesignConstants.updateTextFont(buttonLabel, DesignConstants.BUTTON_FONT);
        buttonLabel.setTextColor(Color.WHITE);

        progressBar = findViewById(Ids.edit_profile_activity_progress_bar);

        // Set last, so methods gated on it see every view assigned.
        initialized = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initWindow();

        Intent intent = getIntent();
        UUID profileId = AppUtils.parseUuidStrict(intent.getStringExtra("org.evroren.device.android.twinme.ProfileId"));
        // Without a profile id the activity finishes before any view or service exists, which is
        // why onDestroy checks profileService.
        if (profileId == null) {
            finish();
            return;
        }

        initViews();

        // After recreation the picker's saved state is restored and its image read back, so the
        // preview and the pending avatar survive.
        if (savedInstanceState != null && avatarPicker != null) {

            avatarPicker.onRestoreInstanceState(savedInstanceState);
            onImagePicked();
        }

        // The activity registers itself as the service's observer and requests the profile by id.
        profileService = new IdentityService(this, getServiceContext(), this);
        profileService.getProfile(profileId);

        // Draws the state with no profile loaded and shows progress until the service responds.
        refreshView();
        showProgress();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == PROPAGATING_PROFILE_REQUEST) {
            // A missing result intent maps to -1, which leaves the visibility unchanged but still
            // saves.
            onPrivacySelected(intent == null ? -1 : intent.getIntExtra("org.evroren.device.android.twinme.UpdateProfileMode", -1));
            return;
        }

        // All other request codes go to the picker; the image is read only when the result is
        // RESULT_OK.
        if (avatarPicker != null) {
            avatarPicker.onActivityResult(requestCode, resultCode, intent);
            if (resultCode == Activity.RESULT_OK) {
                onImagePicked();
            }
        }
    }

    @Override
    protected void onDestroy() {

        // The service is not created when the activity finishes early without a profile id.
        if (profileService != null) {
            profileService.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        // Saves the picker's state so that onCreate can restore it.
        if (avatarPicker != null) {
            avatarPicker.onSaveInstanceState(savedInstanceState);
        }
    }

    /**
     * An avatar-only update keeps the current profile and redraws with the new image.
     */
    @Override
    public void onProfileUpdated(Bitmap avatar) {

        this.avatarBitmap = avatar;
        refreshView();
    }

    @Override
    public void onSpaceUpdated(ContactInfo space) {

    }

    @Override
    public void onSpaceDeleted(ContactInfo space) {

    }

    @Override
    public void onContactAvatarUpdated(ContactInfo contact, Bitmap avatar) {

    }
}
