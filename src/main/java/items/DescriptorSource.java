package items;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.model.Contact;
import app.model.Group2;
import app.model.PeerInfo;

/**
 * A list entry for one originator (a contact, a group or a call receiver) with the avatar shown
 * for it. Entries sort by name, ignoring case, with unnamed ones last.
 */
public class DescriptorSource implements Comparable<DescriptorSource> {

    private static long nextSortKey = 0;

    private final long sortKey;
    @NonNull
    private Contact originator;
    @Nullable
    private Bitmap avatar;

    /**
     * The context is the application state or app context the caller holds; the entry needs
     * nothing from it.
     */
    public DescriptorSource(@Nullable Object context, @NonNull Contact originator, @Nullable Bitmap avatar) {

        this.sortKey = nextSortKey++;
        this.originator = originator;
        this.avatar = avatar;
    }

    /**
     * Takes the new state of the same originator; the sort key stays, so the entry keeps its id.
     */
    public void update(@Nullable Object context, @NonNull Contact originator, @Nullable Bitmap avatar) {

        this.originator = originator;
        this.avatar = avatar;
    }

    @NonNull
    public Contact getOriginator() {

        return this.originator;
    }

    @NonNull
    public Contact getContact() {

        return this.originator;
    }

    @Nullable
    public String getName() {

        return this.originator.getName();
    }

    /**
     * The group member the entry shows, or null when it shows another originator.
     */
    @Nullable
    public PeerInfo getMember() {

        return this.originator instanceof PeerInfo ? (PeerInfo) this.originator : null;
    }

    /**
     * A group stays active until it is deleted; other originators always are.
     */
    public boolean isActive() {

        return !(this.originator instanceof Group2) || !((Group2) this.originator).isDeleted();
    }

    @Nullable
    public Bitmap getAvatar() {

        return this.avatar;
    }

    public void setAvatar(@Nullable Bitmap avatar) {

        this.avatar = avatar;
    }

    public long getSortKey() {

        return this.sortKey;
    }

    @Override
    public int compareTo(@NonNull DescriptorSource other) {

        String name = getName();
        String otherName = other.getName();
        if (name == null || otherName == null) {
            return name == null ? (otherName == null ? 0 : 1) : -1;
        }

        return name.compareToIgnoreCase(otherName);
    }
}
