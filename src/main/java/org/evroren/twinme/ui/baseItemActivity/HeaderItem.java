/*
 * Keeps its own timestamp instead of a descriptor (the parent gets null) and formats it as date,
 * year and time for the head row.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;

/**
 * The head of the details screen: the day and time of the item.
 */
public class HeaderItem extends BaseItem {

    private final long timestamp;

    public HeaderItem(long timestamp) {

        super(ConversationFileType.HEADER, null);

        this.timestamp = timestamp;
    }

    @Override
    public long getTimestamp() {

        return timestamp;
    }

    @Override
    public boolean isPeer() {

        return false;
    }

    @Override
    @NonNull
    String getSubtitle(Context context) {

        // FORMAT_SHOW_YEAR shows the year even for the current one, which DateUtils would
        // otherwise drop.
        return DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }
}
