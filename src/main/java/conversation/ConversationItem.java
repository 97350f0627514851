/*
 * Groups related service notifications into one list row and keeps the most recently added one at
 * the front, so title, type, read state, timestamp and avatar are all read from it. The
 * constructor seeds the list with one notification, so a front element exists from construction
 * on, and addNotification pushes later ones ahead of it. compareTo orders items newest first.
 * isSameAs decides whether two items share subject, descriptor and event type. The avatar bitmap
 * is fetched through an ImageLoader and then cached in the item.
 */
package conversation;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import core.AvatarLoader;

import java.util.ArrayList;
import java.util.List;

import app.contacts.ImageLoader;
import app.model.Contact;
import app.model.PeerInfo;

import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorTypes.DescriptorType;
import org.evroren.evroren.ServiceContext;

public class ConversationItem implements Comparable {

    /**
     * Counter shared by all instances; each new item takes its current value, so ids run 0, 1, 2
     * in creation order.
     */
    private static int nextItemId = 0;

    /**
     * Entries are stored as ServiceContext but read back as DescriptorItem by
     * getLatestNotification, so every entry must be a DescriptorItem or that cast fails.
     */
    private final List notifications;
    private final long itemId;
    /**
     * May be null; null sends loadBitmap to the contact-image path and makes getTitle use only the
     * subject's name.
     */
    private final PeerInfo descriptor;

    /**
     * Cached avatar; once it is set, loadBitmap hands it back without loading again.
     */
    private Bitmap bitmap;
    private boolean selected;

    public ConversationItem(@NonNull ServiceContext serviceContext, PeerInfo descriptor, Bitmap bitmap) {

        selected = false;
        notifications = new ArrayList<>();
        itemId = nextItemId++;

        notifications.add(serviceContext);
        this.bitmap = bitmap;
        this.descriptor = descriptor;
    }

    /**
     * isSameAs answers false for these types, so group and invitation events never count as the
     * same as another item.
     */
    private boolean isGroupEvent(@NonNull DescriptorType descriptorType) {

        return descriptorType == DescriptorType.NEW_GROUP_INVITATION ||
                descriptorType == DescriptorType.NEW_CONTACT_INVITATION ||
                descriptorType == DescriptorType.NEW_GROUP_JOINED ||
                descriptorType == DescriptorType.DELETED_GROUP;
    }

    /**
     * Natural order puts newer items first; equal timestamps compare as 0.
     */
    @Override
    public int compareTo(@NonNull Object object) {

        // The argument must be a ConversationItem; any other type fails the cast.
        return compareByTime((ConversationItem) object);
    }

    public void addNotification(@NonNull ServiceContext notification) {
        // Inserting at index 0 makes the new notification the latest one, so it now drives title,
        // type, time and read state.
        notifications.add(0, notification);
    }

    /**
     * Returns 1 when this item is older, giving descending time order; equal timestamps give 0.
     */
    public int compareByTime(@NonNull ConversationItem item) {

        // Example: if this item's latest notification is at 100 and the other item's is at 200,
        // Long.compare(200, 100) returns 1 and this item sorts after the newer one.
        return Long.compare(item.getTimestamp(), getLatestNotification().getTimestamp());
    }

    /**
     * Runs the callback at once when a bitmap is cached; otherwise it runs when the loader
     * delivers, and each delivered bitmap is cached before the callback gets it.
     */
    public void loadBitmap(@NonNull ImageLoader imageLoader, @NonNull final AvatarLoader.AvatarCallback avatarCallback) {
        if (bitmap != null) {
            avatarCallback.accept(bitmap);
            return;
        }

        // Read before branching because items without a descriptor, and contact invitations, take
        // their image from this subject.
        Contact obj = getLatestNotification().getSubject();

        if (descriptor != null && getLatestNotification().getType() != DescriptorType.NEW_CONTACT_INVITATION) {

            // For annotation updates with a known user, the avatar shown is that user's and not
            // the peer's.
            if (getLatestNotification().getType() == DescriptorType.UPDATED_ANNOTATION && getLatestNotification().getUser() != null) {

                imageLoader.loadImage(getLatestNotification().getUser().getAvatarId(), object -> {
                    bitmap = object;
                    avatarCallback.accept(bitmap);
                });

            } else {
                imageLoader.loadPeerImage(descriptor, object -> {
                    bitmap = object;
                    avatarCallback.accept(bitmap);
                });
            }

        } else if (obj instanceof Contact) {
            // Since obj is declared as Contact, the instanceof test passes only for a non-null
            // subject; with a null subject no load starts and the callback is never called.
            imageLoader.loadContactImage(obj, object -> {
                bitmap = object;
                avatarCallback.accept(bitmap);

            });
        }
    }

    public int getNotificationCount() {
        return notifications.size();
    }

    public long getId() {
        return itemId;
    }

    public DescriptorItem getLatestNotification() {
        return (DescriptorItem) notifications.get(0);
    }

    /**
     * With a descriptor, the title joins the descriptor subject's name and a second name, and the
     * order flips for right-to-left text; for example subject S and name N give "S - N", or "N -
     * S" when isRtl is set.
     */
    public String getTitle(boolean isRtl) {
        if (descriptor != null) {
            String title = descriptor.getSubject().getName();
            String name = descriptor.getName();

            // Annotation updates with a known user show that user's name in place of the
            // descriptor's name.
            if (getLatestNotification().getType() == DescriptorType.UPDATED_ANNOTATION && getLatestNotification().getUser() != null) {
                name = getLatestNotification().getUser().getName();
            }
            if (isRtl) {
                return name + " - " + descriptor.getSubject().getName();
            } else {
                return title + " - " + name;
            }
        } else {
            return getLatestNotification().getSubject().getName();
        }
    }

    DescriptorType getType() {
        return getLatestNotification().getType();
    }

    /**
     * Returns the item's own list, so any change made through it alters this item.
     */
    public List<DescriptorItem> getNotifications() {
        return notifications;
    }

    public long getTimestamp() {
        return getLatestNotification().getTimestamp();
    }

    /**
     * The item counts as read when its latest notification is acknowledged, whatever the state of
     * older ones.
     */
    public boolean isRead() {
        return getLatestNotification().isAcknowledged();
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    @NonNull
    public String toString() {

        return "Item:" +
                "\n itemId: " + itemId +
                "\n notification: " + notifications +
                "\n";
    }

    /**
     * Subjects and descriptors are compared by reference, so equal but distinct objects count as
     * different; if either latest type is a group or invitation event, the answer is false.
     */
    public boolean isSameAs(@NonNull ConversationItem item) {
        ServiceContext notification1 = getLatestNotification();
        ServiceContext notification2 = item.getLatestNotification();

        if (notification1.getSubject() != notification2.getSubject()) {
            return false;
        } else if (descriptor != item.descriptor) {
            return false;
        } else if (isGroupEvent(notification1.getType())) {
            return false;
        } else {
            return notification1.getType() == notification2.getType();
        }
    }
}
