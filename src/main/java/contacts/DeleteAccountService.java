/*
 * Counts outstanding deletions in pending. deleteAccount starts it at 1 and adds the contact
 * count, and each later request adds one through started(). Each reply subtracts one in onDeleted,
 * whether it comes from a loader callback, a result callback or onError. Contacts go first, and
 * the last contact reply starts deleteObjects, unless a contact deletion failed. Success is
 * reported only once listed is true and pending reaches 0; only the first failure is reported.
 */
package contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;

import java.util.List;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;

import app.contacts.ImageLoader;
import app.executor.DeleteGroupExecutor;
import app.executor.DeleteProfileExecutor;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.Profile;
import core.AvatarLoader;
import core.ServiceImpl;
import model.CallReceiver;
import models.Invitation;
import org.evroren.evroren.DescriptorItem;

/**
 * Deletes the account through the app's context: first every contact the way deleting a contact
 * does (the peer is told), then every call receiver, group (DeleteGroupExecutor), invitation, space,
 * profile (DeleteProfileExecutor) and notification, here and on the server. The observer hears
 * onDeleteAccount once all of them are gone.
 */
public class DeleteAccountService extends ImageLoader {
    private static final String LOG_TAG = "DeleteAccountService";

    // Operation ids.
    private static final int DELETE_GROUP = 1;
    /**
     * Only DELETE_CONTACT is handled apart in onError, so a failed contact still lowers the
     * contact count.
     */
    private static final int DELETE_PROFILE = 2;
    private static final int DELETE_CONTACT = 3;
    private static final int DELETE_INVITATION = 4;

    public interface Observer extends ImageLoader.Listener {

        void onDeleteAccount();

        void onError();

        default void showContactInfo(@NonNull ContactInfo contactInfo, @Nullable Bitmap contactAvatar) {
        }
    }

    @Nullable
    private Observer observer;
    /**
     * The deletions asked for and not answered yet, the contacts among them, and whether every
     * kind of object was listed.
     */
    private int pending;
    /**
     * Contacts still waiting for an answer; counted down in contactDeleted.
     */
    private int contacts;
    /**
     * Set only after the last listing, so a pending count that drops to 0 earlier cannot end the
     * deletion.
     */
    private boolean listed;
    /**
     * Set by the first failure; after it, later failures are not reported and success is never
     * reported.
     */
    private boolean failed;

