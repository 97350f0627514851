/*
 * Extends the single-contact view with editing. updateContact writes the new name and description
 * onto the given Group and stores it through the repository service. On success it asks the loader
 * to fetch that contact again and hands the stored object, with the avatar the base service holds,
 * to the observer on the UI thread. deleteContact passes the contact to ServiceImpl under a
 * DELETE_CONTACT operation. Errors tagged with either id go to the observer's onOperationError,
 * any other id is left to the superclass, and onDestroy clears the observer so later callbacks are
 * dropped.
 */
package services;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;

import app.contacts.ShowContactService;
import app.model.Group;
import app.util2.ActivityHost;
import core.AvatarLoader;
import core.ServiceImpl;

/**
 * Loads one contact like ShowContactService, and renames, re-describes or deletes it.
 */
public class EditContactService extends ShowContactService {

    // Operation ids.
    private static final int UPDATE_CONTACT = 256;
    /**
     * onOperationError tells both ids apart from the superclass's own, so they must not equal an
     * id the superclass uses, or its errors would reach this observer instead.
     */
    private static final int DELETE_CONTACT = 512;

    public interface Observer extends ShowContactService.ShowContactListener {

        void onContactUpdated(@NonNull Group contact, @Nullable Bitmap avatar);

        /**
         * The update or the deletion failed.
         */
        void onOperationError();
    }

    @Nullable
    private Observer observer;

    public EditContactService(@NonNull ActivityHost activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer, @NonNull UUID contactId) {
        super(activity, avatarLoader, observer, contactId);

        this.observer = observer;
    }

    /**
     * Stores the name and description I give the contact; the other screens get the contact
     * again through a refetch.
     */
    public void updateContact(@NonNull Group contact, @NonNull String name, @Nullable String description) {

        contact.setName(name);
        contact.setDescription(description);
        avatarLoader.getRepositoryService().updateObject(contact, (status, updated) -> {
            // A success that comes back without an object counts as a failure too.
            if (status != CopyResult.SUCCESS || updated == null) {
                onOperationError(UPDATE_CONTACT, status, null);
                return;
            }

            avatarLoader.fetchContact(avatarLoader.newRequestId(), updated);
            // Read before posting, so the observer gets the avatar held when the store completed
            // rather than one read later on the UI thread.
            final Bitmap avatar = this.avatar;
            runOnUi(() -> {
                final Observer observer = this.observer;
                if (observer != null) {
                    observer.onContactUpdated(updated, avatar);
                }
            });
        });
    }

    /**
     * Deletes the contact, which the peer is told: the screens showing it get onContactRemoved.
     */
    public void deleteContact(@NonNull Group contact) {

        ((ServiceImpl) avatarLoader).deleteContact(newOperation(DELETE_CONTACT), contact);
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onOperationError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        if (operationId != UPDATE_CONTACT && operationId != DELETE_CONTACT) {
            super.onOperationError(operationId, errorCode, errorParameter);
            return;
        }

        runOnUi(() -> {
            final Observer observer = this.observer;
            if (observer != null) {
                observer.onOperationError();
            }
        });
    }

    @Override
    public void onDestroy() {

        this.observer = null;

        super.onDestroy();
    }
}
