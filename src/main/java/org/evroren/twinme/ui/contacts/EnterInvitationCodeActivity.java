/*
 * Collects a six-character invitation code in six one-character boxes and hands it to an
 * InvitationController, then reacts to the controller's callbacks. Each box filters what is typed,
 * moves focus forward when it gets a character, and moves back on backspace. A paste in any box
 * fills all six from the clipboard. Every text change goes through updateSubmitState, which sets
 * codeComplete and the button's opacity; submitCode acts only when codeComplete is true. The
 * controller's replies hide the progress overlay and either show a contact confirmation dialog,
 * open the joined group and finish, or show an error that clears the boxes.
 */
package org.evroren.twinme.ui.contacts;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dialogs.ConfirmDialog;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import twincode.TwincodeOutbound;

import app.model.Profile;
import app.model.Group;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import app.contacts.InvitationController;

import app.resources.DrawableIds;
import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.resources.SecondaryResourceIds;

import app.style.DesignConstants;

import app.util2.BaseItemView;

/**
 * Acts as the controller's observer, so the controller calls back into this activity with the
 * result of each request.
 */
public class EnterInvitationCodeActivity extends TwinmeBaseActivity implements InvitationController.Observer {

    /**
     * The six boxes, in order from left to right, each hold at most one character, and the
     * submitted code is their texts joined in that order.
     */
    private PasteEditText firstDigit;
    private PasteEditText secondDigit;
    private PasteEditText thirdDigit;
    private PasteEditText fourthDigit;
    private PasteEditText fifthDigit;
    private PasteEditText sixthDigit;

    /**
     * Drawn at half opacity until all six boxes are filled and at full opacity after that;
     * updateSubmitState sets this.
     */
    private View submitButton;

    /**
     * Full-screen overlay that is shown together with the progress bar while a code is being
     * checked, and hidden again by the observer callbacks.
     */
    private View progressView;

    /**
     * Makes the first-resume logic in onResume run once per activity instance; a recreated
     * activity starts with false again.
     */
    private boolean resumed = false;
    /**
     * Only updateSubmitState writes this, and submitCode reads it to decide whether a click does
     * anything.
     */
    private boolean codeComplete = false;

    /**
     * Created in onCreate after the views exist, because its callbacks touch them; disposed of in
     * onDestroy.
     */
    InvitationController presenter;

