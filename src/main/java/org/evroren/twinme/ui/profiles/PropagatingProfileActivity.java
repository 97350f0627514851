/*
 * Lets the user pick one of three profile update modes (NONE, DEFAULT, ALL) and returns the choice
 * to the caller as an activity result. onCreate reads the stored mode from the application and
 * builds and styles the popup in initViews. Each row click goes through setMode, which stores the
 * enum ordinal in the mode field and redraws the checkmarks. Save returns that ordinal under the
 * UpdateProfileMode extra, and cancel returns -1 under the same key; both use RESULT_OK. The
 * caller therefore has to check the extra's value, not the result code, to tell a cancel from a
 * save.
 */
package org.evroren.twinme.ui.profiles;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.model.Profile;
import app.util2.ActivityHost;
import app.resources2.Layouts;
import resources.ViewIds;
import app.style.DesignConstants;

public class PropagatingProfileActivity extends ActivityHost {

    /**
     * The three check icons are assigned in initViews. They must be set before updateCheckmarks
     * runs, or it would dereference null.
     */
    private ImageView noneCheck;
    private ImageView defaultCheck;
    private ImageView allCheck;

    /**
     * Holds a Profile.UpdateMode ordinal, or whatever int the application returned at creation.
     * Because ordinals are returned to the caller, reordering the enum constants changes what the
     * returned numbers mean.
     */
    private int mode;

    //
    // Private methods
    //

    private void onCancelClicked(View view) {

        cancelAndFinish();
    }

    private void cancelAndFinish() {

        // A mode of -1 tells the caller that nothing was chosen.
        Intent intent = new Intent();
        // Both exit paths report RESULT_OK, so -1 is the only signal that no mode was chosen.
        intent.putExtra("org.evroren.device.android.twinme.UpdateProfileMode", -1);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    private void saveAndFinish() {

        Intent intent = new Intent();
        intent.putExtra("org.evroren.device.android.twinme.UpdateProfileMode", mode);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Storing the ordinal instead of the enum keeps mode in the same int form that the result
     * extra carries.
     */
    private void setMode(Profile.UpdateMode modeConstant) {

        mode = modeConstant.ordinal();
        updateCheckmarks();
    }

    /**
     * Hides every check, then shows the one whose ordinal equals mode. If mode matches no
     * constant, for example -1 or an out-of-range value, all three stay hidden.
     */
    private void updateCheckmarks() {

        noneCheck.setVisibility(View.INVISIBLE);
        defaultCheck.setVisibility(View.INVISIBLE);
        allCheck.setVisibility(View.INVISIBLE);
        if (mode == Profile.UpdateMode.NONE.ordinal()) {
            noneCheck.setVisibility(View.VISIBLE);
        } else if (mode == Profile.UpdateMode.DEFAULT.ordinal()) {
            defaultCheck.setVisibility(View.VISIBLE);
        } else if (mode == Profile.UpdateMode.ALL.ordinal()) {
            allCheck.setVisibility(View.VISIBLE);
        }
    }

    private void initViews() {

        setContentView(Layouts.propagating_profile_activity);

        setStatusBarColor(DesignConstants.OVERLAY_COLOR);

        View container = findViewById(ViewIds.propagating_profile_activity_content_view);
        // horizontalPadding is static and stays 0 until loadDimensions assigns it, so this padding
        // depends on loadDimensions having run first.
        container.setPadding(horizontalPadding, horizontalPadding, horizontalPadding, horizontalPadding);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        // Design sizes are scaled by the screen ratios and truncated by the int cast. For example,
        // 44 with HEIGHT_RATIO 1.5 gives 66 px.
        layoutParams.topMargin = (int) (44 * DesignConstants.HEIGHT_RATIO);

        View popup = findViewById(ViewIds.propagating_profile_activity_popup_view);
        popup.getLayoutParams().width = (int) (686 * DesignConstants.WIDTH_RATIO);
        layoutParams = (ViewGroup.MarginLayoutParams) popup.getLayoutParams();
        layoutParams.topMargin = (int) (20 * DesignConstants.HEIGHT_RATIO);

        float r = Resources.getSystem().getDisplayMetrics().density;
        float radius = 28 * r;
        // RoundRectShape takes eight values, an x and y radius for each of the four corners, so
        // all corners get the same curve. With a density of 2.0 the radius is 56 px.
        float[] radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable roundedShape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        roundedShape.getPaint().setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        // Draws a shadow with blur radius 12, shifted 6 px down, in the translucent black from
        // shadowColor.
        roundedShape.getPaint().setShadowLayer(12, 0, 6, shadowColor);
        popup.setBackground(roundedShape);

        TextView titleView = findViewById(ViewIds.propagating_profile_activity_title_view);
        titleView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        layoutParams = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        layoutParams.topMargin = (int) (100 * DesignConstants.HEIGHT_RATIO);

        TextView textView = findViewById(ViewIds.propagating_profile_activity_message_view);
        textView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        // The scrolling movement method lets message text that exceeds the max height below scroll
        // inside the view.
        textView.setMovementMethod(new ScrollingMovementMethod());
        layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        layoutParams.topMargin = (int) (20 * DesignConstants.HEIGHT_RATIO);
        layoutParams.bottomMargin= (int) (20 * DesignConstants.HEIGHT_RATIO);
        // Caps the message height at the display height minus 838 scaled units.
        textView.setMaxHeight((int) (DesignConstants.DISPLAY_HEIGHT - 838 * DesignConstants.HEIGHT_RATIO));

        // The local names do not match the rows. This view is the none row, allView is the default
        // row and groupView is the all row, as the view IDs and click handlers show.
        View defaultView = findViewById(ViewIds.propagating_profile_activity_none_view);
        defaultView.setOnClickListener(this::onNoneClicked);
        defaultView.getLayoutParams().height = DesignConstants.ITEM_VIEW_HEIGHT;

        TextView defaultTextView = findViewById(ViewIds.propagating_profile_activity_none_text_view);
        defaultTextView.setTypeface(DesignConstants.ITEM_FONT.typeface);
        defaultTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ITEM_FONT.size);
        defaultTextView.setTextColor(DesignConstants.TEXT_COLOR);

        noneCheck = findViewById(ViewIds.propagating_profile_activity_none_image_view);
        // The check icons are tinted with the main color, the same color used for the save button
        // fill.
        noneCheck.setColorFilter(DesignConstants.getMainColor());
        
        View allView = findViewById(ViewIds.propagating_profile_activity_default_view);
        allView.setOnClickListener(this::onDefaultClicked);
        allView.getLayoutParams().height = DesignConstants.ITEM_VIEW_HEIGHT;

        TextView allTextView = findViewById(ViewIds.propagating_profile_activity_default_text_view);
        allTextView.setTypeface(DesignConstants.ITEM_FONT.typeface);
        allTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ITEM_FONT.size);
        allTextView.setTextColor(DesignConstants.TEXT_COLOR);

        defaultCheck = findViewById(ViewIds.propagating_profile_activity_default_image_view);
        defaultCheck.setColorFilter(DesignConstants.getMainColor());
        

        View groupView = findViewById(ViewIds.propagating_profile_activity_all_view);
        groupView.setOnClickListener(this::onAllClicked);
        groupView.getLayoutParams().height = DesignConstants.ITEM_VIEW_HEIGHT;

        TextView groupTextView = findViewById(ViewIds.propagating_profile_activity_all_text_view);
        groupTextView.setTypeface(DesignConstants.ITEM_FONT.typeface);
        groupTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.ITEM_FONT.size);
        groupTextView.setTextColor(DesignConstants.TEXT_COLOR);

