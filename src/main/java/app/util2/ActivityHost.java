package app.util2;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import core.AvatarLoader;
import core.BaseApplication;
import core.ConnectionStatus;

import org.evroren.twinme.ui.AppState;

import app.style.DesignConstants;

/**
 * Base of the app's activities: the application state and the app context, the toolbar, the
 * system bar colours and insets, and the error dialog.
 */
public abstract class ActivityHost extends AppCompatActivity {

    /**
     * Haptic feedback is played on taps unless a screen turns it off.
     */
    protected boolean hapticFeedbackEnabled = true;

    @Nullable
    private Toolbar toolbar;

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
    public void applyTheme() {

        DesignConstants.setupColors(this, getAppState());
    }

    public void onConnectionStatusChanged(@NonNull ConnectionStatus connectionStatus) {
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
        getWindow().setNavigationBarColor(navigationBarColor);
    }

    /**
     * Puts back the bar colours of the theme after an overlay changed them.
     */
    public void restoreBarColors() {

        setBarColors(DesignConstants.statusBarColor, DesignConstants.NAVIGATION_BAR_COLOR);
    }

    public void restoreNavigationBarColor() {

        getWindow().setNavigationBarColor(DesignConstants.NAVIGATION_BAR_COLOR);
    }

    /**
     * Pads the root view rootViewId by the system bars; the top view takes the top inset as a
     * margin and the bottom view the bottom inset as padding (-1 for none). With overBackground the
     * root view draws under the top bar.
     */
    public void applyInsets(int rootViewId, int topViewId, int bottomViewId, int backgroundColor, boolean overBackground) {

        final View rootView = findViewById(rootViewId);
        if (rootView == null) {
            return;
        }

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {

            final Insets bar = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            rootView.setBackgroundColor(backgroundColor);

            int topInset = overBackground ? 0 : bar.top;
            int bottomInset = bar.bottom;
            final View topView = topViewId == -1 ? null : findViewById(topViewId);
            if (topView != null && topView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) topView.getLayoutParams()).topMargin = bar.top;
                topInset = 0;
            }
            final View bottomView = bottomViewId == -1 ? null : findViewById(bottomViewId);
            if (bottomView != null) {
                bottomView.setPadding(0, 0, bar.right, bar.bottom);
                bottomInset = 0;
            }

            view.setPadding(0, topInset, bar.right, bottomInset);
            return WindowInsetsCompat.CONSUMED;
        });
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
        dialog.getWindow().getDecorView().setBackgroundColor(Color.WHITE);
    }
}
