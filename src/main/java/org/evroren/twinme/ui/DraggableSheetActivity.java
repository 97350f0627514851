/*
 * Base activity for a screen with a draggable sheet over an avatar image and two text fields.
 * Subclasses implement initViews and onPrimaryAction, call onViewAttached to register the sheet,
 * and attach a SheetGestureListener with an action code to each tappable view. A confirmed single
 * tap then runs closeScreen, the primary action, keyboard focus on one of the fields, or one of
 * the onTap hooks, which do nothing unless overridden. onDragSheet and resizePanel both move the
 * sheet and resize the avatar by the same vertical distance, with the same bounds on the avatar
 * size.
 */
package org.evroren.twinme.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.style.DesignConstants;

public abstract class DraggableSheetActivity extends TwinmeBaseActivity {

    /**
     * Action codes for SheetGestureListener. The switch in onSingleTapConfirmed matches the
     * literal values 0 to 12, so changing a constant here breaks its mapping. For example,
     * actionCodeTwo focuses the name field.
     */
    protected final int actionCodeZero = 0;
    protected final int actionCodeOne = 1;
    protected final int actionCodeTwo = 2;
    protected final int actionCodeThree = 3;
    protected final int actionCodeFour = 4;
    protected final int actionCodeFive = 5;
    protected final int actionCodeSix = 6;
    protected final int actionCodeSeven = 7;
    protected final int actionCodeEight = 8;
    protected final int actionCodeNine = 9;
    protected final int actionCodeTen = 10;
    protected final int actionCodeEleven = 11;
    protected final int actionCodeTwelve = 12;

    protected ImageView avatarImage;
    protected View sheetView;
    protected View footerView;
    protected TextView titleTextView;
    protected TextView subtitleTextView;
    protected EditText nameEditText;
    protected EditText descriptionEditText;
    protected TextView nameCounter;
    protected TextView descriptionCounter;
    /**
     * Offset from the touch's raw Y to the sheet's top, taken on ACTION_DOWN so that move events
     * keep the same grip point. For example, a sheet at 400 touched at raw Y 450 gives -50.
     */
    private float dragOffset;
    protected abstract void onPrimaryAction();


    protected abstract void initViews();

    /**
     * Gesture listener bound to one action code, fixed at construction and acted on at each
     * confirmed single tap.
     */
    public class SheetGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final int action;

        public SheetGestureListener(int action) {
            this.action = action;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            return false;
        }

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

               // A code outside 0 to 12 matches no case and does nothing, yet the tap is still
               // reported as consumed below.
               switch (action) {
                   case 0: closeScreen(); break;
                   case 1: onPrimaryAction(); break;
                   case 2: showKeyboardOnFirstField(); break;
                   case 3: showKeyboardOnSecondField(); break;
                   case 4: onTapSenary(); break;
                   case 5: onTapSeptenary(); break;
                   case 6: onTapOctonary(); break;
                   case 7: onTapHint(); break;
                   case 8: onTapSecondary(); break;
                   case 9: onTapDismiss(); break;
                   case 10: onTapQuaternary(); break;
                   case 11: onTapTertiary(); break;
                   case 12: onTapQuinary(); break;
                }

