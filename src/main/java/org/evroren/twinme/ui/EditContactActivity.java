/*
 * Shows a draggable sheet where the user edits a contact's name and description, or deletes the
 * contact. onCreate reads the contact id from the intent, builds the views in initViews and then
 * creates EditContactService, which reports back through onContactLoaded. That callback copies the
 * name, description and avatar into fields, and refreshViews fills the inputs and attaches text
 * watchers that turn the save footer on or off. Saving goes through onPrimaryAction, which sends
 * an update only when the trimmed values differ. Deleting goes through DeleteClickListener and a
 * ConfirmDialog, and the update, removal and error callbacks all close the activity.
 */
package org.evroren.twinme.ui;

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
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import dialogs.ConfirmDialog;

import app.util.AppUtils;

import java.util.Locale;
import java.util.UUID;

import org.evroren.twinme.utils.RoundedView;

import services.EditContactService;
import app.executor.ErrorCode;
import app.model.Group;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util2.BaseItemView;

public class EditContactActivity extends DraggableSheetActivity implements EditContactService.Observer {

    /**
     * Created in onCreate only when the intent id parses as a UUID, so it stays null when the
     * activity finishes early; every use checks it first.
     */
    @Nullable
    private EditContactService contactService;
    @Nullable
    private TextView nameLabel;
    @Nullable
    private TextView saveLabel;
    @Nullable
    private TextView deleteLabel;

    /**
     * Whether the save footer is active, shown by footer alpha 1.0 when set and 0.5 when cleared;
     * onPrimaryAction ignores taps while it is false.
     */
    private boolean saveEnabled = false;
    /**
     * Set the first time the name field is emptied, so the watcher refills the default name only
     * once; after that an empty field just disables saving.
     */
    private boolean nameReset = false;

    /**
     * Contact delivered by onContactLoaded; name and description keep its values as loaded, and
     * onPrimaryAction compares the edited text with them to decide whether anything changed.
     */
    private Group contact;
    private Bitmap avatar;
    private String name;
    private String description;

    /**
     * Created in initViews but armed only after a valid contact loads, so taps on delete before
     * then are ignored.
     */
    private EditContactActivity.DeleteClickListener deleteListener;
    /**
     * Set at the end of initViews; refreshViews, applyTheme and onThemeChanged return early while
     * it is false because the views they touch have not been looked up yet.
     */
    private boolean viewCreated = false;

    /**
     * Pushes the loaded contact into the views: it sets the avatar, the default-name hint and both
     * counters, fills empty inputs, and attaches watchers that keep the counters and save state
     * current as the user types.
     */
    private void refreshViews() {
        if (this.viewCreated) {
            // Both come from onContactLoaded; until a contact arrives there is nothing to show.
            if (this.contact == null || this.name == null) {
                return;
            }

            avatarImage.setImageBitmap(avatar);

            nameEditText.setHint(this.contact.getDefaultName());

            // Same limit as the LengthFilter on the name input, so a longer stored name is cut: a
            // 40-character name keeps its first 32 characters and the counter reads "32/32".
            int maxNameLength = 32;
            if (this.name.length() > maxNameLength) {
                this.name = this.name.substring(0, maxNameLength);
            }
            nameLabel.setText(this.name);
            titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", this.name.length(), maxNameLength));
            final int maxDescriptionLength = 128;
            subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", this.description == null ? 0 : this.description.length(), maxDescriptionLength));
            // Only an empty field is filled, so text typed before the contact loaded is kept, and
            // save is enabled at once because that text may differ from the stored name.
            if (nameEditText.getText().toString().isEmpty()) {
                nameEditText.append(this.name);
            } else {
                enableSave();
            }
            // Same rule for the description; when the description is null and the field is empty,
            // neither branch runs and save stays off.
            if (this.description != null && descriptionEditText.getText().toString().isEmpty()) {
                descriptionEditText.append(this.description);
            } else if (!descriptionEditText.getText().toString().isEmpty()) {
                enableSave();
            }

            nameEditText.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                // Runs after every change to the name field, including the setText below, so the
                // counter always shows the current length, for example "6/32" for "Alicia".
                public void afterTextChanged(Editable editable) {
                    titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), maxNameLength));

