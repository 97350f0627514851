/*
 * Hosts a draggable bottom sheet for editing the name and description of one call receiver, and
 * for deleting it. onCreate builds the views, then asks ExternalCallService for the receiver whose
 * id comes in the intent extra. The service answers through the Observer callbacks, which store
 * the name, description and avatar in fields and push them into the views through refreshViews.
 * Text watchers keep the length counters current and light the save button through enableSave, and
 * onPrimaryAction sends changed values back to the service. The remove link opens a confirmation
 * overlay whose confirm step asks the service to delete, and a matching deletion or removal closes
 * the activity.
 */
package org.evroren.twinme.ui.externalCallActivity;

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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import dialogs.ConfirmDialog;

import java.util.Locale;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.twinme.ui.DraggableSheetActivity;
import org.evroren.twinme.utils.RoundedView;

import model.CallReceiver;

import services.ExternalCallService;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;
import app.util2.BaseItemView;

public class EditExternalCallActivity extends DraggableSheetActivity implements ExternalCallService.Observer {

    /**
     * Created in onCreate after initViews, so it is still null while the views are built;
     * onTapQuinary and onPrimaryAction check for that.
     */
    private ExternalCallService callService;
    /**
     * The receiver being edited, set only by onExternalCallUpdated; while it is null, save and
     * delete do nothing and refreshViews returns early.
     */
    private CallReceiver externalCall;
    /**
     * Last bitmap from the getAvatar callback or from onAvatarUpdated; shown in the header and in
     * the delete dialog, and it may stay null.
     */
    private Bitmap avatar;
    /**
     * Stored name of the receiver, used as the fallback when the name field is trimmed to empty
     * and as the baseline for detecting a change; refreshViews cuts it to 32 characters.
     */
    private String name;
    /**
     * Stored description; null until a receiver with a description arrives, and kept from the
     * previous update when a later receiver returns null.
     */
    private String description;
    /**
     * Click listener on the remove link; it stays inert until onExternalCallUpdated or a cancelled
     * dialog calls disable().
     */
    private ClickGuard clickGuard;
    /**
     * Set true only at the end of initViews, so refreshViews ignores callbacks that arrive before
     * the views exist.
     */
    private boolean initialized = false;
    /**
     * Header title that shows the stored (possibly truncated) name.
     */
    private TextView nameView;
    /**
     * Latch behind the save button's opacity: enableSave sets it and raises the alpha to 1, and
     * only the name watcher added in refreshViews clears it again.
     */
    private boolean changed = false;
    /**
     * Makes refreshViews attach its second pair of text watchers once, although refreshViews runs
     * on every receiver update and every avatar change.
     */
    private boolean refreshWatchersAdded = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoreBarColors();
        // Views are built before the service exists, so callbacks that fire right after the
        // service is created find them ready.
        initViews();

        callService = new ExternalCallService(this, getTwinmeContext(), this);
        // The extra holds a UUID string; UUID.fromString throws IllegalArgumentException if the
        // string is malformed.
        String twincodeOutboundId = getIntent().getStringExtra("org.evroren.device.android.twinme.CallReceiverId");
        if (twincodeOutboundId != null) {
            callService.getExternalCall(UUID.fromString(twincodeOutboundId));
        } else {
            // Without an id there is nothing to edit, so the activity closes; showProgress below
            // still runs in that case.
            finish();
        }

