package members;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Contact;
import items.DescriptorSource;

/**
 * A contact in a contact picker: the entry with whether it is selected, and whether it is pending
 * (already invited), which locks it.
 */
public class ShareContactItemImpl extends DescriptorSource {

    private boolean selected = false;
    private boolean pending = false;

    public ShareContactItemImpl(@Nullable Object context, @NonNull Contact contact, @Nullable Bitmap avatar) {

        super(context, contact, avatar);
    }

    public boolean isSelected() {

        return selected;
    }

    public void setSelected(boolean selected) {

        this.selected = selected;
    }

    public boolean isPending() {

        return pending;
    }

    public void setPending(boolean pending) {

        this.pending = pending;
    }

    /**
     * A pending contact cannot be selected or unselected.
     */
    public boolean isLocked() {

        return pending;
    }
}
