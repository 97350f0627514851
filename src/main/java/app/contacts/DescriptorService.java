/*
 * Keeps the notifications list for a screen. It reads contacts, then groups, then call receivers,
 * then notifications, each step started from the previous one's callback. The steps share one
 * subject map, and each notification whose subject is found gets that subject and is kept. Results
 * reach the observer through runOnUi, and dispose clears the observer so that later callbacks are
 * dropped. Marking read and deleting go through the repository and tell the observer only when the
 * repository hands back an item or id.
 */
package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.RepositoryService;

import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group2;
import app.model.PeerInfo;
import app.model.Profile;
import core.AvatarLoader;
import model.CallReceiver;

/**
 * The notifications list: loads the stored notifications with the contact, group or call
 * receiver each one is about, newest first, and marks them read or deletes them.
 */
public class DescriptorService extends ImageLoader {

    /**
     * What the notifications list shows.
     */
    public interface DescriptorServiceObserver extends Listener {

        /**
         * The space shown changed: the list goes back to its top.
         */
        void scrollToTop(@NonNull ContactInfo contactInfo);

        void onDeleteCompleted();

        void onDescriptorAdded(@NonNull DescriptorItem descriptorItem, @NonNull PeerInfo peerInfo);

        void onDescriptorUpdated(@NonNull DescriptorItem descriptorItem);

        /**
         * All the notifications, newest first, with the group members that peerInfos keys by
         * their twincode.
         */
        void onDescriptorsLoaded(@NonNull List<DescriptorItem> descriptorItems, @NonNull Map<UUID, PeerInfo> peerInfos);

        void onDescriptorDeleted(@NonNull UUID descriptorId);

        void resetSelection();

        void onBusyChanged(boolean busy);
    }

    /**
     * Null once dispose ran; each callback that reaches the observer checks this first.
     */
    @Nullable
    private DescriptorServiceObserver observer;

    public DescriptorService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull DescriptorServiceObserver observer) {
        super("DescriptorService", activity, avatarLoader, observer);

        this.observer = observer;

        loadDescriptors();
    }

    /**
     * Loads the list again, after the screen was away.
     */
    public void resume() {

        loadDescriptors();
    }

    public void markDescriptorRead(@NonNull DescriptorItem descriptorItem) {

        // The flag is set on the caller's item before the update is sent.
        descriptorItem.setAcknowledged(true);
        avatarLoader.getRepositoryService().updateObject(descriptorItem, (result, item) -> {
            // A null item leaves the observer untold.
            if (item != null) {
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onDescriptorUpdated(item);
                    }
                });
            }
        });
    }

    public void deleteDescriptor(@NonNull DescriptorItem descriptorItem) {

        avatarLoader.getRepositoryService().deleteObject(descriptorItem, (result, descriptorId) -> runOnUi(() -> {
            // A null id means nothing was deleted, so the observer is not told.
            if (observer != null && descriptorId != null) {
                observer.onDescriptorDeleted(descriptorId);
            }
        }));
    }

    /**
     * The avatar of the current profile, or null, given on the UI thread: the image of the
     * confirmation dialog.
     */
    public void takeScreenshot(@NonNull AvatarLoader context, @NonNull AvatarLoader.AvatarCallback callback) {

        context.getProfiles((result, profiles) -> {
            // The first profile of the list stands for the current one; when the list is null or
            // empty, the avatar is null.
            Profile profile = profiles == null || profiles.isEmpty() ? null : profiles.get(0);
            Bitmap avatar = profile == null || profile.getAvatarId() == null ? null
                    : context.getImageService().getImage(profile.getAvatarId(), ImageService.Kind.THUMBNAIL);
            runOnUi(() -> callback.accept(avatar));
        });
    }

    @Override
    public void dispose() {

        // Cleared before the parent's dispose, so callbacks still running find no observer.
        observer = null;

        super.dispose();
    }

    //
    // Private methods
    //

    /**
     * Reads the contacts, groups and call receivers, then the notifications: those whose subject
     * is gone are left out.
     */
    private void loadDescriptors() {

        RepositoryService repository = avatarLoader.getRepositoryService();
        // Filled by each step of the chain before the notifications are read; an id that appears
        // twice keeps the later kind, so a call receiver replaces a contact.
        Map<UUID, Contact> subjects = new HashMap<>();
        avatarLoader.getContacts((result, contacts) -> {
            // The result codes of the three lookups are not checked: a null list adds nothing, and
            // the chain goes on.
            addSubjects(subjects, contacts);
            repository.listObjects(Group2.SCHEMA, null, (result2, groups) -> {
                addSubjects(subjects, groups);
                repository.listObjects(CallReceiver.SCHEMA, null, (result3, callReceivers) -> {
                    addSubjects(subjects, callReceivers);
                    repository.listObjects(DescriptorItem.SCHEMA, null, (result4, items) -> onDescriptorsListed(subjects, result4, items));
                });
            });
        });
    }

    private static void addSubjects(@NonNull Map<UUID, Contact> subjects, @Nullable List<? extends Contact> contacts) {

        if (contacts != null) {
            for (Contact contact : contacts) {
                subjects.put(contact.getId(), contact);
            }
        }
    }

    private void onDescriptorsListed(@NonNull Map<UUID, Contact> subjects, @NonNull CopyResult result, @Nullable List<DescriptorItem> items) {

        if (items == null) {
            // With no list, the error goes through onOperationError and the observer gets no list.
            onOperationError(0, result, null);
            return;
        }

        List<DescriptorItem> descriptorItems = new ArrayList<>();
        for (DescriptorItem item : items) {
            // A notification with no subject id, or whose subject was not found, is left out.
            Contact subject = item.getSubjectId() == null ? null : subjects.get(item.getSubjectId());
            if (subject != null) {
                item.setSubject(subject);
                descriptorItems.add(item);
            }
        }
        // Sorted in descending order, so timestamps 5 and 9 come out 9 then 5; Long.compare avoids
        // the overflow that subtracting two longs could give.
        descriptorItems.sort((item1, item2) -> Long.compare(item2.getTimestamp(), item1.getTimestamp()));
        runOnUi(() -> {
            if (observer != null) {
                // The peer map handed here is a new, empty map.
                observer.onDescriptorsLoaded(descriptorItems, new HashMap<>());
            }
        });
    }
}
