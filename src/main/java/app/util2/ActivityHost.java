package app.util2;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

import core.AvatarLoader;
import core.BaseApplication;
import core.ConnectionStatus;

import org.evroren.evroren.JobService;

import org.evroren.twinme.ui.AppState;

import dialogs.ConfirmDialog;

import app.style.DesignConstants;

/**
 * Base of the app's activities: the application state and the app context, the toolbar, the
 * system bar colours and insets, and the error dialog.
 */
public abstract class ActivityHost extends AppCompatActivity {

    /**
     * The permissions that a screen asks for before an action.
     */
    public enum ActionItem {
        CAMERA(Manifest.permission.CAMERA),
        RECORD_AUDIO(Manifest.permission.RECORD_AUDIO),
        POST_NOTIFICATIONS(Manifest.permission.POST_NOTIFICATIONS),
        READ_EXTERNAL_STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        READ_MEDIA_AUDIO(Manifest.permission.READ_MEDIA_AUDIO),
        WRITE_EXTERNAL_STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        @NonNull
        private final String permission;

        ActionItem(@NonNull String permission) {

            this.permission = permission;
        }
    }

    private static final int PERMISSIONS_REQUEST_CODE = 1;

    /**
     * Haptic feedback is played on taps unless a screen turns it off.
     */
    protected boolean hapticFeedbackEnabled = true;

    /**
     * True between onResume and onPause.
     */
    protected boolean resumed = false;

    /**
     * The job a screen has started and that has not run yet; it is cancelled when the screen
     * drops it.
     */
    @Nullable
    protected JobService.Job pendingAction;