    /**
     * Asks the input method manager to hide the keyboard for the window token of each box in turn;
     * if no manager is available, nothing happens.
     */
    private void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) firstDigit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(firstDigit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(secondDigit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(thirdDigit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(fourthDigit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(fifthDigit.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(sixthDigit.getWindowToken(), 0);
        }
    }

    /**
     * Builds the whole screen and wires the boxes to each other. It must run before the presenter
     * is created, because every callback reads these fields.
     */
    private void setupViews() {

        setContentView(PrimaryResourceIds.enter_invitation_code_activity);
        restoreBarColors();
        setTitle(getString(ResourceIds2.enter_code_title));
        setupDefaultToolbar(ResourceIds.enter_code_tool_bar);
        showToolBar(true);
        showBackButton(true);


        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        applyWindowInsets(ResourceIds.enter_code_layout,ResourceIds.enter_code_tool_bar,ResourceIds.enter_code_content_view,DesignConstants.TOOLBAR_COLOR,false);

        View view = findViewById(ResourceIds.enter_code_content_view);
        view.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        view = findViewById(ResourceIds.enter_code_header_view);
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = DesignConstants.BUTTON_WIDTH;
        // Header height and top margin are design values in points multiplied by the screen's
        // height ratio, so the layout scales with the screen.
        layoutParams.height = (int) (140 * DesignConstants.DESIGN_HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.topMargin = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);

        // cw is the gap between boxes and ccw is the width of each box. Six boxes and five gaps
        // share BUTTON_WIDTH; with 600 px and a 20 px gap, ccw = (600 − 100) / 6 = 83, and integer
        // division drops the remainder.
        int cw = (int) (20 * DesignConstants.DESIGN_WIDTH_RATIO);

        int ccw = (DesignConstants.BUTTON_WIDTH - cw * 5) / 6;

        view = findViewById(ResourceIds.enter_code_first_view);
        view.getLayoutParams().width = ccw;
        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Only the first five box views get a right margin equal to the gap, so the sixth box ends
        // flush with the button width.
        marginLayoutParams.rightMargin = cw;

        // Converts 11 dp to pixels using the system display density. The same radius rounds the
        // box corners and, through radii, the submit button corners.
        final float cr = (float) 11 * Resources.getSystem().getDisplayMetrics().density;
        float radii[] = {cr, cr, cr, cr, cr, cr, cr, cr};

        // This single GradientDrawable instance becomes the background of all six box views, so
        // any change made to it later shows on every box.
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        gd.setCornerRadius((int) cr);
        gd.setStroke(2, Color.BLACK);
        view.setBackground(gd);


        // Looks only at the first character of the inserted text and returns it uppercased, or
        // returns an empty string to reject the input. A longer insert is therefore cut down to
        // its first character. Character.isLetter accepts any Unicode letter, not just A to Z, and
        // the digits 0, 1 and 5 are rejected.
        InputFilter uppercaseAlphaDigits = (source, start, end, dest, dstart, dend) -> {
            try {


                // Check if the character is a digit or a letter
                char c = source.charAt(0);
                if (Character.isLetter(c) || (Character.isDigit(c) && c != '0' && c != '1' && c != '5')) {
                    // Convert the character to uppercase for uniformity
                    c = Character.toUpperCase(c);

                    // Allow only the character to be displayed
                    return "" + c;
                }

                // If not a letter or an allowed digit, prevent this character from being displayed
                return "";
            } catch (Exception ignored) {

                // A deletion passes an empty source, so charAt(0) throws and the catch returns
                // null, which tells the framework to keep the change unchanged; this is how
                // backspace clears a box.
                return null;
            }
        };

        // The custom filter runs first and LengthFilter(1) second. LengthFilter rejects a new
        // character typed into a box that already holds one, so a full box keeps its character.
        InputFilter[] editFilters = {uppercaseAlphaDigits, new InputFilter.LengthFilter(1)};

        firstDigit = (PasteEditText) findViewById(ResourceIds.enter_code_first_edit_text);
        firstDigit.setTextColor(DesignConstants.TEXT_COLOR);
        // Text input with the visible-password variation and the capitals flag. The filter still
        // uppercases anything that arrives in lower case.
        firstDigit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        DesignConstants.setEditTextFont(firstDigit, DesignConstants.CODE_FONT);
        firstDigit.setFilters(editFilters);
        firstDigit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Focus moves forward only when a character was entered. Clearing this box, by
                // backspace or clearCode, leaves focus where it is. The submit state is refreshed
                // on every change.
                if (!s.toString().isEmpty()) {
                    secondDigit.requestFocus();
                }
                updateSubmitState();
            }
        });
        // A paste reported by any of the six boxes goes to pasteCode, which fills every box and
        // not just the one that was pasted into.
        firstDigit.setPasteObserver(this::pasteCode);

        view = findViewById(ResourceIds.enter_code_second_view);
        view.getLayoutParams().width = ccw;
        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.rightMargin = cw;
        view.setBackground(gd);


        secondDigit = (PasteEditText) findViewById(ResourceIds.enter_code_second_edit_text);
        secondDigit.setTextColor(DesignConstants.TEXT_COLOR);
        secondDigit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        DesignConstants.setEditTextFont(secondDigit, DesignConstants.CODE_FONT);
        secondDigit.setFilters(editFilters);
        secondDigit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // Same forward step as the first box: a non-empty second box sends focus to the
                // third, and clearing it leaves focus in place.
                if (!s.toString().isEmpty()) {
                    thirdDigit.requestFocus();
                }
                updateSubmitState();
            }
        });
        // On backspace press in an empty second box, this clears the first box and moves focus
        // there, so repeated backspaces walk left across the code. The first box has no such
        // listener because it has nowhere to go back to.
        secondDigit.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Perform action on backspace key pressed
                if (secondDigit.getText() != null && secondDigit.getText().toString().isEmpty()) {
                    firstDigit.setText("");
                    firstDigit.requestFocus();
                    updateSubmitState();
                }
            }

            // Returning false lets the default key handling also run, so a backspace in a
            // non-empty box still deletes its own character.
            return false;
        });
        secondDigit.setPasteObserver(this::pasteCode);

        view = findViewById(ResourceIds.enter_code_third_view);
        view.getLayoutParams().width = ccw;
        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.rightMargin = cw;
        view.setBackground(gd);

        thirdDigit = (PasteEditText) findViewById(ResourceIds.enter_code_third_edit_text);
        thirdDigit.setTextColor(DesignConstants.TEXT_COLOR);
        thirdDigit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        DesignConstants.setEditTextFont(thirdDigit, DesignConstants.CODE_FONT);
        thirdDigit.setFilters(editFilters);
        thirdDigit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!s.toString().isEmpty()) {
                    fourthDigit.requestFocus();
                }
                updateSubmitState();
            }
        });
        // Same backward step as the second box, one position along: an empty third box clears the
        // second and focuses it.
        thirdDigit.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Perform action on backspace key pressed
                if (thirdDigit.getText() != null && thirdDigit.getText().toString().isEmpty()) {
                    secondDigit.setText("");
                    secondDigit.requestFocus();
                    updateSubmitState();
                }
            }

            return false;
        });
        thirdDigit.setPasteObserver(this::pasteCode);

        view = findViewById(ResourceIds.enter_code_fourth_view);
        view.getLayoutParams().width = ccw;
        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.rightMargin = cw;
        view.setBackground(gd);

        fourthDigit = (PasteEditText) findViewById(ResourceIds.enter_code_fourth_edit_text);
        fourthDigit.setTextColor(DesignConstants.TEXT_COLOR);
        fourthDigit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        DesignConstants.setEditTextFont(fourthDigit, DesignConstants.CODE_FONT);
        fourthDigit.setFilters(editFilters);
        fourthDigit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!s.toString().isEmpty()) {
                    fifthDigit.requestFocus();
                }
                updateSubmitState();
            }
        });
        // An empty fourth box clears the third and focuses it on backspace.
        fourthDigit.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Perform action on backspace key pressed
                if (fourthDigit.getText() != null && fourthDigit.getText().toString().isEmpty()) {
                    thirdDigit.setText("");
                    thirdDigit.requestFocus();
                    updateSubmitState();
                }
            }

            return false;
        });
        fourthDigit.setPasteObserver(this::pasteCode);

        view = findViewById(ResourceIds.enter_code_fifth_view);
        view.getLayoutParams().width = ccw;
        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        marginLayoutParams.rightMargin = cw;
        view.setBackground(gd);

        fifthDigit = (PasteEditText) findViewById(ResourceIds.enter_code_fifth_edit_text);
        fifthDigit.setTextColor(DesignConstants.TEXT_COLOR);
        fifthDigit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        DesignConstants.setEditTextFont(fifthDigit, DesignConstants.CODE_FONT);
        fifthDigit.setFilters(editFilters);
        fifthDigit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                if (!s.toString().isEmpty()) {
                    sixthDigit.requestFocus();
                }
                updateSubmitState();
            }
        });
        // An empty fifth box clears the fourth and focuses it on backspace.
        fifthDigit.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Perform action on backspace key pressed
                if (fifthDigit.getText() != null && fifthDigit.getText().toString().isEmpty()) {
                    fourthDigit.setText("");
                    fourthDigit.requestFocus();
                    updateSubmitState();
                }
            }

            return false;
        });
        fifthDigit.setPasteObserver(this::pasteCode);

        view = findViewById(ResourceIds.enter_code_sixth_view);
        view.getLayoutParams().width = ccw;
        // The sixth box view gets no right margin, since it is the last in the row.
        view.setBackground(gd);

        sixthDigit = (PasteEditText) findViewById(ResourceIds.enter_code_sixth_edit_text);
        sixthDigit.setTextColor(DesignConstants.TEXT_COLOR);
        sixthDigit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        DesignConstants.setEditTextFont(sixthDigit, DesignConstants.CODE_FONT);
        sixthDigit.setFilters(editFilters);
        sixthDigit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {

                // The last box has no next box to focus, so it only refreshes the submit state; a
                // sixth character here can make the code complete.
                updateSubmitState();
            }
        });
        // An empty sixth box clears the fifth and focuses it on backspace.
        sixthDigit.setOnKeyListener((v, keyCode, event) -> {

            if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Perform action on backspace key pressed
                if (sixthDigit.getText() != null && sixthDigit.getText().toString().isEmpty()) {
                    fifthDigit.setText("");
                    fifthDigit.requestFocus();
                    updateSubmitState();
                }
            }

            return false;
        });
        sixthDigit.setPasteObserver(this::pasteCode);

        submitButton = findViewById(ResourceIds.enter_code_confirm_view);
        // The button starts at the same half opacity that updateSubmitState uses for an incomplete
        // code. The click is always attached, and submitCode ignores it while the code is
        // incomplete.
        submitButton.setAlpha(0.5f);
        submitButton.setOnClickListener(v -> submitCode());

        ViewGroup.LayoutParams sbLayoutParams = submitButton.getLayoutParams();
        sbLayoutParams.width = DesignConstants.BUTTON_WIDTH;
        sbLayoutParams.height = DesignConstants.BUTTON_HEIGHT;
        // RoundRectShape takes eight radii, an x and a y value for each of the four corners. With
        // no inset it draws a solid rounded rectangle filled with the main color.
        ShapeDrawable sb = new ShapeDrawable(new RoundRectShape(radii, null, null));
        sb.getPaint().setColor(DesignConstants.getMainColor());
        submitButton.setBackground(sb);

        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) submitButton.getLayoutParams();
        marginLayoutParams.topMargin = (int) (60 * DesignConstants.DESIGN_HEIGHT_RATIO);


        TextView textView = (TextView) findViewById(ResourceIds.enter_code_confirm_text_view);
        DesignConstants.updateTextFont(textView, DesignConstants.BUTTON_FONT);
        textView.setTextColor(Color.WHITE);

        textView = (TextView) findViewById(ResourceIds.enter_code_message_view);
        DesignConstants.updateTextFont(textView, DesignConstants.MESSAGE_FONT);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        textView.getLayoutParams().width = DesignConstants.BUTTON_WIDTH;

        marginLayoutParams =
                (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        marginLayoutParams.topMargin = (int) (40 * DesignConstants.DESIGN_HEIGHT_RATIO);

        progressView = findViewById(ResourceIds.enter_code_overlay_view);
        progressView.setBackgroundColor(DesignConstants.OVERLAY_VIEW_COLOR);

        // progressBar is a field of the base activity; it is assigned here and shown or hidden
        // together with progressView.
        progressBar = (ProgressBar) findViewById(ResourceIds.enter_code_progress_bar);
    }

    /**
     * Sends the joined code to the presenter and puts the screen into a busy state. The overlay
     * stays visible until one of the observer methods below hides it.
     */
    private void submitCode() {

        // Any null box text, or an incomplete code, makes the click do nothing, so the
        // half-opacity button cannot submit.
        if (firstDigit.getText() == null || secondDigit.getText() == null ||
                thirdDigit.getText() == null || fourthDigit.getText() == null ||
                fifthDigit.getText() == null || sixthDigit.getText() == null ||
                !codeComplete) {
            return;
        }

        progressView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        // Tints the system bars with the overlay color composited over the toolbar color, matching
        // the dimmed screen while the overlay is shown.
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, DesignConstants.TOOLBAR_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
        hideKeyboard();

        // Boxes A, B, 3, C, 7, D give the code "AB3C7D"; each box holds one character, so the
        // result is six characters long.
        String code = "";
        code += firstDigit.getText().toString();
        code += secondDigit.getText().toString();
        code += thirdDigit.getText().toString();
        code += fourthDigit.getText().toString();
        code += fifthDigit.getText().toString();
        code += sixthDigit.getText().toString();

        presenter.verifyCode(code);
    }

    /**
     * Reads the first item of the primary clip when it is described as plain text or HTML, and
     * splits its text across the six boxes.
     */
    private void pasteCode() {

        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm.hasPrimaryClip()
                && cm.getPrimaryClipDescription() != null
                && (cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN) || cm.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML))
                && cm.getPrimaryClip() != null) {
            ClipData.Item clipboardItem = cm.getPrimaryClip().getItemAt(0);
            String text = clipboardItem.getText().toString();

            // Clip text of six or more characters fills the boxes from its first six characters;
            // anything past the sixth is ignored, and shorter text changes nothing.
            if (text.length() > 5) {
                // Each setText runs through the box filters, so a rejected character leaves that
                // box empty and the code incomplete. Each non-empty box also moves focus forward,
                // and each box refreshes the submit state.
                firstDigit.setText(text.substring(0,1));
                secondDigit.setText(text.substring(1,2));
                thirdDigit.setText(text.substring(2,3));
                fourthDigit.setText(text.substring(3,4));
                fifthDigit.setText(text.substring(4,5));
                sixthDigit.setText(text.substring(5,6));
            }
        }
    }

    /**
     * Clears all boxes in order and returns focus to the first. Clearing the boxes resets
     * codeComplete and dims the button.
     */
    private void clearCode() {

        // Clearing the boxes from first to last fires each box's text watcher. Empty text moves no
        // focus, so the explicit request below puts focus back on the first box.
        firstDigit.setText("");
        secondDigit.setText("");
        thirdDigit.setText("");
        fourthDigit.setText("");
        fifthDigit.setText("");
        sixthDigit.setText("");
        firstDigit.requestFocus();
    }

    /**
     * Builds the confirmation dialog inside the loadImage callback, so the dialog appears only
     * once the presenter delivers the avatar for the contact's avatar id.
     */
    private void showContactDialog(TwincodeOutbound contact) {

        presenter.loadImage(contact.getAvatarId(), obj -> {
            Bitmap avatar = obj;

            ViewGroup group = (ViewGroup) findViewById(ResourceIds.enter_code_layout);

            final ConfirmDialog dialog = new ConfirmDialog(this, null);
            dialog.setAvatar(avatar, false);
            dialog.setTitle(contact.getName());
            // The message is the contact-invitation string formatted with the contact's name, then
            // a blank line, then the enter-code note.
            dialog.setMessage(String.format(getString(ResourceIds2.contact_invitation_message), contact.getName()) + "\n\n" + getString(ResourceIds2.enter_code_contact_message));
            dialog.setObserver(new BaseItemView.CallEventObserver() {
                @Override
                public void onConfirmClick() {

                    // Confirming hands the contact to the presenter before dismissing; the
                    // presenter's later callback, such as onFinishWith, decides what happens next.
                    presenter.confirmContact(contact);

                    dialog.dismiss();
                }

                @Override
                public void onCancelClick() {

                    dialog.dismiss();
                }

                @Override
                public void onDismissClick() {

                    dialog.dismiss();
                }

                @Override
                public void onCloseViewAnimationEnd(boolean animated) {

                    // The dialog was added to the root layout, so it is removed from there once
                    // its closing animation ends, and the bar colors are restored at the same
                    // point.
                    group.removeView(dialog);

                    restoreBarColors();
                }
            });
            group.addView(dialog);
            dialog.show();
            // The bars are tinted after the dialog is shown, matching the dimmed look used while
            // the code is being checked.
            setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, DesignConstants.TOOLBAR_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
        });
    }

    //
    // Private Methods
    //

    private void showMiniCodeDialog(boolean openConfirmCode) {

        // Shows the onboarding help as an overlay dialog. With openConfirmCode true (the toolbar
        // info action) only the confirm action is shown; with false (the first resume) the cancel
        // action reads "do not show again".
        hideKeyboard();

        ViewGroup group = (ViewGroup) findViewById(ResourceIds.enter_code_layout);

        final ConfirmDialog dialog = new ConfirmDialog(this, null);
        dialog.hideTitleView();
        dialog.setImage(ResourcesCompat.getDrawable(getResources(), DrawableIds.onboarding_enter_code, null));
        dialog.setMessage(getString(ResourceIds2.enter_code_onboarding_message) + "\n\n" + getString(ResourceIds2.enter_code_onboarding_info));
        dialog.setConfirmTitle(getString(ResourceIds2.enter_code_onboarding_confirm));
        if (openConfirmCode) {
            dialog.hideCancelAction();
        } else {
            dialog.setCancelTitle(getString(ResourceIds2.do_not_show_again));
        }
        dialog.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                dialog.dismiss();
            }

            @Override
            public void onCancelClick() {

                dialog.dismiss();

                // Turning off the ENTER_MINI_CODE section stops onResume from showing this dialog
                // on later visits.
                getAppState().setSectionEnabled(AppState.Section.ENTER_MINI_CODE, false);
            }

            @Override
            public void onDismissClick() {

                dialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean animated) {

                group.removeView(dialog);

                restoreBarColors();

                // After any way of closing the dialog, focus returns to the first box and the
                // keyboard is requested for it, because hideKeyboard ran when the dialog opened.
                firstDigit.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
                }
            }
        });
        group.addView(dialog);
        dialog.show();

        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, DesignConstants.TOOLBAR_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
    }

    /**
     * Recomputes codeComplete from scratch on every call, so deleting any character makes it false
     * again.
     */
    private void updateSubmitState() {

        codeComplete = false;

        if (firstDigit.getText() == null || secondDigit.getText() == null ||
                thirdDigit.getText() == null || fourthDigit.getText() == null ||
                fifthDigit.getText() == null || sixthDigit.getText() == null) {
            // If any box text is null, this returns with codeComplete false and leaves the
            // button's opacity as it was.
            return;
        }

        if (!firstDigit.getText().toString().isEmpty() &&
                !secondDigit.getText().toString().isEmpty() &&
                !thirdDigit.getText().toString().isEmpty() &&
                !fourthDigit.getText().toString().isEmpty() &&
                !fifthDigit.getText().toString().isEmpty() &&
                !sixthDigit.getText().toString().isEmpty()) {

            codeComplete = true;
        }

        // With five boxes filled the button stays at 0.5; filling the sixth raises it to 1.0.
        submitButton.setAlpha(codeComplete ? 1.0f : 0.5f);
    }

    //
    // Implement InvitationController.Observer methods
    //

    @Override
    public void showErrorAndExit() {

        progressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // Hides the busy overlay and shows an error whose action finishes the activity.
        showError(getString(ResourceIds2.invitation_error_message), this::finish);
    }

    /**
     * Observer method with no effect on this screen.
     */
    public void onUuidReceived(UUID uuid) {

    }
    /**
     * Observer method with no effect on this screen.
     */
    public void onInvitationsLoaded(List invitations) {

    }

    @Override
    public void onOperationError(BaseService.CopyResult errorCode, String s, Runnable action) {

        progressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        restoreBarColors();
        // The message shown is the error code's toString. clearCode is passed as the action given
        // to showError, so the user can start over with empty boxes.
        showError(errorCode.toString(), this::clearCode);
    }

    @Override
    public void onContactFound(TwincodeOutbound contact, Bitmap avatar, String code) {

        progressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        restoreBarColors();
        // The overlay is hidden in every case, but a dialog appears only for a non-null contact; a
        // null contact leaves the user on the filled-in boxes.
        if (contact != null) {
            showContactDialog(contact);
        }
    }

    @Override
    public void onFinishWith(Group group) {

        // Opens the group first and then closes this screen, so the user lands on the group.
        openTarget(group);
        finish();
    }

    /**
     * Closes the screen with no further action.
     */
    public void onCancel() {

        finish();
    }

    /**
     * Observer method with no effect on this screen.
     */
    public void onNoData(Profile profile) {

    }

    @Override
    public void onInvalidCode() {

        progressView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // The invalid-code message is shown with clearCode as its action, so all six boxes are
        // emptied and focus returns to the first.
        showError(getString(ResourceIds2.enter_code_invalid_message), this::clearCode);
    }


    //
    // Activity Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();

        presenter = new InvitationController(this, getServiceContext(), this);

        // start is called only after the presenter exists and the views are built, so any early
        // callback finds its fields set.
        presenter.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(SecondaryResourceIds.enter_code_menu, menu);

        // The info item uses an ImageView as its action view. It is tinted white and padded, and a
        // tap opens the onboarding dialog without the "do not show again" action. If the item has
        // no action view, no click listener is attached.
        MenuItem item = menu.findItem(ResourceIds.enter_code_info_action);
        View actionView = item.getActionView();
        if (actionView != null) {
            ImageView imageView = (ImageView) actionView;
            imageView.setImageDrawable(ResourcesCompat.getDrawable(getResources(), DrawableIds.action_bar_info, null));
            imageView.setColorFilter(Color.WHITE);
            actionView.setPadding(DesignConstants.TOOLBAR_ICON_PADDING, 0, DesignConstants.TOOLBAR_ICON_PADDING, 0);
            actionView.setOnClickListener(v -> showMiniCodeDialog(true));
        }

        return true;
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // The null check covers the case where the activity is destroyed before onCreate assigned
        // the presenter.
        if (presenter != null) {
            presenter.dispose();
        }
    }

    @Override
    public void onResume() {

        super.onResume();

        // Later resumes, such as returning from another screen, skip the onboarding and keyboard
        // logic.
        if (resumed) {
            return;
        }

        resumed = true;
        // While the ENTER_MINI_CODE section is enabled, the first resume shows the onboarding
        // dialog, which focuses the first box once it closes. Otherwise, after a 500 ms delay
        // posted on the first box, focus goes to that box and the keyboard is requested for it.
        if (getAppState().isSectionEnabled(AppState.Section.ENTER_MINI_CODE)) {

            showMiniCodeDialog(false);
        } else {

            firstDigit.postDelayed(() -> {
                firstDigit.requestFocus();

                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(firstDigit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 500);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Saves only what the base class saves; box contents and the resumed flag get no extra
        // handling here.
        super.onSaveInstanceState(outState);
    }
}
