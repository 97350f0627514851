/*
 * Runs a draggable bottom-sheet form for creating a group: a name and description with live length
 * counters, an optional avatar from camera or gallery, members chosen in AddGroupMemberActivity,
 * and permission toggles edited in SettingsGroupActivity. The member selection travels as the
 * string selectedMembers, which goes out to and back from AddGroupMemberActivity and is kept in
 * saved instance state. The contact list arrives from GroupService through onGroupsLoaded and is
 * narrowed by that string before the avatars are shown. onCreate must build groupService before
 * initViews, because the members adapter takes it. Tapping the footer sends one createGroup
 * request, and the first onCreateGroup callback opens ShowGroupActivity and finishes.
 */
package org.evroren.twinme.ui.groups;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.utils.RoundedView;
import app.util2.ActivityHost;
import org.evroren.twinme.ui.DraggableSheetActivity;
import org.evroren.twinme.ui.profiles.AvatarPickerView;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import app.model.ContactInfo;
import app.model.Profile;

import app.contacts.EventRegistry;
import app.contacts.GroupService;
import app.contacts.Navigator;

import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.style.DesignConstants;

import utils.AvatarPicker;
import utils.MenuItem2;

public class CreateGroupActivity extends DraggableSheetActivity implements GroupService.Observer {

    /**
     * Request code for the member picker; onActivityResult treats it and GROUP_SETTINGS_REQUEST_ID
     * specially and hands every other code to the avatar picker.
     */
    public static final int CREATE_GROUP_REQUEST_ID = 1;
    public static final int GROUP_SETTINGS_REQUEST_ID = 2;
    /**
     * Enforced by an InputFilter.LengthFilter on the name field and shown as the denominator of
     * its counter, for example "5/32".
     */
    private static final int GROUP_NAME_MAX_LENGTH = 32;
    /**
     * Same role as GROUP_NAME_MAX_LENGTH, but for the description field and its counter.
     */
    private static final int GROUP_DESCRIPTION_MAX_LENGTH = 128;

    //
    // Fields
    //

    private GroupService groupService;
    private ImageView cameraIcon;
    private GroupAvatarAdapter membersAdapter;
    /**
     * True exactly when the trimmed name is non-empty, as computed by updateCreateButton; the
     * footer alpha (0.5 or 1) mirrors it, and onPrimaryAction refuses to run while it is false.
     */
    private boolean canCreate = false;
    /**
     * Set once onPrimaryAction sends a request and never cleared here, so repeated taps while the
     * request is pending do not send a second createGroup.
     */
    private boolean creating = false;
    /**
     * Becomes true only at the end of initViews; refreshHeader and onThemeChanged return early
     * until then, so the initial refreshContent call inside initViews skips the header update.
     */
    private boolean viewReady = false;
    /**
     * Set by the first window-focus gain after the views are ready, so that branch of
     * onWindowFocusChanged runs at most once.
     */
    private boolean focusHandled = false;

    /**
     * Contacts delivered by onGroupsLoaded; it is null until that callback runs, and while it is
     * null updateMembers shows nothing and onPrimaryAction does nothing.
     */
    private List selectedContacts;

    /**
     * Last trimmed name read from the field, refreshed by updateCreateButton, refreshContent and
     * onPrimaryAction.
     */
    private String groupName;

    private AvatarPicker imagePicker;
    /**
     * Set together with avatar in pickAvatar and passed with it to createGroup; both stay null
     * when no image was picked.
     */
    private File avatarFile;
    private Bitmap avatar;
    /**
     * Selection string exchanged with AddGroupMemberActivity under the ContactSelection extra and
     * passed to filterContacts; onCreate turns null into "", and an empty value makes
     * refreshContent show the empty-members views.
     */
    private String selectedMembers;
    /**
     * Guards onCreateGroup so that only the first callback sets the result and starts
     * ShowGroupActivity.
     */
    private boolean groupCreated = false;

    private TextView titleText;
    private RecyclerView membersList;
    private TextView addMemberText;
    private TextView emptyMembersText;
    private ImageView addMemberIcon;
    private TextView inviteLabel;
    private TextView settingsLabel;
    private TextView createButtonText;
    private TextView nameLabel;
    /**
     * The three settings flags start as true, are sent to SettingsGroupActivity and read back from
     * it, and are only consumed in onPrimaryAction to clear permission bits.
     */
    private boolean allowInvitation = true;
    private boolean allowMessage = true;
    private boolean inviteMemberAsContact = true;
    //
    // Private methods
    //

