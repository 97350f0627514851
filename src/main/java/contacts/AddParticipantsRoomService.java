/*
 * Drives a room's participant picker. The constructor loads the room and hands it to the observer.
 * findContactsByName stores a lowercased filter and reruns getContacts, which filters the loaded
 * contacts and posts the matches. addParticipants merges the picked ids into the room and stores
 * it. Results reach the observer on the UI thread, and dispose clears the observer so that late
 * callbacks are dropped.
 */
package contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ErrorStatus;

import app.contacts.ImageLoader;
import app.model.Group;
import core.AvatarLoader;

/**
 * Presenter of the room's contact picker: the room, the contacts (not rooms) whose name holds the
 * search text, and the adding of the picked ones. The room protocol is not in the code: the
 * participants are kept on the stored room contact only.
 */
public class AddParticipantsRoomService extends ImageLoader {

    /**
     * Callbacks on the UI thread.
     */
    public interface Observer extends ImageLoader.Listener {

        default void onImageReady(@NonNull Bitmap image) {
        }

        default void onContactsListUpdated(@NonNull List<Group> contacts) {
        }

        default void onContactImageReceived(@NonNull Group contact, @NonNull Bitmap icon) {
        }

        default void onError(ErrorStatus errorCode) {
        }

        /**
         * The participants are stored.
         */
        default void closeActivity() {
        }
    }

    @Nullable
    private Observer observer;
    /**
     * Trimmed, lowercased search text; an empty filter matches every named contact, because
     * contains("") is true.
     */
    @NonNull
    private String filter = "";

    public AddParticipantsRoomService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer, @Nullable UUID roomId) {
        super("AddParticipantsRoomService", activity, avatarLoader, observer);

        this.observer = observer;
        if (roomId != null) {
            // Nothing reaches the observer when the room id is null or the room is not found.
            avatarLoader.loadContact(roomId, (result, room) -> {
                if (room != null) {
                    notifyContact(this.observer, room, null);
                }
            });
        }
    }

    public void getContacts() {

        // Captured before the asynchronous load, so a search typed meanwhile starts its own query
        // instead of changing this one.
        String name = filter;
        avatarLoader.getContacts((result, contacts) -> {
            List<Group> found = new ArrayList<>();
            if (contacts != null) {
                for (Group contact : contacts) {
                    // Rooms and unnamed contacts are left out. Names are lowercased with
                    // Locale.ROOT, as the filter is, so the filter "an" matches "Anna" whatever
                    // the device locale.
                    if (!contact.isRoom() && contact.getName() != null && contact.getName().toLowerCase(Locale.ROOT).contains(name)) {
                        found.add(contact);
                    }
                }
            }
            // A null contacts list posts an empty list; the observer field is read when this runs,
            // so after dispose the list is dropped.
            runOnUi(() -> {
                if (observer != null) {
                    observer.onContactsListUpdated(found);
                }
            });
        });
    }

    public void findContactsByName(@NonNull String name) {

        filter = name.trim().toLowerCase(Locale.ROOT);
        getContacts();
    }

    /**
     * Adds the contacts to the room's participants; nothing happens before the room is loaded.
     */
    public void addParticipants(@NonNull List<Group> contacts, @Nullable Group room) {

        if (room == null) {
            return;
        }
        List<UUID> participants = room.getParticipants();
        for (Group contact : contacts) {
            // Ids already present are skipped, so a contact who is already a participant is not
            // added twice.
            if (!participants.contains(contact.getId())) {
                participants.add(contact.getId());
            }
        }
        room.setParticipants(participants);
        // On SUCCESS the screen is closed; any other result is shown as an error message.
        avatarLoader.getRepositoryService().updateObject(room, (result, stored) -> runOnUi(() -> {
            if (observer == null) {
                return;
            }
            if (result == CopyResult.SUCCESS) {
                observer.closeActivity();
            } else {
                observer.showErrorMessage(result);
            }
        }));
    }

    @Override
    public void dispose() {

        // Cleared before the base class is disposed, so replies that arrive later find no observer
        // and do nothing.
        observer = null;
        super.dispose();
    }
}
