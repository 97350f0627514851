/*
 * Runs a step-by-step flow that loads a group invitation and then accepts, joins or leaves the
 * group when asked. Each step sends one request, and `processNextStep` picks the next one from the
 * bits in `flags`. The replies come back through lambdas, `avatarLoader` events and the relation
 * observer. Each reply sets its completion bit and calls `processNextStep` again. Public methods
 * add request bits to `actions`, clear the matching bits in `flags` and wake the flow. Results
 * reach the listener through `runOnMainThread`, and `dispose` drops the listener so queued
 * callbacks do nothing.
 */
package app.contacts;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.RelationService;

import app.util2.ActivityHost;

import core.AvatarLoader;

import app.executor.ErrorCode;
import p8.Image2;
import twincode.TwincodeOutbound;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;

public class GroupInvitationService extends ImageLoader {
    /**
     * Every callback this class raises on it is posted with `runOnMainThread` and is skipped once
     * `dispose` has cleared the listener.
     */
    public interface GroupInvitationListener extends ImageLoader.Observer, ImageLoader.AvatarListener, ImageLoader.ImageListener {

        void onTwincodeUpdated(@NonNull Group2 group);

        void onMemberRemoved();

        void onInvitationAccepted(@Nullable RelationService.DescriptorState descriptorState, @NonNull RelationService.GroupMember groupMember);

        void onGroupJoined(@NonNull Group2 group, @NonNull RelationService.GroupMember member);

        void onThumbnail(@Nullable RelationService.GroupMember member, @Nullable Bitmap bitmap);

        void onGroupReady(@NonNull RelationService.GroupMember member);
    }

    /**
     * Most steps use a pair of bits: one set when the request goes out, the next set when the
     * answer comes back (e.g. `GROUP_FETCHED` then `GROUP_ID_CHECKED`). `CONVERSATION_ACCEPTED`,
     * `MEMBER_ACCEPTED` and `MEMBER_DELETED` are also used as bits in `actions` and as operation
     * ids for `newOperation`.
     */
    private static final int INITIALIZED = 0x0001;
    private static final int IMAGE_FETCHED = 0x0002;
    private static final int GROUP_FETCHED = 0x0004;
    private static final int GROUP_ID_CHECKED = 0x0008;
    private static final int MEMBER_FETCHED = 0x0010;
    private static final int CONVERSATION_CREATED = 0x0020;
    private static final int INVITATION_CREATED = 0x0040;
    private static final int THUMBNAIL_FETCHED = 0x0080;
    private static final int THUMBNAIL_LOADED = 0x0100;
    private static final int CONVERSATION_ACCEPTED = 0x1000;
    private static final int CONVERSATION_WAS_ACCEPTED = 0x2000;
    private static final int MEMBER_ACCEPTED = 0x4000;
    private static final int MEMBER_WAS_ACCEPTED = 0x8000;
    private static final int MEMBER_DELETED = 0x10000;
    private static final int MEMBER_WAS_DELETED = 0x20000;

    /**
     * These two bits are set by observer events, but `processNextStep` never tests them.
     */
    private static final int INVITATION_UPDATED = 0x200000;
    private static final int AVATAR_UPDATED = 0x80000;

    @NonNull
    private final RelationService.DescriptorRef descriptorRef;
    @NonNull
    private final UUID groupId;

    /**
     * `flags` records steps started or answered. `actions` records operations the caller asked
     * for, and this class never clears a bit in it.
     */
    private int flags = 0x00;
    private int actions = 0x00;

    /**
     * This is the avatar id copied from the member's twincode; while it is null, both thumbnail
     * steps are skipped.
     */
    @Nullable
    private Image2 thumbnailImage;
    @Nullable
    private UUID groupTwincodeId;
    @Nullable
    private Group2 groupTwincode;
    @Nullable
    private RelationService.GroupMember groupMember;
    @Nullable
    private GroupInvitationListener listener;

    private class TwincodeEventObserver extends ImageObserver {

        /**
         * Events whose request id has no operation registered by this service are ignored.
         */
        public void onTwincodeEvent(long requestId, @NonNull Group2 group, @Nullable ContactInfo contactInfo) {
            if (getOperation(requestId) == null) {

                return;
            }

            onTwincodeUpdated(group);
        }

        /**
         * Avatar events are taken without a request id check.
         */
        public void onAvatarEvent(long requestId, @NonNull ContactInfo contactInfo) {

            onGroupUpdated(contactInfo);
        }
    }

