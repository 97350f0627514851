/*
 * Builds the theme selection cell: a switch for following the system theme, and two tappable
 * previews (light and dark) that each carry a check mark. The constructor fixes the height, builds
 * the rounded frames and fills, and wires the listeners. setMode receives the current mode as a
 * ThemeMode ordinal. It sets the switch without triggering its listener, dims the previews while
 * the system theme is followed, picks which check mark to show, and writes the current time into
 * both previews. Taps and switch changes only report a ThemeMode to the ThemeModeListener; the
 * cell changes its own state only when setMode is called again.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.style.ThemeMode;

import org.evroren.twinme.utils.SwitchView;

public class ThemeModeViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final ThemeModeViewHolder.ThemeModeListener listener;

    /**
     * Holds the ThemeMode ordinal passed to setMode; it stays 0 until the first call, and the
     * option click handlers read it.
     */
    private int mode;

    @NonNull
    private final SwitchView switchView;

    /**
     * Kept as a field so setMode can detach it and reattach it around programmatic changes.
     */
    @NonNull
    private final CompoundButton.OnCheckedChangeListener switchListener;

    @NonNull
    private final ImageView lightCheck;

    @NonNull
    private final ImageView darkCheck;

    @NonNull
    private final View lightOption;

    @NonNull
    private final TextView lightLabel;

    @NonNull
    private final TextView dateText;

    @NonNull
    private final TextView timeText;

    @NonNull
    private final View lightBackground;

    @NonNull
    private final View darkOption;

    @NonNull
    private final TextView darkLabel;
    @NonNull
    private final View darkBackground;

    // Picto color of the light preview.
    private static final int LIGHT_COLOR = Color.rgb(243, 243, 243);
    // Picto color of the dark preview.
    private static final int DARK_COLOR = Color.rgb(38, 38, 41);
    /**
     * Stroke color of both preview frames.
     */
    private static final int BORDER_COLOR = 0xff728ca1;

    public interface ThemeModeListener {

        void onThemeModeSelected(@NonNull ThemeMode mode);
    }

    public ThemeModeViewHolder(@NonNull View itemView, @NonNull ThemeModeViewHolder.ThemeModeListener listener) {

        super(itemView);

        this.listener = listener;

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        // The height is fixed at 660 scaled by HEIGHT_RATIO, truncated to an int.
        layoutParams.height = (int) (660f * DesignConstants.HEIGHT_RATIO);
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        switchView = itemView.findViewById(R.id.theme_mode_view_mode_switch);
        DesignConstants.updateTextFont(switchView, DesignConstants.TITLE_FONT);
        switchView.setTextColor(DesignConstants.TEXT_COLOR);
        // Switching on selects SYSTEM. Switching off picks the explicit theme that matches the
        // current configuration, so the screen keeps its look: for example, in night mode DARK is
        // chosen, otherwise LIGHT.
        switchListener = (buttonView, isChecked) -> {
            if (isChecked) {
                listener.onThemeModeSelected(ThemeMode.SYSTEM);
            } else {
                // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the other UI
                // mode flags.
                int nightMode = itemView.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                    listener.onThemeModeSelected(ThemeMode.DARK);
                } else {
                    listener.onThemeModeSelected(ThemeMode.LIGHT);
                }
            }
        };
        switchView.setOnCheckedChangeListener(switchListener);

        lightOption = itemView.findViewById(R.id.theme_mode_view_light_option);
        lightOption.setOnClickListener(v -> {
            // Taps on a preview are ignored while the system theme is followed; the half alpha set
            // in setMode signals this.
            if (mode != ThemeMode.SYSTEM.ordinal()) {
                listener.onThemeModeSelected(ThemeMode.LIGHT);
            }
        });

        View lightModeFrame = itemView.findViewById(R.id.theme_mode_view_light_image);
        // 10 dp converted to pixels with the system display density; for example, density 2.0
        // gives a 20 px radius.
        final float radius = 10 * Resources.getSystem().getDisplayMetrics().density;
        GradientDrawable gdLight = new GradientDrawable();
        gdLight.setColor(Color.WHITE); // rectangle fill
        gdLight.setCornerRadius(radius);
        // The stroke width is in pixels, so the border stays 2 px at every density.
        gdLight.setStroke(2, BORDER_COLOR);
        lightModeFrame.setBackground(gdLight);

        timeText = itemView.findViewById(R.id.theme_mode_view_time_text);
        DesignConstants.updateTextFont(timeText, DesignConstants.CLOCK_FONT);
        timeText.setTextColor(Color.BLACK);

        View picto = itemView.findViewById(R.id.theme_mode_view_picto);
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, all
        // set here to 3 dp.
        final float r = 3 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerR = new float[]{
                r, r, r, r, r, r, r, r,
        };
        ShapeDrawable lightDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        lightDrawable.getPaint().setColor(LIGHT_COLOR);
        picto.setBackground(lightDrawable);

        lightBackground = itemView.findViewById(R.id.theme_mode_view_image_light);
        ShapeDrawable lightLayoutDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        // Filled with the main color as it is at construction; applyColors later replaces this
        // drawable.
        lightLayoutDrawable.getPaint().setColor(DesignConstants.getMainColor());
        lightBackground.setBackground(lightLayoutDrawable);

        lightLabel = itemView.findViewById(R.id.theme_mode_view_light_label);
        DesignConstants.updateTextFont(lightLabel, DesignConstants.LABEL_FONT);
        lightLabel.setTextColor(DesignConstants.TEXT_COLOR);

        lightCheck = itemView.findViewById(R.id.theme_mode_view_light_check);
        lightCheck.setColorFilter(DesignConstants.getMainColor());

        darkOption = itemView.findViewById(R.id.theme_mode_view_dark_option);
        darkOption.setOnClickListener(v -> {
            if (mode != ThemeMode.SYSTEM.ordinal()) {
                listener.onThemeModeSelected(ThemeMode.DARK);
            }
        });

        View darkModeFrame = itemView.findViewById(R.id.theme_mode_view_dark_image);
        final float radius1 = 10 * Resources.getSystem().getDisplayMetrics().density;
        GradientDrawable gdDark = new GradientDrawable();
        gdDark.setColor(Color.BLACK); // rectangle fill
        gdDark.setCornerRadius(radius1);
        gdDark.setStroke(2, BORDER_COLOR);
        darkModeFrame.setBackground(gdDark);

        dateText = itemView.findViewById(R.id.theme_mode_view_date_text);
        DesignConstants.updateTextFont(dateText, DesignConstants.CLOCK_FONT);
        dateText.setTextColor(Color.WHITE);

        View picto1 = itemView.findViewById(R.id.theme_mode_view_picto1);
        // The same 3 dp corner radii as the light preview, rebuilt here for the dark one.
        final float r1 = 3 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerR1 = new float[]{
                r1, r1, r1, r1, r1, r1, r1, r1,
        };
        final ShapeDrawable darkDrawable = new ShapeDrawable(new RoundRectShape(outerR1, null, null));
        darkDrawable.getPaint().setColor(DARK_COLOR);
        picto1.setBackground(darkDrawable);

        darkBackground = itemView.findViewById(R.id.theme_mode_view_image_dark);
        final ShapeDrawable darkLayoutDrawable = new ShapeDrawable(new RoundRectShape(outerR1, null, null));
        darkLayoutDrawable.getPaint().setColor(DesignConstants.getMainColor());
        darkBackground.setBackground(darkLayoutDrawable);

        darkLabel = itemView.findViewById(R.id.theme_mode_view_dark_label);
        DesignConstants.updateTextFont(darkLabel, DesignConstants.LABEL_FONT);
        darkLabel.setTextColor(DesignConstants.TEXT_COLOR);

        darkCheck = itemView.findViewById(R.id.theme_mode_view_dark_check);
        darkCheck.setColorFilter(DesignConstants.getMainColor());
    }

    //
    // Private methods
    //

    private void applyColors() {

        // Re-applies every themed color. New shape drawables are built each time, so the
        // backgrounds follow the current getMainColor value.
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        lightLabel.setTextColor(DesignConstants.TEXT_COLOR);
        darkLabel.setTextColor(DesignConstants.TEXT_COLOR);
        switchView.setTextColor(DesignConstants.TEXT_COLOR);
        lightCheck.setColorFilter(DesignConstants.getMainColor());
        darkCheck.setColorFilter(DesignConstants.getMainColor());
        // Uses the same 3 dp corner radii as the constructor, so the rebuilt fills match the
        // original shape.
        final float r = 3 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerR = new float[]{
                r, r, r, r, r, r, r, r,
        };
        ShapeDrawable lightLayoutDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        lightLayoutDrawable.getPaint().setColor(DesignConstants.getMainColor());
        lightBackground.setBackground(lightLayoutDrawable);

        ShapeDrawable darkLayoutDrawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        darkLayoutDrawable.getPaint().setColor(DesignConstants.getMainColor());
        darkBackground.setBackground(darkLayoutDrawable);
    }

    private void applyTextStyle() {

        DesignConstants.updateTextFont(lightLabel, DesignConstants.LABEL_FONT);
        DesignConstants.updateTextFont(darkLabel, DesignConstants.LABEL_FONT);
        DesignConstants.updateTextFont(switchView, DesignConstants.TITLE_FONT);
    }

    //
    // Public methods
    //

    public void setMode(int mode) {

        this.mode = mode;
        // Detached so the setChecked calls below do not call back into the listener and report a
        // selection the user never made.
        switchView.setOnCheckedChangeListener(null);
        // Following the system: the switch is on, both previews are half transparent, and the
        // check follows the current night configuration.
        if (mode == ThemeMode.SYSTEM.ordinal()) {
            switchView.setChecked(true);
            lightOption.setAlpha(0.5f);
            darkOption.setAlpha(0.5f);
            int nightMode = lightOption.getContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (nightMode == Configuration.UI_MODE_NIGHT_YES) {
                lightCheck.setVisibility(View.GONE);
                darkCheck.setVisibility(View.VISIBLE);
            } else {
                lightCheck.setVisibility(View.VISIBLE);
                darkCheck.setVisibility(View.GONE);
            }
        } else {
            switchView.setChecked(false);
            lightOption.setAlpha(1.0f);
            darkOption.setAlpha(1.0f);
            // Otherwise the LIGHT ordinal checks the light preview, and any other value checks the
            // dark one.
            if (mode == ThemeMode.LIGHT.ordinal()) {
                lightCheck.setVisibility(View.VISIBLE);
                darkCheck.setVisibility(View.GONE);
            } else {
                lightCheck.setVisibility(View.GONE);
                darkCheck.setVisibility(View.VISIBLE);
            }
        }
        // Reattached only after the switch reflects the mode, so only later user toggles reach the
        // listener.
        switchView.setOnCheckedChangeListener(switchListener);

        Date currentTime = new Date();
        // "hh" gives a 12-hour clock with no AM/PM marker, and "HH" is used when the device
        // prefers 24-hour time; for example, 14:05 shows as "02:05" or "14:05".
        String format = "hh:mm";
        if (DateFormat.is24HourFormat(timeText.getContext())) {
            format = "HH:mm";
        }
        final SimpleDateFormat timeFormat = new SimpleDateFormat(format, Locale.getDefault());
        timeText.setText(timeFormat.format(currentTime));
        // Both previews show the same time, taken once when setMode runs and not updated
        // afterwards.
        dateText.setText(timeFormat.format(currentTime));
        // Fonts and colors are re-applied after binding, so the cell reflects the current
        // DesignConstants values.
        applyTextStyle();
        applyColors();
    }
}
