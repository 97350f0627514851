/*
 * Edits an existing group's name, description and avatar, and lets the user leave or delete it.
 * onCreate reads the group id from the intent, builds the views and creates a GroupService.
 * onResume asks that service for the group, and its callbacks (onGroupLoaded, onGroupUpdated,
 * onGroupRemoved) fill the fields through updateViews or close the screen. Text watchers and the
 * avatar picker set the shared changed flag, which brightens the save button, and save() sends the
 * edit back through the service. Dragging on the avatar area, the bottom sheet or the inputs
 * slides the sheet and resizes the avatar in step.
 */
package org.evroren.twinme.ui.groups;

import android.content.Context;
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
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import dialogs.ConfirmDialog;

import app.util.AppUtils;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.evroren.evroren.ConversationService;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.profiles.AvatarPickerView;
import org.evroren.twinme.utils.RoundedView;

import app.model.Group2;

import app.contacts.GroupService;

import utils.AvatarPicker;
import app.util2.BaseItemView;
import utils.MenuItem2;

public class EditGroupActivity extends AbstractGroupActivity {

    /**
     * Caps enforced by the LengthFilter on each input; they are also the denominators shown in the
     * "n/max" counters.
     */
    private static final int MAX_NAME_LENGTH = 32;
    private static final int MAX_DESCRIPTION_LENGTH = 128;

    /**
     * These are final fields set from constant expressions, so they are compile-time constants and
     * can serve as case labels in TapActionListener's switch.
     */
    protected final int actionBack = 0;
    protected final int actionSave = 1;
    protected final int actionNameTap = 2;
    protected final int actionDescriptionTap = 3;

    /**
     * Created in initView, so anything that restores or queries the picker must run after
     * initView.
     */
    private AvatarPicker imagePicker;
    private GroupService groupService;
    private UUID groupId;
    private Group2 group;
    /**
     * Avatar image supplied by the group service; it is shown whenever no new picture has been
     * chosen.
     */
    private Bitmap defaultAvatar;
    private String groupName;
    private String groupDescription;
    /**
     * Picture picked in this session, with its file below; while both stay null, save() leaves the
     * avatar as it is.
     */
    private Bitmap avatarBitmap;
    private File avatarFile;
    /**
     * Vertical distance between the finger and the sheet's top, recorded on ACTION_DOWN so that
     * later moves keep the sheet at the same point under the finger.
     */
    private float touchOffset;

    /**
     * Becomes true only at the end of initView; updateViews, updateColors and updateFonts do
     * nothing before then because the views are not yet bound.
     */
    private boolean initialized = false;
    /**
     * True once a user edit has brightened the save button; also makes a later onGroupLoaded close
     * the screen.
     */
    private boolean changed = false;
    /**
     * Set only while updateViews writes group data into the inputs, so that the text watchers do
     * not treat it as a user edit.
     */
    private boolean updating = false;
    /**
     * Ensures the original name is restored at most once per screen when the name field is
     * cleared.
     */
    private boolean nameReset = false;

    private View bottomSheet;

    //
    // Override AbstractGroupActivity methods
    //

    @Override
    public void onGroupRemoved(Group2 group, UUID groupId) {

        // Only a removal of the group being edited closes the screen; removals of other groups are
        // ignored.
        if (this.group != null && this.group.getId().equals(groupId)) {
            finish();
        }
    }

    //
    // Override GroupService.Observer methods
    //

