package org.evroren.twinme.ui.groups;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.contacts.GroupService;

import app.style.DesignConstants;

/**
 * Base of the group screens: they observe the group presenter, size their header before their
 * views are built, and redraw colours and fonts when the theme changes.
 */
public abstract class AbstractGroupActivity extends TwinmeBaseActivity implements GroupService.Observer {

    @Nullable
    private CharSequence subtitle;

    /**
     * Sizes that the views depend on, computed before the screen builds them.
     */
    public void initDimensions() {
        //
        // Override this method
        //
    }

    public void updateColors() {

        getWindow().getDecorView().setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
    }

    public void updateFonts() {
        //
        // Override this method
        //
    }

    /**
     * Dims the actions that the group does not allow.
     */
    public void updateButtons() {
        //
        // Override this method
        //
    }

    /**
     * The group is not stored: a screen without a view for it closes.
     */
    public void showNoGroupView() {

        finish();
    }

    /**
     * Forgets the group shown in the toolbar.
     */
    public void clearGroupDisplay() {

        setTitle("");
        setSubtitle(null);
        hideProgress();
    }

    public void setHomeEnabled(boolean enabled) {

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(enabled);
        }
    }

    public void setSubtitle(@Nullable CharSequence subtitle) {

        this.subtitle = subtitle;
        showSubtitle();
    }

    public void showSubtitle() {

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(subtitle);
        }
    }

    public void hideSubtitle() {

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(null);
        }
    }

    /**
     * The screen draws under the transparent status bar.
     */
    public void setFullscreen() {

        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        setBarColors(Color.TRANSPARENT, DesignConstants.BACKGROUND_COLOR);
    }

    /**
     * The view keeps clear of the navigation bar of a fullscreen screen.
     */
    public void applyInsets(@NonNull View view) {

        final int bottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets bar = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottom + bar.bottom);
            return insets;
        });
    }

    //
    // Override GroupService.Observer methods
    //

    @Override
    public void onUnavailable() {

        showNoGroupView();
    }

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    public void onThemeChanged() {

        super.onThemeChanged();

        updateColors();
        updateFonts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        initDimensions();

        super.onCreate(savedInstanceState);
    }
}
