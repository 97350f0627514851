/*
 * Runs a screen where the user types a name and picks an avatar, then creates a profile and either
 * moves on or closes. initViews builds and styles the views, onResume opens a name prompt once,
 * and the avatar comes from AvatarPicker through the camera or gallery, is read back by loadAvatar
 * and shown by updateAvatarView. createProfile hands the trimmed name, bitmap and file to
 * ProfileService, whose onProfileCreated callback calls openNextScreen to choose a follow-up
 * activity from the intent extras. The profile id, the onboarding flag and the picker state are
 * written in onSaveInstanceState and read back in onCreate.
 */
package org.evroren.twinme.ui.profiles;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import services.ProfileService;
import app.model.ContactInfo;
import app.model.Profile;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.style.ThemeMode;
import utils.AvatarPicker;
import app.util.AppUtils;
import dialogs.ConfirmDialog;
import utils.MenuItem2;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;
import org.evroren.twinme.ui.AcceptInvitationActivity;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.AddContactActivity;
import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.utils.AvatarView;
import app.util2.BaseItemView;

/**
 * Implements ProfileService.ProfileObserver so the service created in onCreate reports back
 * through onProfileCreated and onProfileUpdate.
 */
public class AddProfileActivity extends TwinmeBaseActivity implements ProfileService.ProfileObserver {

    /**
     * Created at the end of onCreate and disposed in onDestroy; the profile creation request in
     * createProfile goes through it.
     */
    private ProfileService profileService;
    private EditText nameEditText;
    private ImageView avatarPlaceholder;
    /**
     * Created in initViews; onCreate, onActivityResult, onSaveInstanceState and onDestroy skip it
     * while it is null.
     */
    private AvatarPicker imageChooser;
    private View nameContainer;
    private TextView nameCounter;
    private AvatarView avatarView;
    private View saveButton;
    private TextView saveLabel;
    private TextView infoLabel;
    /**
     * Set only at the end of initViews; updateAvatarView does nothing until then.
     */
    private boolean initialized = false;
    /**
     * True when a trimmed name and a bitmap are both present, as computed by updateSaveButton;
     * loadAvatar also sets it as soon as a picked image arrives.
     */
    private boolean hasAvatar = false;
    /**
     * Makes createProfile return early while a request is pending; onProfileCreated clears it.
     */
    private boolean saving = false;
    /**
     * File and full bitmap from the picker are passed together to createProfile on the service;
     * while avatarBitmap is null, createProfile opens the chooser instead.
     */
    private File avatarFile;
    private Bitmap avatarBitmap;
    private View rootView;
    /**
     * Image shown in avatarView; updateAvatarView hides the placeholder only when this is
     * non-null.
     */
    private Bitmap avatarThumbnail;
    /**
     * Read from the intent; only when true does the help menu appear and does openNextScreen start
     * a follow-up activity.
     */
    private boolean firstProfile = false;
    private boolean fromContact = false;
    /**
     * Makes onResume show the name prompt once; it is saved as showOnboarding, so a recreated
     * activity that restores it does not show the prompt again.
     */
    private boolean onboardingShown = false;

    /**
     * Optional link from the intent; on a first profile openNextScreen forwards it to
     * AcceptInvitationActivity.
     */
    private String invitationLink;
    /**
     * Id of the created profile, set in onProfileCreated and kept across recreation as the
     * profileId string.
     */
    private UUID profileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The base has built the views (initViews); the extras are read before the service
        // creation, because openNextScreen and the menu depend on them.
        this.firstProfile = intent.getBooleanExtra("org.evroren.device.android.twinme.FirstProfile", false);
        this.fromContact = intent.getBooleanExtra("org.evroren.device.android.twinme.FromContact", false);
        this.invitationLink = intent.getStringExtra("org.evroren.device.android.twinme.InvitationLink");

        // On recreation the id is parsed back from its string form, the picker restores its state,
        // and loadAvatar fetches the chosen image again so the avatar view is filled.
        if (savedInstanceState != null) {
            profileId = AppUtils.parseUuid(savedInstanceState.getString("profileId"));

            if (this.imageChooser != null) {
                onboardingShown = savedInstanceState.getBoolean("showOnboarding");
                this.imageChooser.restoreState(savedInstanceState);
                loadAvatar();
            }
        }