                    // A non-empty name that differs from the loaded one enables save, for example
                    // loaded "Alice" and typed "Alicia".
                    if (!editable.toString().isEmpty() && !editable.toString().equals(name)) {
                        enableSave();

                    } else if (editable.toString().isEmpty() && !EditContactActivity.this.nameReset && !name.equals(contact.getDefaultName())) {
                        // Reached when the user first clears the field and the loaded name is not
                        // already the default. The field is refilled with the default name cut to
                        // 32 characters, with the cursor at its end. That setText re-enters this
                        // watcher with non-empty text, which enables save when the default differs
                        // from the loaded name.
                        nameReset = true;
                        final String defaultName = contact.getDefaultName();
                        if (defaultName != null) {
                            String newName = defaultName.length() > maxNameLength ? defaultName.substring(0, maxNameLength) : defaultName;
                            nameEditText.setText(newName);
                            nameEditText.setSelection(newName.length());
                        }
                    } else {
                        // Covers a name equal to the loaded one, or an empty field after the
                        // one-time refill or when the loaded name is the default; an unchanged
                        // name cannot be saved.
                        saveEnabled = false;
                        footerView.setAlpha(0.5f);
                    }
                }
            });

            descriptionEditText.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                }

                public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                }

                // Any description edit enables save, even one that restores the original text;
                // onPrimaryAction then sees no change and just finishes.
                public void afterTextChanged(Editable editable) {
                    subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), maxDescriptionLength));
                    enableSave();
                }
            });
        }
    }

    /**
     * Idempotent, so the many callers in refreshViews and the watchers can call it freely without
     * extra alpha updates.
     */
    private void enableSave() {

        if (!saveEnabled) {
            saveEnabled = true;
            footerView.setAlpha(1.0f);
        }
    }

    //
    // Implement EditContactService.Observer methods
    //

    @Override
    public void onContactLoaded(@NonNull Group contact, Bitmap avatar) {

        this.contact = contact;
        // An invalid contact closes the sheet without filling it.
        if (this.contact.isValid()) {
            // Lets the window lay out beyond the screen limits while the sheet is shown.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // Delete becomes usable only now that there is a contact to delete.
            deleteListener.arm();

            this.name = this.contact.getName();
            // The contact's own description wins and the peer description is the fallback; if both
            // are null, description stays null and the counter shows 0.
            if (this.contact.getDescription() != null) {
                this.description = this.contact.getDescription();
            } else if (this.contact.getPeerDescription() != null) {
                this.description = this.contact.getPeerDescription();
            }
            this.avatar = avatar;
            refreshViews();

        } else {
            finish();
        }
    }

    @Override
    public void onContactUpdated(@NonNull Group contact, Bitmap avatar) {

        // Closes after a successful update; onPrimaryAction's no-change path finishes directly
        // without reaching this.
        finish();
    }

    @Override
    public void onOperationError() {

        // Any failed update or delete closes the sheet instead of leaving it waiting.
        finish();
    }

    @Override
    public void onAvatar(Bitmap avatar) {

        // Also stores the avatar, so the delete confirmation dialog shows the newest image.
        this.avatar = avatar;
        avatarImage.setImageBitmap(this.avatar);
    }

    @Override
    public void applyTheme() {

        // Superclass theming runs even before the views exist; the rest needs initViews to have
        // run.
        super.applyTheme();

        if (!viewCreated) {
            return;
        }

        nameLabel.setTextColor(DesignConstants.textColorPrimary);
        nameEditText.setTextColor(DesignConstants.inputTextColor);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        titleTextView.setTextColor(DesignConstants.textColorPrimary);

        descriptionEditText.setTextColor(DesignConstants.inputTextColor);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        subtitleTextView.setTextColor(DesignConstants.textColorPrimary);

        deleteLabel.setTextColor(DesignConstants.DELETE_COLOR);
    }

    @Override
    public void onThemeChanged() {

        // As in applyTheme, only the superclass part runs before initViews has finished.
        super.onThemeChanged();

        if (!viewCreated) {
            return;
        }

        DesignConstants.applyTextStyle(nameLabel, DesignConstants.nameLabelFont);
        DesignConstants.updateTextFont(nameEditText, DesignConstants.INPUT_FONT);
        DesignConstants.applyTextStyle(titleTextView, DesignConstants.counterFont);

        DesignConstants.updateTextFont(descriptionEditText, DesignConstants.INPUT_FONT);
        DesignConstants.applyTextStyle(subtitleTextView, DesignConstants.counterFont);

        DesignConstants.applyTextStyle(saveLabel, DesignConstants.saveLabelFont);
        DesignConstants.applyTextStyle(deleteLabel, DesignConstants.deleteLabelFont);
    }

    @Override
    public void onContactRemoved(@NonNull UUID contactId) {
        // Closes once the contact is deleted, the usual result of confirming the dialog from
        // onTapQuinary.
        finish();
    }

    /**
     * One-shot gate on the delete button. It starts blocked, arm opens it, and each click closes
     * it again before the dialog opens, so repeated taps cannot stack several confirmation
     * dialogs; the dialog's cancel and dismiss callbacks re-arm it.
     */
    private class DeleteClickListener implements View.OnClickListener {
        private boolean blocked = true;

        void arm() {
            blocked = false;
        }

        @Override
        public void onClick(View v) {
            if (blocked) {
                return;
            }
            blocked = true;
            onTapQuinary();
        }
    }

    /**
     * Looks up and styles each view, sizing fields from DesignConstants and pairing each touchable
     * view with a GestureDetector plus onDragSheet, so drags that start on those views move the
     * sheet.
     */
    @Override
    protected void initViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.edit_contact_activity);
        setTitle(getString(R.string.edit_contact_title));
        showToolBar(false);
        showBackButton(true);
        changeToolbarColor(DesignConstants.toolbarColor);

        //
        // init views
        //

        // Avatar image
        avatarImage = findViewById(R.id.avatarView);
        {
            ViewGroup.LayoutParams layoutParams = avatarImage.getLayoutParams();
            layoutParams.width = DesignConstants.AVATAR_WIDTH;
            layoutParams.height = DesignConstants.AVATAR_HEIGHT;
        }

        final GestureDetector gestureDetectorMove = new GestureDetector(this, new SheetGestureListener(0));

        View gestureView = findViewById(R.id.gestureView);
        // Returning true consumes each event, so the view's own touch handling is skipped and only
        // the detector and onDragSheet see it.
        gestureView.setOnTouchListener((v, event) -> {
            gestureDetectorMove.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });
        gestureView.getLayoutParams().height = DesignConstants.sheetHeight;
        {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) gestureView.getLayoutParams();
            layoutParams.leftMargin = DesignConstants.sheetLeftMargin;
            layoutParams.topMargin = DesignConstants.sheetTopMargin;
        }

        RoundedView panelView = findViewById(R.id.panelView);
        panelView.setColor(DesignConstants.panelColor);

        // Main sheet view
        sheetView = findViewById(R.id.sheetView);
        sheetView.setY(DesignConstants.SHEET_Y);
        onViewAttached(sheetView);

        {
            View handleView = findViewById(R.id.handleView);
            ViewGroup.LayoutParams layoutParams = handleView.getLayoutParams();
            layoutParams.height = DesignConstants.handleHeight;

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.mutate();
            gradientDrawable.setColor(Color.rgb(244, 244, 244));
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            handleView.setBackground(gradientDrawable);

            final float radius = DesignConstants.handleHeight;
            // Half the handle height times the display density; for example, handleHeight 10 on a
            // density-2 screen gives a radius of 10 pixels.
            gradientDrawable.setCornerRadius(radius / 2.0f * Resources.getSystem().getDisplayMetrics().density);

            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) handleView.getLayoutParams();
                marginLayoutParams.topMargin = DesignConstants.handleTopMargin;
            }

            // Touches on the sheet background go straight to onDragSheet, whose result decides
            // whether the event is consumed.
            sheetView.setOnTouchListener((v, event) -> onDragSheet(event));
        }

        // Name
        nameLabel = findViewById(R.id.nameLabelView);
        DesignConstants.applyTextStyle(this.nameLabel, DesignConstants.nameLabelFont);
        nameLabel.setTextColor(DesignConstants.textColorPrimary);
        {
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) findViewById(R.id.nameTopView).getLayoutParams();
            layoutParams.topMargin = DesignConstants.nameTopMargin;
        }
        {
            View nameFieldFrame = findViewById(R.id.nameFieldFrame);
            // 11 times density turns the radius into pixels, 33 at density 3; the eight values are
            // the x and y radii of the four corners, and the null inner arrays make a filled
            // rectangle.
            final float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
            final float[] outerRadius = {radius, radius, radius, radius, radius, radius, radius, radius};
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
            shapeDrawable.getPaint().setColor(DesignConstants.fieldBackgroundColor);
            nameFieldFrame.setBackground(shapeDrawable);

            ViewGroup.LayoutParams layoutParams = nameFieldFrame.getLayoutParams();
            layoutParams.width = DesignConstants.fieldWidth;
            layoutParams.height = DesignConstants.fieldHeight;
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) nameFieldFrame.getLayoutParams();
                marginLayoutParams.topMargin = (int) (40 * DesignConstants.scale);
            }
        }
        nameEditText = findViewById(R.id.nameInputView);
        DesignConstants.updateTextFont(nameEditText, DesignConstants.INPUT_FONT);
        nameEditText.setTextColor(DesignConstants.inputTextColor);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // Caps typed input at 32 characters, matching maxNameLength in refreshViews and the
        // counter below.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});
        final GestureDetector gestureDetectorName = new GestureDetector(this, new SheetGestureListener(2));
        // Returns the detector's result rather than true, so events the detector does not consume
        // still reach the EditText for focus and cursor placement.
        nameEditText.setOnTouchListener((v, event) -> {
            final boolean result = gestureDetectorName.onTouchEvent(event);
            onDragSheet(event);
            return result;
        });

        titleTextView = findViewById(R.id.nameCounterView);
        DesignConstants.applyTextStyle(titleTextView, DesignConstants.counterFont);
        titleTextView.setTextColor(DesignConstants.textColorPrimary);
        // Placeholder counter until refreshViews writes the loaded length.
        titleTextView.setText(String.format(Locale.getDefault(), "0/%d", 32));
        {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
            marginLayoutParams.topMargin = (int) (2 * DesignConstants.scale);
        }

        // Description
        {
            View descFieldFrame = findViewById(R.id.descFieldFrame);
            final float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
            final float[] outerRadius = {radius, radius, radius, radius, radius, radius, radius, radius};
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
            shapeDrawable.getPaint().setColor(DesignConstants.fieldBackgroundColor);
            descFieldFrame.setBackground(shapeDrawable);

            ViewGroup.LayoutParams layoutParams = descFieldFrame.getLayoutParams();
            layoutParams.width = DesignConstants.fieldWidth;
            layoutParams.height = DesignConstants.DESCRIPTION_HEIGHT;
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) descFieldFrame.getLayoutParams();
                marginLayoutParams.topMargin = (int) (44 * DesignConstants.scale);
            }
        }
        descriptionEditText = findViewById(R.id.descInputView);
        DesignConstants.updateTextFont(descriptionEditText, DesignConstants.INPUT_FONT);
        descriptionEditText.setTextColor(DesignConstants.inputTextColor);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // 128 matches maxDescriptionLength in refreshViews and the counter below.
        descriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});
        final GestureDetector gestureDetectorDescription = new GestureDetector(this, new SheetGestureListener(3));
        descriptionEditText.setOnTouchListener((v, event) -> {
            final boolean result = gestureDetectorDescription.onTouchEvent(event);
            onDragSheet(event);
            return result;
        });

        subtitleTextView = findViewById(R.id.descCounterView);
        DesignConstants.applyTextStyle(subtitleTextView, DesignConstants.counterFont);
        subtitleTextView.setTextColor(DesignConstants.textColorPrimary);
        subtitleTextView.setText(String.format(Locale.getDefault(), "0/%d", 128));
        {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) subtitleTextView.getLayoutParams();
            marginLayoutParams.topMargin = (int) (2 * DesignConstants.scale);
        }

        footerView = findViewById(R.id.saveButtonView);
        // Taps go to onPrimaryAction, which does nothing while saveEnabled is false; the 0.5 alpha
        // set next shows that initial disabled state.
        footerView.setOnClickListener(view -> onPrimaryAction());
        footerView.setAlpha(0.5f);
        final GestureDetector gestureDetectorFooter = new GestureDetector(this, new SheetGestureListener(1));
        footerView.setOnTouchListener((v, event) -> {
            gestureDetectorFooter.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });
        {
            final float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
            final float[] outerRadius = {radius, radius, radius, radius, radius, radius, radius, radius};
            ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
            shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());
            footerView.setBackground(shapeDrawable);

            ViewGroup.LayoutParams layoutParams = footerView.getLayoutParams();
            layoutParams.width = DesignConstants.fieldWidth;
            layoutParams.height = DesignConstants.fieldHeight;
            {
                ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) footerView.getLayoutParams();
                marginLayoutParams.topMargin = (int) (40 * DesignConstants.scale);
            }
        }

        saveLabel = findViewById(R.id.saveLabelView);
        DesignConstants.applyTextStyle(saveLabel, DesignConstants.saveLabelFont);
        saveLabel.setTextColor(Color.WHITE);

        View deleteView = findViewById(R.id.deleteButtonView);
        // Kept in a field so onContactLoaded and the dialog callbacks can re-arm it.
        deleteView.setOnClickListener(deleteListener = new DeleteClickListener());
        final GestureDetector gestureDetectorDelete = new GestureDetector(this, new SheetGestureListener(12));
        deleteView.setOnTouchListener((v, event) -> {
            gestureDetectorDelete.onTouchEvent(event);
            onDragSheet(event);
            return true;
        });
        deleteView.getLayoutParams().height = DesignConstants.fieldHeight;

        deleteLabel = findViewById(R.id.deleteLabelView);
        DesignConstants.applyTextStyle(deleteLabel, DesignConstants.deleteLabelFont);
        deleteLabel.setTextColor(DesignConstants.DELETE_COLOR);

        progressBar = findViewById(R.id.progressBarView);

        this.viewCreated = true;
    }

    //
    // Overridden Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Starts with the progress view hidden; the dialog's close callback hides it again.
        hideProgress();

        final String contactId = getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId");
        // Strict parsing gives null for a missing or malformed id, which ends the activity below.
        UUID uuid = AppUtils.parseUuidStrict(contactId);

        // Views are built before the id check, so the layout exists even on the finishing path.
        initViews();

        if (uuid == null) {
            finish();
            return;
        }

        // Passing this as observer routes onContactLoaded, onAvatar, update, removal and error
        // callbacks back to this activity.
        this.contactService = new EditContactService(this, this.getTwinmeContext(), this, uuid);
    }

    @Override
    protected void onDestroy() {

        // Copied to a local so the null check and the call use the same reference.
        EditContactService contactService = this.contactService;
        if (contactService != null) {
            contactService.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    protected void onTapQuinary() {

        // Does nothing until the service exists and a contact has loaded.
        if (this.contactService != null && this.contact != null) {

            final ViewGroup container = findViewById(R.id.containerView);
            final ConfirmDialog confirmDialog = new ConfirmDialog(this, null);
            confirmDialog.setAvatar(this.avatar, false);
            confirmDialog.setMessage(getString(R.string.delete_warning_first) + "\n\n" + getString(R.string.delete_warning_second));
            confirmDialog.setObserver(new BaseItemView.CallEventObserver() {
                @Override
                public void onConfirmClick() {
                    // The result comes back through onContactRemoved or onOperationError, and both
                    // close the activity.
                    contactService.deleteContact(contact);
                    confirmDialog.dismiss();
                }

                @Override
                public void onCancelClick() {
                    // Re-arming lets the user tap delete again after backing out; without it the
                    // button would stay blocked.
                    deleteListener.arm();
                    confirmDialog.dismiss();
                }

                @Override
                public void onDismissClick() {
                    deleteListener.arm();
                    confirmDialog.dismiss();
                }

                @Override
                public void onCloseViewAnimationEnd(boolean denied) {

                    // Removed only after the close animation ends, so the dialog stays visible
                    // while it animates out.
                    container.removeView(confirmDialog);
                    hideProgress();
                }
            });
            container.addView(confirmDialog);
            confirmDialog.show();
            getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
        }
    }

    @Override
    protected void onPrimaryAction() {

        if (saveEnabled && this.contactService != null && this.contact != null) {

            hideKeyboard();
            // Cleared before the request, so a second tap cannot send another update while waiting
            // for onContactUpdated.
            saveEnabled = false;
            footerView.setAlpha(0.5f);

            getTwinmeContext().assertNotNull(ErrorCode.NULL_SUBJECT, this.contact, 420);

            // A name that is empty after trimming falls back to the default name.
            String newName = nameEditText.getText().toString().trim();
            if (newName.isEmpty()) {
                newName = this.contact.getDefaultName();
            }

            String newDescription = descriptionEditText.getText().toString().trim();
            if (newDescription.isEmpty()) {
                // Clearing the description falls back to the peer's description, which may be
                // null.
                newDescription = this.contact.getPeerDescription();
            }

            // Finishes without updating when nothing changed, with a null description equal only
            // to null. For example, a field reading " Alice " trims to "Alice"; if the loaded name
            // is "Alice" and the description is unchanged, no update is sent.
            if (this.contact == null || newName == null || (newName.equals(this.name) && (newDescription == null ? this.description == null : newDescription.equals(this.description)))) {
                finish();
            } else {
                this.contactService.updateContact(this.contact, newName, newDescription);
            }
        }
    }
}
