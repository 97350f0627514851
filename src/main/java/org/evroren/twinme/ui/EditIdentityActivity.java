/*
 * Lets the user edit the name, description and avatar of one profile, group, call receiver or
 * space, inside a draggable bottom sheet. onCreate builds the views, reads one id from the intent
 * extras and asks IdentityService for that entity. The observer callbacks store whatever arrives
 * and call refreshIdentity, which fills the fields and loads the avatar. Editing text, or a photo
 * coming back from AvatarPicker through onActivityResult, turns on the save button.
 * onPrimaryAction then sends the changes to the service for whichever entity is set.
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
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import org.evroren.twinme.ui.profiles.AvatarPickerView;
import org.evroren.twinme.utils.RoundedView;

import model.CallReceiver;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Profile;

import contacts.ErrorDialogs;
import app.contacts.IdentityService;
import app.contacts.Navigator;

import app.resources.DrawableIds;
import resources.LayoutIds;
import resources.StringIds;
import resources.ViewIds;

import app.style.DesignConstants;

import core.AvatarLoader;

import utils.AvatarPicker;
import utils.MenuItem2;

import app.util2.ActivityHost;

/**
 * Acts as the IdentityService observer: each callback either stores the received entity or avatar
 * and refreshes the screen, or closes the activity.
 */
public class EditIdentityActivity extends DraggableSheetActivity implements IdentityService.IdentityObserver {

    /**
     * Used by the name field's length filter, its counter text and the cutting of loaded names
     * that are too long.
     */
    private static final int MAX_NAME_SIZE = 32;
    /**
     * Used by the description field's length filter and its counter text.
     */
    private static final int MAX_DESCRIPTION_SIZE = 128;

    //
    // Instance variables
    //

    private boolean initialized = false;
    /**
     * Hidden in refreshIdentity when the edited entity is a call receiver, because call receivers
     * carry no description.
     */
    private View descriptionContainer;
    private TextView nameView;
    private TextView saveLabel;

    /**
     * Only one of these four entities is acted on: refreshIdentity and onPrimaryAction test
     * contact, group, callReceiver and space in that order, and the first non-null one wins.
     */
    private Profile contact;
    private ContactInfo space;
    private Group group;
    private CallReceiver callReceiver;
    /**
     * Cached stored avatar; while it is non-null, refreshIdentity reuses it instead of asking the
     * service again.
     */
    private Bitmap avatar;
    /**
     * Last loaded name and description; onPrimaryAction compares the edited text against them to
     * detect changes.
     */
    private String name;
    private String description;

    private IdentityService identityService;
    /**
     * True while refreshIdentity fills the edit texts from code, so their text watchers do not
     * count that as a user edit.
     */
    private boolean updatingText = false;
    /**
     * Once set it is never cleared, so the save button stays fully opaque for the rest of the
     * activity's life.
     */
    private boolean saveEnabled = false;
    private AvatarPicker avatarPicker;
    /**
     * Bitmaps and file produced by AvatarPicker; a non-null pickedAvatar counts as a change in
     * onPrimaryAction.
     */
    private Bitmap pickedAvatar;
    private @Nullable Bitmap pickedLargeAvatar;
    private @Nullable File avatarFile;

    //
    // Override DraggableSheetActivity methods
    //

    @Override
    protected void initViews() {

        // Colors are set up before any view is styled, because the steps below read
        // DesignConstants colors.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(LayoutIds.activity_edit_identity);

        setStatusBarColor();
        showToolBar(true);
        setTitle(getString(StringIds.application_edit_identity_title));

        avatarPicker = new AvatarPicker(this);

        // Tapping the avatar opens the photo or gallery menu; its size is forced to the
        // DesignConstants avatar dimensions.
        avatarImage = findViewById(ViewIds.edit_identity_activity_avatar_image_view);
        avatarImage.setOnClickListener(v -> showAvatarMenu());
        ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();
        layoutParams.width = DesignConstants.AVATAR_WIDTH;
        layoutParams.height = DesignConstants.AVATAR_HEIGHT;

        View headerView = findViewById(ViewIds.edit_identity_activity_header_view);

        // Header touches go both to the gesture detector and to the sheet drag handler; returning
        // true keeps the header receiving the whole gesture.
        GestureDetector gestureDetector = new GestureDetector(this, new SheetGestureListener(0));
        headerView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.height = DesignConstants.HEADER_HEIGHT;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) headerView.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.HEADER_LEFT_MARGIN;
        marginLayoutParams.topMargin = DesignConstants.HEADER_TOP_MARGIN;