        profileService = new ProfileService(this, getTwinmeApplication(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        // The help action exists only for the first profile; its action view is an ImageView that
        // is styled here and opens the help dialog when clicked.
        if (firstProfile) {
            getMenuInflater().inflate(R.menu.profile_first_menu, menu);

            MenuItem helpMenuItem = menu.findItem(R.id.profile_activity_menu_help);
            ImageView imageView = (ImageView) helpMenuItem.getActionView();
            if (imageView != null) {
                imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.question_mark, null));
                imageView.setColorFilter(Color.WHITE);
                imageView.setPadding(DesignConstants.PADDING, 0, DesignConstants.PADDING, 0);
                imageView.setOnClickListener(v -> onHelpClicked());
            }
        }

        // Returning true shows the menu even when nothing was inflated.
        return true;
    }

    @Override
    public void onDestroy() {

        // The service and the picker are released before the base teardown.
        profileService.dispose();
        if (imageChooser != null) {
            imageChooser.dispose();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes the soft keyboard of the name field while the screen is paused.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The name prompt opens on the first resume only; later resumes, such as coming back from
        // the camera or gallery, skip it because the flag is already set.
        if (!onboardingShown) {
            onboardingShown = true;
            showNameDialog(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (this.imageChooser != null) {
            this.imageChooser.saveState(outState);
        }

        // The id is stored only once a profile exists; onCreate parses it back with
        // AppUtils.parseUuid.
        if (profileId != null) {
            outState.putString("profileId", profileId.toString());
        }

        outState.putBoolean("showOnboarding", onboardingShown);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker handles the camera or gallery result; a non-null file leads loadAvatar to
        // fetch the path, bitmap and thumbnail.
        if (this.imageChooser != null) {
            File result = this.imageChooser.handleActivityResult(requestCode, resultCode, data);
            if (result != null) {
                loadAvatar();
            }
        }
    }

    @Override
    public void applyTheme() {
        // Reapplies colours and backgrounds to views that initViews built, so it relies on those
        // fields already being set.
        super.applyTheme();

        setupDefaultToolbar(R.id.profile_activity_toolbar);
        this.applyWindowInsets(R.id.profile_activity_root_view, R.id.profile_activity_toolbar, R.id.profile_activity_content_view, DesignConstants.STATUS_SECONDARY, false);

        this.rootView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        GradientDrawable avatarContainerDrawable = new GradientDrawable();
        avatarContainerDrawable.setColor(DesignConstants.AVATAR_BACKGROUND);
        // A corner radius of half the 280*SCALE avatar side turns the background into a circle;
        // with SCALE 1 the side is 280 px and the radius 140.
        avatarContainerDrawable.setCornerRadius(280 * DesignConstants.SCALE * 0.5f);
        avatarView.setBackground(avatarContainerDrawable);

        // Eleven density-independent pixels converted to pixels, for example 33 px at density 3,
        // repeated eight times as the x and y radii of the four corners.
        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] radiusArray1 = {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable nameActionsDrawable = new ShapeDrawable(new RoundRectShape(radiusArray1, null, null));
        nameActionsDrawable.getPaint().setColor(DesignConstants.NAME_BACKGROUND);
        this.nameContainer.setBackground(nameActionsDrawable);

        this.nameEditText.setTextColor(DesignConstants.TEXT_COLOR);
        this.nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        this.nameCounter.setTextColor(DesignConstants.COUNTER_COLOR);

        this.saveLabel.setTextColor(Color.WHITE);

        this.infoLabel.setTextColor(DesignConstants.COUNTER_COLOR);

    }

    @Override
    public void onProfileCreated(Profile profile) {

        // Clears the guard and records the id before openNextScreen, which reads profileId for the
        // contact follow-up.
        saving = false;
        profileId = profile.getId();
        openNextScreen();
    }

    @Override
    public void onProfileUpdate(ContactInfo contactInfo) {

    }

    @Override
    public void onThemeChanged() {
        super.onThemeChanged();

        // Reapplies the same text styles initViews set, so the four text views pick up the new
        // theme.
        DesignConstants.updateTextFont(nameEditText, DesignConstants.NAME_TEXT_STYLE);
        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_STYLE);
        DesignConstants.updateTextFont(saveLabel, DesignConstants.LABEL_STYLE);
        DesignConstants.updateTextFont(infoLabel, DesignConstants.INFO_STYLE);
    }

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] actionItems) {

        // When the picker's checkInputs rejects the permission results, an alert with the camera
        // permission message and a single OK button is shown.
        if (!imageChooser.checkInputs(actionItems)) {
            showAlert(getString(R.string.profile_activity_capture_permission_camera_key), 0, new ActivityHost.DialogCallback(R.string.application_ok) {
            });
        }
    }

    //
    // Private Methods
    //

    @Override
    protected void initViews() {

        // Colours are set up before the layout is inflated because every view below is styled from
        // DesignConstants.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.profile_activity);

        restoreBarColors();

        this.setupDefaultToolbar(R.id.profile_activity_toolbar);
        this.showBackButton(true);
        this.showToolBar(true);
        this.changeToolbarColor(DesignConstants.BACKGROUND_COLOR);
        this.setTitle(getString(R.string.application_welcome));

        applyWindowInsets(R.id.profile_activity_root_view, R.id.profile_activity_toolbar, R.id.profile_activity_content_view, DesignConstants.STATUS_SECONDARY, false);
        this.rootView = findViewById(R.id.profile_activity_content_view);
        this.rootView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        // The picker is created here, during super.onCreate, so onCreate can already restore its
        // saved state.
        this.imageChooser = new AvatarPicker(this);

        View avatarContainer = findViewById(R.id.profile_activity_avatar_container);
        ViewGroup.MarginLayoutParams avatarContainerMarginLayoutParams = (ViewGroup.MarginLayoutParams) avatarContainer.getLayoutParams();
        avatarContainerMarginLayoutParams.topMargin = (int) (40 * DesignConstants.SCALE);

        this.avatarView = findViewById(R.id.profile_activity_avatar_view_view);
        GradientDrawable avatarContainerDrawable = new GradientDrawable();
        avatarContainerDrawable.setColor(DesignConstants.AVATAR_BACKGROUND);
        avatarContainerDrawable.setCornerRadius(280 * DesignConstants.SCALE * 0.5f);
        avatarView.setBackground(avatarContainerDrawable);

        // Both the avatar and its placeholder open the chooser.
        this.avatarView.setOnClickListener((view) -> this.showAvatarChooser());

        ViewGroup.LayoutParams avatarLayoutParams = this.avatarView.getLayoutParams();
        // The avatar is a square of 280*SCALE pixels, which matches the circle radius used for its
        // background.
        avatarLayoutParams.width = (int) (DesignConstants.SCALE * 280);
        avatarLayoutParams.height = (int) (DesignConstants.SCALE * 280);

        this.avatarPlaceholder = findViewById(R.id.profile_activity_avatar_placeholder_view);
        this.avatarPlaceholder.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams imageLayoutParams = this.avatarPlaceholder.getLayoutParams();
        imageLayoutParams.height = (int) (DesignConstants.SCALE * 80);
        this.avatarPlaceholder.setOnClickListener((__) -> this.showAvatarChooser());

        this.nameContainer = findViewById(R.id.profile_activity_name_container);

        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] radiusArray1 = {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable nameDrawable = new ShapeDrawable(new RoundRectShape(radiusArray1, null, null));
        nameDrawable.getPaint().setColor(DesignConstants.NAME_BACKGROUND);
        this.nameContainer.setBackground(nameDrawable);

        ViewGroup.LayoutParams layoutParams = this.nameContainer.getLayoutParams();
        layoutParams.width = DesignConstants.BUTTON_WIDTH;
        layoutParams.height = DesignConstants.BUTTON_HEIGHT;

        // The same layout params object is cast to MarginLayoutParams to set the top margin.
        ViewGroup.MarginLayoutParams nameMarginLayoutParams = (ViewGroup.MarginLayoutParams) this.nameContainer.getLayoutParams();
        nameMarginLayoutParams.topMargin = (int) (40 * DesignConstants.SCALE);

        this.nameEditText = findViewById(R.id.profile_activity_name_edit_text);
        DesignConstants.updateTextFont(this.nameEditText, DesignConstants.NAME_TEXT_STYLE);
        this.nameEditText.setTextColor(DesignConstants.TEXT_COLOR);
        this.nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // Names are capped at 32 characters, the same limit the counter displays.
        this.nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        this.nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The counter shows the current length against 32, so typing "Alice" gives 5/32;
                // then the avatar view and, once a thumbnail exists, the save button are
                // refreshed.
                nameCounter.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 32));
                updateAvatarView();
            }
        });

        // On the keyboard Done action with a name typed but no bitmap yet, the chooser opens;
        // returning false leaves the event unconsumed so the default Done handling still runs.
        nameEditText.setOnEditorActionListener((TextView.OnEditorActionListener) (v, actionId, event) -> {

            if (actionId == EditorInfo.IME_ACTION_DONE) {
                if (!nameEditText.getText().toString().isEmpty() && avatarBitmap == null) {

                    showAvatarChooser();
                }
            }

            return false;
        });

        this.nameCounter = findViewById(R.id.profile_activity_name_counter);
        DesignConstants.updateTextFont(this.nameCounter, DesignConstants.COUNTER_STYLE);
        this.nameCounter.setTextColor(DesignConstants.COUNTER_COLOR);
        this.nameCounter.setText(String.format(Locale.getDefault(), "0/%d", 32));

        ViewGroup.MarginLayoutParams nameCounterLayoutParams = (ViewGroup.MarginLayoutParams) this.nameCounter.getLayoutParams();
        nameCounterLayoutParams.topMargin = (int) (10 * DesignConstants.SCALE);

        this.saveButton = findViewById(R.id.profile_activity_save_view);
        // The save button starts dimmed; updateSaveButton raises it to full opacity once a name
        // and an avatar exist, but clicks still reach createProfile, which checks both again.
        this.saveButton.setAlpha(0.5f);
        this.saveButton.setOnClickListener((__) -> createProfile());
        layoutParams = this.saveButton.getLayoutParams();
        layoutParams.width = DesignConstants.BUTTON_WIDTH;
        layoutParams.height = DesignConstants.BUTTON_HEIGHT;

        ShapeDrawable actionsDrawable = new ShapeDrawable(new RoundRectShape(radiusArray1, null, null));
        actionsDrawable.getPaint().setColor(DesignConstants.getMainColor());
        this.saveButton.setBackground(actionsDrawable);

        ViewGroup.MarginLayoutParams actionsMarginLayoutParams = (ViewGroup.MarginLayoutParams) this.saveButton.getLayoutParams();
        actionsMarginLayoutParams.topMargin = (int) (20 * DesignConstants.SCALE);

        this.saveLabel = findViewById(R.id.profile_activity_save_label_view);
        DesignConstants.updateTextFont(this.saveLabel, DesignConstants.LABEL_STYLE);
        this.saveLabel.setTextColor(Color.WHITE);

        this.infoLabel = findViewById(R.id.profile_activity_info_label_view);
        DesignConstants.updateTextFont(this.infoLabel, DesignConstants.INFO_STYLE);
        this.infoLabel.setTextColor(DesignConstants.COUNTER_COLOR);

        this.infoLabel.getLayoutParams().width = DesignConstants.BUTTON_WIDTH;
        ViewGroup.MarginLayoutParams infoLabelLayoutParams = (ViewGroup.MarginLayoutParams) this.infoLabel.getLayoutParams();
        infoLabelLayoutParams.topMargin = (int) (40 * DesignConstants.SCALE);

        this.progressBar = findViewById(R.id.profile_activity_progress_bar);

        // Marks the views ready for updateAvatarView.
        this.initialized = true;
    }

    private void updateSaveButton() {

        // A name of only spaces trims to empty, so the button stays at 0.5 even with a bitmap; a
        // name "Bo" with a bitmap gives 1.0.
        this.hasAvatar = !this.nameEditText.getText().toString().trim().isEmpty() && this.avatarBitmap != null;
        if (this.hasAvatar) {
            this.saveButton.setAlpha(1.0f);
        } else {
            this.saveButton.setAlpha(0.5f);
        }
    }

    private void showHelpDialog() {

        hideKeyboard();

        ViewGroup rootView = findViewById(R.id.profile_activity_root_view);
        ConfirmDialog helpDialog = new ConfirmDialog(this, null);
        helpDialog.setTitle(getString(R.string.application_welcome));

        Configuration configuration = getResources().getConfiguration();
        int uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int currentMode = AppPreferences.themeMode.get();
        // Dark images are used when the preference is DARK, or when it is SYSTEM and the system is
        // in night mode; a LIGHT preference in night mode still gives the light image.
        boolean isDark = (uiMode == Configuration.UI_MODE_NIGHT_YES && currentMode == ThemeMode.SYSTEM.ordinal()) || currentMode == ThemeMode.DARK.ordinal();

        helpDialog.setImage(ResourcesCompat.getDrawable(getResources(), isDark ? R.drawable.ic_help_image_dark: R.drawable.ic_help_image, null));

        // The four help messages are joined with a blank line between each pair.
        helpDialog.setMessage("%s\n\n%s\n\n%s\n\n%s".formatted(getString(R.string.help_dialog_help_message_1), getString(R.string.help_dialog_help_message_2), getString(R.string.help_dialog_help_message_3), getString(R.string.help_dialog_help_message_4)));
        helpDialog.setConfirmTitle(getString(R.string.application_ok));
        helpDialog.hideCancelAction();

        // Every button only dismisses; cleanup waits for the close animation.
        helpDialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                helpDialog.dismiss();
            }

            @Override
            public void onCancelClick() {
                helpDialog.dismiss();
            }

            @Override
            public void onDismissClick() {
                helpDialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean done) {
                // The dialog is removed from the root view and the bar colours are restored only
                // after its close animation ends.
                rootView.removeView(helpDialog);
                restoreBarColors();
            }
        });

        rootView.addView(helpDialog);

        helpDialog.show();
        // Tints the status bar for the overlay; restoreBarColors restores it when the overlay closes.
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.STATUS_PRIMARY, DesignConstants.STATUS_SECONDARY), DesignConstants.statusBarColor);
    }

    /**
     * isFirst is true when createProfile finds an empty name, which labels the button OK; the
     * onResume prompt uses the name-setting title instead.
     */
    private void showNameDialog(boolean isFirst) {

        ViewGroup rootView = findViewById(R.id.profile_activity_root_view);
        ConfirmDialog nameDialog = new ConfirmDialog(this, null);
        nameDialog.hideCancelAction();

        Configuration configuration = getResources().getConfiguration();
        int uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int currentMode = AppPreferences.themeMode.get();
        boolean isDark = (uiMode == Configuration.UI_MODE_NIGHT_YES && currentMode == ThemeMode.SYSTEM.ordinal()) || currentMode == ThemeMode.DARK.ordinal();

        nameDialog.setImage(ResourcesCompat.getDrawable(getResources(), isDark ? R.drawable.ic_help_image_dark: R.drawable.ic_help_image, null));

        nameDialog.setMessage(getString(R.string.profile_activity_message));
        if (isFirst) {
            nameDialog.setConfirmTitle(getString(R.string.application_ok));
        } else {
            nameDialog.setConfirmTitle(getString(R.string.settings_activity_name_title));
        }

        nameDialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                nameDialog.dismiss();
            }

            @Override
            public void onCancelClick() {
                nameDialog.dismiss();
            }

            @Override
            public void onDismissClick() {
                nameDialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean done) {
                rootView.removeView(nameDialog);
                restoreBarColors();
                // After the close animation, focus moves to the name field and the keyboard is
                // requested, so the user can type straight away.
                nameEditText.requestFocus();

                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Only show if necessary and hide when the user clicks outside the client area.
                assert inputMethodManager != null;
                inputMethodManager.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        rootView.addView(nameDialog);

        nameDialog.show();
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.STATUS_PRIMARY, DesignConstants.STATUS_SECONDARY), DesignConstants.statusBarColor);
    }

    /**
     * Shows the thumbnail and hides the placeholder when one exists, refreshing the save button
     * only in that case; without a thumbnail the placeholder stays and the button keeps its last
     * opacity.
     */
    private void updateAvatarView() {
        if (!this.initialized) {
            return;
        }

        nameEditText.setHint(getString(R.string.profile_activity_name));

        Bitmap thumbnail = this.avatarThumbnail;
        if (thumbnail != null) {
            updateSaveButton();

            this.avatarView.setImageBitmap(thumbnail);
            this.avatarPlaceholder.setVisibility(View.GONE);
        } else {
            this.avatarPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    private void onHelpClicked() {
        showHelpDialog();
    }

    private void loadAvatar() {

        // All three fields are set before updateAvatarView runs, so it sees the new thumbnail and
        // updateSaveButton sees the new bitmap.
        this.imageChooser.retrieveAvatar((file, bitmap, thumbnail) -> {
            this.avatarBitmap = bitmap;
            this.avatarThumbnail = thumbnail;
            this.avatarFile = new File(file);
            this.hasAvatar = true;
            this.avatarPlaceholder.setVisibility(View.GONE);
            updateAvatarView();
        });
    }

    /**
     * Adds the chooser overlay to the root view; its rows are listed camera first and gallery
     * second, which AvatarPickerView maps to positions 0 and 1.
     */
    private void showAvatarChooser() {

        hideKeyboard();

        ViewGroup viewGroup = findViewById(R.id.profile_activity_root_view);
        AvatarPickerView avatarPickerView = new AvatarPickerView(this, null);
        avatarPickerView.setObserver(new AvatarPickerView.AvatarPickerObserver() {
            @Override
            public void onPhotoOptionClicked() {

                // The menu is closed before the picker starts the camera or the gallery.
                avatarPickerView.closeMenu();
                imageChooser.takePhoto();
            }

            @Override
            public void onGalleryOptionClicked() {

                avatarPickerView.closeMenu();
                imageChooser.pickFromGallery();
            }

            @Override
            public void onDismissed() {
                // The overlay removes itself on dismissal and the bar colours tinted below are
                // restored.
                viewGroup.removeView(avatarPickerView);
                restoreBarColors();
            }
        });
        viewGroup.addView(avatarPickerView);

        ArrayList<MenuItem2> menuItemList = new ArrayList<>();
        menuItemList.add(new MenuItem2(getString(R.string.avatar_view_record), R.drawable.ic_camera));
        menuItemList.add(new MenuItem2(getString(R.string.avatar_view_gallery), R.drawable.ic_image));

        avatarPickerView.setItems(menuItemList, this);
        avatarPickerView.setCancelable(false);

        // Tints the status bar for the overlay in the same way as the dialogs.
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.STATUS_PRIMARY, DesignConstants.STATUS_SECONDARY), DesignConstants.statusBarColor);
    }

    private void createProfile() {

        // A tap while a request is pending does nothing.
        if (saving) {

            return;
        }

        hideKeyboard();
        // An empty trimmed name opens the name prompt first, then a missing bitmap opens the
        // chooser; the request is sent only when both are present.
        String name = this.nameEditText.getText().toString().trim();
        if (name.isEmpty()) {
            showNameDialog(true);
            return;
        }

        if (avatarBitmap == null) {
            showAvatarChooser();
            return;
        }

        // The flag is set before the call so taps during the request return early.
        this.saving = true;
        profileService.createProfile(getString(R.string.profile_activity_default_profile_name), name , null, avatarBitmap, avatarFile);
    }

    private void openNextScreen() {

        // Follow-ups apply only to a first profile: an invitation link takes precedence, the
        // contact case also needs the new profile id, and in every case the activity then
        // finishes.
        if (firstProfile) {
            if (invitationLink != null) {
                Intent intent = new Intent(this, AcceptInvitationActivity.class);
                intent.putExtra("org.evroren.device.android.twinme.InvitationLink", invitationLink);
                startActivity(intent);

            } else if (fromContact && profileId != null) {
                Intent intent = new Intent(this, AddContactActivity.class);
                intent.putExtra("org.evroren.device.android.twinme.InvitationMode", AddContactActivity.InvitationMode.INVITE);
                intent.putExtra("org.evroren.device.android.twinme.ProfileId", profileId.toString());
                startActivity(intent);
            }
        }

        finish();
    }

    private void hideKeyboard() {

        // Shared by the dialogs, the chooser and createProfile to close the name field's keyboard
        // before an overlay or request.
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            im.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
    }
}
