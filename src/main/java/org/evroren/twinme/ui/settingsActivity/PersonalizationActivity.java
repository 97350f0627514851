/*
 * The personalization settings screen. Its list comes from PersonalizationAdapter, whose listener
 * callbacks store a new theme, text scale or theme mode in AppState, then recompute colors through
 * applyTheme and refresh the list headers. The secondary action overlays a ColorMenuDialog, and a
 * picked or reset color goes through applyCustomColor, which stores and applies it. A premium
 * upgrade from that menu replaces it with a SPACES premium panel, and closing the panel reopens
 * the color menu. The primary action starts ConversationSettingsActivity.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.graphics.ColorUtils;
import app.premium.PremiumServiceView;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.style.TextScale;
import app.style.ThemeMode;
import app.util2.BaseItemView;

import org.evroren.twinme.ui.AppPreferences;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;

import app.util2.ActivityHost;

public class PersonalizationActivity extends ActivityHost implements UISettingListener {

    private PersonalizationAdapter adapter;
    private RecyclerView list;
    private View progressBar;

    private boolean ready = false;
    private boolean focusHandled = false;

    private void initViews() {

        DesignConstants.setupColors(this, getAppState());

        setContentView(R.layout.personalization_activity);

        restoreBarColors();

        setToolBar(R.id.personalization_toolbar);
        showToolBar(true);
        showBackButton(true);
        setStatusBarColor(DesignConstants.backgroundColor);
        setTitle(getString(R.string.personalization_title));
        applyInsets(R.id.personalization_container, R.id.personalization_toolbar, R.id.personalization_list, DesignConstants.toolbarColor, false);

        // The callbacks read the adapter field when they run, which is after it has been assigned
        // below.
        PersonalizationAdapter.PersonalizationListener personalizationListener = new PersonalizationAdapter.PersonalizationListener() {
            @Override
            public void onThemeSelected(AppState.ThemeChoice theme) {

                getAppState().setTheme(theme);
                applyTheme();
                // Headers are refreshed after applyTheme so they bind with the colors it has just
                // recomputed.
                adapter.refreshHeaders();
            }

            @Override
            public void onPrimaryAction() {

                openConversationSettings();
            }

            @Override
            public void onSecondaryAction() {

                showColorMenu();
            }

            @Override
            public void onSizeSelected(TextScale textScale) {

                // The scale is stored and colors are recomputed. applyTheme computes them again
                // before it restyles the bars and the list.
                getAppState().setTextScale(textScale);
                DesignConstants.setupColors(PersonalizationActivity.this, getAppState());
                applyTheme();
                adapter.refreshHeaders();
            }

            @Override
            public void onValueChanged(ThemeMode themeMode) {

                getAppState().setThemeMode(themeMode);
                DesignConstants.setupColors(PersonalizationActivity.this, getAppState());
                applyTheme();
                adapter.refreshHeaders();
            }
        };
        adapter = new PersonalizationAdapter(this, personalizationListener);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        list = findViewById(R.id.personalization_list);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // With no item animator, header refreshes change rows in place without animations.
        list.setItemAnimator(null);
        list.setBackgroundColor(DesignConstants.backgroundColor);

        progressBar = findViewById(R.id.personalization_progress);

        // Set last so the focus check in onWindowFocusChanged sees a fully built screen.
        ready = true;
    }


    /**
     * Builds a new color menu each time, including when showSpacesPanel reopens it after the
     * premium panel closes.
     */
    private void showColorMenu() {

        ViewGroup viewGroup = findViewById(R.id.personalization_container);

        ColorMenuDialog colorMenuDialog = new ColorMenuDialog(this, null);
        colorMenuDialog.setOnMenuColorListener(new ColorMenuDialog.Listener() {
            @Override
            public void onResetColor() {

                // A reset passes null, which applyCustomColor treats as returning to the default
                // color.
                colorMenuDialog.dismissPicker();
                applyCustomColor(null);
            }

            @Override
            public void onCloseMenu() {

                viewGroup.removeView(colorMenuDialog);
                restoreBarColors();
            }

            // The menu is removed without restoring the bars, because showSpacesPanel tints them
            // again straight away.
            @Override
            public void onPremiumUpgrade() {

                viewGroup.removeView(colorMenuDialog);
                showSpacesPanel();
            }

            @Override
            public void onSelectedColor(String colorValue) {

                colorMenuDialog.dismissPicker();
                applyCustomColor(colorValue);
            }
        });
        colorMenuDialog.setAppearanceActivity(this);
        viewGroup.addView(colorMenuDialog);
        // Shows the title, the current theme color and a fixed hex color string.
        colorMenuDialog.show(getString(R.string.color_menu_title), DesignConstants.getThemeColor(), "#00AEFF");
        // The bars stay tinted until onCloseMenu calls restoreBarColors.
        setBarColors(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.toolbarColor), DesignConstants.statusBarColor);
    }

    private void openConversationSettings() {

        startActivity(new Intent(this, ConversationSettingsActivity.class));
    }

    /**
     * Overlays a premium panel of type SPACES. Confirm opens the details, and cancel or dismiss
     * start the dismissal.
     */
    private void showSpacesPanel() {

        ViewGroup viewGroup = findViewById(R.id.personalization_container);

        final PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
        final PremiumServiceItem premiumServiceItem = new PremiumServiceItem(this, PremiumServiceItem.Type.SPACES);
        premiumServiceView.bind(premiumServiceItem);
        premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                premiumServiceView.openPremiumDetails();
            }

            @Override
            public void onCancelClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onDismissClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean isReachable) {

                // After the close animation the panel is removed and the bars restored. The color
                // menu is then reopened, and it tints the bars again.
                viewGroup.removeView(premiumServiceView);
                restoreBarColors();
                showColorMenu();
            }
        });
        viewGroup.addView(premiumServiceView);
        premiumServiceView.show();
        setBarColors(ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.toolbarColor), DesignConstants.statusBarColor);
    }

    //
    // Private Methods
    //

    @NonNull
    public AppState getSettings() {

        // Exposes the activity's AppState to other code.
        return getAppState();
    }

    private void setFocusHandled() {

        focusHandled = true;
    }

    /**
     * Colors are recomputed first, so the status bar, toolbar, insets and list background all use
     * the new values. Called after theme, scale or mode changes and by applyCustomColor.
     */
    @Override
    public void applyTheme() {

        DesignConstants.setupColors(this, getAppState());
        setStatusBarColor(DesignConstants.backgroundColor);
        restoreBarColors();
        setToolBar(R.id.personalization_toolbar);
        applyInsets(R.id.personalization_container, R.id.personalization_toolbar, R.id.personalization_list, DesignConstants.toolbarColor, false);
        list.setBackgroundColor(DesignConstants.backgroundColor);
    }

    /**
     * Both handlers are empty. Row actions on this screen arrive through
     * PersonalizationAdapter.PersonalizationListener instead.
     */
    @Override
    public void onItemTapped(UISetting setting) {

    }

    @Override
    public void onItemSelected(UISetting setting) {

    }

    //
    // Override AppCompatActivity Methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initViews();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs once, and only after initViews has finished.
        if (hasFocus && ready && !focusHandled) {

            setFocusHandled();
        }
    }

    /**
     * A null color resets to the default. The color is kept for the next starts. The headers are
     * refreshed before the full screen refresh.
     */
    public void applyCustomColor(String color) {

        // Stored and saved before DesignConstants and the screen are updated.
        AppPreferences.customColor.set(color).save();
        DesignConstants.setCustomColor(color);
        adapter.refreshHeaders();
        applyTheme();
    }
}
