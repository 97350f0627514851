package utils;

import androidx.annotation.NonNull;

/**
 * An entry of an option menu: its title and the drawable resource of its icon.
 */
public class MenuItem2 {

    @NonNull
    public final String title;
    public final int icon;

    public MenuItem2(@NonNull String title, int icon) {

        this.title = title;
        this.icon = icon;
    }
}
