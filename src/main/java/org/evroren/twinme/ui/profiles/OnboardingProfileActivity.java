/*
 * Shows the profile onboarding text and picture, either as a popup card over a dimmed overlay or
 * full screen when the intent says it was opened from the side menu. onCreate reads that flag
 * before setupViews, which picks the layout, bar colours, margins and button visibility from it.
 * setupViews reads the static dimensions set by loadDimensions, so they must be loaded before it
 * runs. The description is four string resources joined by blank lines, and resetDescription
 * restores the same text. Skip and close both end the activity.
 */
package org.evroren.twinme.ui.profiles;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import app.style.DesignConstants;
import app.style.ThemeMode;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AppPreferences;
import app.util2.ActivityHost;

public class OnboardingProfileActivity extends ActivityHost {

    /**
     * Stays false unless the intent sets it. When true, setupViews uses the full-screen layout,
     * hides the skip button and moves the close button.
     */
    private boolean fromSideMenu = false;

    private TextView descriptionView;
    private View resetView;

    /**
     * Black at 20% alpha, so 255 * 0.2 gives an alpha of 51. It is the drop shadow of the popup
     * card.
     */
    private static final int shadowColor = Color.argb((int) (255 * 0.2f), 0, 0, 0);

    /**
     * These fields are static, so all instances share them. They stay 0 until loadDimensions runs.
     */
    private static int padding;
    private static int imageMargin;
    private static int smallMargin;
    private static int bottomMargin;

    //
    // Override View methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        fromSideMenu = getIntent().getBooleanExtra("org.evroren.device.android.twinme.FromSideMenu", false);

