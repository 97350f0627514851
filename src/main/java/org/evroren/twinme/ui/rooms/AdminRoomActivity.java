/*
 * Shows a draggable sheet where a room's name, description and avatar can be edited, with links to
 * the room's settings, participants and invitation screens and a delete action. onCreate reads the
 * room UUID from the intent, builds the views, restores any avatar pick, and only then creates a
 * RoomSettingsController that reports back through the RoomSettingsListener callbacks.
 * onRoomUpdated stores the room and its avatar and calls refreshFields to fill the fields.
 * TextWatchers and avatar picks call updateSaveState, which enables the save footer only while the
 * name, avatar or description differs from the loaded values. onPrimaryAction sends the edit to
 * the controller, and the saving flag blocks repeat saves until the next onRoomUpdated.
 */
package org.evroren.twinme.ui.rooms;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import dialogs.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import app.util2.ActivityHost;
import org.evroren.twinme.ui.DraggableSheetActivity;
import org.evroren.twinme.ui.profiles.AvatarPickerView;
import org.evroren.twinme.utils.RoundedView;

import app.contacts.RoomSettingsController;
import app.model.ConversationConfig;
import app.model.Group;
import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;
import utils.AvatarPicker;
import app.util2.BaseItemView;
import utils.MenuItem2;

/**
 * Receives room and contact events from the controller it creates in onCreate and keeps the
 * sheet's fields and enabled state in step with them.
 */
public class AdminRoomActivity extends DraggableSheetActivity implements RoomSettingsController.RoomSettingsListener {

    // ---- Lifecycle flags -------------------------------------------------------------------------
    private boolean saveEnabled = false;
    /**
     * Set when onPrimaryAction sends an update and cleared in onRoomUpdated; while it is true,
     * further save taps return at once.
     */
    private boolean saving = false;
    /**
     * Becomes true only as the last step of initViews; refreshFields and updateSaveState return
     * early until then, so TextWatchers that fire during setup do nothing.
     */
    private boolean viewReady = false;
    /**
     * Set once, on the first window focus gain after the views are ready.
     */
    private boolean focusHandled = false;
    /**
     * refreshFields runs on every room update, so this keeps it from adding its extra name
     * TextWatcher more than once.
     */
    private boolean nameWatcherAdded = false;

    // ---- Domain state ----------------------------------------------------------------------------
    private UUID roomId;
    /**
     * Null until the first onRoomUpdated; most actions and both field helpers check it before
     * using it.
     */
    private Group room;
    /**
     * Set by onContactLoaded; its label is the baseline against which the description field counts
     * as changed.
     */
    private ConversationConfig profile;
    /**
     * Reset to the room's name on each update, then overwritten by updateSaveState with the
     * trimmed name field; it is also the delete dialog's title.
     */
    private String roomName;
    /**
     * Starts as the profile label and is then overwritten by updateSaveState with the current
     * description text.
     */
    private String defaultDescription;
    /**
     * After onRoomUpdated this falls back to the application's default group avatar when the
     * controller passes none.
     */
    private Bitmap roomAvatar;
    /**
     * Set together with pendingAvatar by the loadPickedAvatar callback and sent with the next
     * save.
     */
    private File pendingAvatarFile;
    /**
     * A non-null picked avatar alone is enough for updateSaveState to enable saving, and
     * refreshFields shows it in place of the room avatar.
     */
    private Bitmap pendingAvatar;

    // ---- Services --------------------------------------------------------------------------------
    private RoomSettingsController roomService;
    /**
     * Created in initViews; its state is saved and restored across activity recreation.
     */
    private AvatarPicker avatarPicker;

    // ---- Views -----------------------------------------------------------------------------------
    private ImageView avatarPlaceholder;
    /**
     * Shared with the delete dialog's close callback so a cancelled dialog can re-arm the delete
     * button.
     */
    private AdminRoomActivity.ConfirmClickListener confirmListener;