    private void showAvatarMenu() {

        // Hides the keyboard first, then attaches a fresh AvatarPickerView to the root layout; the
        // view removes itself in onDismissed, which also restores the navigation bar color that
        // was switched to the overlay color at the end.
        hideKeyboard();
        ViewGroup menuContainer = findViewById(ResourceIds.create_group_activity_layout);
        AvatarPickerView menuView = new AvatarPickerView(this, null);
        menuView.setObserver(new AvatarPickerView.AvatarPickerObserver() {

            @Override
            public void onPhotoOptionClicked() {

                // Closes the menu before launching the camera; the captured image comes back
                // through onActivityResult's fallback branch, which calls pickAvatar.
                menuView.closeMenu();
                imagePicker.takePhoto();
            }

            @Override
            public void onDismissed() {
                menuContainer.removeView(menuView);
                getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
            }

            @Override
            public void onGalleryOptionClicked() {

                menuView.closeMenu();
                imagePicker.openGallery();
            }
        });

        menuContainer.addView(menuView);
        List<MenuItem2> items = new ArrayList<>();
        items.add(new MenuItem2(getString(StringIds.take_photo), DrawableIds.camera_icon));
        items.add(new MenuItem2(getString(StringIds.choose_photo), DrawableIds.gallery_icon));

        // Two entries in this order, camera first and then gallery, matching the photo and gallery
        // callbacks above.
        menuView.setItems(items, this);
        menuView.openMenu(true);

        getWindow().setNavigationBarColor(
                DesignConstants.OVERLAY_VIEW_COLOR);
    }

    private void markFocusHandled() {
        this.focusHandled = true;
    }

    private void updateCreateButton() {

        // Trimming means a name of only spaces counts as empty: "  " gives "", so the button is
        // disabled and its alpha drops to 0.5.
        groupName = nameEditText.getText().toString().trim();
        if (groupName.isEmpty()) {
            // Alpha changes only when canCreate flips, so repeated keystrokes that keep the same
            // state touch nothing.
            if (canCreate) {
                canCreate = false;
                footerView.setAlpha(0.5f);
            }
        } else {
            if (!canCreate) {
                canCreate = true;
                footerView.setAlpha(1f);
            }
        }
    }

    private void refreshHeader() {

        if (!viewReady) {
            return;
        }

        // Resets the hint, shows either the picked bitmap or the placeholder color with the camera
        // icon, then re-evaluates the create button.
        nameEditText.setHint(getString(StringIds.group_name_hint));

        if (avatar != null) {
            avatarImage.setImageBitmap(avatar);
            cameraIcon.setVisibility(View.GONE);
        } else {
            avatarImage.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
            cameraIcon.setVisibility(View.VISIBLE);
        }

        updateCreateButton();
    }

    private void updateMembers() {

        // Clears the adapter first, so every call rebuilds the member strip from selectedContacts
        // filtered by selectedMembers.
        membersAdapter.clearItems();

        if (selectedContacts != null) {
            List<Contact> result = AddGroupMemberActivity.filterContacts(selectedContacts, selectedMembers);
            // Image lookups report back through callbacks, so a counter of outstanding results
            // decides when to refresh; with 3 contacts it goes 3→2→1→0 and refresh runs in the
            // third callback. With 0 contacts no callback fires and the list simply stays cleared.
            AtomicInteger count = new AtomicInteger(result.size());
            for (Contact contact : result) {
                groupService.getContactImage(contact, (avatar) -> {
                    membersAdapter.addSortedItem(contact, avatar);
                    // Refresh the list once every member image is loaded.
                    if (count.decrementAndGet() == 0) {
                        membersAdapter.refresh();
                    }
                });
            }
        }
    }

    //
    // Implementation of GroupService.Observer
    //

    public void onCreateContact(Contact contact, Bitmap avatar) {

    }

    @Override
    public void onGroupsLoaded(List<Group> contacts) {

        // Stores the service's list and immediately rebuilds the member strip against the current
        // selection.
        selectedContacts = contacts;
        updateMembers();
    }

    public void onUpdateContact(Contact contact, Bitmap avatar) {

    }

    public void onUpdateGroup(Group group, Bitmap avatar) {

    }

    public void onUpdateMembers(Group group, List members, ConversationService.DescriptorState descriptorState) {

    }

    public void onLeaveGroup(Group group, UUID member) {

    }

