/*
 * Shows an upgrade prompt whose mode panel opens the upgrade store and leaves this screen open.
 * The link bar and the skip link both close the screen. When it was launched from the splash
 * screen, they first start the main screen as a fresh task and pass on the HasConversations flag.
 * Only the skip link calls skipUpgrade, and that link is hidden when the screen is opened from the
 * side menu. onCreate reads the launch flags before setupViews, which depends on fromSideMenu.
 */
package org.evroren.twinme.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.style.DesignConstants;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServicesActivity;

import app.util2.ActivityHost;

public class MigrationTwinmePlusActivity extends ActivityHost {

    /**
     * Fixed text color for the first message, applied whatever the theme.
     */
    private static final int accentColor = Color.rgb(119, 138, 159);

    /**
     * Read from the intent in onCreate and passed on to the main screen when this screen leaves.
     */
    private boolean hasConversations;
    /**
     * When true, leaving this screen starts the main screen, because nothing sits beneath it to
     * return to.
     */
    private boolean upgradeFromSplashscreen;
    /**
     * Hides the skip link, so from the side menu only the link bar or back can close the screen.
     */
    private boolean fromSideMenu;

    //
    // Private methods
    //

    private void setupViews() {

        setContentView(R.layout.migration_twinme_plus_activity);

        setStatusBarColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);

        View bar = findViewById(R.id.migration_twinme_plus_activity_link_view);
        bar.setOnClickListener(v -> openMainAndFinish());
        ImageView logoImageView = findViewById(R.id.migration_twinme_plus_activity_logo_image_view);
        logoImageView.setColorFilter(DesignConstants.ICON_COLOR);

        TextView titleTextView = findViewById(R.id.migration_twinme_plus_activity_title_text_view);
        DesignConstants.updateTextFont(titleTextView, DesignConstants.FONT_BOLD_TITLE);
        titleTextView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        TextView message1TextView = findViewById(R.id.migration_twinme_plus_activity_message_1_text_view);
        DesignConstants.updateTextFont(message1TextView, DesignConstants.FONT_REGULAR_SMALL);
        message1TextView.setTextColor(accentColor);

        View modeView = findViewById(R.id.migration_twinme_plus_activity_mode_frame_layout);
        modeView.setOnClickListener((v) -> openPremiumServices());
        // An 11 dp radius converted with the system density; at density 2.0 it is 22 px. The eight
        // entries are x and y radii for four corners, so all corners round equally.
        float defaultRadius = Resources.getSystem().getDisplayMetrics().density * 11.0f;
        float[] radiusBackGroundArray = new float[]{defaultRadius, defaultRadius, defaultRadius, defaultRadius, defaultRadius, defaultRadius, defaultRadius, defaultRadius};
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(radiusBackGroundArray, null, null));
        shapeDrawable.getPaint().setColor(DesignConstants.getMainColor());
        modeView.setBackground(shapeDrawable);

        ViewGroup.LayoutParams layoutParams1 = modeView.getLayoutParams();
        // The panel size scales a base of 384 by 100 by the width and height ratios.
        layoutParams1.width = (int) (DesignConstants.WIDTH_RATIO * 384.0f);
        layoutParams1.height = (int) (DesignConstants.HEIGHT_RATIO * 100.0f);

        TextView createTextView = findViewById(R.id.migration_twinme_plus_activity_create_twinsme_text_view);
        DesignConstants.updateTextFont(createTextView, DesignConstants.FONT_BOLD_TITLE);
        createTextView.setTextColor(Color.WHITE);

        View skipLink = findViewById(R.id.migration_twinme_plus_activity_skip_link);
        skipLink.setOnClickListener(v -> finishAndOpenMain());
        TextView skipTextView = findViewById(R.id.migration_twinme_plus_activity_skip_text_view);
        DesignConstants.updateTextFont(skipTextView, DesignConstants.LINK_FONT);
        skipTextView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        skipTextView.setPaintFlags(skipTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        if (fromSideMenu) {
            skipLink.setVisibility(View.GONE);
        }
    }

    private void finishAndOpenMain() {

        // From the splash screen, the main screen replaces the whole task. Otherwise finishing
        // returns to the previous screen.
        if (upgradeFromSplashscreen) {
            Intent intent = new Intent(MigrationTwinmePlusActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("org.evroren.device.android.twinme.HasConversations", hasConversations);
            startActivity(intent);
        }

        // Unlike openMainAndFinish, skipping records the choice with the application before
        // closing.
        getTwinmeApplication().skipUpgrade();
        finish();
    }

    private void openMainAndFinish() {

        if (upgradeFromSplashscreen) {
            Intent intent = new Intent(MigrationTwinmePlusActivity.this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("org.evroren.device.android.twinme.HasConversations", hasConversations);
            startActivity(intent);
        }

        finish();
    }

    private void openPremiumServices() {

        PremiumServicesActivity.openUpgradeStore(this);
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Defaults apply when an extra is absent: no conversations, not from the splash screen,
        // not from the side menu.
        hasConversations = getIntent().getBooleanExtra("org.evroren.device.android.twinme.HasConversations", false);
        upgradeFromSplashscreen = getIntent().getBooleanExtra("org.evroren.device.android.twinme.UpgradeFromSplashscreen", false);
        fromSideMenu = getIntent().getBooleanExtra("org.evroren.device.android.twinme.FromSideMenu", false);

        setupViews();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle savedInstanceState) {

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();

    }

    /**
     * Empty override, so nothing ActivityHost does on a focus change runs for this screen.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }
}
