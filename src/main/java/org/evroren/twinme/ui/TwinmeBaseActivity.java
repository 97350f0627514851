/*
 * Base activity for the app's screens: it handles an in-progress call, themed toolbars, error
 * popups, confirm dialogs and activity launches that fail without crashing. onResume first sends
 * the user to the account migration or call screen when one is running. Otherwise it registers a
 * receiver for call service broadcasts, reapplies the theme and shows or hides the floating
 * in-call view from the app state's InCallInfo. onPause unregisters that receiver and writes the
 * floating views' positions back into app state, so the next screen to resume can put them in the
 * same place. Subclasses fill in the hooks initViews, onThemeChanged, onPrepareCall and setupView.
 * Launches made through startActivity or startActivityForResult turn a missing target or a
 * security error into a posted error message.
 */
package org.evroren.twinme.ui;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;


import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.services.AccountMigrationService;
import org.evroren.twinme.ui.accountMigrationActivity.AccountMigrationActivity;
import org.evroren.twinme.ui.callActivity.CallActivity;
import org.evroren.twinme.ui.externalCallActivity.ShowExternalCallActivity;
import org.evroren.twinme.ui.groups.ShowGroupActivity;
import org.evroren.twinme.ui.rooms.ShowRoomActivity;

import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;

import app.contacts.ImageLoader;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;

import androidx.core.graphics.ColorUtils;

import app.util2.ActivityHost;
import app.util2.ConfirmDialogView;
import app.util2.InCallInfo;
import app.util2.InCallView;
import app.util2.VideoPreviewView;
import app.util2.ViewState;

/**
 * Implements ImageLoader.Listener only to receive contact info updates, which are ignored unless a
 * subclass overrides onContactInfoUpdated.
 */
public abstract class TwinmeBaseActivity extends ActivityHost implements ImageLoader.Listener {

    /**
     * Callback for taps on a toolbar prepared by setupToolbar; the activity holds at most one.
     */
    public interface ToolbarClickListener {

        void onToolbarClick();
    }

    /**
     * The toolbar's click lambda reads this field when the tap happens, so a listener set after
     * setup still takes effect, and null makes taps do nothing.
     */
    private ToolbarClickListener toolbarClickListener;

    /**
     * Supplied by subclasses; this class only reads its position, in onPause, to save it into the
     * connection state.
     */
    @Nullable
    protected VideoPreviewView overlayView;

    /**
     * Created lazily by showInCallView the first time call info is present, then reused; it is
     * hidden, never removed.
     */
    @Nullable
    protected InCallView inCallView;
    /**
     * Non-null only between an onResume that ran to the end and the next onPause; when onResume
     * returns early nothing is registered, and the null check in onPause skips the unregister.
     */
    private CallEventReceiver callEventReceiver;

    /**
     * Assigned by subclasses; showProgress and hideProgress do nothing while it is null.
     */
    @Nullable
    protected ProgressBar progressBar;

    /**
     * Called from onCreate right after super.onCreate, so subclasses set their content view and
     * fields such as progressBar here.
     */
    protected void initViews() {
        //
        // Override this method
        //
    }

    @Override
    public void onContactInfoUpdated(@NonNull ContactInfo contactInfo) {

    }

    /**
     * The page behind the content: the window's colour.
     */
    protected void setBackgroundColor(int color) {

        // Colours the decor view, so the colour shows wherever the content views are transparent.
        getWindow().getDecorView().setBackgroundColor(color);
    }