        setupViews();
    }

    @Override
    public void loadDimensions() {

        // Values are truncated by the int cast. With heightRatio 1.5: padding 18, imageMargin 75,
        // smallMargin 30, bottomMargin 60 px.
        padding = (int) (12 * DesignConstants.heightRatio);
        imageMargin = (int) (50 * DesignConstants.heightRatio);
        smallMargin = (int) (20 * DesignConstants.heightRatio);
        bottomMargin = (int) (40 * DesignConstants.heightRatio);
    }

    //
    // Private methods
    //

    private void setupViews() {

        if (!fromSideMenu) {

            // The overlay colour is blended over the usual bar colours so the status and
            // navigation bars match the dimmed backdrop behind the popup.
            final int color = DesignConstants.overlayColor;

            setBarColors(ColorUtils.compositeColors(color, DesignConstants.statusBarColor),
                    ColorUtils.compositeColors(color, DesignConstants.backgroundColor));

            setContentView(R.layout.onboarding_profile_activity);

            // The decor view is painted with the overlay colour, so the area around the card shows
            // the dim tint.
            getWindow().getDecorView().setBackgroundColor(color);

        } else {

            // DesignConstants.setupTheme runs before the layout is inflated and before the Theme values
            // below are read.
            DesignConstants.setupColors(this, getTwinmeApplication());

            // Colours are refreshed before this inflation, so the DesignConstants values read
            // below reflect the current theme.
            setContentView(R.layout.onboarding_profile_full_screen_activity);

            setStatusBarColor(DesignConstants.backgroundColor);
        }

        View parentView = findViewById(R.id.onboarding_profile_activity_layout);
        parentView.setPadding(padding, padding, padding, padding);

        View onboardingDescriptionLayout = findViewById(R.id.onboarding_profile_activity_description_layout);
        ViewGroup.LayoutParams layoutParams = onboardingDescriptionLayout.getLayoutParams();
        // The same params object is seen as MarginLayoutParams so both width and top margin can be
        // set.
        ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) onboardingDescriptionLayout.getLayoutParams();

        float radius = 28f * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadii = {radius, radius, radius, radius, radius, radius, radius, radius};

        // Only the popup mode gets the fixed 686-unit width and a rounded card with a shadow 6 px
        // down and blurred by 12. In full screen the layout's own background is kept.
        if (!fromSideMenu) {
            layoutParams.width = (int) (686f * DesignConstants.widthRatio);
            marginParams.topMargin = (int)(20f * DesignConstants.heightRatio);

            ShapeDrawable descriptionLayoutShape =  new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
            descriptionLayoutShape.getPaint().setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
            descriptionLayoutShape.getPaint().setShadowLayer(12f, 0.0f, 6.0f, shadowColor);
            onboardingDescriptionLayout.setBackground(descriptionLayoutShape);
        }

        TextView titleTextView = findViewById(R.id.onboarding_profile_activity_title_view);
        titleTextView.setTypeface(DesignConstants.titleFont.typeface);
        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.titleFont.size);
        titleTextView.setTextColor(DesignConstants.textColor);

        // In full screen there is no card above the title, so it is pushed down 100 design units
        // instead.
        if (fromSideMenu) {
            ViewGroup.MarginLayoutParams titleParams = (ViewGroup.MarginLayoutParams) titleTextView.getLayoutParams();
            titleParams.topMargin = (int) (100f * DesignConstants.heightRatio);
        }

        ImageView imageView = findViewById(R.id.onboarding_profile_activity_image_view);
        imageView.getLayoutParams().height = (int)(340 * DesignConstants.heightRatio);

        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        imageParams.topMargin = imageParams.bottomMargin = imageMargin;

        Drawable backgroundImage;
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int displayMode = AppPreferences.themeMode.get();
        // Dark when the preference is DARK, or when it is SYSTEM and the device is in night mode.
        // So a night-mode device with the preference set to LIGHT still gets the light picture.
        boolean isDarkMode = (nightModeFlags == Configuration.UI_MODE_NIGHT_YES && displayMode == ThemeMode.SYSTEM.ordinal()) || displayMode == ThemeMode.DARK.ordinal();
        if (isDarkMode) {
            backgroundImage = ResourcesCompat.getDrawable(getResources(), R.drawable.onboarding_profile_img_dark, null);
        } else {
            backgroundImage = ResourcesCompat.getDrawable(getResources(), R.drawable.onboarding_profile_img, null);
        }
        imageView.setImageDrawable(backgroundImage);

        descriptionView = findViewById(R.id.onboarding_profile_activity_description_view);
        descriptionView.setTypeface(DesignConstants.descriptionFont.typeface);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.descriptionFont.size);
        descriptionView.setTextColor(DesignConstants.textColor);
        // Lets the description scroll inside the height cap set below instead of pushing the
        // buttons off screen.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());

        // 838 design units are held back for the other elements. With displayHeight 2000 and ratio
        // 1.5 that leaves 2000 - 1257 = 743 px for the text.
        float maxHeight = DesignConstants.displayHeight - 838f * DesignConstants.heightRatio;
        descriptionView.setMaxHeight((int) (maxHeight));

        resetView = findViewById(R.id.onboarding_profile_activity_reset_view);
        // The reset button starts hidden, and resetDescription hides it again. Nothing in this
        // activity makes it visible.
        resetView.setVisibility(View.GONE);

        // This text must stay identical to the one built in resetDescription, or a reset would
        // change the text.
        String content = getString(R.string.onboarding_profile_activity_content_1) + "\n\n" + getString(R.string.onboarding_profile_activity_content_2) + "\n\n" + getString(R.string.onboarding_profile_activity_content_3) + "\n\n" + getString(R.string.onboarding_profile_activity_content_4);
        descriptionView.setText(content);

        resetView.getLayoutParams().height = (int)(DesignConstants.heightRatio * 80.0f);
        ViewGroup.MarginLayoutParams resetMarginParams = (ViewGroup.MarginLayoutParams) resetView.getLayoutParams();
        resetMarginParams.topMargin = smallMargin;

        resetView.setOnClickListener(this::onResetClick);

        ImageView resetImageView = findViewById(R.id.onboarding_profile_activity_reset_image_view);
        resetImageView.setColorFilter(DesignConstants.iconColor);

        View skipView = findViewById(R.id.onboarding_profile_activity_skip_view);
        skipView.setOnClickListener(this::onDismissClick);

        // From the side menu only the close button ends the screen; the skip button appears in the
        // popup mode only.
        if (fromSideMenu) {
            skipView.setVisibility(View.GONE);
        }

        // The radius variables are reused for the button shape with an 11 dp radius.
        radius = 11f * Resources.getSystem().getDisplayMetrics().density;
        outerRadii = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};

        ShapeDrawable skipViewDrawableShape = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        skipViewDrawableShape.getPaint().setColor(DesignConstants.getMainColor());
        skipView.setBackground(skipViewDrawableShape);

        skipView.getLayoutParams().height = DesignConstants.buttonHeight;

        ViewGroup.MarginLayoutParams skipViewMarginParams = (ViewGroup.MarginLayoutParams) skipView.getLayoutParams();
        skipViewMarginParams.topMargin = smallMargin;
        skipViewMarginParams.bottomMargin = bottomMargin;

        TextView skipTextView = findViewById(R.id.onboarding_profile_activity_skip_text_view);
        skipTextView.setTypeface(DesignConstants.buttonFont.typeface);
        skipTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.buttonFont.size);
        skipTextView.setTextColor(Color.WHITE);

        ViewGroup.MarginLayoutParams skipParams = (ViewGroup.MarginLayoutParams) skipTextView.getLayoutParams();
        skipParams.leftMargin = skipParams.rightMargin = DesignConstants.BUTTON_TEXT_MARGIN;

        View closeView = findViewById(R.id.onboarding_profile_activity_close_view);
        closeView.setOnClickListener(this::onCloseClick);

        closeView.getLayoutParams().height = (int) (52 * DesignConstants.heightRatio);

        ViewGroup.MarginLayoutParams closeMarginParams = (ViewGroup.MarginLayoutParams) closeView.getLayoutParams();
        // Close-button margins differ by mode: 50/44 units in full screen, 24/12 units over the
        // card.
        if (fromSideMenu) {
            closeMarginParams.topMargin = (int) (50f * DesignConstants.heightRatio);
            closeMarginParams.rightMargin = (int) (44f * DesignConstants.widthRatio);
        } else {
            closeMarginParams.topMargin = (int) (24f * DesignConstants.heightRatio);
            closeMarginParams.rightMargin = (int) (12f * DesignConstants.widthRatio);
        }
    }

    //
    // Private Events
    //

    private void onResetClick(View view) {

        resetDescription();
    }

    /**
     * Skip and close lead to the same result, since finishActivity only calls finish.
     */
    private void onDismissClick(View view) {

        finishActivity();
    }

    private void onCloseClick(View view) {

        finish();
    }

    private void finishActivity() {

        finish();
    }

    /**
     * Hides the reset button and rebuilds the four-paragraph text exactly as setupViews first set
     * it.
     */
    private void resetDescription() {

        resetView.setVisibility(View.GONE);

        String content = getString(R.string.onboarding_profile_activity_content_1) + "\n\n" + getString(R.string.onboarding_profile_activity_content_2) + "\n\n" + getString(R.string.onboarding_profile_activity_content_3) + "\n\n" + getString(R.string.onboarding_profile_activity_content_4);
        descriptionView.setText(content);
    }
}