            return true;
        }
    }

    /**
     * Tap hooks that are empty by default, so a subclass overrides only those it binds to an
     * action code.
     */
    protected void onTapSenary() { }
    protected void onTapSeptenary() { }
    protected void onTapOctonary() { }
    protected void onTapHint() {}
    protected void onTapSecondary() {}
    protected void onTapDismiss() {}
    protected void onTapTertiary() {}
    protected void onTapQuaternary() {}
    protected void onTapQuinary() {}


    /**
     * Registers the view as the sheet that onDragSheet moves, drawn as a card over the avatar.
     */
    protected void onViewAttached(@NonNull View view) {

        sheetView = view;
        setupHeaderView(view);
    }

    /**
     * Tracks a touch on the sheet. Down records the grip offset, move repositions the sheet and
     * resizes the avatar, and up is consumed with no change. Any other action returns false,
     * leaving it to the caller.
     */
    protected boolean onDragSheet(@NonNull MotionEvent event) {

        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN:
                dragOffset = sheetView.getY() - event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                break;

            case MotionEvent.ACTION_MOVE:
                float newY = event.getRawY() + dragOffset;
                // deltaY is positive when the finger moves up. For example, a sheet at 400 with
                // newY 380 gives 20, so the avatar grows 20 smaller in each dimension before
                // clamping.
                float deltaY = sheetView.getY() - newY;
                float minY = DesignConstants.SHEET_MIN_TOP; // should not move the top more than ...
                float maxY = DesignConstants.SHEET_MAX_TOP; // this is how much it can move from the bottom
                // The sheet moves only while its new top lies strictly between SHEET_MIN_TOP and
                // SHEET_MAX_TOP. Outside that range it stays put, but the avatar below is still
                // resized.
                if (newY > minY && newY < maxY) {
                    // A zero duration applies the position at once, so the sheet follows the
                    // finger without lag.
                    sheetView.animate().y(event.getRawY() + dragOffset).setDuration(0).start();
                }

                // Width and height both change by deltaY and are then clamped. Width stays within
                // AVATAR_MIN_WIDTH to AVATAR_MAX_WIDTH, and height within AVATAR_MAX_HEIGHT minus
                // AVATAR_HEIGHT_RANGE up to AVATAR_MAX_HEIGHT.
                float imageWidth = avatarImage.getWidth();
                float imageHeight = avatarImage.getHeight();
                //calculations for image size
                float newImageWidth = imageWidth - deltaY;
                float newImageHeight = imageHeight - deltaY;
                if (newImageWidth < DesignConstants.AVATAR_MIN_WIDTH) {
                    newImageWidth = DesignConstants.AVATAR_MIN_WIDTH;
                } else if (newImageWidth > DesignConstants.AVATAR_MAX_WIDTH) {
                    newImageWidth = DesignConstants.AVATAR_MAX_WIDTH;
                }
                if (newImageHeight < DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE) {
                    newImageHeight = DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE;
                } else if (newImageHeight > DesignConstants.AVATAR_MAX_HEIGHT) {
                    newImageHeight = DesignConstants.AVATAR_MAX_HEIGHT;
                }
                ViewGroup.LayoutParams params2 = avatarImage.getLayoutParams();
                params2.width = (int) newImageWidth;
                params2.height = (int) newImageHeight;
                // The layout params were edited in place, so a new layout pass is needed for the
                // size change to show.
                avatarImage.requestLayout();
                break;

            default: return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Hides the soft keyboard when the screen leaves the foreground, so it is not left open
        // over the next screen.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(nameEditText.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(descriptionEditText.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the name field, then shows the keyboard and moves the sheet to its editing position.
     * The cursor is moved to the end only when the field was not already focused, which keeps a
     * cursor position the user chose.
     */
    protected void showKeyboardOnFirstField() {
        boolean hadFocus = nameEditText.hasFocus();
        nameEditText.requestFocus();
        if (!hadFocus) nameEditText.setSelection(nameEditText.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(nameEditText, InputMethodManager.SHOW_IMPLICIT);
            resizePanel();
        }

    }

    /**
     * Does the same as showKeyboardOnFirstField, but for the description field.
     */
    protected void showKeyboardOnSecondField() {
        boolean hadFocus = descriptionEditText.hasFocus();
        descriptionEditText.requestFocus();
        if (!hadFocus) {
            descriptionEditText.setSelection(descriptionEditText.getText().length());
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(descriptionEditText, InputMethodManager.SHOW_IMPLICIT);
            resizePanel();
        }
    }
    /**
     * Jumps the sheet to SHEET_EDIT_TOP and resizes the avatar by the distance moved, with the
     * same clamping as onDragSheet. For example, a sheet at 600 with an edit top of 200 gives
     * deltaY 400, so width and height each shrink by 400 before clamping.
     */
    protected void resizePanel() {
        float minY = DesignConstants.SHEET_EDIT_TOP;
        float deltaY = sheetView.getY() - minY;
        sheetView.animate().y(minY).setDuration(0).start();

        float imageWidth = avatarImage.getWidth();
        float imageHeight = avatarImage.getHeight();
        float newImageWidth = imageWidth - deltaY;
        float newImageHeight = imageHeight - deltaY;
        if (newImageWidth < DesignConstants.AVATAR_MIN_WIDTH) {
            newImageWidth = DesignConstants.AVATAR_MIN_WIDTH;
        } else if (newImageWidth > DesignConstants.AVATAR_MAX_WIDTH) {
            newImageWidth = DesignConstants.AVATAR_MAX_WIDTH;
        }
        if (newImageHeight < DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE) {
            newImageHeight = DesignConstants.AVATAR_MAX_HEIGHT - DesignConstants.AVATAR_HEIGHT_RANGE;
        } else if (newImageHeight > DesignConstants.AVATAR_MAX_HEIGHT) {
            newImageHeight = DesignConstants.AVATAR_MAX_HEIGHT;
        }
        ViewGroup.LayoutParams params2 = avatarImage.getLayoutParams();
        params2.width = (int) newImageWidth;
        params2.height = (int) newImageHeight;
        avatarImage.requestLayout();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base builds the subclass views (initViews); then the window is set up and the
        // progress indicator is shown over them.
        super.onCreate(savedInstanceState);
        initWindow();
        showProgress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }



}