    private class GroupEventObserver extends RelationService.RelationObserver {

        /**
         * It is registered in `onStart` and removed in `dispose`. Except for `onRelationCreated`,
         * callbacks are ignored unless their request id came from `newOperation`.
         */
        @Override
        public void onRelationCreated(long requestId, @NonNull RelationService.DescriptorState descriptorState, @Nullable RelationService.GroupMember member) {

            // A created relation without a member gives nothing to report.
            if (member == null) {
                return;
            }

            onMemberJoined(descriptorState, member, member.getSchemaId());
        }

        @Override
        public void onError(long requestId, @NonNull BaseService.CopyResult errorCode, @Nullable String errorParameter) {

            Integer operationId = getOperation(requestId);
            if (operationId == null) {

                return;
            }

            // After the error has been handled, the flow resumes. For example, a not-found answer
            // on the accept step has already queued a leave, which this call then sends.
            onOperationError(operationId, errorCode, errorParameter);
            processNextStep();
        }

        @Override
        public void onMemberChanged(long requestId, @NonNull RelationService.DescriptorState descriptorState, @Nullable RelationService.GroupMember member) {

            Integer operationId = getOperation(requestId);
            if (operationId == null) {

                return;
            }

            onMemberUpdated(operationId, descriptorState, member);
        }

        @Override
        public void onGroupDeleted(long requestId, @NonNull ConversationService.Conversation container, @NonNull RelationService.Descriptor descriptor) {

            Integer operationId = getOperation(requestId);
            if (operationId == null) {

                return;
            }

            onGroupLeft(container, descriptor);
        }
    }

    @Nullable
    private RelationService relationService;
    @Nullable
    private UUID pendingId;
    @NonNull
    private final GroupEventObserver relationObserver;

    /**
     * The twincode observer is added before `load()`, so events for the first requests can reach
     * this service.
     */
    public GroupInvitationService(@NonNull ActivityHost context, @NonNull AvatarLoader avatarLoader, @NonNull GroupInvitationListener serviceObserver, @NonNull RelationService.DescriptorRef descriptorRef, @NonNull UUID groupId) {

        super("GroupInvitationService", context, avatarLoader, serviceObserver);

        listener = serviceObserver;

        this.descriptorRef = descriptorRef;
        this.groupId = groupId;

        loaderObserver = new TwincodeEventObserver();
        relationObserver = new GroupEventObserver();

        avatarLoader.addObserver(loaderObserver);
        load();
    }

    @Override
    public void dispose() {

        // The relation observer is removed only when the loader reports ready and `onStart` has
        // set `relationService`.
        if (avatarLoader.isEvrorenReady()) {
            if (relationService != null) {
                relationService.removeServiceObserver(relationObserver);
            }
        }
        // Lambdas already queued with `runOnMainThread` check for a null listener, so they do
        // nothing after this.
        listener = null;

        super.dispose();
    }

    public void retryConversation() {

        // Clearing the sent and answered bits makes the next `processNextStep` send the accept
        // request again.
        actions |= CONVERSATION_ACCEPTED;
        flags &= ~(CONVERSATION_ACCEPTED | CONVERSATION_WAS_ACCEPTED | 0x0200);

        wakeUp();
        notifyStateChange();
    }

    public void retryMemberAccept() {

        // Same pattern for the join step: the request bit goes into `actions`, and both step bits
        // are cleared so the join is resent.
        actions |= MEMBER_ACCEPTED;
        flags &= ~(MEMBER_ACCEPTED | MEMBER_WAS_ACCEPTED);

        wakeUp();
        notifyStateChange();
    }

    /**
     * Declines the invitation: the leave step runs, and the listener gets onMemberRemoved.
     */
    public void declineInvitation() {

        // The leave request is queued and its step bits cleared, so `leaveGroup` runs once the
        // earlier requested steps are done.
        actions |= MEMBER_DELETED;
        flags &= ~(MEMBER_DELETED | MEMBER_WAS_DELETED);

        wakeUp();
        notifyStateChange();
    }

    //
    // Private methods
    //

    private void onGroupFetched(@NonNull CopyResult errorCode, @Nullable Group group) {

        // The bit is set whatever the result, so the flow can move on to the member lookup even
        // when the group is missing or failed to load.
        flags |= GROUP_ID_CHECKED;

        if (group != null) {

            Bitmap image = fetchAvatar(group);

            notifyContact(listener, group, image);

        } else if (errorCode == CopyResult.ITEM_NOT_FOUND) {

            notifyNotFound(listener);

        } else {

            onOperationError(GROUP_FETCHED, errorCode, null);
        }

        processNextStep();
    }

