package model;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A title with an optional second line and an icon, shown by a rich text row.
 */
public class RichText {

    @NonNull
    private final String title;
    @Nullable
    private final String subtitle;
    @DrawableRes
    private final int icon;

    public RichText(@NonNull String title, @Nullable String subtitle, @DrawableRes int icon) {

        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
    }

    @NonNull
    public String getTitle() {

        return title;
    }

    @Nullable
    public String getSubtitle() {

        return subtitle;
    }

    @DrawableRes
    public int getIcon() {

        return icon;
    }
}
