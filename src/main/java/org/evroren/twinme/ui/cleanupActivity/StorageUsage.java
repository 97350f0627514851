package org.evroren.twinme.ui.cleanupActivity;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.device.android.twinme.R;

/**
 * One figure of the storage: the space used and free on the device, the application's files, the
 * conversation's media, or the device's total.
 */
public class StorageUsage {

    public enum Kind {
        USED,
        FREE,
        APP,
        CONVERSATION,
        TOTAL
    }

    @NonNull
    private final Kind kind;
    private long size;
    @Nullable
    private String name;

    public StorageUsage(@NonNull Kind kind, long size) {

        this.kind = kind;
        this.size = size;
    }

    @NonNull
    public Kind getKind() {

        return kind;
    }

    public long getSize() {

        return size;
    }

    public void setSize(long size) {

        this.size = size;
    }

    /**
     * The name of the contact, group or space of the CONVERSATION figure.
     */
    public void setName(@Nullable String name) {

        this.name = name;
    }

    @NonNull
    public String getTitle(@NonNull Context context) {

        switch (kind) {
            case USED:
                return context.getString(R.string.storage_usage_used);
            case FREE:
                return context.getString(R.string.storage_usage_free);
            case APP:
                return context.getString(R.string.storage_usage_app);
            case CONVERSATION:
                return name != null ? name : context.getString(R.string.type_clean_up_activity_storage_usage_conversation_header_view);
            default:
                return context.getString(R.string.storage_usage_total);
        }
    }
}