        allCheck = findViewById(ViewIds.propagating_profile_activity_all_image_view);
        allCheck.setColorFilter(DesignConstants.getMainColor());

        View createNewButtonView = findViewById(ViewIds.propagating_profile_activity_save_view);
        createNewButtonView.setOnClickListener(this::onSaveClicked);
        r = Resources.getSystem().getDisplayMetrics().density;
        radius = 11 * r;
        // The save button uses an 11 dp corner radius on all corners, smaller than the popup's 28
        // dp.
        radii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        roundedShape = new ShapeDrawable(new RoundRectShape(radii, null, null));
        roundedShape.getPaint().setColor(DesignConstants.getMainColor());
        createNewButtonView.setBackground(roundedShape);

        createNewButtonView.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;
        layoutParams = (ViewGroup.MarginLayoutParams) createNewButtonView.getLayoutParams();
        // A chained assignment gives the button equal top and bottom margins from the static
        // verticalMargin.
        layoutParams.bottomMargin = layoutParams.topMargin = verticalMargin;

        TextView createNewButtonTextView = findViewById(ViewIds.propagating_profile_activity_save_text_view);
        createNewButtonTextView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        createNewButtonTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
        createNewButtonTextView.setTextColor(Color.WHITE);
        layoutParams = (ViewGroup.MarginLayoutParams) createNewButtonTextView.getLayoutParams();
        layoutParams.leftMargin = layoutParams.rightMargin = DesignConstants.BUTTON_MARGIN;

        View cancelView = findViewById(ViewIds.propagating_profile_activity_cancel_view);
        cancelView.setOnClickListener(this::onCancelClicked);
        cancelView.getLayoutParams().height = (int) (52 * DesignConstants.HEIGHT_RATIO);
        layoutParams = (ViewGroup.MarginLayoutParams) cancelView.getLayoutParams();
        layoutParams.topMargin = (int) (24 * DesignConstants.HEIGHT_RATIO);
        layoutParams.rightMargin = (int) (12 * DesignConstants.WIDTH_RATIO);
        
        // Runs last so all three check views exist, and so the row matching the mode read in
        // onCreate is marked when the screen first appears.
        updateCheckmarks();
    }

    private void onNoneClicked(View view) {

        setMode(Profile.UpdateMode.NONE);
    }

    private void onDefaultClicked(View view) {

        setMode(Profile.UpdateMode.DEFAULT);
    }

    private void onAllClicked(View view) {

        setMode(Profile.UpdateMode.ALL);
    }

    private void onSaveClicked(View view) {

        saveAndFinish();
    }

    //
    // Override parent activity methods
    //

    @Override
    public void loadDimensions() {

        // Both values are scaled by HEIGHT_RATIO, including the horizontal padding.
        horizontalPadding = (int) (12 * DesignConstants.HEIGHT_RATIO);
        verticalMargin = (int) (40 * DesignConstants.HEIGHT_RATIO);
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        initWindow();

        // mode must be read before initViews, because initViews ends by drawing the checkmarks
        // from it.
        mode = getTwinmeApplication().getUpdateProfileMode();

        initViews();
    }

    /**
     * These static fields are shared by every instance and keep the last values loadDimensions
     * wrote.
     */
    private static int horizontalPadding;
    private static int verticalMargin;

    /**
     * Integer arithmetic gives an alpha of 255 * 20 / 100 = 51, which is black at about 20 percent
     * opacity.
     */
    private final static int shadowColor = Color.argb(255 * 20 / 100, 0, 0, 0);
}
