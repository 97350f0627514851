package org.evroren.twinme.ui.exportActivity;

import android.content.Context;
import android.text.format.Formatter;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

/**
 * A choice of content to export or clean up, with the number and total size of the items it
 * covers and whether it is selected.
 */
public class ExportItem {

    public enum Category {
        MEDIA_AND_FILE,
        ALL
    }

    @NonNull
    private final Category category;
    private final int icon;
    private boolean selected;
    private long count;
    private long size;

    public ExportItem(@NonNull Category category, int icon, boolean selected) {

        this.category = category;
        this.icon = icon;
        this.selected = selected;
    }

    @NonNull
    public Category getCategory() {

        return category;
    }

    public int getIcon() {

        return icon;
    }

    public boolean isSelected() {

        return selected;
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }

    public long getCount() {

        return count;
    }

    public void setCount(long count) {

        this.count = count;
    }

    public long getSize() {

        return size;
    }

    public void setSize(long size) {

        this.size = size;
    }

    @NonNull
    public String getTitle(@NonNull Context context) {

        if (category == Category.MEDIA_AND_FILE) {
            return context.getString(R.string.export_activity_media_and_files);
        }
        return context.getString(R.string.export_activity_all);
    }

    /**
     * The number of items, followed by their size when it is known (a size of 0 is not shown).
     * For example "6 items, 1.2 MB".
     */
    @NonNull
    public String getInformation(@NonNull Context context) {

        if (size > 0) {
            return context.getString(R.string.export_activity_item_count_size, count, Formatter.formatShortFileSize(context, size));
        }
        return context.getString(R.string.export_activity_item_count, count);
    }
}
