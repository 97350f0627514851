/*
 * Deletes a space together with everything it contains. advance first lists, one kind at a time,
 * the groups, group descriptors, invitations and nested spaces the space contains. It then starts
 * a separate delete for each and records its id in a pending set. Completion notices and not-found
 * errors remove ids from those sets and call advance again. Once all four sets are empty, the
 * space's profile is deleted, then the space object itself, and the service is told the space is
 * gone.
 */
package app.executor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppUtils;

import core.ServiceImpl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evroren.evroren.BaseService;

import org.evroren.evroren.RepositoryService;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import models.Invitation;
import app.model.Profile;

public class DeleteSpaceExecutor extends BaseExecutor {

    private final ContactInfo space;
    /**
     * Repository filter keeping objects the space contains; all four listings use it.
     */
    private final RepositoryService.Filter spaceDeleter;
    /**
     * Objects found by the listings and not yet handed to a delete; advance empties each list as
     * it starts the deletes.
     */
    private final List groups = new ArrayList<>();
    private final List descriptors = new ArrayList<>();
    private final List invitations = new ArrayList<>();
    private final List spaces = new ArrayList<>();
    /**
     * Ids whose delete has been started but not confirmed; the profile and the space are deleted
     * only when all four sets are empty.
     */
    private final Set groupIds = new HashSet<>();
    private final Set descriptorIds = new HashSet<>();
    private final Set invitationIds = new HashSet<>();
    private final Set spaceIds = new HashSet<>();

    public DeleteSpaceExecutor(ServiceImpl context, long requestId, ContactInfo info) {
        super(context, requestId, "DeleteSpaceExecutor", 15000L);

        this.space = info;
        this.spaceDeleter = info::contains;
    }

    /**
     * LOAD bits mark a listing as issued and LOADED bits mark its result as received, and the
     * profile and space DELETE and DELETED pairs work the same way. The DELETED bits of the four
     * object kinds are set when their pending set empties, but advance tests the sets themselves.
     */
    private static final int LOAD_CONTACTS = 0x01;
    private static final int LOADED_CONTACTS = 0x02;
    private static final int DELETE_CONTACT = 0x08;
    private static final int DELETED_CONTACTS = 0x10;
    private static final int LOAD_CHILDREN = 0x20;
    private static final int LOADED_CHILDREN = 0x40;
    private static final int DELETE_CHILD = 0x100;
    private static final int DELETED_CHILDREN = 0x200;
    private static final int LOAD_INVITATIONS = 0x400;
    private static final int LOADED_INVITATIONS = 0x0800;
    private static final int DELETE_INVITATION = 0x2000;
    private static final int DELETED_INVITATIONS = 0x4000;
    private static final int LOAD_SPACE_CHILDREN = 0x8000;
    private static final int LOADED_SPACE_CHILDREN = 0x10000;
    private static final int DELETE_SPACE_CHILD = 0x20000;
    private static final int DELETED_SPACE_CHILDREN = 0x40000;
    private static final int DELETE_PROFILE = 0x80000;
    private static final int DELETED_PROFILE = 0x100000;
    private static final int DELETE_SPACE = 0x200000;
    private static final int DELETED_SPACE = 0x400000;

    /**
     * Listing callback for group descriptors: a failed or null result goes to onError, otherwise
     * each item is kept only if the space contains it, and advance moves on to the next listing.
     */
    private void onChildrenLoaded(@NonNull BaseService.CopyResult results, @Nullable List items) {

        if (results != BaseService.CopyResult.SUCCESS || items == null) {

            onError(LOAD_CHILDREN, results, null);
            return;
        }

        state |= LOADED_CHILDREN;

        for (Object item: items) {
            Group2 descriptor = (Group2) item;

            if (space.contains(descriptor)) {
                descriptors.add(descriptor);
            }
        }
        advance();
    }

    /**
     * Same pattern for invitations.
     */
    private void onInvitationsLoaded(@NonNull BaseService.CopyResult results, @Nullable List items) {

        if (results != BaseService.CopyResult.SUCCESS || items == null) {

            onError(LOAD_INVITATIONS, results, null);
            return;
        }

        state |= LOADED_INVITATIONS;

        for (Object item: items) {
            Invitation invitation = (Invitation) item;

            if (space.contains(invitation)) {
                invitations.add(invitation);
            }
        }
        advance();
    }

    /**
     * Same pattern for nested spaces; the loop variable shadows the field, so the field is reached
     * as this.space.
     */
    private void onDescriptorsLoaded(@NonNull BaseService.CopyResult results, @Nullable List items) {

        if (results != BaseService.CopyResult.SUCCESS || items == null) {

            onError(LOAD_SPACE_CHILDREN, results, null);
            return;
        }

        state |= LOADED_SPACE_CHILDREN;

        for (Object item: items) {
            ContactInfo space = (ContactInfo) item;

            if (this.space.contains(space)) {
                spaces.add(space);
            }
        }
        advance();
    }