    @Nullable
    private Toolbar toolbar;
    private int topInset = 0;
    private int bottomInset = 0;
    @Nullable
    private ProgressBar progressIndicator;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        loadDimensions();
        setupDesign();
    }

    /**
     * The screen's sizes, scaled from the design units: set before the screen makes its views.
     */
    public void loadDimensions() {
    }

    @Override
    protected void onResume() {

        super.onResume();
        resumed = true;
    }

    @Override
    protected void onPause() {

        super.onPause();
        resumed = false;
    }

    @Nullable
    public JobService.Job getPendingAction() {

        return pendingAction;
    }

    @NonNull
    public AppState getAppState() {

        return (AppState) getApplication();
    }

    @NonNull
    public AppState getTwinmeApplication() {

        return getAppState();
    }

    /**
     * The app context, or null when the application could not create it.
     */
    public AvatarLoader getTwinmeContext() {

        return BaseApplication.getTwinmeContext(this);
    }

    public AvatarLoader getServiceContext() {

        return getTwinmeContext();
    }

    /**
     * Takes the colours of the current theme.
     */
    @SuppressWarnings("deprecation")
    public void applyTheme() {

        DesignConstants.setupColors(this, getAppState());
    }

    public void onConnectionStatusChanged(@NonNull ConnectionStatus connectionStatus) {
        //
        // Override this method
        //
    }

    public void onThemeChanged() {
        //
        // Override this method
        //
    }

    /**
     * Works out the screen's sizes from the design ratios, before its views are set up.
     */
    public void setupDesign() {
        //
        // Override this method
        //
    }

    /**
     * True while the activity is finishing or destroyed: nothing new is shown then.
     */
    public boolean isActivityClosing() {

        return isFinishing() || isDestroyed();
    }

    /**
     * Whether the floating in-call view may be shown over this screen.
     */
    public boolean canShowInCallView() {

        return true;
    }

    /**
     * Lays the window out under the system bars, which the screen's insets then pad, in the
     * theme's bar colours.
     */
    public void initWindow() {

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        restoreBarColors();
    }

    /**
     * Applies the settings that hold for every screen: the screen stays on while asked to.
     */
    public void applyAppSettings(@NonNull AppState appSettings) {

        if (appSettings.isKeepScreenOn()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    //
    // Permissions
    //

    public boolean hasPermissions(@NonNull ActionItem[] actionItems) {

        for (ActionItem actionItem : actionItems) {
            if (ContextCompat.checkSelfPermission(this, actionItem.permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when every permission is granted already; otherwise they are asked for and
     * onRequestPermissionsResult receives the granted ones.
     */
    public boolean requestPermissions(@NonNull ActionItem[] actionItems) {

        if (hasPermissions(actionItems)) {
            return true;
        }

        final String[] permissions = new String[actionItems.length];
        for (int i = 0; i < actionItems.length; i++) {
            permissions[i] = actionItems[i].permission;
        }
        ActivityCompat.requestPermissions(this, permissions, PERMISSIONS_REQUEST_CODE);
        return false;
    }

    /**
     * The permissions granted after requestPermissions.
     */
    public void onRequestPermissionsResult(@NonNull ActionItem[] grantedItems) {
        //
        // Override this method
        //
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != PERMISSIONS_REQUEST_CODE) {
            return;
        }
        final List<ActionItem> grantedItems = new ArrayList<>();
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                for (ActionItem actionItem : ActionItem.values()) {
                    if (actionItem.permission.equals(permissions[i])) {
                        grantedItems.add(actionItem);
                    }
                }
            }
        }
        onRequestPermissionsResult(grantedItems.toArray(new ActionItem[0]));
    }

    //
    // Toolbar
    //

    public void setToolBar(int toolbarViewId) {

        toolbar = findViewById(toolbarViewId);
        if (toolbar != null) {
            setupActionBar(toolbar);
        }
    }

    public void setupActionBar(@NonNull Toolbar toolbar) {

        this.toolbar = toolbar;
        setSupportActionBar(toolbar);
    }

    public void showToolBar(boolean show) {

        if (toolbar != null) {
            toolbar.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void showBackButton(boolean show) {

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(show);
            actionBar.setDisplayShowHomeEnabled(show);
        }
        if (toolbar != null && show) {
            toolbar.setNavigationOnClickListener(view -> getOnBackPressedDispatcher().onBackPressed());
        }
    }

    public void changeToolbarColor(int color) {

        if (toolbar != null) {
            toolbar.setBackgroundColor(color);
        }
    }

    //
    // System bars
    //

    public void setStatusBarColor() {

        setStatusBarColor(DesignConstants.statusBarColor);
    }

    public void setStatusBarColor(int color) {

        getWindow().setStatusBarColor(color);
    }

    public void setStatusBarColor(int statusBarColor, int navigationBarColor) {

        setBarColors(statusBarColor, navigationBarColor);
    }

    public void setBarColors(int statusBarColor, int navigationBarColor) {

        getWindow().setStatusBarColor(statusBarColor);
        setNavigationBarColor(navigationBarColor);
    }

    public void setNavigationBarColor(int color) {

        getWindow().setNavigationBarColor(color);
    }

    /**
     * Puts back the bar colours of the theme after an overlay changed them.
     */
    public void restoreBarColors() {

        setBarColors(DesignConstants.statusBarColor, DesignConstants.NAVIGATION_BAR_COLOR);
    }

    public void restoreNavigationBarColor() {

        setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
    }

    /**
     * Tints the status bar while an overlay is up: the overlay colour is laid over the bar's own
     * colour at the given opacity. setStatusBarColor() puts the bar back.
     */
    public void setOverlayStatusBarColor(int color, float opacity) {

        setStatusBarColor(ColorUtils.blendARGB(DesignConstants.statusBarColor, color, opacity));
    }

    /**
     * Shows a spinning indicator over the screen's content until hideProgressIndicator.
     */
    public void showProgressIndicator() {

        if (progressIndicator == null) {
            progressIndicator = new ProgressBar(this);
            progressIndicator.setIndeterminate(true);
            ViewGroup content = findViewById(android.R.id.content);
            content.addView(progressIndicator, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
        progressIndicator.setVisibility(View.VISIBLE);
    }

    public void hideProgressIndicator() {

        if (progressIndicator != null) {
            progressIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * The same as applyWindowInsets.
     */
    public void applyInsets(int rootViewId, int topViewId, int bottomViewId, int backgroundColor, boolean overBackground) {

        applyWindowInsets(rootViewId, topViewId, bottomViewId, backgroundColor, overBackground);
    }

    public int getTopInset() {

        return this.topInset;
    }

    public int getBottomInset() {

        return this.bottomInset;
    }

    /**
     * Pass -1 for topToResourceViewId or bottomToResourceViewId when no separate view should take
     * that inset.
     */
    public void applyWindowInsets(int resourceViewId, int topToResourceViewId, int bottomToResourceViewId, int backgroundColor, boolean overBackground) {

        final View rootView = findViewById(resourceViewId);

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {

            final Insets bar = insets.getInsets(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars() | WindowInsetsCompat.Type.displayCutout());
            // The raw insets are always stored, even when they are applied to another view or
            // dropped, so getTopInset and getBottomInset report the real bar sizes.
            this.topInset = bar.top;
            this.bottomInset = bar.bottom;
            rootView.setBackgroundColor(backgroundColor);

            // With overBackground the root view gets no top padding, so its content draws under
            // the top bar.
            int topInset = (overBackground) ? 0 : bar.top;
            int bottomInset = bar.bottom;
            // The top view takes the top inset as a margin and the root view gets none. Without
            // this the inset would be applied twice.
            if (topToResourceViewId != -1) {
                View topView = findViewById(topToResourceViewId);
                if (topView != null) {
                    // The top view's layout params must be MarginLayoutParams, or this cast
                    // throws.
                    ViewGroup.MarginLayoutParams topViewLayoutParams = (ViewGroup.MarginLayoutParams) topView.getLayoutParams();
                    topViewLayoutParams.topMargin = bar.top;
                }
                topInset = 0;
            }
            if (bottomToResourceViewId != -1) {
                View bottomView = findViewById(bottomToResourceViewId);
                if (bottomView != null) {
                    // The bottom view takes the right and bottom insets as padding, and the root
                    // view drops its bottom padding.
                    bottomView.setPadding(0, 0, bar.right, bar.bottom);
                }
                bottomInset = 0;
            }

            view.setPadding(0, topInset, bar.right, bottomInset);
            onInsetsApplied();
            return WindowInsetsCompat.CONSUMED;
        });
    }

    /**
     * Called each time applyWindowInsets has laid the insets out; getTopInset and getBottomInset
     * hold them.
     */
    public void onInsetsApplied() {
        //
        // Override this method
        //
    }

    /**
     * Runs command off the main thread, after the background tasks (AsyncTask) started before it.
     */
    @SuppressWarnings("deprecation")
    public void runInBackground(@NonNull Runnable command) {

        AsyncTask.SERIAL_EXECUTOR.execute(command);
    }

    //
    // Errors
    //

    public void showError(@NonNull String message) {

        showError(message, null);
    }

    /**
     * Shows message in a dialog; onClick, when given, runs once it is closed.
     */
    public void showError(@NonNull String message, @Nullable Runnable onClick) {

        if (isActivityClosing()) {
            return;
        }

        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        dialog.setOnDismissListener(d -> {
            if (onClick != null) {
                onClick.run();
            }
        });
        dialog.show();
    }

    /**
     * Shows title and message in an overlay over the view rootViewId, with an OK button; onClose
     * runs once it is closed. A tap beside the panel closes it only when cancelable.
     */
    public void showErrorView(int rootViewId, @NonNull String title, @NonNull String message, boolean cancelable, @Nullable Runnable onClose) {

        final ViewGroup rootView = findViewById(rootViewId);
        if (isActivityClosing() || rootView == null) {
            return;
        }

        final ConfirmDialog errorView = new ConfirmDialog(this, null);
        errorView.setTitle(title);
        errorView.setMessage(message);
        errorView.hideCancelAction();
        errorView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                errorView.dismiss();
            }

            @Override
            public void onDismissClick() {

                if (cancelable) {
                    errorView.dismiss();
                }
            }

            @Override
            public void onCloseViewAnimationEnd(boolean fromConfirmAction) {

                rootView.removeView(errorView);
                restoreBarColors();
                if (onClose != null) {
                    onClose.run();
                }
            }
        });
        rootView.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorView.show();
    }

    /**
     * Shows message in a dialog whose button, labelled by the callback, runs its onConfirm.
     * titleId 0 shows no title.
     */
    public void showAlert(@NonNull String message, int titleId, @NonNull DialogCallback callback) {

        if (isActivityClosing()) {
            return;
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(callback.buttonTextId, (d, which) -> callback.onConfirm());
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        builder.create().show();
    }

    /**
     * The button of an alert: its label and what it does.
     */
    public static class DialogCallback {

        private final int buttonTextId;

        public DialogCallback(int buttonTextId) {

            this.buttonTextId = buttonTextId;
        }

        public void onConfirm() {
        }
    }

    /**
     * An alert button given by its label resource: what it does is DialogCallback's onConfirm.
     */
    public static class ResourceAction extends DialogCallback {

        public ResourceAction(int buttonTextId) {

            super(buttonTextId);
        }
    }
}