    @Override
    public void onCreateGroup(Group2 group, ConversationService.DescriptorState descriptorState) {

        // Only the first callback proceeds; later ones return here.
        if (groupCreated) {
            return;
        }
        groupCreated = true;

        Intent intent = new Intent();
        // Reports RESULT_OK to the caller, then replaces this screen with ShowGroupActivity keyed
        // by the new group's id string.
        setResult(RESULT_OK, intent);

        final Intent showActivityIntent = new Intent(this, ShowGroupActivity.class);
        showActivityIntent.putExtra("org.evroren.device.android.twinme.GroupId", group.getId().toString());
        startActivity(showActivityIntent);
        finish();
    }

    @Override
    public void onGroupDeleted(UUID id) {

    }

    public void onConnect() {

    }

    public void onDisconnect() {

    }

    @Override
    public void onRefresh() {

        // Each refresh notification re-registers this activity with EventRegistry.
        EventRegistry.registerEvents(this);
    }

    public void onUpdateProfile(Profile profile) {

    }

    public void onMaxMembersReached() {

        // The value 12 is formatted into the max_members_message text; the dialog's confirm action
        // finishes the activity.
        showConfirmDialog(ResourceIds.create_group_activity_layout, String.format(getString(StringIds.max_members_message), 12), null, true,
                () -> {

                    finish();
                });
    }

    //
    // Private methods
    //

    private void pickAvatar() {

        // The callback keeps the full-size bitmap and a File for its path, then redraws through
        // refreshContent.
        imagePicker.getSelectedImage((path, original, thumbnail) -> {
            avatar = original;
            avatarFile = new File(path);
            refreshContent();
        });
    }

    private void refreshContent() {
        // Shows the avatar only when one exists; the placeholder case is handled in refreshHeader.
        if (avatar != null) {
            avatarImage.setVisibility(View.VISIBLE);
            avatarImage.setImageBitmap(avatar);
        }

        groupName = nameEditText.getText().toString().trim();

        // A null or empty selection shows the empty text and add icon and hides the list; any
        // other value does the reverse.
        if (selectedMembers == null || selectedMembers.isEmpty()) {
            membersList.setVisibility(View.GONE);
            addMemberText.setVisibility(View.GONE);
            emptyMembersText.setVisibility(View.VISIBLE);
            addMemberIcon.setVisibility(View.VISIBLE);
        } else {
            membersList.setVisibility(View.VISIBLE);
            addMemberText.setVisibility(View.VISIBLE);
            emptyMembersText.setVisibility(View.GONE);
            addMemberIcon.setVisibility(View.GONE);
        }

        // Rebuilds the members and then the header; before viewReady the header step returns
        // early.
        updateMembers();
        refreshHeader();
    }

    //
    // Override DraggableSheetActivity methods
    //

