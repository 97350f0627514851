/*
 * Shows a dialog-styled screen that asks the user to let the app work in the background. onCreate
 * first fills the scaled dimensions in setupDesign, then initViews builds the rounded card, picks
 * a light or dark illustration and wires two buttons. The enable button opens the system page for
 * background data restriction or for battery optimization, whichever applies, then closes the
 * screen. The cancel button just closes it. setupDesign must run before initViews, because
 * initViews reads the static margins that setupDesign sets.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import resources.LayoutIds;
import resources.ViewIds;
import app.resources.DrawableIds;
import utils.BatteryOptimizationHelper;
import app.style.DesignConstants;
import app.style.ThemeMode;
import app.util2.ActivityHost;

public class EnableNotificationsActivity extends ActivityHost {

    /**
     * Black at 20% opacity: the alpha is (int)(255 * 0.2) = 51.
     */
    private static final int SHADOW_COLOR = Color.argb((int) (255 * 0.2), 0, 0, 0);

    /**
     * These are static, so all instances share them, and setupDesign recomputes them on every
     * onCreate.
     */
    private static int padding;
    private static int imageMargin;
    private static int buttonTopMargin;
    private static int buttonBottomMargin;
    private static int buttonSideMargin;
    private static int titleVerticalMargin;
    private static int titleSideMargin;

    //
    // Override ActivityHost methods
    //

    @Override
    public void setupDesign() {

        // Each value is a design size scaled by the screen ratio, with the cast dropping any
        // fraction. For example, HEIGHT_RATIO 2 gives 24 px of padding and a 100 px image margin.
        padding = (int) (12 * DesignConstants.HEIGHT_RATIO);
        imageMargin = (int) (50 * DesignConstants.HEIGHT_RATIO);
        buttonTopMargin = (int) (60 * DesignConstants.HEIGHT_RATIO);
        buttonBottomMargin = (int) (40 * DesignConstants.HEIGHT_RATIO);
        buttonSideMargin = (int) (40 * DesignConstants.WIDTH_RATIO);
        titleVerticalMargin = (int) (16 * DesignConstants.HEIGHT_RATIO);
        titleSideMargin = (int) (30 * DesignConstants.WIDTH_RATIO);
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupDesign();
        initViews();
    }

    //
    // Private methods
    //

    private void initViews() {

        int backgroundColor = DesignConstants.OVERLAY_COLOR;
        // Blends the overlay color over the page background and over the status bar color, so the
        // bars match the dimmed backdrop behind the card.
        int backgroundColorWithAlpha = androidx.core.graphics.ColorUtils.compositeColors(backgroundColor, DesignConstants.BACKGROUND_COLOR);
        int statusBarColor = androidx.core.graphics.ColorUtils.compositeColors(backgroundColor, DesignConstants.statusBarColor);
        setStatusBarColor(backgroundColorWithAlpha, statusBarColor);

        setContentView(LayoutIds.enable_notifications_activity);
        getWindow().getDecorView().setBackgroundColor(backgroundColor);
        // Colors read above this line come from what DesignConstants held before this call
        // refreshed them.
        DesignConstants.setupColors(this, getTwinmeApplication());

        View backgroundView = findViewById(ViewIds.enable_notifications_activity_background_view);
        backgroundView.setPadding(padding, padding, padding, padding);

        float radius = 28 * Resources.getSystem().getDisplayMetrics().density;
        // Eight equal values round all four corners by 28 dp.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};

        View boxView = findViewById(ViewIds.enable_notifications_activity_box_view);
        ViewGroup.LayoutParams boxViewLayoutParams = boxView.getLayoutParams();
        // This is the same params object as the line above, cast again to reach the margins.
        ViewGroup.MarginLayoutParams boxViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) boxView.getLayoutParams();
        // 686 design units scaled to the screen; for example, WIDTH_RATIO 0.5 gives 343 px.
        boxViewLayoutParams.width = (int) (DesignConstants.WIDTH_RATIO * 686);
        boxViewMarginLayoutParams.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 20);
        ShapeDrawable boxViewBackgroundDrawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        boxViewBackgroundDrawable.getPaint().setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        // The shadow has a 12 px blur, is offset 6 px downward and uses SHADOW_COLOR.
        boxViewBackgroundDrawable.getPaint().setShadowLayer(12, 0f, 6f, SHADOW_COLOR);
        ViewCompat.setBackground(boxView, boxViewBackgroundDrawable);

        TextView descriptionTextView = findViewById(ViewIds.enable_notifications_activity_description_view);
        descriptionTextView.setTypeface(DesignConstants.TITLE_FONT.typeface);
        // Unit 0 means the size is given in pixels (TypedValue.COMPLEX_UNIT_PX).
        descriptionTextView.setTextSize(0,DesignConstants.TITLE_FONT.size);
        descriptionTextView.setTextColor(DesignConstants.TEXT_COLOR);

        ImageView imageDialogView = findViewById(ViewIds.enable_notifications_activity_image_view);
        ViewGroup.LayoutParams imageDialogViewLayoutParams = imageDialogView.getLayoutParams();
        imageDialogViewLayoutParams.height = (int) (DesignConstants.HEIGHT_RATIO * 560);
        ViewGroup.MarginLayoutParams imageDialogViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) imageDialogView.getLayoutParams();
        imageDialogViewMarginLayoutParams.topMargin = imageMargin;
        imageDialogViewMarginLayoutParams.bottomMargin = imageMargin;

        int uiMode = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int themeMode = getAppState().getThemeMode();
        // Dark mode applies when the theme is DARK, or when it is SYSTEM and the device is in
        // night mode. A LIGHT theme gets the light image even at night.
        boolean isDarkMode = (uiMode == Configuration.UI_MODE_NIGHT_YES && themeMode == ThemeMode.SYSTEM.ordinal()) || themeMode == ThemeMode.DARK.ordinal();
        Drawable imageDrawable = ResourcesCompat.getDrawable(getResources(), isDarkMode ? DrawableIds.enable_notifications_dark : DrawableIds.enable_notifications_light, null);

        imageDialogView.setImageDrawable(imageDrawable);

        TextView sublineTextView = findViewById(ViewIds.enable_notifications_activity_message_view);
        sublineTextView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        sublineTextView.setTextSize(0,DesignConstants.TEXT_FONT.size);
        sublineTextView.setTextColor(DesignConstants.TEXT_COLOR);
        // Lets the message scroll inside its TextView when the text is longer than the space it is
        // given.
        sublineTextView.setMovementMethod(new ScrollingMovementMethod());

        View enableView = findViewById(ViewIds.enable_notifications_activity_enable_view);
        enableView.setOnClickListener(this::onEnableClick);

        float enableButtonBorderRadius = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] enableButtonRadii = new float[]{enableButtonBorderRadius, enableButtonBorderRadius, enableButtonBorderRadius, enableButtonBorderRadius, enableButtonBorderRadius, enableButtonBorderRadius, enableButtonBorderRadius, enableButtonBorderRadius};
        ShapeDrawable enableButtonBackgroundDrawable = new ShapeDrawable(new RoundRectShape(enableButtonRadii, null, null));
        // The button is filled with the main color and has 11 dp corners on all sides.
        enableButtonBackgroundDrawable.getPaint().setColor(DesignConstants.getMainColor());

        ViewCompat.setBackground(enableView, enableButtonBackgroundDrawable);

        ViewGroup.MarginLayoutParams enableViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) enableView.getLayoutParams();
        enableViewMarginLayoutParams.topMargin = buttonTopMargin;
        enableViewMarginLayoutParams.bottomMargin = buttonBottomMargin;
        enableViewMarginLayoutParams.leftMargin = buttonSideMargin;
        enableViewMarginLayoutParams.rightMargin = buttonSideMargin;

        TextView enableTextView = findViewById(ViewIds.enable_notifications_activity_enable_title_view);
        enableTextView.setTypeface(DesignConstants.BUTTON_FONT.typeface);
        enableTextView.setTextSize(0,DesignConstants.BUTTON_FONT.size);
        enableTextView.setTextColor(Color.WHITE);
        ViewGroup.MarginLayoutParams enableTextViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) enableTextView.getLayoutParams();
        enableTextViewMarginLayoutParams.leftMargin = titleSideMargin;
        enableTextViewMarginLayoutParams.rightMargin = titleSideMargin;
        enableTextViewMarginLayoutParams.topMargin = titleVerticalMargin;
        enableTextViewMarginLayoutParams.bottomMargin = titleVerticalMargin;

        View cancelView = findViewById(ViewIds.enable_notifications_activity_cancel_view);
        cancelView.setOnClickListener(this::onCancelClick);

        ViewGroup.LayoutParams cancelViewLayoutParams = cancelView.getLayoutParams();
        cancelViewLayoutParams.height = (int) (DesignConstants.HEIGHT_RATIO * 52);
        ViewGroup.MarginLayoutParams cancelViewMarginLayoutParams = (ViewGroup.MarginLayoutParams) cancelView.getLayoutParams();
        cancelViewMarginLayoutParams.topMargin = (int) (DesignConstants.HEIGHT_RATIO * 24);
        cancelViewMarginLayoutParams.rightMargin = (int) (DesignConstants.WIDTH_RATIO * 12);
    }

    private void onEnableClick(View view) {

        openBatterySettings();
    }

    private void onCancelClick(View view) {

        // Closes the screen without opening any settings.
        finish();
    }

    //
    // Private Methods
    //

    private void openBatterySettings() {

        // Below Android M (API 23) no settings page is opened; the method only finishes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            BatteryOptimizationHelper batteryOptHelper = new BatteryOptimizationHelper(this);
            Intent intent = null;

            // Background data restriction is checked first, and only on N (API 24) or later. If it
            // is on, its page wins even when battery optimization would also apply.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && batteryOptHelper.isBackgroundDataRestricted()) {
                intent = new Intent(Settings.ACTION_IGNORE_BACKGROUND_DATA_RESTRICTIONS_SETTINGS);
                // The package URI makes the settings page open for that one package.
                intent.setData(Uri.parse("package:org.evroren.device.android.twinme"));
            } else if (!batteryOptHelper.isIgnoringBatteryOptimizations()) {
                // Reached when no data restriction applies and the app is still battery-optimized.
                // This action opens the system list of apps and carries no package data.
                intent = new Intent();
                intent.setAction(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            }

            // The intent stays null when neither condition holds, and then nothing is launched.
            if (intent != null) {
                startActivity(intent);
            }
        }

        // Runs in every case, so the screen closes whether or not a settings page was opened.
        finish();
    }
}
