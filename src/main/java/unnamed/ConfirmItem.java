package unnamed;

import androidx.annotation.Nullable;

/**
 * A row of the restore confirmation list: a section title (type 4), an entry with its icon,
 * count and icon colour (type 5) or a note (type 6). An icon, count or colour of -1 is not shown.
 */
public class ConfirmItem {

    public final int type;
    @Nullable
    public final String title;
    public final int icon;
    public final int count;
    public final int color;

    public ConfirmItem(int type, @Nullable String title, int icon, int count, int color) {

        this.type = type;
        this.title = title;
        this.icon = icon;
        this.count = count;
        this.color = color;
    }
}
