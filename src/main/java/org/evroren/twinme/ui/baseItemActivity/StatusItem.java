package org.evroren.twinme.ui.baseItemActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.device.android.twinme.R;

/**
 * A row of the details screen about the delivery of the item: when it was sent, received, seen,
 * deleted or changed, or how long it lives once seen. The row of a seen item shows the reader's
 * avatar, which the screen gives (loadContactAvatar).
 */
public class StatusItem extends BaseItem {

    public enum StatusType {
        SENT,
        RECEIVED,
        SEEN,
        DELETED,
        UPDATED,
        EPHEMERAL
    }

    @NonNull
    private final StatusType statusType;
    @NonNull
    private final BaseItem item;

    /**
     * The avatar is the screen's (loadContactAvatar), as for the other rows that show one.
     */
    public StatusItem(@NonNull StatusType statusType, @NonNull BaseItem item, @Nullable Bitmap avatar) {

        super(ConversationFileType.STATUS, item);

        this.statusType = statusType;
        this.item = item;
    }

    /**
     * The time of the status, 0 while it is not known; for EPHEMERAL, how long the item lives.
     */
    @Override
    public long getTimestamp() {

        switch (statusType) {
            case SENT:
                return item.getCreatedTimestamp();
            case RECEIVED:
                return item.getReceivedTimestamp();
            case SEEN:
                return item.getReadTimestamp();
            case DELETED:
                return item.getDeleteTime();
            case EPHEMERAL:
                return item.getExpireTimeout();
            default:
                return 0;
        }
    }

    @Override
    public boolean isPeer() {

        return item.isPeer();
    }

    /**
     * The icon of the row: received, deleted, or the reader's avatar once the item is seen.
     */
    @Override
    @NonNull
    public ReadState getReadState() {

        switch (statusType) {
            case RECEIVED:
                return getTimestamp() > 0 ? ReadState.RECEIVED : ReadState.DEFAULT;
            case SEEN:
                return getTimestamp() > 0 ? ReadState.READ : ReadState.DEFAULT;
            case DELETED:
                return ReadState.DELETED;
            default:
                return ReadState.DEFAULT;
        }
    }

    @Override
    @NonNull
    String getSubtitle(Context context) {

        final int[] titles = { R.string.status_item_sent, R.string.status_item_received, R.string.status_item_seen, R.string.status_item_deleted,
                R.string.status_item_updated, R.string.status_item_ephemeral };
        final long timestamp = getTimestamp();
        final String value;
        if (timestamp <= 0) {
            value = context.getString(R.string.status_item_unknown);
        } else if (statusType == StatusType.EPHEMERAL) {
            value = DateUtils.formatElapsedTime(timestamp / 1000);
        } else {
            value = DateUtils.formatDateTime(context, timestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        }
        return context.getString(titles[statusType.ordinal()], value);
    }
}