    private void onAvatarFetched(@NonNull CopyResult errorCode, @Nullable ContactInfo contactInfo) {

        // Set even on failure, so the flow is never stuck here; a bitmap is built only when the
        // contact info has an avatar id.
        flags |= IMAGE_FETCHED;

        Bitmap avatar = null;
        if (contactInfo != null && contactInfo.getAvatarId() != null) {

            avatar = fetchAvatar(contactInfo);
        }

        notifyAvatarFetched(listener, contactInfo, avatar);

        processNextStep();
    }

    private void onInvitationCreated(@NonNull CopyResult errorCode, @Nullable TwincodeOutbound contact) {

        // When offline, the step stays half done: `INVITATION_CREATED` is not set and the flow
        // does not resume. `resetOfflineState` then clears `CONVERSATION_CREATED` so `getTwincode`
        // is called again.
        if (errorCode == CopyResult.EVROREN_OFFLINE) {

            offline = true;
            return;
        } else {

            this.flags |= INVITATION_CREATED;

            if (errorCode == CopyResult.SUCCESS && contact != null) {

                avatarLoader.reportInvalid(ErrorCode.INVALID_TWINCODE, contact.getId(), groupMember.getTwincodeId());

                // With no avatar id, the thumbnail steps will be skipped, so the listener is told
                // at once that there is no thumbnail.
                thumbnailImage = contact.getAvatarId();

                runOnMainThread(() -> {
                    if (listener != null && thumbnailImage == null) {
                        listener.onThumbnail(groupMember, null);
                    }
                });
            } else {

                // A not-found result here turns into a leave request inside `onOperationError`.
                onOperationError(CONVERSATION_CREATED, errorCode, groupMember.getTwincodeId().toString());
            }
        }

        processNextStep();
    }

    private void onMemberUpdated(@NonNull Integer operationId, @NonNull RelationService.DescriptorState descriptorState, @Nullable RelationService.GroupMember member) {

        // The operation id tells which request was answered; storing the member and setting the
        // answered bit lets the matching wait in `processNextStep` pass. Other ids only resume the
        // flow.
        switch (operationId) {
            case CONVERSATION_ACCEPTED: {
                groupMember = member;
                flags |= CONVERSATION_WAS_ACCEPTED;
                runOnMainThread(() -> {
                    if (listener != null) {
                        listener.onInvitationAccepted(descriptorState, groupMember);
                    }
                });
                break;
            }

            case MEMBER_ACCEPTED: {
                groupMember = member;
                flags |= MEMBER_WAS_ACCEPTED;
                runOnMainThread(() -> {
                    if (listener != null) {
                        listener.onGroupReady(groupMember);
                    }
                });
                break;
            }
        }
        processNextStep();
    }

    private void onMemberJoined(@NonNull RelationService.DescriptorState descriptorState, @NonNull RelationService.GroupMember member, @NonNull UUID schemaId) {

        // Only the `JOINED` state moves the flow on. The listener is told only when the
        // descriptor's group is the very object held in `groupTwincode`.
        if (descriptorState.getState() == RelationService.DescriptorState.State.JOINED) {

            if (groupTwincode == descriptorState.getGroup()) {

                runOnMainThread(() -> {
                    if (listener != null) {
                        listener.onGroupJoined(groupTwincode, member);
                    }
                });
            }

            processNextStep();
        }
    }

    private void onGroupLeft(@NonNull ConversationService.Conversation container, @NonNull RelationService.Descriptor descriptor) {

        // With `groupMember` now null, every later step guarded by a non-null member is skipped,
        // so the next pass reaches `finish`.
        flags |= MEMBER_WAS_DELETED;
        groupMember = null;

        runOnMainThread(() -> {
            if (listener != null) {
                listener.onMemberRemoved();
            }
        });

        processNextStep();
    }

    private void onTwincodeUpdated(@NonNull Group2 group) {

        flags |= INVITATION_UPDATED;

        runOnMainThread(() -> {
            if (listener != null) {
                listener.onTwincodeUpdated(group);
            }
        });

        processNextStep();
    }

