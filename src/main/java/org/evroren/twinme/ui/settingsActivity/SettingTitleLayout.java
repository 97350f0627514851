/*
 * Picks a title string and a background drawable resource for one of three settings title
 * variants, and measures how tall that title is when wrapped to a given width. The constructor
 * fixes the variant and resolves both values at once, so getTitle, getStyleResId and measureHeight
 * only read what loadResources stored. The light or dark drawable is chosen from the theme at
 * construction time, so a later theme change shows only in a newly built instance.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import org.evroren.twinme.ui.AppPreferences;

import app.resources.DrawableIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;
import app.style.ThemeMode;

public class SettingTitleLayout {

    public enum TitleType {
        ONE, TWO, THREE
    }

    private final TitleType type;

    private String title;
    private int styleResId;

    public SettingTitleLayout(Context context, TitleType type) {

        this.type = type;

        loadResources(context);
    }

    //
    // Private methods
    //

    private void loadResources(Context context) {

        // Dark drawables are chosen when the stored preference is DARK, or when it is SYSTEM and
        // the configuration's night bits report night mode; any other preference value, or SYSTEM
        // in day mode, gives the light ones.
        int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        int nightModeMode = AppPreferences.themeMode.get();
        boolean isNightModeActivated = (currentNightMode == Configuration.UI_MODE_NIGHT_YES && nightModeMode == ThemeMode.SYSTEM.ordinal()) ||  nightModeMode == ThemeMode.DARK.ordinal();

        switch (type) {

            case ONE:
                title = context.getString(ResourceIds2.setting_title_layout_one_title);
                styleResId = isNightModeActivated ? DrawableIds.setting_title_layout_one_dark : DrawableIds.setting_title_layout_one_light;
                break;

            case TWO:
                title = context.getString(ResourceIds2.setting_title_layout_two_title);
                styleResId = isNightModeActivated ? DrawableIds.setting_title_layout_two_dark : DrawableIds.setting_title_layout_two_light;
                break;

            case THREE:
                title = context.getString(ResourceIds2.setting_title_layout_three_title);
                // THREE uses a single drawable whatever the theme.
                styleResId = DrawableIds.setting_title_layout_three;
        }
    }

    //
    // Instance methods
    //

    public int getStyleResId() {

        return styleResId;
    }

    public String getTitle() {

        return title;
    }

    public float measureHeight(int width) {

        // Returns 0 instead of laying out when no title was resolved.
        if (title == null) {

            return 0.0f;
        }

        TextPaint titleTextPaint = new TextPaint();
        titleTextPaint.setAntiAlias(true);

        titleTextPaint.setTextSize(DesignConstants.textStyle.size);
        titleTextPaint.setTypeface(DesignConstants.textStyle.typeface);

        // Measures the text wrapped to width pixels with normal alignment, no extra line spacing
        // and no font padding, so the result is the bare height of the wrapped lines.
        StaticLayout titleLayout = new StaticLayout(title, titleTextPaint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);

        return titleLayout.getHeight();
    }

    public boolean hasSubtitle() {

        // ONE and THREE report a subtitle; only TWO does not.
        return type != TitleType.TWO;
    }
}
