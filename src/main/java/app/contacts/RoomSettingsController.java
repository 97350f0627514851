/*
 * Loads a stored contact that is a room and lets its screens rename it, change its description,
 * avatar and settings, or delete it, by updating or deleting the stored object through the
 * repository service. The constructor starts the load. notifyRoom keeps the loaded room in the
 * room field, which refreshRoom and getRoomSettings read. Until that load finishes, refreshRoom
 * does nothing and getRoomSettings reports that there are no settings. Listener calls are checked
 * against the listener field, so they are dropped once dispose clears it.
 */
package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;

import app.model.ConversationConfig;
import app.model.Group;
import app.util2.ActivityHost;
import core.AvatarLoader;

/**
 * Presenter of a room's admin and settings screens: loads the room (a contact with isRoom), saves
 * its name, description and settings, deletes it. The room protocol is not in the code: the
 * changes are kept on the stored contact only.
 */
public class RoomSettingsController extends ImageLoader {

    /**
     * Callbacks on the UI thread; each screen overrides those it needs.
     */
    public interface RoomSettingsListener extends ImageLoader.Listener {

        default void onIdle() {
        }

        /**
         * The room's settings with its description as label.
         */
        default void onContactLoaded(@NonNull ConversationConfig settings) {
        }

        default void onContactDeleted(@NonNull UUID contactId) {
        }

        /**
         * The room is not there, or its settings were saved: the screen closes.
         */
        default void onClose() {
        }

        default void onRequestPermissions(ActivityHost.ActionItem[] options) {
        }

        default void onRoomUpdated(@NonNull Group room, @Nullable Bitmap avatar) {
        }

        default void onRoomDeleted(@NonNull Group room, @Nullable Bitmap avatar) {
        }

        /**
         * The room has no saved settings yet.
         */
        default void createSettings() {
        }

        default void onRoomSettings(@NonNull ConversationConfig settings) {
        }
    }

    @Nullable
    private RoomSettingsListener roomListener;
    @Nullable
    private Group room;

    public RoomSettingsController(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull RoomSettingsListener listener, @Nullable UUID roomId) {
        super("RoomSettingsController", activity, avatarLoader, listener);

        this.roomListener = listener;
        // Overrides onContactDeleted to forward the deleted id to the listener on the UI thread.
        this.loaderObserver = new ImageObserver() {

            @Override
            public void onContactDeleted(long requestId, @NonNull UUID contactId) {

                runOnUi(() -> {
                    if (roomListener != null) {
                        roomListener.onContactDeleted(contactId);
                    }
                });
            }
        };
        avatarLoader.addObserver(loaderObserver);

        // Without an id, the screen is closed at once and nothing is loaded.
        if (roomId == null) {
            runOnUi(listener::onClose);
            return;
        }
        avatarLoader.loadContact(roomId, (result, room) -> {
            // A missing contact, or one that is not a room, closes the screen instead of showing
            // it.
            if (room == null || !room.isRoom()) {
                runOnUi(() -> {
                    if (roomListener != null) {
                        roomListener.onClose();
                    }
                });
            } else {
                // notifyRoom keeps the room for later calls and hands it, with its avatar, to the
                // screen.
                notifyRoom(room);
            }
        });
    }

    /**
     * Reads the stored room again and gives the admin screen its settings with its description.
     */
    public void refreshRoom() {

        if (room == null) {
            return;
        }
        UUID roomId = room.getId();
        // Filters the stored groups by the room's id and uses the first match; an empty result or
        // a failed listing gives no callback at all.
        avatarLoader.getRepositoryService().listObjects(Group.SCHEMA, object -> roomId.equals(object.getId()), (result, rooms) -> {
            if (rooms == null || rooms.isEmpty()) {
                return;
            }
            Group stored = rooms.get(0);
            ConversationConfig settings = stored.getRoomSettings();
            // A room without saved settings is shown with defaults: its description as label,
            // CHAT_CHANNEL, CALL_VIDEO, NOISY and INVITE_ADMIN.
            ConversationConfig shown = settings != null ? settings : new ConversationConfig(stored.getDescription(), ConversationConfig.ChatMode.CHAT_CHANNEL,
                    ConversationConfig.CallMode.CALL_VIDEO, ConversationConfig.NotifyMode.NOISY, ConversationConfig.InviteMode.INVITE_ADMIN, null);
            runOnUi(() -> {
                if (roomListener != null) {
                    roomListener.onContactLoaded(shown);
                }
            });
        });
    }

    public void getRoomSettings() {

        // Reads the copy of the room held in memory, not the stored one; with no room loaded, or
        // no settings on it, createSettings is called.
        ConversationConfig settings = room == null ? null : room.getRoomSettings();
        runOnUi(() -> {
            if (roomListener != null) {
                if (settings == null) {
                    roomListener.createSettings();
                } else {
                    roomListener.onRoomSettings(settings);
                }
            }
        });
    }

    /**
     * Stores the new name, description and avatar (when one was picked) on the room.
     */
    public void updateRoom(@NonNull Group room, @NonNull String name, @Nullable Bitmap avatar, @Nullable File avatarFile, @Nullable String description) {

        // The name and description are set on the passed object before storing, so they stay
        // changed on it even if storing fails.
        room.setName(name);
        room.setDescription(description);
        // Without a new bitmap, the avatar is left as it is and avatarFile is not used.
        if (avatar == null) {
            store(room, () -> notifyRoom(room));
            return;
        }
        avatarLoader.getImageService().uploadImage(avatarFile, avatar, (result, imageId) -> {
            // If the upload gives no image id, the room is still stored with its new name and
            // description and keeps its old avatar.
            if (imageId != null) {
                room.setAvatarId(imageId);
            }
            store(room, () -> notifyRoom(room));
        });
    }

    public void updateRoomSettings(@NonNull Group room, @NonNull ConversationConfig settings) {

        room.setRoomSettings(settings);
        // Saved settings close the screen rather than reload the room; a failed save shows the
        // error instead.
        store(room, () -> runOnUi(() -> {
            if (roomListener != null) {
                roomListener.onClose();
            }
        }));
    }

    public void deleteRoom(@NonNull Group room) {

        avatarLoader.getRepositoryService().deleteObject(room, (result, id) -> runOnUi(() -> {
            if (roomListener != null) {
                // ITEM_NOT_FOUND counts as deleted as well, since the room is gone either way; the
                // avatar passed here is always null.
                if (result == CopyResult.SUCCESS || result == CopyResult.ITEM_NOT_FOUND) {
                    roomListener.onRoomDeleted(room, null);
                } else {
                    roomListener.showErrorMessage(result);
                }
            }
        }));
    }

    @Override
    public void dispose() {

        roomListener = null;
        super.dispose();
    }

    private void store(@NonNull Group room, @NonNull Runnable onStored) {

        avatarLoader.getRepositoryService().updateObject(room, (result, stored) -> {
            // Only SUCCESS runs the follow-up; any other result is shown through showErrorMessage
            // on the UI thread, and the follow-up is skipped.
            if (result == CopyResult.SUCCESS) {
                onStored.run();
            } else {
                runOnUi(() -> {
                    if (roomListener != null) {
                        roomListener.showErrorMessage(result);
                    }
                });
            }
        });
    }

    private void notifyRoom(@NonNull Group room) {

        // Kept so that refreshRoom and getRoomSettings work on the latest room loaded or saved.
        this.room = room;
        loadContactImage(room, avatar -> {
            if (roomListener != null) {
                roomListener.onRoomUpdated(room, avatar);
            }
        });
    }
}