        RoundedView headerViewRounded = findViewById(ViewIds.edit_identity_activity_photo_view);
        headerViewRounded.setColor(DesignConstants.BACKGROUND_COLOR);

        sheetView = findViewById(ViewIds.edit_identity_activity_sheet_view);
        sheetView.setY(DesignConstants.SHEET_Y);
        onViewAttached(sheetView);

        View thumbView = findViewById(ViewIds.contact_tab_bar_thumb_img_view);
        params = thumbView.getLayoutParams();
        params.height = DesignConstants.THUMB_HEIGHT;

        GradientDrawable thumbGradientDrawable = new GradientDrawable();
        thumbGradientDrawable.mutate();
        thumbGradientDrawable.setColor(Color.rgb(244, 244, 244));
        thumbGradientDrawable.setShape(GradientDrawable.RECTANGLE);
        thumbView.setBackground(thumbGradientDrawable);
        // A corner radius of half the thumb height, converted from dp to pixels, gives rounded
        // ends; for example, a height of 6 at density 2 gives a radius of 6 pixels.
        thumbGradientDrawable.setCornerRadius((DesignConstants.THUMB_HEIGHT / 2f) * Resources.getSystem().getDisplayMetrics().density);
        ViewGroup.MarginLayoutParams sectionLayoutParams = (ViewGroup.MarginLayoutParams) thumbView.getLayoutParams();
        sectionLayoutParams.topMargin = DesignConstants.THUMB_TOP_MARGIN;

        sheetView.setOnTouchListener((v, event) -> onDragSheet(event));

        nameView = findViewById(ViewIds.edit_identity_activity_name_view);
        DesignConstants.updateTextFont(nameView, DesignConstants.TITLE_FONT);
        nameView.setTextColor(DesignConstants.FONT_COLOR);

        ((ViewGroup.MarginLayoutParams) findViewById(ViewIds.edit_identity_activity_spacer).getLayoutParams()).topMargin = DesignConstants.CONTENT_TOP_MARGIN;

        View nameContainer = findViewById(ViewIds.edit_identity_activity_name_container);

        // An 11 dp radius in pixels, for example 33 at density 3; the eight values are x and y
        // radii for the four corners, all equal.
        float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        // No inset and no inner radii, so the shape is a solid rounded rectangle filled with the
        // input background color.
        RoundRectShape rr = new RoundRectShape(radii, null, null);
        ShapeDrawable drawable = new ShapeDrawable(rr);
        drawable.getPaint().setColor(DesignConstants.INPUT_BACKGROUND_COLOR);

        nameContainer.setBackground(drawable);