    /**
     * Same pattern for groups, which are listed first.
     */
    private void onContactsLoaded(@NonNull BaseService.CopyResult results, @Nullable List items) {

        if (results != BaseService.CopyResult.SUCCESS || items == null) {

            onError(LOAD_CONTACTS, results, null);
            return;
        }

        state |= LOADED_CONTACTS;

        for (Object item: items) {
            Group group = (Group) item;

            if (space.contains(group)) {
                groups.add(group);
            }
        }
        advance();
    }

    //
    // Override BaseExecutor methods
    //

    @Override
    public void onChannelRemoved(long requestId, @NonNull UUID pushedObject) {

        // Only requests registered by this executor count; the removed id is then cleared from the
        // descriptor set.
        if (getOperation(requestId) > 0) {
            onChannelDeleted(pushedObject);
        }
    }

    /**
     * On restore everything starts over: state is cleared so all listings and deletes run again,
     * and restoring is switched off before the base reset.
     */
    @Override
    public void resetState() {

        if (restoring) {
            restoring = false;
            state = 0;
        }

        super.resetState();
    }

    @Override
    public void onSpaceLost(long requestId, @NonNull UUID pushedObject) {

        // Notice that the profile deletion finished; it marks the profile as gone and resumes.
        if (getOperation(requestId) > 0) {
            onSpaceDetached(pushedObject);
        }
    }

    @Override
    public void onContactRemoved(long requestId, @NonNull UUID pushedObject) {

        if (getOperation(requestId) > 0) {
            onContactDeleted(pushedObject);
        }
    }

    @Override
    public void onInvitationRemoved(long requestId, @NonNull UUID pushedObject) {

        if (getOperation(requestId) > 0) {
            onInvitationDeleted(pushedObject);
        }
    }

    @Override
    protected void advance() {
        if (stopped) {

            return;
        }

        // Listings run strictly one after another: each is issued once, and advance returns until
        // its callback sets the LOADED bit.
        if ((state & LOAD_CONTACTS) == 0) {
            state |= LOAD_CONTACTS;

            service.getRepositoryService().listObjects(Group.SCHEMA, spaceDeleter, this::onContactsLoaded);
            return;
        }

        if ((state & LOADED_CONTACTS) == 0) {

            return;
        }

        if ((state & LOAD_CHILDREN) == 0) {
            state |= LOAD_CHILDREN;

            service.getRepositoryService().listObjects(Group2.SCHEMA, spaceDeleter, this::onChildrenLoaded);
            return;
        }

        if ((state & LOADED_CHILDREN) == 0) {

            return;
        }
        if ((state & LOAD_INVITATIONS) == 0) {
            state |= LOAD_INVITATIONS;

            service.getRepositoryService().listObjects(Invitation.SCHEMA, spaceDeleter, this::onInvitationsLoaded);
            return;
        }
        if ((state & LOADED_INVITATIONS) == 0) {

            return;
        }

        if ((state & LOAD_SPACE_CHILDREN) == 0) {
            state |= LOAD_SPACE_CHILDREN;

            service.getRepositoryService().listObjects(ContactInfo.SCHEMA, spaceDeleter, this::onDescriptorsLoaded);
            return;
        }

        if ((state & LOADED_SPACE_CHILDREN) == 0) {

            return;
        }

        // All deletes start together. Each list is emptied as its deletes start, so a later
        // advance starts nothing twice, and each id enters its pending set when its delete is
        // issued.
        while (!groups.isEmpty()) {
            Group group = (Group) groups.remove(groups.size() - 1);
            long requestId = newOperation(DELETE_CONTACT);

            groupIds.add(group.getId());
            new UnbindContactExecutor(service, requestId, null, group).start();
        }

        while (!descriptors.isEmpty()) {
            Group2 descriptor = (Group2) descriptors.remove(descriptors.size() - 1);
            descriptorIds.add(descriptor.getId());
            long requestId = newOperation(DELETE_CHILD);
            new DeleteGroupExecutor(service, requestId, descriptor, 0L).start();
        }

        while (!invitations.isEmpty()) {
            Invitation invitation = (Invitation) invitations.remove(invitations.size() - 1);
            long requestId = newOperation(DELETE_INVITATION);
            invitationIds.add(invitation.getId());
            new DeleteInvitationExec(service, requestId, invitation, 0L).start();
        }

        while (!spaces.isEmpty()) {
            ContactInfo space = (ContactInfo) spaces.remove(spaces.size() - 1);
            long requestId = newOperation(DELETE_SPACE_CHILD);
            spaceIds.add(space.getId());
            // Nested spaces are deleted through the service with their own request id;
            // onDescriptorRemoved later clears their ids.
            service.deleteSpace(requestId, space);
        }

        // Example: two groups and one invitation give groupIds {g1, g2} and invitationIds {i1};
        // each completion removes one id and calls advance, which does nothing more until the
        // third removal empties every set.
        if (groupIds.isEmpty() && descriptorIds.isEmpty() && invitationIds.isEmpty() && spaceIds.isEmpty()) {
            Profile profile = space.getProfile();

            // A profile, when present, is deleted before the space object; onSpaceLost or a
            // not-found error sets DELETED_PROFILE.
            if (profile != null) {
                if ((state & DELETE_PROFILE) == 0) {
                    state |= DELETE_PROFILE;
                    long requestId = newOperation(DELETE_PROFILE);

                    new DeleteProfileExecutor(service, requestId, profile, 0L).start();
                    return;
                }

                if ((state & DELETED_PROFILE) == 0) {

                    return;
                }
            }
            if ((state & DELETE_SPACE) == 0) {
                state |= DELETE_SPACE;

                // onDeleteFailed receives the repository result and sets DELETED_SPACE when it is
                // success or not found.
                service.getRepositoryService().deleteObject(space, this::onDeleteFailed);
                return;
            }

            if ((state & DELETED_SPACE) == 0) {

                return;
            }
            service.onDeleteSpace(requestId, space.getId());
            finish();
        }
    }

