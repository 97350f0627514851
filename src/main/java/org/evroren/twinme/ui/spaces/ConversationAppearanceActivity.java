/*
 * Shows the conversation appearance options as a vertical list driven by SpaceAppearanceAdapter.
 * Tapping a colour row or the premium row opens the same premium-services panel instead of
 * applying a choice. setupViews builds the toolbar, insets and list once from onCreate, and
 * applyTheme repeats the colour and inset steps when the theme changes. While the panel is shown
 * it sits on top of the content view and tints the system bars. When its closing animation ends,
 * it removes itself and restores the bar colours.
 */
package org.evroren.twinme.ui.spaces;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.premium.PremiumServiceView;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util2.BaseItemView;

import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;

public class ConversationAppearanceActivity extends TwinmeBaseActivity {

    private RecyclerView recyclerView;

    //
    // Overrides Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    //
    // Private Methods
    //

    private void setupViews() {

        // Colours are set up first so every DesignConstants colour read below reflects the current
        // theme.
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(R.layout.conversation_appearance_activity);

        restoreBarColors();

        setupDefaultToolbar(R.id.conversation_appearance_activity_toolbar_view);

        showBackButton(true);
        showToolBar(true);
        setTitle(getString(R.string.space_settings_activity_appearance));
        setStatusBarColor(DesignConstants.toolbarColor);
        applyWindowInsets(R.id.conversation_appearance_activity_content_view, R.id.conversation_appearance_activity_toolbar_view, R.id.conversation_appearance_activity_recycler_view, DesignConstants.surfaceColor, false);

        // Linear layout manager vertical for recycler view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        this.recyclerView = findViewById(R.id.conversation_appearance_activity_recycler_view);
        this.recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter has 13 rows, so a cache of 32 can keep every off-screen row without
        // rebinding it.
        this.recyclerView.setItemViewCacheSize(32);
        // Without an item animator, rebinding rows does not animate.
        this.recyclerView.setItemAnimator(null);
        this.recyclerView.setBackgroundColor(DesignConstants.toolbarColor);
        // The progress bar is kept in a field inherited from the base activity.
        this.progressBar = findViewById(R.id.conversation_appearance_activity_progress_bar);

        // Both callbacks open the premium panel; the position and title passed to onItemClicked
        // are not used.
        SpaceAppearanceAdapter.AppearanceListener appearanceListener = new SpaceAppearanceAdapter.AppearanceListener() {
            @Override
            public void onPremiumClicked() {

                showPremiumServices();
            }

            @Override
            public void onItemClicked(int position, String title) {

                showPremiumServices();
            }
        };
        SpaceAppearanceAdapter spaceAppearanceAdapter = new SpaceAppearanceAdapter(this, appearanceListener);
        this.recyclerView.setAdapter(spaceAppearanceAdapter);
    }

    /**
     * Builds a new PremiumServiceView on each call, bound to the SPACES premium item, and adds it
     * over the content view.
     */
    private void showPremiumServices() {

        ViewGroup contentView = findViewById(R.id.conversation_appearance_activity_content_view);
        PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
        premiumServiceView.bind(new PremiumServiceItem(this, PremiumServiceItem.Type.SPACES));
        premiumServiceView.setTitle(getString(R.string.premium_services_activity_premium_mode_subtitle));
        premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {
                // Confirming opens the premium details, while dismissing or cancelling both start
                // the panel's dismissal.
                premiumServiceView.openPremiumDetails();
            }

            @Override
            public void onDismissClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onCancelClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean hasPremiumServices) {

                // The view is removed only after the close animation finishes. The bar colours are
                // then restored, undoing the tint applied when the panel opened.
                contentView.removeView(premiumServiceView);
                restoreBarColors();
            }
        });
        contentView.addView(premiumServiceView);
        premiumServiceView.show();

        // Primary colour composited over the surface colour gives the bar tint used while the
        // panel is visible.
        int backgroundColor = ColorUtils.compositeColors(DesignConstants.primaryColor, DesignConstants.surfaceColor);
        setBarColors(backgroundColor, DesignConstants.MAIN_COLOR);
    }

    @Override
    public void applyTheme() {
        super.applyTheme();

        // Repeats the toolbar, bar colour, inset and list background steps from setupViews so they
        // follow the newly applied theme colours.
        setupDefaultToolbar(R.id.conversation_appearance_activity_toolbar_view);
        setStatusBarColor(DesignConstants.toolbarColor);
        restoreBarColors();
        applyWindowInsets(R.id.conversation_appearance_activity_content_view, R.id.conversation_appearance_activity_toolbar_view, R.id.conversation_appearance_activity_recycler_view, DesignConstants.surfaceColor, false);
        setStatusBarColor(DesignConstants.toolbarColor);
        this.recyclerView.setBackgroundColor(DesignConstants.toolbarColor);
    }
}