        params = nameContainer.getLayoutParams();
        params.width = DesignConstants.CONTAINER_WIDTH;
        params.height = DesignConstants.CONTAINER_HEIGHT;
        ((ViewGroup.MarginLayoutParams) nameContainer.getLayoutParams()).topMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);

        nameEditText = findViewById(ViewIds.edit_identity_activity_name_edit_view);
        DesignConstants.updateTextFont(nameEditText, DesignConstants.INPUT_FONT);
        nameEditText.setTextColor(DesignConstants.FONT_COLOR);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // Typing or pasting past MAX_NAME_SIZE characters is cut off by the filter.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_NAME_SIZE)});
        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Shows the character count, for example "5/32"; enableSaveButton does nothing while
            // updatingText is set.
            public void afterTextChanged(Editable s) {
                titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), MAX_NAME_SIZE));
                enableSaveButton();
            }
        });

        // The name field returns the detector's result, so touches the detector does not consume
        // still reach the EditText for normal editing, while drags move the sheet.
        GestureDetector nameGestureDetector = new GestureDetector(this, new SheetGestureListener(2));
        nameEditText.setOnTouchListener((v, event) -> {
            boolean result = nameGestureDetector.onTouchEvent(event);

            onDragSheet(event);

            return result;
        });

        titleTextView = findViewById(ViewIds.edit_identity_activity_title_view);
        DesignConstants.updateTextFont(titleTextView, DesignConstants.SMALL_FONT);
        titleTextView.setTextColor(DesignConstants.FONT_COLOR);
        // Starting counter text, shown until the watcher first runs.
        titleTextView.setText(String.format(Locale.getDefault(), "0/%d", MAX_NAME_SIZE));
        ((ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams()).topMargin = (int) (2f * DesignConstants.HEIGHT_RATIO);

        descriptionContainer = findViewById(ViewIds.edit_identity_activity_description_container);

        drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(DesignConstants.INPUT_BACKGROUND_COLOR);
        descriptionContainer.setBackground(drawable);

        params = descriptionContainer.getLayoutParams();
        params.width = DesignConstants.CONTAINER_WIDTH;
        params.height = DesignConstants.DESCRIPTION_HEIGHT;
        ((ViewGroup.MarginLayoutParams) descriptionContainer.getLayoutParams()).topMargin = (int) (44f * DesignConstants.HEIGHT_RATIO);

        descriptionEditText = findViewById(ViewIds.edit_identity_activity_description_edit_view);
        DesignConstants.updateTextFont(descriptionEditText, DesignConstants.INPUT_FONT);
        // The description is drawn in the secondary text color, unlike the name.
        descriptionEditText.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        descriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(MAX_DESCRIPTION_SIZE)});
        descriptionEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void afterTextChanged(Editable s) {

                // Same counter scheme as the name, for example "12/128".
                subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", s.length(), MAX_DESCRIPTION_SIZE));
                enableSaveButton();
            }
        });

        GestureDetector descriptionGestureDetector = new GestureDetector(this, new SheetGestureListener(3));
        descriptionEditText.setOnTouchListener((v, event) -> {
            boolean result = descriptionGestureDetector.onTouchEvent(event);

            onDragSheet(event);

            return result;
        });

        subtitleTextView = findViewById(ViewIds.edit_identity_activity_subtitle_view);
        DesignConstants.updateTextFont(subtitleTextView, DesignConstants.SMALL_FONT);
        subtitleTextView.setTextColor(DesignConstants.FONT_COLOR);
        subtitleTextView.setText(String.format(Locale.getDefault(), "0/%d", MAX_DESCRIPTION_SIZE));
        ((ViewGroup.MarginLayoutParams) subtitleTextView.getLayoutParams()).topMargin = (int) (2f * DesignConstants.HEIGHT_RATIO);

        // The footer is the save button; it starts at half alpha and becomes opaque only through
        // enableSaveButton.
        footerView = findViewById(ViewIds.edit_identity_activity_save_button_container);
        footerView.setOnClickListener(v -> onPrimaryAction());
        footerView.setAlpha(0.5f);

        GestureDetector footerGestureDetector = new GestureDetector(this, new SheetGestureListener(1));
        // Footer touches also feed the sheet drag, as the header's do.
        footerView.setOnTouchListener((v, event) -> {
            footerGestureDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(DesignConstants.getMainColor());
        footerView.setBackground(drawable);

        layoutParams = footerView.getLayoutParams();
        layoutParams.width = DesignConstants.CONTAINER_WIDTH;
        layoutParams.height = DesignConstants.CONTAINER_HEIGHT;
        ((ViewGroup.MarginLayoutParams) footerView.getLayoutParams()).topMargin = (int) (52f * DesignConstants.HEIGHT_RATIO);

        saveLabel = findViewById(ViewIds.edit_identity_activity_save_label_view);
        DesignConstants.updateTextFont(saveLabel, DesignConstants.BUTTON_FONT);
        saveLabel.setTextColor(Color.WHITE);

        progressBar = findViewById(ViewIds.edit_identity_activity_progress_bar);

        // Set last, so applyTheme, onThemeChanged and refreshIdentity skip their work until every
        // view field above has been assigned.
        initialized = true;
    }

    @Override
    public void applyTheme() {

        // The superclass theme is applied first; the view updates below need initViews to have
        // finished.
        super.applyTheme();

        if (!initialized) {

            return;
        }

        nameView.setTextColor(DesignConstants.FONT_COLOR);
        nameEditText.setTextColor(DesignConstants.FONT_COLOR);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        titleTextView.setTextColor(DesignConstants.FONT_COLOR);
        descriptionEditText.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        subtitleTextView.setTextColor(DesignConstants.FONT_COLOR);
    }

    @Override
    public void onThemeChanged() {

        super.onThemeChanged();

        if (!initialized) {

            return;
        }

        DesignConstants.updateTextFont(nameView, DesignConstants.TITLE_FONT);
        DesignConstants.updateTextFont(nameEditText, DesignConstants.INPUT_FONT);

        DesignConstants.updateTextFont(titleTextView, DesignConstants.SMALL_FONT);
        DesignConstants.updateTextFont(descriptionEditText, DesignConstants.INPUT_FONT);

        DesignConstants.updateTextFont(subtitleTextView, DesignConstants.SMALL_FONT);

        DesignConstants.updateTextFont(saveLabel, DesignConstants.BUTTON_FONT);
    }

    //
    // Implement IdentityService.IdentityObserver methods
    //

    @Override
    public void onFinish() {

        // A finished operation closes the screen, as do errors, cancellation and the closing of
        // the service.
        finish();
    }

    @Override
    public void onError() {

        finish();
    }

    @Override
    public void onCancel() {

        finish();
    }

    @Override
    public void onClosed() {

        finish();
    }

    @Override
    public void onServiceError() {

        // A service error shows a dialog but leaves the activity open, unlike onError.
        ErrorDialogs.showServiceError(this);
    }

    @Override
    public void onProfileIdReceived(@NonNull UUID profileId) {

        // Opens the profile screen for the id the service reports.
        Navigator.openProfile(this, profileId);
    }

    @Override
    public void onContactInfo(@NonNull ContactInfo contactInfo) {

        // Only the profile inside the contact info is kept, so the screen is then edited as a
        // contact.
        this.contact = contactInfo.getProfile();
        refreshIdentity();
    }

    @Override
    public void onContactCreated(@NonNull Profile contact) {

        this.contact = contact;
        refreshIdentity();
    }

    @Override
    public void onContactUpdated(@NonNull Profile contact, @Nullable Bitmap avatar) {

        this.contact = contact;
        // The new avatar replaces the cached one, so refreshIdentity shows it without a new load;
        // a null avatar makes refreshIdentity fetch it through the service.
        this.avatar = avatar;
        refreshIdentity();
    }

    @Override
    public void onContactDeleted(@NonNull Profile contact) {

        finish();
    }

    /**
     * Does nothing; updates to contact info do not change this screen.
     */
    @Override
    public void onContactInfoUpdated(@NonNull ContactInfo contactInfo, @Nullable Bitmap avatar) {

    }

    @Override
    public void onAvatarLoaded(@Nullable Bitmap avatar) {

        // Stores the loaded avatar and refreshes, so the consumer in refreshIdentity shows it
        // unless a picked image takes precedence.
        this.avatar = avatar;
        refreshIdentity();
    }

    @Override
    public void onGroupCreated(@NonNull Group group, @Nullable Bitmap avatar) {

        finish();
    }

    @Override
    public void onGroupUpdated(@NonNull Group group, @Nullable Bitmap avatar) {

        this.group = group;
        refreshIdentity();
    }

    @Override
    public void onCallReceiverUpdated(@NonNull CallReceiver callReceiver) {

        this.callReceiver = callReceiver;
        refreshIdentity();
    }

    @Override
    public void onCallReceiverDeleted(@NonNull CallReceiver callReceiver) {

        finish();
    }

    @Override
    public void onSpaceCreated(@NonNull ContactInfo space) {

        this.space = space;
        refreshIdentity();
    }

    @Override
    public void onSpaceDeleted(@NonNull ContactInfo space) {

        finish();
    }

    //
    // Override DraggableSheetActivity methods
    //

    @Override
    public void onRequestPermissionsResult(@NonNull ActivityHost.ActionItem[] allSelectedActionItems) {

        // When the picker reports that the permissions it needs are missing, an alert is shown
        // explaining why, with a callback labelled for opening the settings.
        if (!this.avatarPicker.handlePermissions(allSelectedActionItems)) {

            showAlert(getString(StringIds.application_not_authorized_reason), 0, new ActivityHost.DialogCallback(StringIds.application_allow_access_location_settings) {

            });
        }
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Any returned result is passed to the picker, but the picked image is loaded only when
        // the result is RESULT_OK.
        if (this.avatarPicker != null) {
            this.avatarPicker.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                handleAvatarPicked();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The window and views are built before any state is restored, because handleAvatarPicked
        // and refreshIdentity touch the views.
        initWindow();
        initViews();

        // After recreation the picker gets its saved state back, and the picked image is reloaded
        // so the selection survives a rotation.
        if (savedInstanceState != null && this.avatarPicker != null) {
            this.avatarPicker.onRestoreInstanceState(savedInstanceState);
            handleAvatarPicked();
        }

        // No entity is loaded yet here, so unless a picked image is being restored this only sets
        // the hint and empty texts; identityService is created after this call.
        refreshIdentity();
        identityService = new IdentityService(this, getTwinmeContext(), this);

        Intent intent = getIntent();
        // The extras are tested in the order profile, contact, group, call receiver, and only the
        // first one present is requested; a malformed id makes UUID.fromString throw
        // IllegalArgumentException.
        String profileId = intent.getStringExtra("org.evroren.device.android.twinme.ProfileId");
        String contactId = intent.getStringExtra("org.evroren.device.android.twinme.ContactId");
        String callReceiverId = intent.getStringExtra("org.evroren.device.android.twinme.CallReceiverId");
        String groupId = intent.getStringExtra("org.evroren.device.android.twinme.GroupId");
        if (profileId != null) {
            identityService.getProfile(UUID.fromString(profileId));
        } else if (contactId != null) {
            identityService.getContact(UUID.fromString(contactId));
        } else if (groupId != null) {
            identityService.getGroup(UUID.fromString(groupId));
        } else if (callReceiverId != null) {
            identityService.getCallReceiver(UUID.fromString(callReceiverId));
        }

        // The progress indicator is shown once the load request has been sent.
        showProgress();
    }

    @Override
    protected void onDestroy() {

        // The service and the picker are disposed before the superclass tears the activity down.
        identityService.dispose();
        if (this.avatarPicker != null) {
            this.avatarPicker.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        if (this.avatarPicker != null) {
            this.avatarPicker.onSaveInstanceState(outState);
        }
    }

    private void handleAvatarPicked() {

        // The callback records the picked file and both bitmap sizes, then refreshes so the new
        // image replaces the stored avatar on screen.
        this.avatarPicker.loadSelectedImage((path, bitmap, largeBitmap) -> {
            this.avatarFile = new File(path);
            pickedAvatar = bitmap;
            pickedLargeAvatar = largeBitmap;
            refreshIdentity();
        });
    }

    //
    // Private methods
    //

    private void enableSaveButton() {

        // The save button is enabled at most once, and never because of text that the code itself
        // inserted.
        if (!updatingText && !saveEnabled) {

            saveEnabled = true;
            footerView.setAlpha(1.0f);
        }
    }

    private void refreshIdentity() {

        if (!initialized) {

            return;
        }

        // The first non-null entity decides where the name and description come from.
        if (contact != null) {
            name = contact.getName();
            description = contact.getDescription();
        } else if (group != null) {
            name = group.getIdentityName();
            description = group.getIdentityDescription();
            // A group or space without a name falls back to the application's default name.
            if (name == null) {
                name = getAppState().getDefaultName();
            }
        } else if (callReceiver != null) {
            name = callReceiver.getIdentityName();
            // Call receivers have no description, so both the box and its counter are removed from
            // the layout.
            descriptionContainer.setVisibility(View.GONE);
            subtitleTextView.setVisibility(View.GONE);
        } else if (space != null) {
            name = space.getIdentityName();
            description = space.getIdentityDescription();
            if (name == null) {
                name = getAppState().getDefaultName();
            }
        }
        if (name == null || !name.isEmpty()) {
            nameEditText.setHint(getResources().getString(StringIds.application_activity_settings_profile_name));
        }
        // Loaded names are cut to the field limit, for example a 40-character name keeps its first
        // 32 characters, matching what the filter allows.
        if (name != null && name.length() > MAX_NAME_SIZE) {
            name = name.substring(0, MAX_NAME_SIZE);
        }

        nameView.setText(name);

        // The field is filled only when empty, so later callbacks do not overwrite what the user
        // typed; when it already has text, the refresh enables save instead.
        if (nameEditText.getText().toString().isEmpty()) {
            updatingText = true;
            nameEditText.setText(name);
            updatingText = false;
        } else {
            enableSaveButton();
        }

        // Same rule as for the name; a null description is passed to setText as it is.
        if (descriptionEditText.getText().toString().isEmpty()) {
            updatingText = true;
            descriptionEditText.setText(description);
            updatingText = false;
        } else {
            enableSaveButton();
        }

        // A freshly picked image is shown instead of the stored avatar.
        AvatarLoader.AvatarCallback consumer = value -> {
            // Every loaded value is cached into avatar, but the bitmap shown is the large picked
            // image first, then the small picked image, and only then the loaded one.
            avatar = value;

            Bitmap bitmap = value;

            // A picked image is unsaved, so choosing it also enables the save button.
            if (pickedLargeAvatar != null) {
                enableSaveButton();
                bitmap = pickedLargeAvatar;
            } else if (pickedAvatar != null) {
                enableSaveButton();
                bitmap = pickedAvatar;
            }

            // A null bitmap leaves the image view unchanged rather than clearing it.
            if (bitmap != null) {
                avatarImage.setImageBitmap(bitmap);
            }
        };

        // A cached avatar is applied at once; otherwise the matching service call loads it and
        // runs the same consumer, in the same precedence order as above.
        if (avatar != null) {
            consumer.accept(avatar);
        } else if (contact != null) {
            identityService.getProfileImage(contact, consumer);
        } else if (group != null) {
            identityService.getImage(group, consumer);
        } else if (callReceiver != null) {
            identityService.getImage(callReceiver, consumer);
        } else if (space != null) {
            identityService.getImage(space, consumer);
        }
    }

    private void showAvatarMenu() {

        // The keyboard is hidden so it does not cover the overlay menu.
        hideKeyboard();

        ViewGroup container = findViewById(ViewIds.edit_identity_activity_main_layout);

        // The picker overlay is added to the main layout for each opening, and removed again in
        // onDismissed.
        AvatarPickerView avatarPickerView = new AvatarPickerView(this, null);
        avatarPickerView.setObserver(new AvatarPickerView.AvatarPickerObserver() {

            @Override
            public void onPhotoOptionClicked() {

                // The menu is closed before camera or gallery is launched; the chosen image comes
                // back through onActivityResult.
                avatarPickerView.closeMenu();

                avatarPicker.openCamera();
            }

            @Override
            public void onGalleryOptionClicked() {

                avatarPickerView.closeMenu();

                avatarPicker.openGallery();
            }

            @Override
            public void onDismissed() {

                container.removeView(avatarPickerView);
                getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
            }
        });

        container.addView(avatarPickerView);

        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(getString(StringIds.application_take_photo), DrawableIds.camera_icon));
        menuItems.add(new MenuItem2(getString(StringIds.application_choose_photo), DrawableIds.gallery_icon));
        avatarPickerView.setItems(menuItems, this);
        avatarPickerView.openMenu(true);

        // The navigation bar matches the overlay while the menu is shown; onDismissed reverts
        // it.
        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_NAVIGATION_BAR_COLOR);
    }

    @Override
    protected void onPrimaryAction() {

        hideKeyboard();

        // A name that is empty after trimming falls back to the current name, so saving never
        // clears the name.
        String newName = nameEditText.getText().toString().trim();
        if (newName.isEmpty()) {
            newName = this.name;
        }

        String newDescription = descriptionEditText.getText().toString().trim();
        // Nothing is sent when the name, the description and the avatar are all unchanged; a null
        // stored description counts as "", so an empty field against a null description counts as
        // no change.
        if (Objects.equals(newName, this.name) && newDescription.equals(this.description == null ? "" : this.description) && this.pickedAvatar == null) {
            return;
        }

        // A picked avatar is sent in place of the stored one; avatarFile stays null when nothing
        // was picked.
        Bitmap currentAvatar = pickedAvatar != null ? pickedAvatar : avatar;

        // The update goes to the same entity chosen by the precedence order in refreshIdentity;
        // call receivers are updated without a description.
        if (contact != null) {
            identityService.updateProfile(contact, newName, newDescription, currentAvatar, avatarFile);
        } else if (group != null) {
            identityService.updateGroup(group, newName, newDescription, currentAvatar, avatarFile);
        } else if (callReceiver != null) {
            identityService.updateCallReceiver(callReceiver, newName, currentAvatar, avatarFile);
        } else if (space != null) {
            identityService.updateSpace(space, newName, newDescription, currentAvatar, avatarFile);
        }
    }

}