    // =============================================================================================
    // Section: Lifecycle
    // =============================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs before the intent is read and the views are built.
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Without this extra, roomId stays null and is handed to the controller as it is.
        final String idString = intent.getStringExtra("org.evroren.device.android.twinme.ContactId");
        if (idString != null) {
            // UUID.fromString throws IllegalArgumentException when the extra is not a well-formed
            // UUID.
            roomId = UUID.fromString(idString);
        }

        // Create views first so that avatarPicker and field layouts are initialized.
        initViews();

        // Restore after UI exists.
        if (savedInstanceState != null) {
            // initViews has just created the picker, so a pick saved before recreation can be
            // reloaded into pendingAvatar.
            if (avatarPicker != null) {
                avatarPicker.restoreState(savedInstanceState);
                loadPickedAvatar();
            }
            // room is still null at this point, so this call returns early; the fields are filled
            // on the first onRoomUpdated.
            refreshFields();
        }

        // Create the service for the room.
        roomService = new RoomSettingsController(this, getTwinmeContext(), this, roomId);
    }

    @Override
    protected void onDestroy() {

        // The controller is released before the superclass teardown.
        roomService.dispose();

        if (avatarPicker != null) {
            avatarPicker.dispose();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Hides the soft keyboard whenever the sheet leaves the foreground.
        hideKeyboard();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {

        super.onSaveInstanceState(outState);

        // Save the avatar picker state.
        if (avatarPicker != null) {
            // Pairs with restoreState in onCreate so an in-progress avatar pick survives
            // recreation.
            avatarPicker.saveState(outState);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        // Runs once, on the first focus gain after initViews has finished.
        if (hasFocus && viewReady && !focusHandled) {

            // Only the flag is recorded; no other work happens on first focus.
            setFocusHandled();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (avatarPicker != null) {

            // The picker sees every result, whatever its code, but the picked avatar is loaded
            // only on RESULT_OK.
            avatarPicker.onActivityResult(requestCode, resultCode, data);
            if (resultCode == RESULT_OK) {

                loadPickedAvatar();
            }
        }
    }

    // =============================================================================================
    // Section: RoomSettingsListener (service callbacks)
    // =============================================================================================

    @Override
    public void onIdle() {
    }

    @Override
    public void onContactLoaded(@NonNull ConversationConfig profile) {

        // The profile is stored before the field changes below, because the description watcher's
        // updateSaveState compares against profile.getLabel().
        this.profile = profile;
        defaultDescription = profile.getLabel();
        if (defaultDescription != null && !defaultDescription.isEmpty()) {

            // The hint is set only for a non-empty label.
            descriptionEditText.setHint(defaultDescription);
        }

        // An empty field receives the label through append, which fires the TextWatcher; e.g.
        // label "Team" into an empty field gives "Team", which equals the label, so save stays
        // disabled.
        if (defaultDescription != null && descriptionEditText.getText().toString().isEmpty()) {

            descriptionEditText.append(defaultDescription);

        } else {

            // When the field already has text, or the label is null, nothing fires the watcher, so
            // the save state is rechecked directly.
            updateSaveState();
        }
    }

    @Override
    public void onContactDeleted(@NonNull UUID contactId) {

        // Compares with the loaded room, so a deletion that arrives before the first room update
        // is ignored.
        if (room != null && room.getId().equals(contactId)) {

            finish();
        }
    }

    @Override
    public void onClose() {

        // The controller asks the sheet to close.
        finish();
    }

    @Override
    public void onRequestPermissions(ActivityHost.ActionItem[] options) {

        // An alert is shown only when the picker reports that the requested permissions are
        // missing.
        if (!avatarPicker.hasPermissions(options)) {
            showAlert(getString(ResourceIds2.permissionRequiredMessage), 0,
                    new ActivityHost.DialogCallback(ResourceIds2.permissionActionTitle) {});
        }
    }

    @Override
    public void onRoomUpdated(@NonNull Group room, Bitmap roomAvatar) {

        // Cleared first, so a save is allowed again after any update, including one that closes
        // the sheet.
        saving = false;
        this.room = room;
        // An invalid room closes the sheet before any field is touched.
        if (!this.room.isValid()) {

            finish();
            return;
        }

        this.roomAvatar = roomAvatar;
        if (this.roomAvatar == null) {
            // After this fallback roomAvatar is never null, so refreshFields always has a bitmap
            // to show.
            this.roomAvatar = getTwinmeApplication().getDefaultGroupAvatar();
        }

        // Resetting the name here makes the value appended by refreshFields equal room.getName(),
        // so a fresh load leaves save disabled.
        roomName = room.getName();

        // Asks the controller to refresh the room before the fields are redrawn.
        roomService.refreshRoom();

        refreshFields();
    }

    @Override
    public void onRoomDeleted(@NonNull Group room, Bitmap roomAvatar) {

        // Matches against the id from the intent, not the loaded room, so the event counts even
        // before any room update.
        if (!room.getId().equals(roomId)) {

            return;
        }

        finish();
    }

    // =============================================================================================
    // Section: View setup & listeners
    // =============================================================================================

    @Override
    protected void initViews() {

        // Colors are set up before the layout is inflated and styled with them.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(PrimaryResourceIds.adminRoomActivity);
        showBackButton(true);
        showToolBar(true);
        setTitle(getString(ResourceIds2.adminRoomTitle));

        // The picker is created here rather than in onCreate, so onCreate can restore its state
        // right after this method returns.
        avatarPicker = new AvatarPicker(this);

        avatarImage = findViewById(ResourceIds.adminRoomAvatarView);
        avatarImage.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
        // The avatar image and its placeholder both open the photo options.
        avatarImage.setOnClickListener(v -> showPhotoOptions());

        // Layout params are changed in place before the first layout pass, so the new sizes apply
        // when the sheet is first drawn.
        ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();
        layoutParams.width = DesignConstants.AVATAR_WIDTH;
        layoutParams.height = DesignConstants.AVATAR_HEIGHT;

        avatarPlaceholder = findViewById(ResourceIds.adminRoomNoAvatarView);
        avatarPlaceholder.setVisibility(View.VISIBLE);
        avatarPlaceholder.setOnClickListener(v -> showPhotoOptions());

        final View dragHandler = findViewById(ResourceIds.adminRoomSlideMarkContainer);
        // Each touchable area gets its own GestureDetector with its own SheetGestureListener
        // argument, and also passes events to onDragSheet so the sheet can be dragged from that
        // area.
        final GestureDetector dragGestureDetector = new GestureDetector(this, new SheetGestureListener(0));
        dragHandler.setOnTouchListener((v, ev) -> {

            dragGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            // Returning true keeps the whole gesture on the drag handle.
            return true;
        });
        layoutParams = dragHandler.getLayoutParams();
        layoutParams.height = DesignConstants.slideMarkContainerHeight;
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) dragHandler.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.slideMarkContainerLeftMargin;
        marginLayoutParams.topMargin = DesignConstants.slideMarkContainerTopMargin;

        RoundedView dragHandlerView = findViewById(ResourceIds.adminRoomSlideMarkView);
        dragHandlerView.setColor(DesignConstants.slideMarkColor);

        sheetView = findViewById(ResourceIds.adminRoomContentView);
        // The sheet starts at its configured offset, and onViewAttached receives it as the
        // draggable content.
        sheetView.setY(DesignConstants.contentInitialY);
        onViewAttached(sheetView);

        View v = findViewById(ResourceIds.adminRoomHeaderView);
        layoutParams = v.getLayoutParams();
        layoutParams.height = DesignConstants.HEADER_HEIGHT;

        GradientDrawable vShape = new GradientDrawable();
        // mutate keeps color and radius changes on this drawable from reaching other users of the
        // same state.
        vShape.mutate();
        vShape.setColor(Color.rgb(244, 244, 244));
        vShape.setShape(GradientDrawable.RECTANGLE);
        v.setBackground(vShape);

        // Half the header height times the system density gives a pill shape; e.g. height 40 at
        // density 2 gives a 40-pixel radius.
        vShape.setCornerRadius((DesignConstants.HEADER_HEIGHT / 2.0f) * Resources.getSystem().getDisplayMetrics().density);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.HEADER_TOP_MARGIN;

        // The sheet's own touches only drive dragging, and onDragSheet's result decides whether
        // they are consumed.
        sheetView.setOnTouchListener((v2, ev) -> onDragSheet(ev));

        TextView textView = findViewById(ResourceIds.adminRoomHeaderTextView);
        DesignConstants.setTextFont(textView, DesignConstants.headerFont);
        textView.setTextColor(DesignConstants.primaryTextColor);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) findViewById(ResourceIds.adminRoomBodyView).getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.CONTENT_TOP_MARGIN;

        // ---- Name field container

        v = findViewById(ResourceIds.adminRoomNameContainer);

        // An 11 dp corner radius in pixels, e.g. 33 at density 3; the array holds an x,y pair for
        // each of the four corners.
        float r = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerR = new float[]{r, r, r, r, r, r, r, r};
        // No inner rectangle, so the shape is a filled rounded rectangle.
        RoundRectShape rr = new RoundRectShape(outerR, null, null);
        ShapeDrawable sh;
        sh = new ShapeDrawable(rr);

        sh.getPaint().setColor(DesignConstants.fieldBackgroundColor);
        v.setBackground(sh);

        layoutParams = v.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = DesignConstants.fieldHeight;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        // Margins are design values scaled by designScale, e.g. 40 at scale 1.5 gives 60 pixels.
        marginLayoutParams.topMargin = (int) (40 * DesignConstants.designScale);

        nameEditText = findViewById(ResourceIds.adminRoomNameEditText);
        DesignConstants.setEditTextFont(nameEditText, DesignConstants.EDIT_TEXT_FONT);
        nameEditText.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        nameEditText.setHintTextColor(DesignConstants.placeholderColor);
        // The name is capped at 32 characters, the same limit the counter shows.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        nameEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int before, int after) {

            }

            public void afterTextChanged(Editable editable) {

                // The counter shows the current length against the cap, e.g. "4/32" after typing
                // "Chat".
                titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 32));
                updateSaveState();
            }
        });

        final GestureDetector nameGestureDetector = new GestureDetector(this, new SheetGestureListener(2));
        nameEditText.setOnTouchListener((v2, ev) -> {
            // The detector's result is returned, so touches it does not consume still reach the
            // EditText for cursor and focus handling.
            boolean res = nameGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            return res;
        });

        titleTextView = findViewById(ResourceIds.adminRoomNameCounterView);
        DesignConstants.setTextFont(titleTextView, DesignConstants.counterFont);
        titleTextView.setTextColor(DesignConstants.primaryTextColor);
        // Initialize title counter to "0/32" so it matches the empty name field.
        titleTextView.setText(String.format(Locale.getDefault(), "0/%d", 32));

        marginLayoutParams = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
        marginLayoutParams.topMargin = (int) (2 * DesignConstants.designScale);

        // ---- Description field container

        v = findViewById(ResourceIds.adminRoomDescriptionContainer);

        // Each field gets its own ShapeDrawable, and so its own paint, while the radius array is
        // reused.
        rr = new RoundRectShape(outerR, null, null);
        sh = new ShapeDrawable(rr);

        sh.getPaint().setColor(DesignConstants.fieldBackgroundColor);
        v.setBackground(sh);

        layoutParams = v.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = DesignConstants.descriptionFieldHeight;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        marginLayoutParams.topMargin = (int) (44 * DesignConstants.designScale);

        descriptionEditText = findViewById(ResourceIds.adminRoomDescriptionEditText);
        DesignConstants.setEditTextFont(descriptionEditText, DesignConstants.EDIT_TEXT_FONT);
        descriptionEditText.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.placeholderColor);
        // The description is capped at 128 characters, matching its counter.
        descriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        descriptionEditText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int before, int after) {

            }

            public void afterTextChanged(Editable editable) {

                // Updates the counter, e.g. "10/128", then rechecks whether the edit makes the
                // form savable.
                subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 128));
                updateSaveState();
            }
        });

        final GestureDetector descriptionGestureDetector = new GestureDetector(this, new SheetGestureListener(3));
        descriptionEditText.setOnTouchListener((v2, ev) -> {
            boolean res = descriptionGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            return res;
        });

        subtitleTextView = findViewById(ResourceIds.adminRoomDescriptionCounterView);
        DesignConstants.setTextFont(subtitleTextView, DesignConstants.counterFont);
        subtitleTextView.setTextColor(DesignConstants.primaryTextColor);
        // Initialize subtitle counter to "0/128" so it matches the empty description field.
        subtitleTextView.setText(String.format(Locale.getDefault(), "0/%d", 128));

        marginLayoutParams = (ViewGroup.MarginLayoutParams) subtitleTextView.getLayoutParams();
        marginLayoutParams.topMargin = (int) (2 * DesignConstants.designScale);

        textView = findViewById(ResourceIds.adminRoomSectionTitleView);
        DesignConstants.setTextFont(textView, DesignConstants.FONT_SECTION_TITLE);
        textView.setTextColor(DesignConstants.primaryTextColor);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        marginLayoutParams.topMargin = DesignConstants.SECTION_TITLE_TOP_MARGIN;

        // ---- Room settings container

        View container = findViewById(ResourceIds.adminRoomSettingsView);
        layoutParams = container.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = DesignConstants.SECTION_ITEM_HEIGHT;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        marginLayoutParams.topMargin = (int) (14 * DesignConstants.designScale);
        // The settings row opens the room settings screen once a room is loaded.
        container.setOnClickListener(v2 -> onTapSenary());

        final GestureDetector settingsGestureDetector = new GestureDetector(this, new SheetGestureListener(4));
        // Returning true keeps the gesture on this row for both the detector and the sheet drag.
        container.setOnTouchListener((v2, ev) -> {
            settingsGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            return true;
        });

        textView = findViewById(ResourceIds.adminRoomSettingsTextView);
        DesignConstants.setTextFont(textView, DesignConstants.ITEM_FONT);
        textView.setTextColor(DesignConstants.primaryTextColor);

        ImageView imageView = findViewById(ResourceIds.adminRoomSettingsImageView);
        imageView.setColorFilter(DesignConstants.itemIconColor);

        // ---- Add participants container

        container = findViewById(ResourceIds.adminRoomAddParticipantsView);
        layoutParams = container.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = DesignConstants.SECTION_ITEM_HEIGHT;
        // The add-participants row goes through onTapQuaternary, which acts only when the room has
        // an outbound twincode.
        container.setOnClickListener(v2 -> onTapQuaternary());

        final GestureDetector addParticipantsGestureDetector = new GestureDetector(this, new SheetGestureListener(10));
        container.setOnTouchListener((v2, ev) -> {
            addParticipantsGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            return true;
        });

        textView = findViewById(ResourceIds.adminRoomAddParticipantsTextView);
        DesignConstants.setTextFont(textView, DesignConstants.ITEM_FONT);
        textView.setTextColor(DesignConstants.primaryTextColor);

        imageView = findViewById(ResourceIds.adminRoomAddParticipantsImageView);
        imageView.setColorFilter(DesignConstants.itemIconColor);

        // ---- Invitation container

        container = findViewById(ResourceIds.adminRoomMoreSettingsView);
        layoutParams = container.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = DesignConstants.SECTION_ITEM_HEIGHT;
        // This row opens the invitation screen through onTapTertiary.
        container.setOnClickListener(v2 -> onTapTertiary());

        final GestureDetector moreSettingsGestureDetector = new GestureDetector(this, new SheetGestureListener(11));
        container.setOnTouchListener((v2, ev) -> {
            moreSettingsGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            return true;
        });

        textView = findViewById(ResourceIds.adminRoomMoreSettingsTextView);
        DesignConstants.setTextFont(textView, DesignConstants.ITEM_FONT);
        textView.setTextColor(DesignConstants.primaryTextColor);

        imageView = findViewById(ResourceIds.adminRoomMoreSettingsImageView);
        imageView.setColorFilter(DesignConstants.itemIconColor);

        // ---- Save action

        footerView = findViewById(ResourceIds.adminRoomSaveView);
        // Half opacity marks the save footer as disabled, matching saveEnabled's initial false;
        // updateSaveState switches it between 0.5 and 1.0.
        footerView.setAlpha(0.5f);
        footerView.setOnClickListener(v2 -> onPrimaryAction());

        final GestureDetector saveGestureDetector = new GestureDetector(this, new SheetGestureListener(1));
        footerView.setOnTouchListener((v2, ev) -> {
            saveGestureDetector.onTouchEvent(ev);
            onDragSheet(ev);
            return true;
        });
        layoutParams = footerView.getLayoutParams();
        layoutParams.width = DesignConstants.itemWidth;
        layoutParams.height = DesignConstants.fieldHeight;

        rr = new RoundRectShape(outerR, null, null);
        sh = new ShapeDrawable(rr);

        // Unlike the grey field backgrounds, the save button is filled with the main color.
        sh.getPaint().setColor(DesignConstants.getMainColor());
        footerView.setBackground(sh);

        marginLayoutParams = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
        marginLayoutParams.topMargin = (int) (52 * DesignConstants.designScale);

        textView = findViewById(ResourceIds.adminRoomSaveTextView);
        DesignConstants.setTextFont(textView, DesignConstants.buttonFont);
        textView.setTextColor(Color.WHITE);

        // ---- Delete room action

        final View deleteRoomView = findViewById(ResourceIds.adminRoomRemoveView);
        layoutParams = deleteRoomView.getLayoutParams();
        layoutParams.height = DesignConstants.fieldHeight;
        // Delete taps go through the guard listener so a second tap cannot open a second dialog.
        confirmListener = new ConfirmClickListener();
        deleteRoomView.setOnClickListener(confirmListener);

        textView = findViewById(ResourceIds.adminRoomRemoveTextView);
        DesignConstants.setTextFont(textView, DesignConstants.ITEM_FONT);
        textView.setTextColor(DesignConstants.DELETE_COLOR);

        progressBar = findViewById(ResourceIds.adminRoomProgressBar);

        // Set last so the field helpers only work once every view they touch has been found.
        viewReady = true;
    }

    // =============================================================================================
    // Section: Actions
    // =============================================================================================

    @Override
    protected void onTapTertiary() {

        // Do nothing if we have no invitation: open the ChatRoom invitation
        if (room != null && room.getPeerTwincodeOutboundId() != null) {

            // The room's id and name are passed as extras, keyed like the id read in onCreate.
            final Intent intent = new Intent(this, InvitationRoomActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", room.getId().toString());
            intent.putExtra("org.evroren.device.android.twinme.RoomName", room.getName());
            startActivity(intent);
        }
    }

    @Override
    protected void onTapQuaternary() {

        // Do nothing if we have no invitation: add participants
        if (room != null && room.getPeerTwincodeOutboundId() != null) {

            // Only the room id is passed to the participants screen.
            final Intent intent = new Intent(this, AddParticipantsRoomActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", room.getId().toString());
            startActivity(intent);
        }
    }

    @Override
    protected void onTapQuinary() {

        // The dialog is added to the root view and removed again in its close callback.
        final ViewGroup view = findViewById(ResourceIds.adminRoomRootView);
        final ConfirmDialog confirmDialog = new ConfirmDialog(this, null);
        confirmDialog.setTitle(roomName);
        confirmDialog.setConfirmTitle(getString(ResourceIds2.deleteTitle));
        // The second argument is true when there is no avatar or when it is the default group
        // avatar.
        confirmDialog.setAvatar(roomAvatar, roomAvatar == null ? true : roomAvatar.equals(getTwinmeApplication().getDefaultGroupAvatar()));
        confirmDialog.setMessage(getString(ResourceIds2.deleteRoomMessage));
        confirmDialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onCloseViewAnimationEnd(boolean from_user) {

                // The close callback decides the outcome: when from_user is true the room is
                // deleted; otherwise the guard is re-armed so delete can be tapped again.
                view.removeView(confirmDialog);
                restoreBarColors();
                if (from_user) {

                    roomService.deleteRoom(room);

                } else {

                    confirmListener.resetPending();
                }
            }

            @Override
            public void onDismissClick() {

                // Each of the three buttons only dismisses; the outcome is read from from_user
                // once the close animation ends.
                confirmDialog.dismiss();
            }

            @Override
            public void onConfirmClick() {

                confirmDialog.dismiss();
            }

            @Override
            public void onCancelClick() {

                confirmDialog.dismiss();
            }
        });
        view.addView(confirmDialog);
        confirmDialog.show();
        // The bars are tinted to match the overlay while the dialog is shown, and restoreBarColors
        // undoes this on close.
        setStatusBarColor(ColorUtils.compositeColors(DesignConstants.overlayColor, DesignConstants.BACKGROUND_COLOR), DesignConstants.OVERLAY_NAVIGATION_BAR_COLOR);
    }

    @Override
    protected void onPrimaryAction() {

        // Ignores taps while nothing has changed or while an earlier save is still in flight.
        if (!saveEnabled || saving) {

            return;
        }

        hideKeyboard();

        saving = true;

        // The name is trimmed but the description is sent as typed, matching how updateSaveState
        // compares them.
        String newName = nameEditText.getText().toString().trim();
        String description = descriptionEditText.getText().toString();

        if (newName.isEmpty()) {

            // An empty name falls back to the hint, which refreshFields sets to the room's current
            // name; e.g. clearing "Friends" still saves "Friends".
            newName = nameEditText.getHint().toString();
        }

        // The picked avatar values are passed as they are, null when none was picked; saving stays
        // true until onRoomUpdated.
        roomService.updateRoom(room, newName, pendingAvatar, pendingAvatarFile, description);
    }

    @Override
    protected void onTapSenary() {

        // Does nothing until the first room update has arrived.
        if (room == null) {

            return;
        }

        startActivityWithId(SettingsRoomActivity.class, "org.evroren.device.android.twinme.ContactId", room.getId());
    }

    // =============================================================================================
    // Section: Helper methods
    // =============================================================================================

    private void setFocusHandled() {

        focusHandled = true;
    }

    private void updateSaveState() {

        // Called from TextWatchers that can fire during initViews and before the first room
        // update; both guards are needed.
        if (!viewReady || room == null) {

            return;
        }

        // As a side effect, roomName and defaultDescription take the current field text here.
        roomName = nameEditText.getText().toString().trim();
        defaultDescription = descriptionEditText.getText().toString();

        // The description only counts as changed once the profile is known.
        boolean isDescriptionChanged = false;
        // While profile is null the description never counts as changed.
        if (profile != null && !defaultDescription.equals(profile.getLabel())) {

            isDescriptionChanged = true;
        }

        // Saving stays off only when the trimmed name equals the room's name, no avatar is pending
        // and the description is unchanged; e.g. "Friends " against "Friends" stays off.
        if (roomName.equals(room.getName()) && pendingAvatar == null && !isDescriptionChanged) {

            // Opacity changes only on a state change, not on every keystroke.
            if (saveEnabled) {

                saveEnabled = false;
                footerView.setAlpha(0.5f);
            }
        } else if (!saveEnabled) {

            saveEnabled = true;
            footerView.setAlpha(1.0f);
        }
    }

    private void refreshFields() {

        if (!viewReady || room == null) {

            return;
        }

        // The hint always shows the room's current name, which onPrimaryAction also uses when the
        // field is empty.
        nameEditText.setHint(room.getName());

        // Text is appended only into an empty field, so the user's edits survive later room
        // updates; the append fires the watchers, which recheck the save state.
        if (nameEditText.getText().toString().isEmpty()) {

            nameEditText.append(roomName);

        } else {

            updateSaveState();
        }

        // Adds one more name watcher, once, which also calls updateSaveState on each change.
        if (!nameWatcherAdded) {
            nameWatcherAdded = true;

            nameEditText.addTextChangedListener(new TextWatcher() {

                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

                }

                public void beforeTextChanged(CharSequence s, int start, int before, int after) {

                }

                public void afterTextChanged(Editable editable) {

                    updateSaveState();
                }
            });
        }

        Bitmap avatar = null;
        // A picked avatar takes priority over the room's avatar and counts as a change.
        if (pendingAvatar != null) {

            avatar = pendingAvatar;
            updateSaveState();

        } else if (roomAvatar != null) {

            avatar = roomAvatar;
        }

        if (avatar != null) {

            avatarImage.setImageBitmap(avatar);
            avatarPlaceholder.setVisibility(View.GONE);

        } else {

            // Without any bitmap the placeholder color and view are shown again.
            avatarImage.setBackgroundColor(DesignConstants.AVATAR_PLACEHOLDER_COLOR);
            avatarPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    private void openRoomSettings() {

        // Opens the same settings screen as onTapSenary, only when a room is loaded.
        if (room != null) {

            startActivityWithId(SettingsRoomActivity.class, "org.evroren.device.android.twinme.ContactId", room.getId());
        }
    }

    private void loadPickedAvatar() {

        // The callback turns the picked path into a File and keeps the bitmap until the next save.
        avatarPicker.pickAvatar((path, avatar, avatarThumbnail) -> {

            this.pendingAvatarFile = new File(path);
            this.pendingAvatar = avatar;
            // Both helpers return early while room is null, so a pick made before the first update
            // is shown on the first refresh.
            refreshFields();
            updateSaveState();
        });
    }

    private void showPhotoOptions() {

        // The keyboard is hidden before the overlay menu is shown.
        hideKeyboard();

        final ViewGroup view = findViewById(ResourceIds.adminRoomRootView);
        final AvatarPickerView avatarPickerView = new AvatarPickerView(this, null);
        avatarPickerView.setObserver(new AvatarPickerView.AvatarPickerObserver() {

            @Override
            public void onPhotoOptionClicked() {

                avatarPickerView.closeMenu();
                // Closes the menu before starting the camera; its result comes back through
                // onActivityResult.
                avatarPicker.takePhoto();
            }

            @Override
            public void onDismissed() {

                // On dismissal the menu is removed and the normal navigation bar color is
                // restored.
                view.removeView(avatarPickerView);
                getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
            }

            @Override
            public void onGalleryOptionClicked() {

                avatarPickerView.closeMenu();
                avatarPicker.pickFromGallery();
            }
        });
        // The overlay is attached to the root view before its items are set.
        view.addView(avatarPickerView);

        List<MenuItem2> options = new ArrayList<>();
        // Two options in this order: take a photo, then choose one.
        options.add(new MenuItem2(getString(ResourceIds2.takePhotoTitle), DrawableIds.takePhotoIcon));
        options.add(new MenuItem2(getString(ResourceIds2.choosePhotoTitle), DrawableIds.choosePhotoIcon));
        avatarPickerView.setItems(options, this);
        avatarPickerView.setCancelable(true);
        // The navigation bar gets the overlay color while the menu is open, undone in onDismissed.
        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_NAVIGATION_BAR_COLOR);
    }

    /**
     * Lets only one delete dialog open at a time; the pending flag is cleared only when the dialog
     * closes without a user confirmation.
     */
    private class ConfirmClickListener implements View.OnClickListener {

        private boolean clickPending = false;

        void resetPending() {

            this.clickPending = false;
        }

        public void onClick(View v) {

            // Repeat taps are dropped while the dialog is open or a user-closed dialog has led to
            // a delete request.
            if (this.clickPending) {
                return;
            }

            this.clickPending = true;
            onTapQuinary();
        }
    }
}