    @Override
    public void onDescriptorRemoved(long requestId, @NonNull UUID pushedObject) {

        // Unlike the other handlers, onDescriptorDeleted does not resume the chain, so advance is
        // called here.
        if (getOperation(requestId) > 0) {
            onDescriptorDeleted(pushedObject);
            advance();
        }
    }

    //
    // Private operations
    //

    @Override
    protected void onError(int operationId, @NonNull BaseService.CopyResult results, @Nullable String requestId) {
        // An object that no longer exists is handled as deleted.
        if (results == BaseService.CopyResult.ITEM_NOT_FOUND) {
            // The request id string is parsed as the missing object's id; if it is not one, the
            // method returns without marking anything or passing the error on.
            UUID itemId = AppUtils.parseUuidStrict(requestId);

            // Each delete kind goes to the handler that clears its pending id, so a missing object
            // counts like a confirmed delete.
            if (operationId == DELETE_CONTACT) {
                if (itemId != null) {
                    onContactDeleted(itemId);
                }
                return;

            } else if (operationId == DELETE_CHILD) {
                if (itemId != null) {
                    onChannelDeleted(itemId);
                }
                return;

            } else if (operationId == DELETE_INVITATION) {
                if (itemId != null) {
                    onInvitationDeleted(itemId);
                }
                return;

            } else if (operationId == DELETE_SPACE_CHILD) {
                if (itemId != null) {
                    onDescriptorDeleted(itemId);
                    advance();
                }
                return;

            } else if (operationId == DELETE_PROFILE) {
                if (itemId != null) {
                    onSpaceDetached(itemId);
                }
                return;

            } else if (operationId == DELETE_SPACE) {
                if (itemId != null) {
                    onDeleteFailed(results, itemId);
                }
                return;
            }
        }

        // Any other result, or an operation not listed above, goes to the base handling.
        super.onError(operationId, results, requestId);
    }

    /**
     * Removes a nested space id and sets DELETED_SPACE_CHILDREN when none remain; callers must
     * call advance themselves.
     */
    private void onDescriptorDeleted(@NonNull UUID descriptorId) {

        spaceIds.remove(descriptorId);
        if (spaceIds.isEmpty()) {
            state |= DELETED_SPACE_CHILDREN;
        }
    }

    /**
     * Same bookkeeping for groups, followed by advance; the next two methods do the same for group
     * descriptors and invitations.
     */
    private void onContactDeleted(@NonNull UUID contactId) {

        groupIds.remove(contactId);
        if (groupIds.isEmpty()) {
            state |= DELETED_CONTACTS;
        }

        advance();
    }

    private void onChannelDeleted(@NonNull UUID channelId) {

        descriptorIds.remove(channelId);
        if (descriptorIds.isEmpty()) {
            state |= DELETED_CHILDREN;
        }

        advance();
    }

    private void onInvitationDeleted(@NonNull UUID invitationId) {

        invitationIds.remove(invitationId);
        if (invitationIds.isEmpty()) {
            state |= DELETED_INVITATIONS;
        }

        advance();
    }


    /**
     * Callback of deleteObject for the space. Any result other than success or not found goes to
     * onError; otherwise reportInvalid receives the returned id and the space id, DELETED_SPACE is
     * set, and advance reports the deletion.
     */
    private void onDeleteFailed(@NonNull BaseService.CopyResult results, @NonNull UUID spaceId) {
        if (results != BaseService.CopyResult.SUCCESS && results != BaseService.CopyResult.ITEM_NOT_FOUND) {
            onError(DELETE_SPACE, results, null);
            return;
        }
        service.reportInvalid(ErrorCode.INVALID_SUBJECT, spaceId, space.getId());

        state |= DELETED_SPACE;
        advance();
    }

    /**
     * After the profile's deletion, the space's profile reference is cleared, and advance moves on
     * to deleting the space object.
     */
    private void onSpaceDetached(@NonNull UUID profileId) {

        state |= DELETED_PROFILE;
        space.setProfile(null);
        advance();
    }
}