        showProgress();
    }

    @Override
    protected void onDestroy() {

        // Disposes the service before the base teardown; callService is assigned on every onCreate
        // path, so no null check is needed.
        callService.dispose();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {

        // Nothing of this class is added to the bundle; the fields are filled again from the
        // service after the activity is recreated.
        super.onSaveInstanceState(bundle);
    }

    //
    // Implement ExternalCallService.Observer methods
    //

    @Override
    public void onExternalCallCreated(CallReceiver space) {

        // Default observer behaviour only; creation events are not used by this screen.
        ExternalCallService.Observer.super.onExternalCallCreated(space);
    }

    @Override
    public void onExternalCallUpdated(CallReceiver space) {

        this.externalCall = space;

        restoreBarColors();
        // Arms the remove link now that there is a receiver to delete.
        clickGuard.disable();

        this.name = externalCall.getName();

        // A null description leaves the previous value in place, so a missing remote description
        // does not erase the local one.
        if (externalCall.getDescription() != null) {
            this.description = externalCall.getDescription();
        }

        // The avatar arrives through a callback, and refreshViews runs only inside it, so the
        // views are filled once the bitmap (possibly null) is known.
        callService.getAvatar(space, bitmap -> {
            this.avatar = bitmap;
            // Asks for a fresh copy of the image only when the receiver has an avatar id.
            if (this.externalCall.getAvatarId() != null) {
                callService.refreshImage(this.externalCall.getAvatarId());
            }

            refreshViews();
        });
    }

    @Override
    public void onExternalCallChanged(CallReceiver space) {

        ExternalCallService.Observer.super.onExternalCallChanged(space);
    }

    @Override
    public void onExternalCallRemoved(CallReceiver space) {

        // Only a removal of the loaded receiver closes the screen; before loading, externalCall is
        // null and removals are ignored.
        if (externalCall != null && space.getId().equals(externalCall.getId())) {
            finish();
        }
    }

    @Override
    public void onAvatarUpdated(Bitmap avatar) {

        // Replaces the bitmap and redraws; refreshViews skips all work until the receiver and its
        // name are known.
        this.avatar = avatar;

        refreshViews();
    }

    @Override
    public void onAvatarChanged(Bitmap avatar) {

        ExternalCallService.Observer.super.onAvatarChanged(avatar);
    }

    @Override
    public void onExternalCallDeleted(UUID spaceId) {

        // Also when the call receiver to edit was gone before it loaded.
        if (externalCall == null || spaceId.equals(externalCall.getId())) {
            finish();
        }
    }

    @Override
    public void onDeleteDone() {

        ExternalCallService.Observer.super.onDeleteDone();
    }

    @Override
    public void onError(CopyResult deletedReason) {

        ExternalCallService.Observer.super.onError(deletedReason);
    }

    @Override
    public void onTwincodeError(CopyResult errorCode) {

        ExternalCallService.Observer.super.onTwincodeError(errorCode);
    }

    //
    // Override DraggableSheetActivity methods
    //

    @Override
    protected void initViews() {

        // Colors are set up first because the DesignConstants colors read below depend on it.
        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(PrimaryResourceIds.edit_external_call_activity);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(ResourceIds2.edit_external_call_activity_title));

        this.avatarImage = (ImageView) findViewById(ResourceIds.edit_external_call_activity_avatar_view);
        ViewGroup.LayoutParams layoutParams1 = this.avatarImage.getLayoutParams();
        layoutParams1.width = DesignConstants.AVATAR_WIDTH;
        layoutParams1.height = DesignConstants.AVATAR_HEIGHT;

        View option = findViewById(ResourceIds.edit_external_call_activity_back_clickable_view);
        // Touches on the back area feed both the gesture detector and the sheet drag handling, and
        // are always consumed.
        final GestureDetector label = new GestureDetector(this, new SheetGestureListener(0));
        option.setOnTouchListener((View view, MotionEvent pEvent) -> {
            label.onTouchEvent(pEvent);
            onDragSheet(pEvent);
            return true;
        });
        option.getLayoutParams().height = DesignConstants.BACK_CLICKABLE_VIEW_HEIGHT;
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) option.getLayoutParams();
        layoutParams.leftMargin = DesignConstants.BACK_CLICKABLE_VIEW_LEFT_MARGIN;
        layoutParams.topMargin = DesignConstants.BACK_CLICKABLE_VIEW_TOP_MARGIN;

        RoundedView mask = findViewById(ResourceIds.edit_external_call_activity_back_rounded_view);
        mask.setColor(DesignConstants.ROUNDED_VIEW_COLOR);

        this.sheetView = findViewById(ResourceIds.edit_external_call_activity_content_view);
        // Places the sheet at its starting offset; onViewAttached hands the sheet to the base
        // class drag logic.
        this.sheetView.setY(DesignConstants.CONTENT_VIEW_INITIAL_POSITION);
        onViewAttached(this.sheetView);

        View slideMarkView = findViewById(ResourceIds.edit_external_call_activity_slide_mark_view);
        slideMarkView.getLayoutParams().height = DesignConstants.SLIDE_MARK_HEIGHT;

        GradientDrawable backgroundDrawable = new GradientDrawable();
        // mutate() keeps the color and radius changes below local to this drawable instance.
        backgroundDrawable.mutate();
        backgroundDrawable.setColor(Color.rgb(0xf4, 0xf4, 0xf4));
        backgroundDrawable.setShape(GradientDrawable.RECTANGLE);
        ViewCompat.setBackground(slideMarkView, backgroundDrawable);
        // Half the mark height, scaled by density, gives fully rounded ends; for example, a height
        // of 6 at density 2.0 gives a radius of 6 px.
        backgroundDrawable.setCornerRadius(DesignConstants.SLIDE_MARK_HEIGHT / 2.0f * Resources.getSystem().getDisplayMetrics().density);

        layoutParams = (ViewGroup.MarginLayoutParams) slideMarkView.getLayoutParams();
        layoutParams.topMargin = DesignConstants.SLIDE_MARK_TOP_MARGIN;

        sheetView.setOnTouchListener((View pView, MotionEvent pEvent) -> this.onDragSheet(pEvent));

        this.nameView = (TextView) findViewById(ResourceIds.edit_external_call_activity_title_view);
        DesignConstants.setTextFont(this.nameView, DesignConstants.HEADER_FONT);
        this.nameView.setTextColor(DesignConstants.TEXT_COLOR);

        layoutParams = (ViewGroup.MarginLayoutParams) findViewById(ResourceIds.edit_external_call_activity_form_view).getLayoutParams();
        layoutParams.topMargin = DesignConstants.HEADER_TOP_MARGIN;

        View nameEditBackground = findViewById(ResourceIds.edit_external_call_activity_name_background_view);
        // 11 dp converted to pixels, for example 33 px at density 3.0; the same eight radii round
        // all four corners of the name, description and save backgrounds.
        float radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerR = {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable background2 = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        background2.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        ViewCompat.setBackground(nameEditBackground, background2);
        ViewGroup.LayoutParams nameEditBackgroundParams = nameEditBackground.getLayoutParams();
        nameEditBackgroundParams.width = DesignConstants.BUTTON_WIDTH;
        nameEditBackgroundParams.height = DesignConstants.BUTTON_HEIGHT;

        layoutParams = (ViewGroup.MarginLayoutParams) nameEditBackground.getLayoutParams();
        // 40 design units scaled by the screen height ratio and truncated to an int.
        layoutParams.topMargin = (int) (40f * DesignConstants.DESIGN_HEIGHT_RATIO);

        nameEditText = (EditText) findViewById(ResourceIds.edit_external_call_activity_name_view);
        DesignConstants.setEditTextFont(nameEditText, DesignConstants.INPUT_FONT);
        nameEditText.setTextColor(DesignConstants.TEXT_COLOR);
        nameEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // Input is capped at 32 characters, matching the counter's denominator and the truncation
        // in refreshViews.
        nameEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(32)});

        nameEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // The counter shows the typed length over the cap, so five characters read 5/32;
                // this watcher lights save on any edit, even one back to the stored name.
                titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 32));
                enableSave();
            }
        });

        final GestureDetector label3 = new GestureDetector(this, new SheetGestureListener(2));
        nameEditText.setOnTouchListener((View view, MotionEvent pEvent) -> {

            // Returning the detector's result lets the EditText handle the touch itself (focus,
            // cursor) unless the detector consumed it.
            boolean res = label3.onTouchEvent(pEvent);
            onDragSheet(pEvent);
            return res;
        });

        titleTextView = (TextView) findViewById(ResourceIds.edit_external_call_activity_name_counter_view);
        DesignConstants.setTextFont(titleTextView, DesignConstants.SMALL_FONT);
        titleTextView.setTextColor(DesignConstants.TEXT_COLOR);
        titleTextView.setText(String.format(Locale.getDefault(), "0/%d", 32));

        layoutParams = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
        layoutParams.topMargin = (int) (2f * DesignConstants.DESIGN_HEIGHT_RATIO);

        View descriptionEditBackground = findViewById(ResourceIds.edit_external_call_activity_description_background_view);

        ShapeDrawable background3 = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        background3.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        ViewCompat.setBackground(descriptionEditBackground, background3);
        ViewGroup.LayoutParams descriptionEditBackgroundParams = descriptionEditBackground.getLayoutParams();
        descriptionEditBackgroundParams.width = DesignConstants.BUTTON_WIDTH;
        descriptionEditBackgroundParams.height = DesignConstants.DESCRIPTION_HEIGHT;

        layoutParams = (ViewGroup.MarginLayoutParams) descriptionEditBackground.getLayoutParams();
        layoutParams.topMargin = (int) (44f * DesignConstants.DESIGN_HEIGHT_RATIO);

        descriptionEditText = (EditText) findViewById(ResourceIds.edit_external_call_activity_description_view);
        DesignConstants.setEditTextFont(descriptionEditText, DesignConstants.INPUT_FONT);
        descriptionEditText.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        descriptionEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);
        // The description is capped at 128 characters, matching its counter.
        descriptionEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(128)});

        descriptionEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {

                // Same counter scheme as the name field, over 128, so an empty field reads 0/128.
                subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 128));
                enableSave();
            }
        });

        final GestureDetector label4 = new GestureDetector(this, new SheetGestureListener(3));
        descriptionEditText.setOnTouchListener((View view, MotionEvent pEvent) -> {

            boolean res = label4.onTouchEvent(pEvent);
            onDragSheet(pEvent);
            return res;
        });

        subtitleTextView = (TextView) findViewById(ResourceIds.edit_external_call_activity_description_counter_view);
        DesignConstants.setTextFont(subtitleTextView, DesignConstants.SMALL_FONT);
        subtitleTextView.setTextColor(DesignConstants.TEXT_COLOR);
        subtitleTextView.setText(String.format(Locale.getDefault(), "0/%d", 128));

        layoutParams = (ViewGroup.MarginLayoutParams) subtitleTextView.getLayoutParams();
        layoutParams.topMargin = (int) (2f * DesignConstants.DESIGN_HEIGHT_RATIO);

        this.footerView = findViewById(ResourceIds.edit_external_call_activity_save_clickable_view);
        this.footerView.setOnClickListener(view -> onPrimaryAction());
        // Save starts half transparent; enableSave raises it to full opacity on the first edit.
        this.footerView.setAlpha(0.5f);

        GestureDetector label2 = new GestureDetector(this, new SheetGestureListener(1));
        this.footerView.setOnTouchListener((View view, MotionEvent pEvent) -> {

            label2.onTouchEvent(pEvent);
            onDragSheet(pEvent);
            return true;
        });

        ShapeDrawable saveBackground = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        saveBackground.getPaint().setColor(DesignConstants.getMainColor());
        ViewCompat.setBackground(this.footerView, saveBackground);
        ViewGroup.LayoutParams saveBackgroundParams = this.footerView.getLayoutParams();
        saveBackgroundParams.width = DesignConstants.BUTTON_WIDTH;
        saveBackgroundParams.height = DesignConstants.BUTTON_HEIGHT;

        layoutParams = (ViewGroup.MarginLayoutParams) this.footerView.getLayoutParams();
        layoutParams.topMargin = (int) (52 * DesignConstants.DESIGN_HEIGHT_RATIO);

        TextView saveTextView = (TextView) findViewById(ResourceIds.edit_external_call_activity_save_title_view);
        DesignConstants.setTextFont(saveTextView, DesignConstants.BUTTON_FONT);
        saveTextView.setTextColor(Color.WHITE);

        option = findViewById(ResourceIds.edit_external_call_activity_remove_clickable_view);
        // The guard starts in its idle state, so taps on the remove link do nothing until
        // disable() runs.
        this.clickGuard = new ClickGuard();
        option.setOnClickListener(this.clickGuard);
        final GestureDetector label16 = new GestureDetector(this, new SheetGestureListener(12));
        option.setOnTouchListener((View view, MotionEvent pEvent) -> {

            label16.onTouchEvent(pEvent);
            onDragSheet(pEvent);
            return true;
        });
        option.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;
        TextView removeTextView = (TextView) findViewById(ResourceIds.edit_external_call_activity_remove_title_view);
        DesignConstants.setTextFont(removeTextView, DesignConstants.LINK_FONT);
        removeTextView.setTextColor(DesignConstants.DELETE_COLOR);

        this.progressBar = (ProgressBar) findViewById(ResourceIds.edit_external_call_activity_progress_bar);

        this.initialized = true;
    }

    @Override
    protected void onTapQuinary() {

        // Delete needs both the service and a loaded receiver; a tap before loading is dropped.
        if (this.callService == null || this.externalCall == null) {

            return;
        }

        // The dialog is added as an overlay child of the root layout and removed again when its
        // close animation ends.
        ViewGroup contentView = (ViewGroup) findViewById(ResourceIds.edit_external_call_activity_layout);
        ConfirmDialog confirmDialog = new ConfirmDialog(this, null);
        confirmDialog.setAvatar(this.avatar, false);
        // Transfer receivers get their own message and warning text; each pair is joined by a
        // blank line.
        confirmDialog.setMessage(externalCall.isTransfer() ? getString(ResourceIds2.delete_transfer_call_message) + "\n\n" + getString(ResourceIds2.delete_transfer_call_warning) : getString(ResourceIds2.delete_external_call_message) + "\n\n" + getString(ResourceIds2.delete_external_call_warning));
        confirmDialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onCloseViewAnimationEnd(boolean validate) {

                contentView.removeView(confirmDialog);
                restoreBarColors();
            }

            @Override
            public void onConfirmClick() {

                // Asks the service to delete; onExternalCallDeleted or onExternalCallRemoved close
                // the screen when their id matches the loaded receiver.
                callService.deleteCall(externalCall);
                confirmDialog.dismiss();
            }

            @Override
            public void onCancelClick() {

                // Re-arms the remove link so it can open the dialog again.
                clickGuard.disable();
                confirmDialog.dismiss();
            }

            @Override
            public void onDismissClick() {

                clickGuard.disable();
                confirmDialog.dismiss();
            }
        });
        contentView.addView(confirmDialog);
        confirmDialog.show();
        // The navigation bar takes the overlay color while the dialog is up;
        // onCloseViewAnimationEnd restores it through restoreBarColors.
        getWindow().setNavigationBarColor(DesignConstants.OVERLAY_COLOR);
    }

    @Override
    protected void onPrimaryAction() {

        if (this.callService == null || this.externalCall == null) {

            return;
        }

        hideKeyboard();

        // Trimmed empty input falls back to the stored value, so clearing a field never sends an
        // empty name; a field of only spaces with the stored name Office keeps Office.
        String trimName = nameEditText.getText().toString().trim();
        String name = trimName.isEmpty() ? this.name : trimName;

        String trimDescription = descriptionEditText.getText().toString().trim();
        String description = trimDescription.isEmpty() ? this.description : trimDescription;

        // An update is sent only when a value differs; a cleared description falls back to
        // this.description and so never counts as a change. The identity name and description are
        // passed through from the receiver, and the three trailing arguments are null.
        if (!name.equals(this.name) || (description != null && !description.equals(this.description))) {
            this.callService.updateExternalCall(externalCall, name, description, this.externalCall.getIdentityName(), this.externalCall.getIdentityDescription(), null, null, null);
        }
    }

    private void refreshViews() {

        // Callbacks can arrive before initViews finishes or before the receiver loads; both cases
        // return without touching the views.
        if (!this.initialized || this.externalCall == null || this.name == null) {

            return;
        }

        avatarImage.setImageBitmap(this.avatar);

        // The hint keeps the full stored name because it is set before the truncation below.
        nameEditText.setHint(this.name);
        // Names longer than the 32-character field are cut, so a 40-character name keeps its first
        // 32 and the counter reads 32/32.
        if (name.length() > 32) {
            this.name = name.substring(0, 32);
        }
        this.nameView.setText(this.name);
        this.titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", this.name.length(), 32));

        this.subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", this.description == null ? 0 : this.description.length(), 128));

        // Fills the field only while it is empty, so user edits survive later refreshes; append
        // puts the cursor at the end and fires the initViews watcher, which lights save.
        if (nameEditText.getText().toString().isEmpty()) {
            nameEditText.append(this.name);
        } else {
            enableSave();
        }

        // The description is filled only when one is stored and the field is still empty;
        // otherwise the form counts as changed.
        if (this.description != null && descriptionEditText.getText().toString().isEmpty()) {
            descriptionEditText.append(this.description);
        } else {
            enableSave();
        }

        // These watchers are added after the first fill, so the appends above reach only the
        // initViews watchers on the first refresh.
        if (!this.refreshWatchersAdded) {
            this.refreshWatchersAdded = true;

            nameEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    titleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 32));

                    // Runs after the name watcher added in initViews, so its verdict decides the
                    // final state: empty text or the stored name clears the latch and dims save,
                    // and anything else keeps it lit.
                    if (!editable.toString().isEmpty() && !editable.toString().equals(name)) {
                        enableSave();
                    } else {
                        changed = false;
                        footerView.setAlpha(0.5f);
                    }
                }
            });

            descriptionEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {

                    subtitleTextView.setText(String.format(Locale.getDefault(), "%d/%d", editable.length(), 128));
                    // Unlike the name watcher above, any description edit keeps save lit.
                    enableSave();
                }
            });
        }

        if (this.avatar != null) {

            avatarImage.setImageBitmap(this.avatar);
        }
    }

    private void enableSave() {

        // Once the latch is set, later edits leave the alpha alone until the name watcher clears
        // it.
        if (changed) {
            return;
        }

        changed = true;
        footerView.setAlpha(1f);
    }

    // Opens the delete confirmation only once until disable() is called again.
    private class ClickGuard implements View.OnClickListener {

        private boolean enabled = true;

        @Override
        public void onClick(View v) {

            // Here enabled means idle: a tap opens the dialog only after disable(), and the flag
            // returns to true first, so a second tap before the next disable() does nothing.
            if (!this.enabled) {
                this.enabled = true;
                onTapQuinary();
            }
        }

        void disable() {

            // Arms the guard for exactly one onTapQuinary call from the next click.
            this.enabled = false;
        }
    }
}