    public DeleteAccountService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer) {
        super(LOG_TAG, activity, avatarLoader, observer);

        this.observer = observer;
        // Each callback counts a reply only when finishRequest returns non-null for its request
        // id, so replies to requests made elsewhere are ignored.
        this.loaderObserver = new ImageObserver() {

            @Override
            public void onContactDeleted(long requestId, @NonNull UUID contactId) {

                if (finishRequest(requestId) != null) {
                    contactDeleted(CopyResult.SUCCESS);
                }
            }

            @Override
            public void onDeleteInvitation(long requestId, @NonNull UUID invitationId) {

                if (finishRequest(requestId) != null) {
                    onDeleted(CopyResult.SUCCESS);
                }
            }

            @Override
            public void onDeleteGroup(long requestId, @NonNull UUID groupId) {

                if (finishRequest(requestId) != null) {
                    onDeleted(CopyResult.SUCCESS);
                }
            }

            @Override
            public void onDeleteProfile(long requestId, @NonNull UUID profileId) {

                if (finishRequest(requestId) != null) {
                    onDeleted(CopyResult.SUCCESS);
                }
            }
        };
        avatarLoader.addObserver(loaderObserver);
    }

    public void deleteAccount() {

        // Deleting needs the ServiceImpl context; without it, the failure goes straight to the
        // observer through onDeleted.
        if (!(avatarLoader instanceof ServiceImpl)) {
            onDeleted(CopyResult.LIBRARY_ERROR);
            return;
        }
        final ServiceImpl context = (ServiceImpl) avatarLoader;
        // The starting 1 is removed only by the onDeleted that follows the last listing in
        // deleteObjects, so pending cannot reach 0 before everything is listed.
        synchronized (this) {
            pending = 1;
            listed = false;
            failed = false;
        }

        avatarLoader.getContacts((result, found) -> {
            // With three contacts, pending becomes 4 and contacts becomes 3; after the three
            // replies, pending is 1 and deleteObjects starts.
            final int count = list(found).size();
            synchronized (this) {
                contacts = count;
                pending += count;
            }
            // With no contacts, contactDeleted is never called, so the other objects are deleted
            // at once.
            if (count == 0) {
                deleteObjects(context);
            }
            for (Group contact : list(found)) {
                // The peer's twincode that the contact was made with, fetched when it was added.
                if (contact.getPeerTwincodeId() != null) {
                    context.getTwincodeService().evictTwincode(contact.getPeerTwincodeId());
                }
                context.deleteContact(newOperation(DELETE_CONTACT), contact);
            }
        });
    }

    //
    // Private methods
    //

    /**
     * Deletes what the account holds besides its contacts.
     */
    private void deleteObjects(@NonNull ServiceImpl context) {

        // The sequence numbers my twincodes gave their descriptors go with them.
        avatarLoader.getConversationService().deleteSequences();
        // Call receivers with their twincodes, as their screen deletes them.
        started();
        // This started() keeps pending above 0 while the receivers are listed alongside the group
        // chain; the onDeleted after the loop balances it.
        avatarLoader.getRepositoryService().listObjects(CallReceiver.SCHEMA, null, (receiverResult, receivers) -> {
            for (CallReceiver receiver : list(receivers)) {
                started();
                context.deleteCallReceiver(receiver, this::onDeleted);
            }
            onDeleted(CopyResult.SUCCESS);
        });
        avatarLoader.getRepositoryService().listObjects(Group2.SCHEMA, null, (groupResult, groups) -> {
            for (Group2 group : list(groups)) {
                started();
                avatarLoader.getConversationService().deleteGroup(group);
                avatarLoader.execute(new DeleteGroupExecutor(context, newOperation(DELETE_GROUP), group, 0L));
            }

            // Each listing starts inside the previous one's callback, so the last listing runs
            // only after every earlier kind has been listed and its deletions counted.
            avatarLoader.getRepositoryService().listObjects(Invitation.SCHEMA, null, (invitationResult, invitations) -> {
                for (Invitation invitation : list(invitations)) {
                    started();
                    context.deleteInvitation(newOperation(DELETE_INVITATION), invitation);
                }

                avatarLoader.getRepositoryService().listObjects(ContactInfo.SCHEMA, null, (spaceResult, spaces) -> {
                    for (ContactInfo space : list(spaces)) {
                        started();
                        avatarLoader.getRepositoryService().deleteObject(space, (status, spaceId) -> onDeleted(status));
                    }

                    avatarLoader.getProfiles((profileResult, profiles) -> {
                        for (Profile profile : list(profiles)) {
                            started();
                            avatarLoader.execute(new DeleteProfileExecutor(context, newOperation(DELETE_PROFILE), profile, 0L));
                        }

                        avatarLoader.getRepositoryService().listObjects(DescriptorItem.SCHEMA, null, (itemResult, items) -> {
                            NotificationManagerCompat.from(activity).cancelAll();
                            for (DescriptorItem item : list(items)) {
                                started();
                                avatarLoader.getRepositoryService().deleteObject(item, (status, itemId) -> onDeleted(status));
                            }
                            // listed is set before the closing onDeleted removes the starting 1;
                            // if every deletion has already answered, that call reports the end.
                            synchronized (this) {
                                listed = true;
                            }
                            onDeleted(CopyResult.SUCCESS);
                        });
                    });
                });
            });
        });
    }

    /**
     * One contact is deleted: once the last one is, the rest of the account goes.
     */
    private void contactDeleted(@NonNull CopyResult status) {

        final boolean last;
        onDeleted(status);
        synchronized (this) {
            // Only the reply that brings the count to 0 with no failure starts deleteObjects, and
            // a failed contact still counts down here.
            last = --contacts == 0 && !failed;
        }
        if (last) {
            deleteObjects((ServiceImpl) avatarLoader);
        }
    }

    @NonNull
    private static <T> List<T> list(@Nullable List<T> objects) {

        // A null result is treated as empty, so that kind of object is skipped and the chain goes
        // on.
        return objects == null ? java.util.Collections.emptyList() : objects;
    }

    private synchronized void started() {

        pending++;
    }

    /**
     * One deletion is answered: a missing object counts as deleted; the observer hears of the
     * first failure, or of the end once the last deletion is answered.
     */
    private void onDeleted(@NonNull CopyResult status) {

        final boolean done;
        final boolean error;
        synchronized (this) {
            pending--;
            // ITEM_NOT_FOUND counts as success, so an object that is already gone does not fail
            // the deletion.
            error = status != CopyResult.SUCCESS && status != CopyResult.ITEM_NOT_FOUND && !failed;
            failed |= error;
            // For example, with pending 1, listed true and status SUCCESS, pending becomes 0 and
            // done is true.
            done = !failed && listed && pending == 0;
        }

        runOnUi(() -> {
            final Observer observer = this.observer;
            if (observer == null) {
                return;
            }
            if (error) {
                observer.onError();
            } else if (done) {
                observer.onDeleteAccount();
            }
        });
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        // A failed contact goes through contactDeleted so that the contact count still reaches 0,
        // while the failure keeps deleteObjects from running.
        if (operationId == DELETE_CONTACT) {
            contactDeleted(errorCode);
        } else {
            onDeleted(errorCode);
        }
    }

    @Override
    public void dispose() {

        // Cleared first, so neither onError nor onDeleteAccount reaches a closed screen.
        this.observer = null;

        super.dispose();
    }
}