    /**
     * Offline errors return without the base handler, and `resetOfflineState` later resends the
     * pending step. Not-found or no-permission answers on some steps mark the step answered and
     * queue a leave instead.
     */
    @Override
    protected void onOperationError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        if (errorCode == CopyResult.EVROREN_OFFLINE) {

            offline = true;

            return;

        } else if (errorCode == CopyResult.ITEM_NOT_FOUND) {

            // Mark the step as done and leave the group instead.
            if (operationId == CONVERSATION_CREATED) {

                // Example: `flags` holds `CONVERSATION_CREATED` only; after this line
                // `INVITATION_CREATED` is set, both delete bits are clear, and `actions` asks for
                // `MEMBER_DELETED`, so the next pass goes on to the thumbnail, accept and join
                // checks and then sends `leaveGroup`.
                flags = (flags | INVITATION_CREATED) & ~(MEMBER_DELETED | MEMBER_WAS_DELETED);
                actions |= MEMBER_DELETED;

                return;

            } else if (operationId == CONVERSATION_ACCEPTED) {

                flags = (flags | CONVERSATION_WAS_ACCEPTED) & ~(MEMBER_DELETED | MEMBER_WAS_DELETED);
                actions |= MEMBER_DELETED;

                return;

            } else if (operationId == MEMBER_ACCEPTED) {

                flags = (flags | MEMBER_WAS_ACCEPTED) & ~(MEMBER_DELETED | MEMBER_WAS_DELETED);
                actions |= MEMBER_DELETED;

                return;

            } else if (operationId == MEMBER_DELETED) {

                // A group that cannot be found when leaving counts as already left, so the
                // listener still gets `onMemberRemoved`.
                flags |= MEMBER_WAS_DELETED;

                runOnMainThread(() -> {
                    if (listener != null) {
                        listener.onMemberRemoved();
                    }
                });
                return;
            }

        } else if (errorCode == CopyResult.NO_PERMISSION) {

            // A refused accept or join falls back to leaving, as with not-found; the twincode step
            // has no such fallback here.
            if (operationId == CONVERSATION_ACCEPTED) {

                flags = (flags | CONVERSATION_WAS_ACCEPTED) & ~(MEMBER_DELETED | MEMBER_WAS_DELETED);
                actions |= MEMBER_DELETED;

                return;

            } else if (operationId == MEMBER_ACCEPTED) {

                flags = (flags | MEMBER_WAS_ACCEPTED) & ~(MEMBER_DELETED | MEMBER_WAS_DELETED);
                actions |= MEMBER_DELETED;

                return;

            }
        }