    @Override
    protected void initViews() {

        // Sets up the DesignConstants colors before any view below reads them.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(PrimaryResourceIds.create_group_activity);
        showToolBar(true);
        showBackButton(true);

        setTitle(getString(StringIds.create_group_title));

        // The picker is created here, which is why the lifecycle methods null-check it before
        // initViews has run.
        imagePicker = new AvatarPicker(this);

        avatarImage = findViewById(ResourceIds.create_group_activity_avatar_view);
        avatarImage.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
        avatarImage.setOnClickListener(v -> showAvatarMenu());

        ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();
        layoutParams.width = DesignConstants.AVATAR_WIDTH;
        layoutParams.height = DesignConstants.AVATAR_HEIGHT;

        cameraIcon = findViewById(ResourceIds.create_group_activity_no_avatar_view);
        cameraIcon.setVisibility(View.VISIBLE);
        cameraIcon.setOnClickListener(v -> showAvatarMenu());

        View contentDragView = findViewById(ResourceIds.create_group_activity_header_view);

        // Each draggable area pairs its own GestureDetector with onDragSheet; returning true here
        // consumes every touch on the header.
        GestureDetector dragDetector = new GestureDetector(this, new SheetGestureListener(0));
        contentDragView.setOnTouchListener((v, event) -> {
            dragDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        ViewGroup.LayoutParams dragParams = contentDragView.getLayoutParams();
        dragParams.height = DesignConstants.HEADER_HEIGHT;

        ViewGroup.MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams) contentDragView.getLayoutParams();
        layoutParams2.leftMargin = DesignConstants.HEADER_LEFT_MARGIN;
        layoutParams2.topMargin = DesignConstants.HEADER_TOP_MARGIN;

        RoundedView headerView = findViewById(ResourceIds.create_group_activity_rounded_view);
        headerView.setColor(DesignConstants.HEADER_COLOR);

        // Positions the sheet at CONTENT_Y before handing it to onViewAttached, which the drag
        // handling relies on.
        sheetView = findViewById(ResourceIds.create_group_activity_content_view);
        sheetView.setY(DesignConstants.CONTENT_Y);
        onViewAttached(sheetView);

        View whiteCircleView = findViewById(ResourceIds.create_group_activity_slide_mark_view);
        ViewGroup.LayoutParams whiteCircleParams = whiteCircleView.getLayoutParams();
        whiteCircleParams.height = DesignConstants.SLIDE_MARK_HEIGHT;

        GradientDrawable shape = new GradientDrawable();
        shape.mutate();
        shape.setColor(Color.rgb(244, 244, 244));
        shape.setShape(GradientDrawable.RECTANGLE);
        whiteCircleView.setBackground(shape);
        // Corner radius is half the slide-mark height scaled by screen density; for example, a
        // height of 10 at density 3.0 gives 15.
        shape.setCornerRadius((DesignConstants.SLIDE_MARK_HEIGHT / 2.0f) * Resources.getSystem().getDisplayMetrics().density);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) whiteCircleView.getLayoutParams();
        params.topMargin = DesignConstants.SLIDE_MARK_TOP_MARGIN;

        sheetView.setOnTouchListener((v, event) -> onDragSheet(event));

        titleText = findViewById(ResourceIds.create_group_activity_title_view);
        DesignConstants.updateTextFont(titleText, DesignConstants.TITLE_FONT);
        titleText.setTextColor(DesignConstants.TEXT_COLOR);

        ViewGroup.MarginLayoutParams infoMargin = (ViewGroup.MarginLayoutParams) findViewById(ResourceIds.create_group_activity_container).getLayoutParams();
        infoMargin.topMargin = DesignConstants.CONTENT_TOP_MARGIN;

        View nameEdit = findViewById(ResourceIds.create_group_activity_name_content_view);
        float density = Resources.getSystem().getDisplayMetrics().density;
        // RoundRectShape takes x/y radius pairs for the four corners, hence eight equal values;
        // this array is reused for the description field and the create button.
        float radius = 11 * density;
        float[] outerRadius = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable shape2 = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        shape2.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);

        nameEdit.setBackground(shape2);

        ViewGroup.LayoutParams nameEditParams = nameEdit.getLayoutParams();
        nameEditParams.width = DesignConstants.CONTENT_WIDTH;
        nameEditParams.height = DesignConstants.BUTTON_HEIGHT;

        ViewGroup.MarginLayoutParams nameEditMargin = (ViewGroup.MarginLayoutParams) nameEdit.getLayoutParams();
        nameEditMargin.topMargin = (int) (40 * DesignConstants.HEIGHT_RATIO);

        nameEditText = findViewById(ResourceIds.create_group_activity_name_view);
        DesignConstants.updateEditTextFont(nameEditText, DesignConstants.EDIT_TEXT_FONT);
        nameEditText.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        InputFilter filterNameLength = new InputFilter.LengthFilter(GROUP_NAME_MAX_LENGTH);
        // Setting a new filter array replaces any filters already on the field, so this length cap
        // is the only one applied.
        nameEditText.setFilters(new InputFilter[]{filterNameLength});

        nameEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Each edit rewrites the counter as "length/32" and calls refreshHeader, which
                // re-runs updateCreateButton so the button enables as soon as the trimmed name is
                // non-empty.
                nameCounter.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), GROUP_NAME_MAX_LENGTH));
                refreshHeader();
            }
        });

        GestureDetector nameEditDrag = new GestureDetector(this, new SheetGestureListener(2));
        nameEditText.setOnTouchListener((v, event) -> {
            // Unlike the header, this returns the detector's result, so when the detector does not
            // consume an event the EditText still handles it normally (focus, cursor, selection).
            boolean b = nameEditDrag.onTouchEvent(event);
            onDragSheet(event);
            return b;
        });

        nameCounter = findViewById(ResourceIds.create_group_activity_name_counter_view);
        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_FONT);
        nameCounter.setTextColor(DesignConstants.TEXT_COLOR);
        nameCounter.setText(String.format(Locale.getDefault(), "0/%d", GROUP_NAME_MAX_LENGTH));

        ViewGroup.MarginLayoutParams nameCountMargin = (ViewGroup.MarginLayoutParams) nameCounter.getLayoutParams();
        nameCountMargin.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 2);

        View descriptionEdit = findViewById(ResourceIds.create_group_activity_description_content_view);
        ShapeDrawable descriptionShape = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        descriptionShape.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);

        descriptionEdit.setBackground(descriptionShape);

        ViewGroup.LayoutParams descriptionEditParams = descriptionEdit.getLayoutParams();
        descriptionEditParams.width = DesignConstants.CONTENT_WIDTH;
        descriptionEditParams.height = DesignConstants.DESCRIPTION_HEIGHT;

        ViewGroup.MarginLayoutParams descriptionMargin = (ViewGroup.MarginLayoutParams) descriptionEdit.getLayoutParams();
        descriptionMargin.topMargin = (int) (44 * DesignConstants.HEIGHT_RATIO);

        descriptionEditText = findViewById(ResourceIds.create_group_activity_description_view);
        DesignConstants.updateEditTextFont(descriptionEditText, DesignConstants.EDIT_TEXT_FONT);
        descriptionEditText.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        InputFilter filterDescriptionLength = new InputFilter.LengthFilter(GROUP_DESCRIPTION_MAX_LENGTH);
        descriptionEditText.setFilters(new InputFilter[]{filterDescriptionLength});

        descriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Same counter pattern as the name field, with 128 as the limit; refreshHeader
                // runs too, although only the name affects the button.
                descriptionCounter.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), GROUP_DESCRIPTION_MAX_LENGTH));
                refreshHeader();
            }
        });

        GestureDetector descriptionEditDrag = new GestureDetector(this, new SheetGestureListener(3));
        descriptionEditText.setOnTouchListener((v, event) -> {
            boolean b = descriptionEditDrag.onTouchEvent(event);
            onDragSheet(event);
            return b;
        });

        descriptionCounter = findViewById(ResourceIds.create_group_activity_description_counter_view);
        DesignConstants.updateTextFont(descriptionCounter, DesignConstants.COUNTER_FONT);
        descriptionCounter.setTextColor(DesignConstants.TEXT_COLOR);
        descriptionCounter.setText(String.format(Locale.getDefault(), "0/%d", GROUP_DESCRIPTION_MAX_LENGTH));

        ViewGroup.MarginLayoutParams descriptionCountMargin = (ViewGroup.MarginLayoutParams) descriptionCounter.getLayoutParams();
        descriptionCountMargin.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 2);

        nameLabel = findViewById(ResourceIds.create_group_activity_members_label_view);
        DesignConstants.updateTextFont(nameLabel, DesignConstants.SECTION_FONT);
        nameLabel.setTextColor(DesignConstants.TEXT_COLOR);

        ViewGroup.MarginLayoutParams nameLabelMargins = (ViewGroup.MarginLayoutParams) nameLabel.getLayoutParams();
        nameLabelMargins.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 40);

        addMemberText = findViewById(ResourceIds.create_group_activity_add_member_view);
        DesignConstants.updateTextFont(addMemberText, DesignConstants.BUTTON_FONT);
        addMemberText.setTextColor(DesignConstants.getMainColor());
        addMemberText.setText(" + " + getResources().getText(StringIds.add_member_title));

        ViewGroup.MarginLayoutParams addMemberMargins = (ViewGroup.MarginLayoutParams) addMemberText.getLayoutParams();
        addMemberMargins.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 40);

        // Tapping "+ add member" goes through onTapDismiss, which opens AddGroupMemberActivity
        // with the current selection.
        addMemberText.setOnClickListener(v -> onTapDismiss());

        emptyMembersText = findViewById(ResourceIds.create_group_activity_empty_members_view);
        DesignConstants.updateTextFont(emptyMembersText, DesignConstants.TEXT_FONT);
        emptyMembersText.setTextColor(DesignConstants.TEXT_COLOR);

        addMemberIcon = findViewById(ResourceIds.create_group_activity_add_member_image_view);
        addMemberIcon.setColorFilter(DesignConstants.ICON_COLOR);

        View group = findViewById(ResourceIds.create_group_activity_members_content_view);
        ViewGroup.LayoutParams groupParams = group.getLayoutParams();
        groupParams.width = DesignConstants.CONTENT_WIDTH;
        groupParams.height = DesignConstants.ITEM_HEIGHT;

        ViewGroup.MarginLayoutParams groupMarginParams = (ViewGroup.MarginLayoutParams) group.getLayoutParams();
        groupMarginParams.topMargin = DesignConstants.ITEM_TOP_MARGIN;

        // A horizontal strip of member avatars; the 32-item view cache and the lack of an item
        // animator keep rebinding cheap while the adapter is cleared and refilled.
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        membersList = findViewById(ResourceIds.create_group_activity_members_list_view);
        membersList.setLayoutManager(layoutManager);
        membersList.setItemViewCacheSize(32);
        membersList.setItemAnimator(null);

        // Needs groupService to be non-null, so onCreate builds it before calling initViews.
        membersAdapter = new GroupAvatarAdapter(this, groupService, new ArrayList<>(), DesignConstants.CONTENT_WIDTH);
        membersList.setAdapter(membersAdapter);

        GestureDetector mGroupDetector = new GestureDetector(this, new SheetGestureListener(9));
        // The members row and the list inside it each get their own detector and both consume the
        // touch, so drags over either move the sheet.
        group.setOnTouchListener((v, event) -> {
            mGroupDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        GestureDetector mGroupDetector2 = new GestureDetector(this, new SheetGestureListener(9));
        membersList.setOnTouchListener((v, event) -> {
            mGroupDetector2.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        inviteLabel = findViewById(ResourceIds.create_group_activity_invite_label_view);
        DesignConstants.updateTextFont(inviteLabel, DesignConstants.SECTION_FONT);
        inviteLabel.setTextColor(DesignConstants.TEXT_COLOR);

        ViewGroup.MarginLayoutParams labelMargins = (ViewGroup.MarginLayoutParams) inviteLabel.getLayoutParams();
        labelMargins.topMargin = DesignConstants.SECTION_TOP_MARGIN;

        View inviteView = findViewById(ResourceIds.create_group_activity_invite_view);
        ViewGroup.LayoutParams inviteParams = inviteView.getLayoutParams();
        inviteParams.width = DesignConstants.CONTENT_WIDTH;
        inviteParams.height = DesignConstants.ITEM_HEIGHT;

        ViewGroup.MarginLayoutParams invitationMarginParams = (ViewGroup.MarginLayoutParams) inviteView.getLayoutParams();
        invitationMarginParams.topMargin = DesignConstants.ITEM_TOP_MARGIN;

        // Tapping the invite row goes through onTapSenary, which opens the group settings screen.
        inviteView.setOnClickListener(v -> onTapSenary());

        GestureDetector invitationDragGestureDetector = new GestureDetector(this, new SheetGestureListener(4));
        inviteView.setOnTouchListener((v, event) -> {
            invitationDragGestureDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        settingsLabel = findViewById(ResourceIds.create_group_activity_settings_label_view);
        DesignConstants.updateTextFont(settingsLabel, DesignConstants.TEXT_FONT);
        settingsLabel.setTextColor(DesignConstants.TEXT_COLOR);

        ImageView arrowView = findViewById(ResourceIds.create_group_activity_arrow_view);
        arrowView.setColorFilter(DesignConstants.ICON_COLOR);

        footerView = findViewById(ResourceIds.create_group_activity_save_view);
        // Starts at half opacity to match canCreate being false; updateCreateButton switches it
        // between 0.5 and 1.
        footerView.setAlpha(0.5f);
        footerView.setOnClickListener(v -> onPrimaryAction());

        GestureDetector createButtonTouchDetector = new GestureDetector(this, new SheetGestureListener(1));
        footerView.setOnTouchListener((v, event) -> {
            createButtonTouchDetector.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });

        ViewGroup.LayoutParams createButtonLayoutParams = footerView.getLayoutParams();
        createButtonLayoutParams.width = DesignConstants.CONTENT_WIDTH;
        createButtonLayoutParams.height = DesignConstants.BUTTON_HEIGHT;

        ShapeDrawable groupButtonShape = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        groupButtonShape.getPaint().setColor(DesignConstants.getMainColor());
        footerView.setBackground(groupButtonShape);

        ViewGroup.MarginLayoutParams createButtonMarginParams = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
        createButtonMarginParams.topMargin = (int) (52 * DesignConstants.HEIGHT_RATIO);

        createButtonText = findViewById(ResourceIds.create_group_activity_save_title_view);
        DesignConstants.updateTextFont(createButtonText, DesignConstants.BUTTON_FONT);
        createButtonText.setTextColor(Color.WHITE);

        // refreshContent runs before viewReady is set, so its header refresh is skipped; viewReady
        // becomes true only after every view above exists.
        progressBar = findViewById(ResourceIds.create_group_activity_progress_bar);
        refreshContent();
        viewReady = true;
    }

    //
    // Override DraggableSheetActivity methods
    //

    @Override
    public void applyTheme() {
        // Reapplies the current DesignConstants colors to the same views styled in initViews.
        super.applyTheme();

        titleText.setTextColor(DesignConstants.TEXT_COLOR);
        nameEditText.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        nameCounter.setTextColor(DesignConstants.TEXT_COLOR);
        descriptionEditText.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        descriptionCounter.setTextColor(DesignConstants.TEXT_COLOR);
        nameLabel.setTextColor(DesignConstants.TEXT_COLOR);
        addMemberText.setTextColor(DesignConstants.getMainColor());
        emptyMembersText.setTextColor(DesignConstants.TEXT_COLOR);
        inviteLabel.setTextColor(DesignConstants.TEXT_COLOR);
        settingsLabel.setTextColor(DesignConstants.TEXT_COLOR);
    }

    @Override
    public void onThemeChanged() {
        super.onThemeChanged();

        // Fonts are reapplied only once initViews has created the views.
        if (!viewReady) {
            return;
        }

        DesignConstants.updateTextFont(titleText, DesignConstants.TITLE_FONT);

        DesignConstants.updateEditTextFont(nameEditText, DesignConstants.EDIT_TEXT_FONT);

        DesignConstants.updateTextFont(nameCounter, DesignConstants.COUNTER_FONT);

        DesignConstants.updateEditTextFont(descriptionEditText, DesignConstants.EDIT_TEXT_FONT);

        DesignConstants.updateTextFont(descriptionCounter, DesignConstants.COUNTER_FONT);

        DesignConstants.updateTextFont(nameLabel, DesignConstants.SECTION_FONT);

        DesignConstants.updateTextFont(addMemberText, DesignConstants.BUTTON_FONT);

        DesignConstants.updateTextFont(emptyMembersText, DesignConstants.TEXT_FONT);

        DesignConstants.updateTextFont(inviteLabel, DesignConstants.SECTION_FONT);

        DesignConstants.updateTextFont(settingsLabel, DesignConstants.TEXT_FONT);

        DesignConstants.updateTextFont(createButtonText, DesignConstants.BUTTON_FONT);

    }

    @Override
    protected void onTapDismiss() {

        // Sends the current selection string plus a FromMenu flag; the new selection is read back
        // under CREATE_GROUP_REQUEST_ID in onActivityResult.
        final Intent intent = new Intent(this, AddGroupMemberActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactSelection", selectedMembers);
        intent.putExtra("org.evroren.device.android.twinme.FromMenu", true);
        startActivityForResult(intent, CREATE_GROUP_REQUEST_ID);
    }

    @Override
    protected void onTapSenary() {

        // The three current flags go out as extras and come back under GROUP_SETTINGS_REQUEST_ID.
        final Intent intent = new Intent(this, SettingsGroupActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.GroupAllowInvitation", allowInvitation);
        intent.putExtra("org.evroren.device.android.twinme.GroupAllowMessage", allowMessage);
        intent.putExtra("org.evroren.device.android.twinme.GroupInviteMemberAsContact", inviteMemberAsContact);
        startActivityForResult(intent, GROUP_SETTINGS_REQUEST_ID);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CREATE_GROUP_REQUEST_ID) {
            // A cancelled or empty result leaves both the extra and this value null, so the
            // previous selection is kept unchanged.
            String selectedMembers = null;

            if (data != null) {
                selectedMembers = data.getStringExtra("org.evroren.device.android.twinme.ContactSelection");
            }

            if (selectedMembers != null) {
                this.selectedMembers = selectedMembers;
                refreshContent();
                updateMembers();
            }
        }  else if (requestCode == GROUP_SETTINGS_REQUEST_ID) {
            // A null result resets every flag to true, and a missing extra also reads as true, so
            // only an explicit false disables a permission.
            this.allowInvitation = data == null || data.getBooleanExtra("org.evroren.device.android.twinme.GroupAllowInvitation", true);
            this.allowMessage = data == null || data.getBooleanExtra("org.evroren.device.android.twinme.GroupAllowMessage", true);
            this.inviteMemberAsContact = data == null || data.getBooleanExtra("org.evroren.device.android.twinme.GroupInviteMemberAsContact", true);
        } else {
            if (imagePicker != null) {

                // Any other request code belongs to the image picker; a non-null return means an
                // image is ready and pickAvatar collects it.
                if (imagePicker.onActivityResult(requestCode, resultCode, data) != null) {
                    pickAvatar();
                }
            }
        }
    }


    @Override
    protected void onDestroy() {

        // Releases the service and the picker before the framework teardown in super.
        groupService.dispose();
        if (imagePicker != null) {

            imagePicker.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        hideKeyboard();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Asks the service to refresh on every resume, including the first one after onCreate.
        groupService.refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);

        if (imagePicker != null) {

            imagePicker.onSaveInstanceState(savedInstanceState);
        }
        // Only the selection string is stored here; the avatar state is saved by the picker
        // itself.
        savedInstanceState.putString("org.evroren.device.android.twinme.CreateGroupActivity.SelectedMembers", selectedMembers);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores the selection before the service and views are built, so the first
        // refreshContent inside initViews already sees it.
        if (savedInstanceState != null) {
            selectedMembers = savedInstanceState.getString("org.evroren.device.android.twinme.CreateGroupActivity.SelectedMembers");
        }

        if (selectedMembers == null) {
            selectedMembers = "";
        }

        groupService = new GroupService(this, getTwinmeContext(), this);

        initViews();

        // On recreation the picker state is restored after initViews created the picker,
        // pickAvatar reclaims any image, and refreshContent runs again now that viewReady is true.
        if (savedInstanceState != null) {
            if (imagePicker != null) {
                imagePicker.onRestoreInstanceState(savedInstanceState);
                pickAvatar();
            }
            refreshContent();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once, on the first focus gain after the views exist.
        if (hasFocus && viewReady && !focusHandled) {
            markFocusHandled();
        }
    }

    @Override
    public void onRequestPermissionsResult(ActivityHost.ActionItem[] items) {

        // When the picker cannot act on the permission results, an alert explains that permission
        // is required.
        if (!this.imagePicker.handleActionItems(items)) {
            showAlert(getString(StringIds.permission_message), 0, new ActivityHost.ResourceAction(StringIds.alert_action_title) {
            });
        }
    }

    @Override
    public void onContactAvatar(ContactInfo contact, Bitmap avatar) {
        // Forwards avatar updates for contacts to EventRegistry.
        EventRegistry.updateContactAvatar(this, contact, avatar);
    }

    @Override
    public void onContactInfoChanged(ContactInfo contact) {

    }

    @Override
    protected void onPrimaryAction() {

        // Requires a non-empty trimmed name, a loaded contact list and no request already in
        // flight; otherwise the tap does nothing.
        if (canCreate && selectedContacts != null && !creating) {

            hideKeyboard();
            creating = true;
            groupName = nameEditText.getText().toString().trim();
            String groupDescription = descriptionEditText.getText().toString().trim();

            // Start from every permission and clear the ones that are not granted.
            long permissions = ~(1L << ConversationService.Permission.UPDATE_MEMBER.ordinal());
            // Member removal and conversation reset are always withheld, together with member
            // update in the initial mask. Each step clears one bit at the enum ordinal: an ordinal
            // of 3 gives ~0b1000, which clears only bit 3 and leaves every other bit, including
            // unused high bits, set.
            permissions &= ~(1L << ConversationService.Permission.REMOVE_MEMBER.ordinal());
            permissions &= ~(1L << ConversationService.Permission.RESET_CONVERSATION.ordinal());

            // Each disabled setting clears its own group of bits; turning off messages removes the
            // send permissions for text, audio, video, image and file.
            if (!allowInvitation) {
                permissions &= ~(1L << ConversationService.Permission.INVITE_MEMBER.ordinal());
            }

            if (!allowMessage) {
                permissions &= ~(1L << ConversationService.Permission.SEND_MESSAGE.ordinal());
                permissions &= ~(1L << ConversationService.Permission.SEND_AUDIO.ordinal());
                permissions &= ~(1L << ConversationService.Permission.SEND_VIDEO.ordinal());
                permissions &= ~(1L << ConversationService.Permission.SEND_IMAGE.ordinal());
                permissions &= ~(1L << ConversationService.Permission.SEND_FILE.ordinal());
            }

            if (!inviteMemberAsContact) {
                permissions &= ~(1L << ConversationService.Permission.SEND_TWINCODE.ordinal());
            }

            // Filters the loaded contacts by the selection at the moment of creation; the outcome
            // arrives asynchronously in onCreateGroup.
            List<Contact> result = AddGroupMemberActivity.filterContacts(selectedContacts, selectedMembers);
            groupService.createGroup(groupName, groupDescription, avatar, avatarFile, result, permissions);
        }
    }
}