    @Override
    public void onGroupLoaded(Group2 group, Bitmap avatar) {

        // A load that arrives after the user has started editing finishes the activity instead of
        // overwriting the edits.
        if (changed) {

            finish();
            return;
        }

        this.group = group;

        // For an invalid group the cached name, description and avatar stay as they were, but
        // updateViews still runs so the owner-dependent views reflect the new object.
        if (group.isValid()) {
            defaultAvatar = avatar;
            groupName = group.getName();
            groupDescription = group.getDescription();

        }

        updateViews();
    }

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] permissions) {

        // If the picker does not accept the permission result, an alert explains that the
        // permission is needed.
        if (!imagePicker.onRequestPermissions(permissions)) {
            showAlert(getString(R.string.edit_group_activity_permission_message), 0,
                    new ActivityHost.DialogCallback(R.string.edit_group_activity_permission_action) {});
        }
    }

    @Override
    public void onGroupUpdated(Group2 group, List actions, ConversationService.DescriptorState state) {

        this.group = group;

        // Re-arms the delete guard so that the next tap on the delete area opens the confirmation.
        deleteListener.disable();

        if (this.group.isValid()) {
            groupName = group.getName();
            groupDescription = group.getDescription();

            // When no avatar is cached yet, it is fetched asynchronously and the views are
            // refreshed only once it arrives; otherwise they refresh immediately.
            if (defaultAvatar == null) {
                groupService.getGroupImage(group, object -> {
                    defaultAvatar = object;
                    updateViews();
                });
            } else {
                updateViews();
            }
        } else {
            updateViews();
        }
    }

    //
    // Private methods
    //

    private void initView() {
        final EditGroupActivity activity = this;

        // Colors are set up before any view is styled, because the rest of initView reads
        // DesignConstants values.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.edit_group_1);
        setTitle(getString(R.string.edit_group_activity_title));
        showToolBar(false);
        showBackButton(true);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        // Avatar image

        avatarView = findViewById(R.id.edit_group_activity_avatar_image_view);
        avatarEditIcon = findViewById(R.id.edit_group_activity_avatar_edit_icon_view);
        avatarEditIcon.setVisibility(View.GONE);
        avatarPlaceholder = findViewById(R.id.edit_group_activity_avatar_placeholder_view);
        avatarPlaceholder.setVisibility(View.GONE);
        // Tapping the avatar opens the photo menu; showAvatarMenu returns early for non-owners.
        avatarView.setOnClickListener(view -> activity.showAvatarMenu());

        imagePicker = new AvatarPicker(this);

        // The avatar starts at its maximum size; handleAvatarTouch and resetAvatarSize shrink it
        // from here.
        ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
        layoutParams.width = DesignConstants.AVATAR_MAX_WIDTH;
        layoutParams.height = DesignConstants.AVATAR_MAX_HEIGHT;

        // Avatar area

        View avatarArea = findViewById(R.id.edit_group_activity_avatar_area);
        // A single tap on the avatar area counts as a back action, while every event is also
        // passed to handleAvatarTouch so the area doubles as a drag handle.
        final GestureDetector avatarAreaDetector = new GestureDetector(activity, new TapActionListener(actionBack));
        avatarArea.setOnTouchListener((v, event) -> {
            avatarAreaDetector.onTouchEvent(event);
            activity.handleAvatarTouch(event);
            return true;
        });

        avatarArea.getLayoutParams().height = DesignConstants.BACK_CLICKABLE_VIEW_HEIGHT;
        ViewGroup.MarginLayoutParams avatarAreaLayoutParams = (ViewGroup.MarginLayoutParams) avatarArea.getLayoutParams();
        avatarAreaLayoutParams.leftMargin = DesignConstants.BACK_CLICKABLE_VIEW_LEFT_MARGIN;
        avatarAreaLayoutParams.topMargin = DesignConstants.BACK_CLICKABLE_VIEW_TOP_MARGIN;

        // Avatar background

        RoundedView avatarBackgroundView = findViewById(R.id.edit_group_activity_avatar_background_view);
        avatarBackgroundView.setColor(DesignConstants.BACK_VIEW_COLOR);

        // Bottom sheet

        bottomSheet = findViewById(R.id.edit_group_activity_bottom_sheet_view);
        // The sheet starts at the initial position, which handleAvatarTouch treats as the lowest
        // point it may be dragged to.
        bottomSheet.setY(DesignConstants.CONTENT_VIEW_INITIAL_POSITION);
        applyInsets(bottomSheet);

        // Center circle

        View circleView = findViewById(R.id.edit_group_activity_center_circle_view);
        circleView.getLayoutParams().height = DesignConstants.SLIDE_MARK_HEIGHT;

        // A mutated drawable gets its own state, so the color and radius set here do not leak into
        // other users of the same drawable.
        GradientDrawable drawableTerm = new GradientDrawable();
        drawableTerm.mutate();
        drawableTerm.setColor(Color.rgb(244, 244, 244));
        drawableTerm.setShape(GradientDrawable.RECTANGLE);
        circleView.setBackground(drawableTerm);

        // Half the mark height, scaled by display density, rounds the ends of the slide mark.
        drawableTerm.setCornerRadius(DesignConstants.SLIDE_MARK_HEIGHT / 2f * Resources.getSystem().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams circleLayoutParams = (ViewGroup.MarginLayoutParams) circleView.getLayoutParams();
        circleLayoutParams.topMargin = DesignConstants.SLIDE_MARK_TOP_MARGIN;

        // Dragging the sheet itself moves it and resizes the avatar the same way as dragging the
        // avatar area.
        bottomSheet.setOnTouchListener((v, event) -> activity.handleAvatarTouch(event));

        // Title

        titleView = findViewById(R.id.edit_group_activity_title);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        titleView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);

        // Safe area

        View safeAreaView = findViewById(R.id.edit_group_activity_safe_aera_view);
        ((ViewGroup.MarginLayoutParams) safeAreaView.getLayoutParams()).topMargin = DesignConstants.SAFE_AREA_TOP_MARGIN;

        // Name

        View nameContainerView = findViewById(R.id.edit_group_activity_name_container_view);

        // An 11 dp corner radius converted to pixels; the eight entries give the x and y radii for
        // each of the four corners, as RoundRectShape expects.
        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerR = {radius, radius, radius, radius, radius, radius, radius, radius};

        // Each container gets its own ShapeDrawable built from the shared radii array, so that its
        // paint color is set independently.
        ShapeDrawable paddedShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));

        paddedShape.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        nameContainerView.setBackground(paddedShape);

        ViewGroup.LayoutParams layoutParamsContainer = nameContainerView.getLayoutParams();
        layoutParamsContainer.width = DesignConstants.BUTTON_WIDTH;
        layoutParamsContainer.height = DesignConstants.BUTTON_HEIGHT;

        ((ViewGroup.MarginLayoutParams) nameContainerView.getLayoutParams()).topMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);

        nameEdit = findViewById(R.id.edit_group_activity_name_edit);
        DesignConstants.updateEditTextFont(nameEdit, DesignConstants.EDIT_TEXT_FONT);
        nameEdit.setTextColor(DesignConstants.TEXT_COLOR);
        nameEdit.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        nameEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_NAME_LENGTH) });
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter is refreshed before any branch below, so it also counts text
                // restored by this same watcher.
                nameCounter.setText(String.format(Locale.getDefault(),"%d/%d", s.length(), MAX_NAME_LENGTH));
                // A non-empty name that differs from the loaded one enables save. Example: loaded
                // name "Team", original name "Team A"; clearing the field restores "Team A", which
                // re-enters this watcher and, since it is not "Team", enables save.
                if (!s.toString().isEmpty() && !s.toString().equals(groupName)) {
                    enableSave();
                } else if (s.toString().isEmpty() && !nameReset && group != null && group.getOriginal() != null && !groupName.equals(group.getOriginal().getName())) {
                    // Restore the original group name once when the field is cleared.
                    nameReset = true;
                    String name = group.getOriginal().getName();

                    if (name != null) {
                        nameEdit.setText(name);
                        // The cursor goes to the end of the restored name so that typing continues
                        // after it.
                        nameEdit.setSelection(name.length());
                    }
                } else {
                    // Any other case (an unchanged name, or an empty field that was not restored)
                    // resets the changed flag and dims the save button.
                    changed = false;
                    saveButton.setAlpha(0.5f);
                }
            }
        });
        // A confirmed single tap focuses the field and opens the keyboard; the detector's return
        // value is passed on, so the field still gets touches the detector did not consume.
        final GestureDetector nameDetector = new GestureDetector(activity, new TapActionListener(actionNameTap));
        nameEdit.setOnTouchListener((v, event) -> {
            boolean retval = nameDetector.onTouchEvent(event);
            activity.handleAvatarTouch(event);

            return retval;
        });

        nameCounter = findViewById(R.id.edit_group_activity_name_counter_view);
        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_FONT);
        nameCounter.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        // The counter starts at zero; updateViews fills the field later, and the watcher then
        // updates the count.
        nameCounter.setText(String.format(Locale.getDefault(),"0/%d", MAX_NAME_LENGTH));
        ((ViewGroup.MarginLayoutParams) nameCounter.getLayoutParams()).topMargin = (int) (2f * DesignConstants.HEIGHT_RATIO);

        // Description

        View descriptionContainer = findViewById(R.id.edit_group_activity_description_container_view);

        ShapeDrawable descriptionShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));

        descriptionShape.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        descriptionContainer.setBackground(descriptionShape);

        ViewGroup.LayoutParams descriptionLayoutParams = descriptionContainer.getLayoutParams();
        descriptionLayoutParams.width = DesignConstants.BUTTON_WIDTH;
        descriptionLayoutParams.height = DesignConstants.DESCRIPTION_VIEW_HEIGHT;

        ((ViewGroup.MarginLayoutParams) descriptionContainer.getLayoutParams()).topMargin = (int) (44f * DesignConstants.HEIGHT_RATIO);

        descriptionEdit = findViewById(R.id.edit_group_activity_description_edit);
        DesignConstants.updateEditTextFont(descriptionEdit, DesignConstants.EDIT_TEXT_FONT);
        descriptionEdit.setTextColor(DesignConstants.TEXT_COLOR);
        descriptionEdit.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // The description watcher has no restore logic: any change, including clearing the field,
        // enables save unless a programmatic update is running.
        descriptionEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_DESCRIPTION_LENGTH)});
        descriptionEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                descriptionCounter.setText(String.format(Locale.getDefault(),"%d/%d", s.length(), MAX_DESCRIPTION_LENGTH));
                enableSave();
            }
        });
        final GestureDetector descriptionDetector = new GestureDetector(activity, new TapActionListener(actionDescriptionTap));
        descriptionEdit.setOnTouchListener((v, event) -> {
            boolean retval = descriptionDetector.onTouchEvent(event);
            activity.handleAvatarTouch(event);

            return retval;
        });

        descriptionCounter = findViewById(R.id.edit_group_activity_description_counter_view);
        DesignConstants.updateTextFont(descriptionCounter, DesignConstants.COUNTER_FONT);
        descriptionCounter.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionCounter.setText(String.format(Locale.getDefault(),"0/%d", MAX_DESCRIPTION_LENGTH));
        ((ViewGroup.MarginLayoutParams) descriptionCounter.getLayoutParams()).topMargin = (int) (2f * DesignConstants.HEIGHT_RATIO);

        // Save

        saveButton = findViewById(R.id.edit_group_activity_save_container_view);
        saveButton.setOnClickListener(view -> activity.save());
        saveButton.setAlpha(0.5f);
        // This touch listener returns true for every event, so taps reach save() through the
        // gesture detector, and drags on the button still move the sheet.
        final GestureDetector saveDetector = new GestureDetector(activity, new TapActionListener(actionSave));
        saveButton.setOnTouchListener((v, event) -> {
            saveDetector.onTouchEvent(event);
            activity.handleAvatarTouch(event);

            return true;
        });

        ShapeDrawable saveContainerShape = new ShapeDrawable(new RoundRectShape(outerR, null, null));

        saveContainerShape.getPaint().setColor(DesignConstants.getMainColor());
        saveButton.setBackground(saveContainerShape);

        ViewGroup.LayoutParams saveButtonLayoutParams = saveButton.getLayoutParams();
        saveButtonLayoutParams.width = DesignConstants.BUTTON_WIDTH;
        saveButtonLayoutParams.height = DesignConstants.BUTTON_HEIGHT;

        ((ViewGroup.MarginLayoutParams) saveButton.getLayoutParams()).topMargin = (int) (40f * DesignConstants.HEIGHT_RATIO);

        saveLabel = findViewById(R.id.edit_group_activity_save_label);
        DesignConstants.updateTextFont(saveLabel, DesignConstants.BUTTON_FONT);
        saveLabel.setTextColor(Color.WHITE);

        // Delete

        View deleteArea=findViewById(R.id.edit_group_activity_delete_container_view);
        // The listener is kept in a field because group updates and the dialog's cancel or dismiss
        // re-arm it through disable().
        deleteArea.setOnClickListener(deleteListener = new DeleteClickListener());
        deleteArea.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;

        deleteLabel = findViewById(R.id.edit_group_activity_delete_label);
        DesignConstants.updateTextFont(deleteLabel, DesignConstants.DELETE_FONT);
        deleteLabel.setTextColor(DesignConstants.DELETE_COLOR);

        progressBar = findViewById(R.id.edit_group_activity_progress_bar_update);

        // Set last so that observer callbacks and restyling calls arriving earlier skip the views
        // that are not yet bound.
        initialized = true;
    }

    /**
     * Both inputs are cleared, because either one may currently own the soft keyboard.
     */
    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(descriptionEdit.getWindowToken(), 0);
        }
    }

    private void showDescriptionKeyboard() {

        // The cursor is moved to the end only when the field gains focus here, so that a cursor
        // the user placed in an already focused field stays put.
        boolean hadFocus = descriptionEdit.hasFocus();

        descriptionEdit.requestFocus();
        if (!hadFocus) {
            descriptionEdit.setSelection(descriptionEdit.getText().length());
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(descriptionEdit, InputMethodManager.SHOW_IMPLICIT);

            // Opening the keyboard also raises the sheet to its top position, so the inputs stay
            // visible above it.
            resetAvatarSize();
        }
    }

    private void showNameKeyboard() {

        boolean hadFocus = nameEdit.hasFocus();

        nameEdit.requestFocus();
        if (!hadFocus) {
            nameEdit.setSelection(nameEdit.getText().length());
        }

        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(nameEdit, InputMethodManager.SHOW_IMPLICIT);

            resetAvatarSize();
        }
    }

    private void showDeleteConfirmation() {

        // Without a loaded group, deletion has no id to act on and no owner check to pick the
        // message.
        if (group == null) {
            return;
        }

        hideKeyboard();
        final ViewGroup viewGroup = findViewById(R.id.edit_group_activity_content_view);
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, null);
        confirmDialog.setConfirmTitle(getString(R.string.edit_group_activity_delete_title));
        // The dialog is told to use its placeholder style when there is no avatar, or when the
        // avatar equals the application's default group avatar.
        confirmDialog.setAvatar(defaultAvatar, defaultAvatar == null || defaultAvatar.equals(getTwinmeApplication().getDefaultGroupAvatar()));

        String message = getString(R.string.edit_group_activity_member_delete_message) + "\n\n" + getString(R.string.edit_group_activity_member_delete_details);

        // Owners see the owner wording for deletion; everyone else sees the member wording.
        if (group.isOwner()) {
            message = getString(R.string.edit_group_activity_owner_delete_message) + "\n\n" + getString(R.string.edit_group_activity_owner_delete_details);
        }

        confirmDialog.setMessage(message);
        confirmDialog.setObserver(new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                // The screen closes later, when onGroupRemoved reports this group's removal.
                groupService.deleteGroup(group.getId());
                confirmDialog.dismiss();
            }

            @Override
            public void onCancelClick() {
                // Cancelling or dismissing re-arms the guard, so the delete area opens the dialog
                // again on the next tap.
                deleteListener.disable();
                confirmDialog.dismiss();
            }

            @Override
            public void onDismissClick() {
                deleteListener.disable();
                confirmDialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean fromConfirmAction) {
                // The dialog is detached only after its closing animation, and fullscreen mode is
                // restored at that point.
                viewGroup.removeView(confirmDialog);
                setFullscreen();
            }
        });
        viewGroup.addView(confirmDialog);
        confirmDialog.show();

        // The navigation bar takes the overlay color while the dialog covers the screen.
        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_COLOR);
    }

    // While enabled is true, clicks are ignored; disable() lets the next click open the confirmation.
    private class DeleteClickListener implements View.OnClickListener {
        private boolean enabled = true;

        DeleteClickListener() {

        }

        void disable() {

            enabled = false;
        }

        @Override
        public void onClick(View view) {

            // Taps while the flag is true do nothing; this is its value from construction until
            // disable() is called.
            if (enabled) {
                return;
            }

            // Resetting the flag before opening the dialog means repeated taps cannot stack a
            // second confirmation.
            enabled = true;
            showDeleteConfirmation();
        }
    }

    /**
     * Sends the edited values to the group service, or simply closes the screen when nothing
     * differs from the loaded group.
     */
    private void save() {

        if (group == null) {
            return;
        }

        hideKeyboard();
        // The button is dimmed right away as feedback that the save has been taken.
        saveButton.setAlpha(0.5f);

        String name = nameEdit.getText().toString().trim();
        if (name.isEmpty()) {
            // An empty name falls back to the hint, which updateViews sets to the loaded group
            // name.
            name = nameEdit.getHint().toString();
        }

        String description = descriptionEdit.getText().toString().trim();

        // Text is compared after trimming, so adding only whitespace counts as no change; a newly
        // picked avatar always forces an update.
        if (name.equals(group.getName()) && description.equals(group.getDescription()) && avatarBitmap == null) {
            finish();
            return;
        }

        // Only owners send an avatar; other members update just the name and description.
        if (group.isOwner()) {
            groupService.updateGroup(name, description, avatarBitmap, avatarFile);
        } else {
            groupService.updateGroupInfo(name, description);
        }
    }

    private void showAvatarMenu() {

        // Only the owner of a loaded group can change its avatar; for everyone else a tap does
        // nothing.
        if (group == null || !group.isOwner()) {

            return;
        }

        hideKeyboard();

        final ViewGroup viewGroup = findViewById(R.id.edit_group_activity_content_view);
        final AvatarPickerView avatarPickerView = new AvatarPickerView(this, null);
        // Each option closes the menu before launching the camera or gallery; the chosen image
        // comes back through onActivityResult and setupImagePicker.
        avatarPickerView.setObserver(new AvatarPickerView.AvatarPickerObserver() {

            @Override
            public void onPhotoOptionClicked() {

                avatarPickerView.closeMenu();
                imagePicker.openCamera();
            }

            @Override
            public void onDismissed() {

                // The picker view is detached and the navigation bar color reset only after it
                // reports that it has been dismissed.
                viewGroup.removeView(avatarPickerView);
                getWindow().setNavigationBarColor(DesignConstants.BACKGROUND_COLOR);
            }

            @Override
            public void onGalleryOptionClicked() {

                avatarPickerView.closeMenu();
                imagePicker.openGallery();
            }
        });

        // The view is attached before its items are set and the menu is opened.
        viewGroup.addView(avatarPickerView);

        List<MenuItem2> menuItems = new ArrayList<>();
        menuItems.add(new MenuItem2(getString(R.string.edit_group_activity_take_photo), R.drawable.take_photo_icon));
        menuItems.add(new MenuItem2(getString(R.string.edit_group_activity_choose_photo), R.drawable.choose_photo_icon));

        avatarPickerView.setItems(menuItems, this);
        avatarPickerView.openMenu(true);

        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_COLOR);
    }

    /**
     * Guarded so that programmatic updates never count as edits and repeated edits do not redo the
     * work.
     */
    private void enableSave() {

        if (updating || changed) {
            return;
        }

        changed = true;
        saveButton.setAlpha(1f);
    }

    /**
     * Pushes the cached group data into the avatar, inputs and owner-specific labels; it returns
     * early until the views exist, the group is loaded, and no fill is already running.
     */
    private void updateViews() {

        if (!initialized || group == null || updating) {
            return;
        }

        // The placeholder shows only when neither the group nor this session has an avatar;
        // otherwise a newly picked bitmap takes precedence over the service one.
        if (group.getAvatar() == null && avatarBitmap == null) {
            avatarPlaceholder.setVisibility(View.VISIBLE);
            avatarView.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
        } else {
            if (avatarBitmap != null) {
                avatarView.setImageBitmap(avatarBitmap);
            } else {
                avatarView.setImageBitmap(defaultAvatar);
            }

            avatarPlaceholder.setVisibility(View.GONE);
        }

        // The updating flag keeps the text watchers from enabling save while the fields are filled in.
        nameEdit.setHint(groupName);
        // An empty field is filled with the loaded name; a field that already has text, such as a
        // restored one, is left alone and treated as an edit.
        if (nameEdit.getText().toString().isEmpty()) {
            updating = true;
            // With updating set, enableSave returns at once, so this append does not enable save;
            // the name watcher's else branch still runs and dims the button.
            nameEdit.append(groupName);
            updating = false;
        } else {
            enableSave();
        }

        // The description follows the same rule as the name, except that it is replaced with
        // setText instead of appended.
        if (descriptionEdit.getText().toString().isEmpty()) {
            updating = true;
            descriptionEdit.setText(groupDescription);
            updating = false;
        } else {
            enableSave();
        }

        // Owners get the avatar edit icon and the owner delete label; other members get neither
        // the icon nor the owner wording.
        if (group.isOwner()) {
            avatarEditIcon.setVisibility(View.VISIBLE);
            deleteLabel.setText(getString(R.string.edit_group_activity_owner_delete_label));
        } else {
            avatarEditIcon.setVisibility(View.GONE);
            deleteLabel.setText(getString(R.string.edit_group_activity_member_delete_label));
        }
    }

    /**
     * Registers a callback that receives the picked image; it is called after a successful
     * activity result and after a state restore.
     */
    private void setupImagePicker() {
        final EditGroupActivity activity = this;

        imagePicker.getSelectedImage((path, bitmap, encryption) -> {
            avatarBitmap = bitmap;
            // The file path is kept along with the bitmap, because save() passes both to
            // updateGroup for owners.
            avatarFile = new File(path);

            avatarView.setImageBitmap(avatarBitmap);
            avatarView.setBackgroundColor(Color.TRANSPARENT);

            activity.enableSave();
        });
    }

    /**
     * Turns vertical drags into sheet movement and avatar resizing, and returns true for down,
     * move and up events so the gesture keeps being delivered.
     */
    protected boolean handleAvatarTouch(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // Example: sheet at y 500 and finger at raw y 600 give a touchOffset of -100.
                touchOffset = bottomSheet.getY() - event.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:

                // Continuing the example: the finger moving to raw y 580 puts the target sheet top
                // at 480, an offset of 20 upwards.
                float y = event.getRawY() + touchOffset;
                float offset = bottomSheet.getY() - y;

                // The sheet moves only strictly between the minimum and initial positions; outside
                // that range it stays where it is.
                if (y > DesignConstants.CONTENT_VIEW_MIN_POSITION && y < DesignConstants.CONTENT_VIEW_INITIAL_POSITION) {
                    bottomSheet.animate().y(event.getRawY() + touchOffset).setDuration(0).start();
                }

                // The avatar shrinks by the same offset on both axes, even when the sheet did not
                // move. In the example, a 300 px wide avatar becomes 280 px before clamping.
                float width = avatarView.getWidth() - offset;
                float height = avatarView.getHeight() - offset;

                // Width is clamped to the minimum and maximum avatar widths.
                if (width < DesignConstants.AVATAR_MIN_WIDTH) {
                    width = DesignConstants.AVATAR_MIN_WIDTH;
                } else if (width > DesignConstants.AVATAR_MAX_WIDTH) {
                    width = DesignConstants.AVATAR_MAX_WIDTH;
                }

                // Height may shrink by at most AVATAR_HEIGHT_RANGE below its maximum.
                if (height < DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE) {
                    height = DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE;
                } else if (height > DesignConstants.AVATAR_MAX_HEIGHT) {
                    height = DesignConstants.AVATAR_MAX_HEIGHT;
                }

                ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
                layoutParams.width = (int) width;
                layoutParams.height = (int) height;
                avatarView.requestLayout();
                break;

            // Nothing is done on release, but the event is still reported as handled.
            case MotionEvent.ACTION_UP:

                break;

            // Other actions, such as a cancel, are reported as unhandled.
            default:

                return false;
        }

        return true;
    }

    /**
     * Snaps the sheet to its top position and shrinks the avatar by the distance the sheet
     * travelled, using the same clamps as a drag.
     */
    protected void resetAvatarSize() {

        // Example: the sheet at 500 and the top position at 200 give an offset of 300, so a 300 px
        // avatar drops to the minimum width.
        float top = DesignConstants.CONTENT_VIEW_TOP_POSITION;
        float offset = bottomSheet.getY() - top;

        bottomSheet.animate().y(top).setDuration(0).start();

        float width = avatarView.getWidth() - offset;
        float height = avatarView.getHeight() - offset;

        if (width < DesignConstants.AVATAR_MIN_WIDTH) {
            width = DesignConstants.AVATAR_MIN_WIDTH;
        } else if (width > DesignConstants.AVATAR_MAX_WIDTH) {
            width = DesignConstants.AVATAR_MAX_WIDTH;
        }

        if (height < DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE) {
            height = DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE;
        } else if (height > DesignConstants.AVATAR_MAX_HEIGHT) {
            height = DesignConstants.AVATAR_MAX_HEIGHT;
        }

        ViewGroup.LayoutParams layoutParams = avatarView.getLayoutParams();
        layoutParams.width = (int) width;
        layoutParams.height = (int) height;
        avatarView.requestLayout();
    }

    /**
     * Maps a confirmed single tap to one of the action constants; each gesture detector in
     * initView owns one instance.
     */
    protected class TapActionListener extends GestureDetector.SimpleOnGestureListener {
        private final int action;

        public TapActionListener(int action) {

            this.action = action;
        }

        /**
         * Returning true on down is required for GestureDetector to go on reporting the later tap
         * events.
         */
        @Override
        public boolean onDown(MotionEvent e) {

            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {

            return false;
        }

        /**
         * Single-tap confirmation waits long enough to rule out a double tap, so a double tap
         * triggers no action.
         */
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Values that match no case are ignored, but the tap is still reported as consumed.
            switch (this.action) {
                case actionBack:

                    onBackClick();
                    break;

                case actionSave:

                    save();
                    break;

                case actionNameTap:

                    showNameKeyboard();
                    break;

                case actionDescriptionTap:

                    showDescriptionKeyboard();
                    break;
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }
    }

    /**
     * View references bound in initView; they stay null until it has run.
     */
    private View saveButton;
    private TextView saveLabel;
    private DeleteClickListener deleteListener;
    private TextView deleteLabel;

    private EditText nameEdit;
    private TextView nameCounter;
    private EditText descriptionEdit;
    private TextView descriptionCounter;

    private TextView titleView;
    private ImageView avatarView;
    private ImageView avatarEditIcon;
    private ImageView avatarPlaceholder;

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Fullscreen is set before the layout is inflated.
        setFullscreen();

        Intent intent = getIntent();

        // The group id comes from a string extra and is parsed strictly; when no valid id is
        // found, onResume never asks for a group.
        String groupIdString = intent.getStringExtra("org.evroren.device.android.twinme.GroupId");
        groupId = AppUtils.parseUuidStrict(groupIdString);

        // initView runs before the service is created, so the views and the picker exist before
        // any group callback can arrive.
        initView();

        groupService = new GroupService(this, getTwinmeContext(),this);

        // After recreation, the picker state is restored and its callback registered again, so an
        // image picked before recreation is reported to this instance.
        if (savedInstanceState != null) {
            if (imagePicker != null) {

                imagePicker.onRestoreInstanceState(savedInstanceState);
                setupImagePicker();
            }

            // This has no effect until a group has been loaded, because updateViews needs a group.
            updateViews();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (imagePicker != null) {
            // Every activity result goes to the picker; the callback is registered only on
            // RESULT_OK, so a cancelled pick leaves the avatar unchanged.
            imagePicker.onActivityResult(requestCode, resultCode, data);

            if (resultCode == RESULT_OK) {
                setupImagePicker();
            }
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Hides the keyboard when the screen leaves the foreground; only the name field's window
        // token is passed.
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
        // The picker saves its own state so that a pending camera or gallery request survives
        // recreation.
        if (imagePicker != null) {
            imagePicker.onSaveInstanceState(state);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The group is requested only while it is missing, so returning to the screen does not
        // reload it over the user's edits.
        if (groupId != null && group == null) {
            groupService.getGroup(groupId, true);
        }
    }

    @Override
    protected void onDestroy() {

        // The service is disposed before the superclass teardown.
        groupService.dispose();

        if (imagePicker != null) {
            imagePicker.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public void updateColors() {

        super.updateColors();
        // Called through the superclass, possibly before initView; the guard keeps it from
        // touching views that are not bound yet.
        if (!initialized) {
            return;
        }

        titleView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        nameEdit.setTextColor(DesignConstants.TEXT_COLOR);
        nameEdit.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        nameCounter.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionEdit.setTextColor(DesignConstants.TEXT_COLOR);
        descriptionEdit.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        descriptionCounter.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);

        saveLabel.setTextColor(Color.WHITE);
        deleteLabel.setTextColor(DesignConstants.DELETE_COLOR);
    }

    @Override
    public void updateFonts() {

        super.updateFonts();
        // Same guard as updateColors: fonts are applied again only once the views exist.
        if (!initialized) {
            return;
        }

        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        DesignConstants.updateEditTextFont(nameEdit, DesignConstants.EDIT_TEXT_FONT);
        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_FONT);
        DesignConstants.updateEditTextFont(descriptionEdit, DesignConstants.EDIT_TEXT_FONT);
        DesignConstants.updateTextFont(descriptionCounter, DesignConstants.COUNTER_FONT);

        DesignConstants.updateTextFont(saveLabel, DesignConstants.BUTTON_FONT);
        DesignConstants.updateTextFont(deleteLabel, DesignConstants.DELETE_FONT);
    }
}