        // All other results go to the base class handler.
        super.onOperationError(operationId, errorCode, errorParameter);
    }

    protected void onGroupUpdated(@Nullable ContactInfo contactInfo) {

        flags |= AVATAR_UPDATED;

        processNextStep();
    }

    @Override
    protected void processNextStep() {

        // Nothing is sent before the base class marks the service started.
        if (!started) {

            return;
        }

        // First step: contact info for `pendingId`, or the default contact info when it is null.
        if ((flags & INITIALIZED) == 0) {

            flags |= INITIALIZED;

            if (pendingId == null) {
                avatarLoader.getDefaultContactInfo((errorCode, imageId) -> onAvatarFetched(errorCode, imageId));

            } else {
                avatarLoader.getContactInfo(pendingId, (errorCode, imageId) -> onAvatarFetched(errorCode, imageId));
            }
            return;

        }

        if ((flags & IMAGE_FETCHED) == 0) {

            return;
        }

        // Second step: load the group by `groupId` once the contact info has arrived.
        if ((flags & GROUP_FETCHED) == 0) {
            flags |= GROUP_FETCHED;

            avatarLoader.loadContact(groupId, (errorCode, group) -> onGroupFetched(errorCode, group));
            return;
        }

        if ((flags & GROUP_ID_CHECKED) == 0) {
            return;
        }

        //
        // Create the invitation and get the thumbnail image
        //

        if ((flags & MEMBER_FETCHED) == 0) {

            // The lookup is synchronous, so no answered bit is needed. A missing member is
            // reported as removed, and every later step guarded by a non-null member is skipped.
            flags |= MEMBER_FETCHED;

            groupMember = avatarLoader.getRelationService().findMember(descriptorRef);
            if (groupMember == null) {

                runOnMainThread(() -> {
                    if (listener != null) {
                        listener.onMemberRemoved();
                    }
                });
            }
        }

        // A local copy of the twincode younger than one hour (3,600,000 ms) is used; otherwise the
        // server is asked.
        if (groupMember != null && (flags & CONVERSATION_CREATED) == 0) {

            flags |= CONVERSATION_CREATED;

            // The group's twincode: a local copy younger than one hour (1000 * 60 * 60 ms) is used,
            // else the server is asked.
            avatarLoader.getTwincodeService().getTwincode(groupMember.getTwincodeId(), 1000L * 60 * 60, (errorCode, imageId) -> onInvitationCreated(errorCode, imageId));
            return;
        }

        if (groupMember != null && (flags & INVITATION_CREATED) == 0) {

            return;
        }

        // The reply sets `THUMBNAIL_LOADED` and resumes the flow; the listener gets the image, or
        // null, through `onThumbnail`.
        if (thumbnailImage != null && (flags & THUMBNAIL_FETCHED) == 0) {
            flags |= THUMBNAIL_FETCHED;
            avatarLoader.getImageService().loadImage(thumbnailImage, ImageService.Kind.THUMBNAIL,
                    (errorCode, image) -> {
                        runOnMainThread(() -> {
                            if (listener != null) {
                                listener.onThumbnail(groupMember, image);
                            }
                        });
                        flags |= THUMBNAIL_LOADED;

                        processNextStep();
                    });
            return;
        }

        if (thumbnailImage != null && (flags & THUMBNAIL_LOADED) == 0) {

            return;
        }

        //
        // Accept the invitation, join or leave the group when asked
        //
        if ((actions & CONVERSATION_ACCEPTED) != 0 && groupMember != null && (flags & CONVERSATION_ACCEPTED) == 0) {

            flags |= CONVERSATION_ACCEPTED;

            long requestId = newOperation(CONVERSATION_ACCEPTED);

            avatarLoader.acceptInvitation(requestId, groupMember);
            return;
        }

        if ((actions & CONVERSATION_ACCEPTED) != 0 && groupMember != null && (flags & CONVERSATION_WAS_ACCEPTED) == 0) {

            return;
        }

        // There is no return after sending; a non-success result from `joinGroup` goes straight to
        // `onOperationError`, and the check below waits until `MEMBER_WAS_ACCEPTED` is set.
        if ((actions & MEMBER_ACCEPTED) != 0 && groupMember != null && (flags & MEMBER_ACCEPTED) == 0) {

            flags |= MEMBER_ACCEPTED;

            final long requestId = newOperation(MEMBER_ACCEPTED);
            CopyResult errorCode = relationService.joinGroup(requestId, groupMember.getConversationId(), null);
            if (errorCode != CopyResult.SUCCESS) {

                onOperationError(MEMBER_ACCEPTED, errorCode, null);
            }
        }

        if ((actions & MEMBER_ACCEPTED) != 0 && groupMember != null && (flags & MEMBER_WAS_ACCEPTED) == 0) {

            return;
        }

        // The leave runs last, after any requested accept and join have been answered, and is
        // answered through `onGroupDeleted` or `onError`.
        if ((actions & MEMBER_DELETED) != 0 && groupMember != null && (flags & MEMBER_DELETED) == 0) {

            flags |= MEMBER_DELETED;

            final long requestId = newOperation(MEMBER_DELETED);

            relationService.leaveGroup(requestId, groupMember.getConversationId());
            return;
        }

        if ((actions & MEMBER_DELETED) != 0 && groupMember != null && (flags & MEMBER_WAS_DELETED) == 0) {

            return;
        }

        // Reached once every requested action has been answered, or once there is no member left
        // to act on.
        finish();
    }

    @Override
    protected void resetOfflineState() {

        // Steps sent but never answered lose their sent bit so they are resent. Example:
        // `CONVERSATION_CREATED` set and `INVITATION_CREATED` clear, so `CONVERSATION_CREATED` is
        // cleared and the next pass calls `getTwincode` again.
        if (offline) {

            offline = false;
            if ((flags & CONVERSATION_CREATED) != 0 && (flags & INVITATION_CREATED) == 0) {

                flags &= ~CONVERSATION_CREATED;
            }

            if ((flags & THUMBNAIL_FETCHED) != 0 && (flags & THUMBNAIL_LOADED) == 0) {

                flags &= ~THUMBNAIL_FETCHED;
            }
        }
    }

    @Override
    protected void onStart() {

        // The relation observer is added before the base start, so replies to join and leave
        // requests can be matched.
        relationService = avatarLoader.getRelationService();
        relationService.addServiceObserver(relationObserver);

        super.onStart();
    }
}