    @Override
    public void showProgress() {
        // The visibility check keeps repeated calls from setting the same state again.
        if (progressBar != null && progressBar.getVisibility() != View.VISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideProgress() {
        if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {
            // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showErrorMessage(BaseService.CopyResult copyResult) {

        // Only three CopyResult values map to a message; any other result leaves the text empty
        // and the method returns without showing anything.
        String text = "";
        if (copyResult == BaseService.CopyResult.NO_STORAGE_SPACE) {
            text = getString(ResourceIds2.error_no_storage_space);
        } else if (copyResult == BaseService.CopyResult.NO_PERMISSION) {
            text = getString(ResourceIds2.error_no_permission);
        } else if (copyResult == BaseService.CopyResult.FILE_NOT_FOUND) {
            text = getString(ResourceIds2.error_file_not_found);
        }

        if (text.isEmpty()) {
            return;
        }

        ViewGroup parentView = findViewById(ResourceIds.snackbar_parent);
        // With a non-null parent, inflate attaches the snackbar layout to it and returns the
        // parent, so the lookups below search the parent's tree.
        View snackBarView = getLayoutInflater().inflate(PrimaryResourceIds.snackbar_view, parentView);

        final View snackBarContainerView = snackBarView.findViewById(ResourceIds.snackbar_container);

        // Uses the system display density, so at a density of 2.0 the corner radius is 14 × 2 = 28
        // px; the eight entries are x/y pairs that round all four corners.
        final float density = Resources.getSystem().getDisplayMetrics().density;
        float radius = 14.0f * density;
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable bgDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        bgDrawable.getPaint().setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        snackBarContainerView.setBackground(bgDrawable);

        final ImageView snackBarImageView = snackBarView.findViewById(ResourceIds.snackbar_image);
        final ViewGroup.LayoutParams snackBarImageViewLayoutParams = snackBarImageView.getLayoutParams();
        // Makes the image a square with both sides DesignConstants.scale(104).
        snackBarImageViewLayoutParams.height = snackBarImageViewLayoutParams.width = DesignConstants.scale(104);

        final TextView snackBarTitleTextView = snackBarView.findViewById(ResourceIds.snackbar_title);
        DesignConstants.setFont(snackBarTitleTextView, DesignConstants.FONT_SNACKBAR_TITLE);
        snackBarTitleTextView.setTextColor(DesignConstants.POPUP_TEXT_COLOR);

        final TextView snackBarTextView = snackBarView.findViewById(ResourceIds.snackbar_message);
        snackBarTextView.setText(text);
        DesignConstants.setFont(snackBarTextView, DesignConstants.FONT_SNACKBAR_MESSAGE);
        snackBarTextView.setTextColor(DesignConstants.POPUP_TEXT_COLOR);

        // A Toast with a custom view, long duration, pinned to the top and stretched to the full
        // width.
        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(snackBarView);
        toast.setGravity(Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 0);
        toast.show();
    }

    /**
     * Main-colour variant; setupColoredToolbar passes a colour from the caller, and both go
     * through setupToolbar.
     */
    protected void setupDefaultToolbar(int toolbarViewId) {

        setupToolbar(toolbarViewId, DesignConstants.MAIN_COLOR);
    }

    protected void setupColoredToolbar(int toolbarViewId, int backgroundColor) {

        setupToolbar(toolbarViewId, backgroundColor);
    }

    /**
     * Does nothing if the id is not in the layout. The built-in title is cleared; the text goes in
     * toolbar_title and toolbar_subtitle, looked up across the whole activity, and the subtitle
     * starts hidden.
     */
    private void setupToolbar(int toolbarViewId, int backgroundColor) {
        Toolbar toolbar = findViewById(toolbarViewId);

        if (toolbar != null) {
            toolbar.setTitle("");
            toolbar.setOnClickListener(v -> {

                if (toolbarClickListener != null) {
                    toolbarClickListener.onToolbarClick();
                }
            });

            toolbar.setBackgroundColor(backgroundColor);
            setupActionBar(toolbar);

            TextView toolbarTextView = findViewById(ResourceIds.toolbar_title);
            if (toolbarTextView != null) {
                DesignConstants.setFont(toolbarTextView, DesignConstants.FONT_TOOLBAR_TITLE);
                toolbarTextView.setTextColor(Color.WHITE);
            }

            TextView toolbarSubTextView = findViewById(ResourceIds.toolbar_subtitle);
            if (toolbarSubTextView != null) {
                DesignConstants.setFont(toolbarSubTextView, DesignConstants.FONT_TOOLBAR_SUBTITLE);
                toolbarSubTextView.setTextColor(Color.WHITE);
                toolbarSubTextView.setVisibility(View.GONE);
            }
        }
    }

    public void setToolbarClickListener(@Nullable ToolbarClickListener listener) {

        toolbarClickListener = listener;
    }

    /**
     * Does nothing unless hapticFeedbackEnabled is set. The stored mode is compared with
     * ThemeChoice ordinals: SYSTEM follows the device setting, ON plays the feedback even against
     * the global setting, and any other value plays none.
     */
    public void playHapticFeedback() {

        if (hapticFeedbackEnabled) {
            int mode = getAppState().getHapticFeedbackMode();
            if (mode == AppState.ThemeChoice.SYSTEM.ordinal()) {
                getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            } else if (mode == AppState.ThemeChoice.ON.ordinal()) {
                getWindow().getDecorView().performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        }
    }

    /**
     * The default cancels the pending action, if there is one; an override that does not call
     * super leaves it uncancelled.
     */
    protected void cancelPendingAction() {
        //
        // Override this method
        //
        if (getPendingAction() != null) {
            getPendingAction().cancel();
        }
    }

    /**
     * Returns true once launch returns. If no activity handles the input it returns false, and the
     * error is posted to a Handler so it shows after the current call stack unwinds.
     */
    public <I> boolean startActivitySafely(@NonNull ActivityResultLauncher<I> resultLauncher, I input) {

        try {
            resultLauncher.launch(input);
            return true;
        } catch (android.content.ActivityNotFoundException exception) {
            new Handler().post(() -> showError(getString(ResourceIds2.error_activity_not_found)));
        }

        return false;
    }

    /**
     * Finishes the activity by default; subclasses can override to close differently.
     */
    protected void closeScreen() {

        finish();
    }

    /**
     * Empty hook; nothing in this class calls it.
     */
    protected void setupView(View view) {
        //
        // Override this method
        //
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // super.onCreate must run first so the activity is initialised before subclasses build
        // their views in initViews.
        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Unregistering here stops call broadcasts from reaching a screen that is not in front.
        if (callEventReceiver != null) {
            unregisterReceiver(callEventReceiver);
            callEventReceiver = null;
        }

        // InCallInfo lives in app state and outlives this activity, so saving the floating view's
        // coordinates here lets the next showInCallView place it at the same spot.
        if (inCallView != null) {
            final AppState appState = getAppState();
            InCallInfo inCallInfo = appState.getInCallInfo();
            if (inCallInfo != null) {
                inCallInfo.setPosition(new Point((int) inCallView.getX(), (int) inCallView.getY()));
            }
        }

        if (overlayView != null) {
            final AppState appState = getAppState();
            ViewState state = appState.getConnectionState();
            if (state != null) {
                // The overlay's position is saved the same way, and its mode is reset to DEFAULT.
                state.setPosition(new Point((int) overlayView.getX(), (int) overlayView.getY()));
                state.setMode(ViewState.Mode.DEFAULT);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Migration is checked before an active call, and either redirect returns before the
        // receiver, theme and in-call setup; while migration runs, every screen that resumes
        // reopens AccountMigrationActivity.
        if (AccountMigrationService.isMigrating()) {
            startActivityClass(AccountMigrationActivity.class);
            return;
        }

        if (CallStatus.isActive(CallService.getCurrentCall())) {
            startActivityClass(CallActivity.class);
            return;
        }

        // RECEIVER_NOT_EXPORTED limits delivery to this app's own broadcasts with this action.
        IntentFilter filter = new IntentFilter("org.evroren.device.android.twinme.CallServiceMessage");
        callEventReceiver = new CallEventReceiver();
        ContextCompat.registerReceiver(this, callEventReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // The theme hooks run on every resume as well as on configuration changes, so a theme
        // changed while this screen was in the background is picked up.
        onThemeChanged();
        applyTheme();
        onPrepareCall();

        final AppState appState = getAppState();
        InCallInfo inCallInfo = appState.getInCallInfo();
        // The floating view appears only when app state holds call info and canShowInCallView
        // allows it; otherwise it is hidden.
        if (inCallInfo == null || !canShowInCallView()) {
            hideInCallView();
        } else {
            showInCallView(inCallInfo);
        }
        applyAppSettings(appState.getAppSettings());
    }

    @Override
    public void startActivity(Intent intent) {

        try {
            // Goes through startActivityForResult with request code -1, which Android treats as
            // expecting no result; both launch paths share the same catches.
            super.startActivityForResult(intent, -1, null);
        } catch (ActivityNotFoundException exception) {
            new Handler().post(() -> showError(getString(ResourceIds2.error_activity_not_found)));
        } catch (SecurityException exception) {
            new Handler().post(() -> showError(getString(ResourceIds2.error_security)));
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        try {
            super.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException exception) {
            new Handler().post(() -> showError(getString(ResourceIds2.error_activity_not_found)));
        } catch (SecurityException exception) {
            new Handler().post(() -> showError(getString(ResourceIds2.error_security)));
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        onThemeChanged();
        applyTheme();
    }

    public void showConfirmDialog(int rootViewResourceId, String message, String messageDetails, boolean exitActivity, Runnable confirmAction) {

        // Ignored while the activity is closing.
        if (isActivityClosing()) {
            return;
        }

        final ViewGroup rootView = findViewById(rootViewResourceId);
        // The dialog is a view added to the given root view, not a separate window.
        final ConfirmDialogView confirmDialogView = new ConfirmDialogView(this, null);

        confirmDialogView.setTitle(message);
        confirmDialogView.setMessage(messageDetails);
        confirmDialogView.setObserver(new ConfirmDialogView.Observer() {
            // onDismiss runs after both confirm and cancel, so this flag makes confirmAction run
            // only after a confirm, and only once the view is removed and the bar colours are
            // restored.
            private boolean confirmed;

            @Override
            public void onConfirmClick() {
                confirmed = true;
                confirmDialogView.dismiss();
            }

            @Override
            public void onDismiss() {
                rootView.removeView(confirmDialogView);

                if (exitActivity) {
                    restoreNavigationBarColor();
                } else {
                    restoreBarColors();
                }
                if (confirmed && confirmAction != null) {
                    confirmAction.run();
                }
            }

            @Override
            public void onCancelClick() {
                confirmDialogView.dismiss();
            }
        });

        rootView.addView(confirmDialogView);
        confirmDialogView.show();

        // While the dialog is up, exitActivity recolours only the navigation bar; otherwise both
        // bars change, one to the overlay colour laid over the main colour and one to the popup
        // colour.
        if (exitActivity) {
            getWindow().setNavigationBarColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        } else {
            setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.MAIN_COLOR), DesignConstants.POPUP_BACKGROUND_COLOR);
        }
    }

    /**
     * Picks the screen and the extra's key by contact type; a type not listed in the switch opens
     * nothing.
     */
    public void openTarget(@NonNull Contact contact) {

        switch (contact.getType()) {
            case CONTACT:
                Group group = (Group) contact;
                if (group.isRoom()) {
                    startActivityWithId(ShowRoomActivity.class, "org.evroren.device.android.twinme.ContactId", contact.getId());
                } else {
                    startActivityWithId(ShowContactActivity.class, "org.evroren.device.android.twinme.ContactId", contact.getId());
                }
                break;

            case GROUP:
                startActivityWithId(ShowGroupActivity.class, "org.evroren.device.android.twinme.GroupId", contact.getId());
                break;

            case CALL_RECEIVER:
                startActivityWithId(ShowExternalCallActivity.class, "org.evroren.device.android.twinme.CallReceiverId", contact.getId());
                break;
        }
    }

    /**
     * The back control of a screen drawn without the toolbar: the same as the system back.
     */
    public void onBackClick() {

        getOnBackPressedDispatcher().onBackPressed();
    }

    /**
     * The card of a contact or call receiver screen, laid over the bottom of the avatar: the
     * background colour with its top corners rounded over the part that overlaps the avatar.
     */
    protected void setupHeaderView(@NonNull View headerView) {

        // Radii run in x/y pairs clockwise from the top-left, so the four nonzero entries round
        // the top corners and the zeros leave the bottom square.
        float radius = DesignConstants.HEADER_OFFSET;
        float[] corners = new float[] {radius, radius, radius, radius, 0, 0, 0, 0};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(corners, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.BACKGROUND_COLOR);
        headerView.setBackground(shapeDrawable);
    }

    public void startActivityClass(Class<?> classActivity) {

        Intent intent = new Intent(this, classActivity);
        startActivity(intent);
    }

    /**
     * The id is stored as a string under the given name, so the receiving screen has to parse it
     * back into a UUID.
     */
    @SuppressWarnings("SameParameterValue")
    public void startActivityWithId(Class<?> tClass, String name, UUID id) {

        Intent intent = new Intent();
        intent.putExtra(name, id.toString());
        intent.setClass(this, tClass);
        startActivity(intent);
    }

    /**
     * Reuses the caller's intent and only sets its target class, so any extras already on it are
     * kept.
     */
    public void startActivityWithIntent(Class<?> tClass, Intent intent) {

        intent.setClass(this, tClass);
        startActivity(intent);
    }

    public void onThemeChanged() {
        //
        // Override this method
        //
    }

    /**
     * Empty hook that runs on every resume and every time the in-call view is hidden.
     */
    public void onPrepareCall() {

    }

    //
    // Private Methods
    //

    private void hideInCallView() {

        // The hook runs even when the in-call view was never created.
        onPrepareCall();

        if (inCallView != null) {
            inCallView.setVisibility(View.GONE);
        }
    }

    private void showInCallView(@NonNull InCallInfo inCallInfo) {

        // Built only once: a fixed square of scale(180) added above the content, whose tap opens
        // the call screen.
        if (inCallView == null) {
            inCallView = new InCallView(this);
            inCallView.setOnInCallClickListener(this::openCallActivity);
            final ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.width = DesignConstants.scale(180);
            layoutParams.height = layoutParams.width;

            addContentView(inCallView, layoutParams);

            // The position is applied once, after the first layout pass, and then the listener
            // removes itself; a position saved in onPause wins, otherwise resetPosition places the
            // view.
            inCallView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {

                    if (inCallView != null) {
                        inCallView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        if (inCallInfo.getPosition() != null) {
                            inCallView.setX(inCallInfo.getPosition().x);
                            inCallView.setY(inCallInfo.getPosition().y);
                        } else {
                            inCallView.resetPosition();
                        }
                    }
                }
            });
        }
        // Every call makes the view visible and refreshes its info, also when an existing view is
        // reused.
        inCallView.setVisibility(View.VISIBLE);
        inCallView.setInCallInfo(inCallInfo);
    }

    /**
     * Reads the current info from app state rather than the info the view was shown with, and does
     * nothing if the call has already ended.
     */
    private void openCallActivity() {

        final AppState appState = getAppState();
        InCallInfo inCallInfo = appState.getInCallInfo();
        if (inCallInfo == null) {
            return;
        }

        hideInCallView();

        Intent intent = new Intent();
        // The contact id is preferred over the originator id; when both are null, no ContactId
        // extra is added and only the call mode is passed.
        if (inCallInfo.getContactId() != null) {
            intent.putExtra("org.evroren.device.android.twinme.ContactId", inCallInfo.getContactId().toString());
        } else if (inCallInfo.getOriginatorId() != null) {
            intent.putExtra("org.evroren.device.android.twinme.ContactId", inCallInfo.getOriginatorId().toString());
        }
        intent.putExtra("org.evroren.device.android.twinme.CallMode", inCallInfo.getCallMode());
        intent.setClass(this, CallActivity.class);
        startActivity(intent);
    }

    //
    // Inner Classes
    //

    private class CallEventReceiver extends BroadcastReceiver {

        //
        // Override BroadcastReceiver Methods
        //

        @Override
        public void onReceive(Context context, Intent intent) {

            // Intents without extras are ignored, since the event name is read from the extras.
            if (intent == null || intent.getExtras() == null) {
                return;
            }

            final String event = intent.getExtras().getString("event");
            // Only the terminateCall and error events hide the floating view; any other event is
            // ignored.
            if (event != null && (event.equals("terminateCall") || event.equals("error"))) {
                hideInCallView();
            }
        }
    }
}
