/*
 * Drives a screen that lists the image, named-file, object and video descriptors of one
 * conversation. The conversation is reached through a contact id, a group id, or a comma-separated
 * list of descriptor references. onOperation is a step machine that runs again after each
 * asynchronous result: it resolves the contact or group, then the conversation, then one page of
 * descriptors, and calls finish once nothing started is still waiting. Results and later service
 * events reach the view through runOnUi, and only while observer is set, which dispose clears.
 * loadPendingDescriptors fetches further pages by clearing the page bits and running the steps
 * again.
 */
package app.contacts;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ImageService;

import org.evroren.evroren.ConversationService.DescriptorFilter;
import app.common.Tracer;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;

import core.AvatarLoader;

import app.util2.ActivityHost;

public class ConversationFilesPresenter extends ImageLoader {
    @Nullable
    private ConversationFilesView observer;
    private final EvrorenListener listener;
    @Nullable
    private Contact group;
    @Nullable
    private Group2 groupDescriptor;
    @Nullable
    private UUID subjectId;
    @Nullable
    private ConversationService.Conversation contact;
    @Nullable
    private UUID peerTwincodeId;
    @Nullable
    private UUID senderTwincodeId;
    @Nullable
    private UUID groupMemberId;
    /**
     * Comma-separated descriptor references. When this is set, the listed descriptors are shown
     * instead of a paged query, and paging counts as finished at once.
     */
    private final String descriptorIds;
    private final UUID conversationId;
    private final UUID groupTwincodeId;
    private final AvatarLoader context;
    /**
     * Set only once a group lookup has completed, whether or not the group was found. isVisibleTo
     * then treats every sender as visible.
     */
    private boolean loaded = false;
    /**
     * Creation time of the oldest descriptor received so far. It is passed to the next page query
     * and stays Long.MAX_VALUE before the first page.
     */
    private long oldestTimestamp = Long.MAX_VALUE;
    /**
     * True once a page returned fewer than 64 descriptors or the explicit id list was shown.
     * loadPendingDescriptors then does nothing.
     */
    private boolean reachedEnd = false;

    /**
     * Progress bits for onOperation. 0x1 and 0x2 mean the contact lookup started and finished, 0x4
     * and 0x8 the group lookup, 0x10 the conversation lookup started, 0x20 the conversation was
     * set, and 0x40 and 0x80 a descriptor page started and finished.
     */
    private int loadFlags = 0;

    //
    // Constructors
    //

    public ConversationFilesPresenter(@NonNull ActivityHost activity, @NonNull AvatarLoader avatarLoader,
                                      @NonNull ConversationFilesView view, String descriptorIds, UUID conversationId, UUID groupTwincodeId) {
        super("ConversationFiles...", activity, avatarLoader, view);

        observer = view;
        this.descriptorIds = descriptorIds;
        this.conversationId = conversationId;
        this.groupTwincodeId = groupTwincodeId;

        context = avatarLoader;
        loaderObserver = new ImageObserver();
        listener = new EvrorenListener();
        context.addObserver(loaderObserver);
        load();
    }


    @Override
    public void dispose() {

        // The listener is only added in onEvrorenReady, so it is removed only when the service is
        // ready.
        if (context.isEvrorenReady()) {
            context.getConversationService().removeServiceObserver(listener);
        }
        // With observer null, every pending runOnUi block that reads this field skips its view
        // call.
        observer = null;
        super.dispose();
    }

    //
    // Override Methods
    //

    @Override
    protected void onOperationError(int operationId, BaseService.CopyResult copyResult, String errorMessage) {

        // An offline service is only recorded in the inherited flag, and nothing is shown to the
        // view.
        if (copyResult == BaseService.CopyResult.EVROREN_OFFLINE) {
            offline = true;
            return;
        }

        if (copyResult == BaseService.CopyResult.ITEM_NOT_FOUND) {

            // A missing contact (operation 1) or group (operation 4) is shown as not found. A
            // missing item on delete (256 or 512) is ignored. Every other case, including
            // operation 16, goes to the base handler.
            if ((operationId == 1) || (operationId == 4)) {
                notifyNotFound(observer);
                return;
            } else if ((operationId == 256) || (operationId == 512)) {
                return;
            }
        }

        super.onOperationError(operationId, copyResult, errorMessage);
    }

    @Override
    protected void onEvrorenReady() {

        super.onEvrorenReady();

        // From here on, descriptor updates, deletions and errors arrive through listener, which
        // matches the removal guard in dispose.
        context.getConversationService().addServiceObserver(listener);
    }

    @Override
    protected void onOperation() {

        // This returns before any flag is set, so a later pass starts the same step again.
        if (!context.isConnected()) {

            return;
        }

        if (conversationId != null) {

            // Contact path: the first pass starts the lookup, and later passes return here until
            // onDescriptorLoaded sets bit 2.
            if ((loadFlags & 1) == 0) {
                loadFlags |= 1;
                context.loadContact(conversationId, (copyResult, object) ->
                        onDescriptorLoaded(copyResult, object));
                return;
            } else if ((loadFlags & 2) == 0) {

                return;
            }
        }

        // Group path, gated the same way by bits 4 and 8. After a contact lookup,
        // onDescriptorLoaded has already set both bits, so this path is skipped.
        if (groupTwincodeId != null) {

            if ((loadFlags & 4) == 0) {
                loadFlags |= 4;
                // A null or empty match list becomes ITEM_NOT_FOUND with a null group, so
                // onGroupLoaded reports not found.
                context.getRepositoryService().listObjects(Group2.SCHEMA, object -> groupTwincodeId.equals(object.getId()), (copyResult, objects) ->
                        onGroupLoaded(objects == null || objects.isEmpty() ? BaseService.CopyResult.ITEM_NOT_FOUND : copyResult, objects == null || objects.isEmpty() ? null : objects.get(0)));
                return;
            } else if ((loadFlags & 8) == 0) {

                return;
            }
        }

        // A group's conversation is looked up on each pass. If there is none, contact stays null
        // and the pass moves on to the descriptor steps and finish.
        if ((groupDescriptor != null) && (peerTwincodeId != null)) {

            ConversationService.Conversation contact = context.getConversationService().getGroupConversation(groupDescriptor);
            if (contact != null) {
                setContact(contact);
            }

        } else if ((group != null) && (peerTwincodeId != null)) {

            // Bit 0x10 makes the conversation lookup run once. A missing conversation goes to
            // onOperationError as operation 16 and ends the pass.
            if ((loadFlags & 0x10) == 0) {
                loadFlags |= 0x10;

                context.assertNotNull(tag, group);

                ConversationService.Conversation contact = context.getConversationService().getConversation(group);
                if (contact == null) {
                    onOperationError(16, BaseService.CopyResult.ITEM_NOT_FOUND, null);
                    return;
                }

                setContact(contact);
            }

            // Until setContact sets bit 0x20, no later step runs for a contact.
            if ((loadFlags & 0x20) == 0) {
                return;
            }
        }

        if (descriptorIds != null) {

            if ((loadFlags & 0x40) == 0) {
                // Setting 0x80 and reachedEnd together makes the id list the complete result. The
                // paged query below sees 0x40 and skips itself, and there is no next page.
                loadFlags |= 0x40 | 0x80;
                reachedEnd = true;

                String[] ids = descriptorIds.split(",");
                List<ConversationService.Descriptor> descriptors = new ArrayList<>();
                for (String id : ids) {
                    // References that fail to parse, or that resolve to no descriptor, are dropped
                    // without any report.
                    ConversationService.DescriptorRef descriptorRef = ConversationService.DescriptorRef.fromString(id);
                    if (descriptorRef != null) {
                        ConversationService.Descriptor descriptor = context.getConversationService().getDescriptor(descriptorRef);
                        if (descriptor != null) {
                            descriptors.add(descriptor);
                        }
                    }
                }
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onDescriptorsLoaded(descriptors);
                    }
                });
            }
        }

        if (contact != null) {

            if ((loadFlags & 0x40) == 0) {
                loadFlags |= 0x40;

                // The query below returns its result directly, so the id from newOperation is not
                // used further.
                newOperation(64);
                ConversationService.Descriptor.Type[] types = new ConversationService.Descriptor.Type[]{ConversationService.Descriptor.Type.IMAGE_DESCRIPTOR, ConversationService.Descriptor.Type.NAMED_FILE_DESCRIPTOR, ConversationService.Descriptor.Type.OBJECT_DESCRIPTOR, ConversationService.Descriptor.Type.VIDEO_DESCRIPTOR};
                List<ConversationService.Descriptor> descriptors = context.getConversationService().getDescriptors(contact, types, DescriptorFilter.ALL, oldestTimestamp, 64);
                // A null result still sets 0x80 so the pass can reach finish, while reachedEnd
                // stays false.
                if (descriptors != null) {
                    onDescriptorListLoaded(descriptors);
                } else {
                    loadFlags |= 0x80;
                }
            }

            if ((loadFlags & 0x80) == 0) {
                return;
            }
        }

        finish();
    }

    //
    // Interface
    //

    public interface ConversationFilesView extends ImageLoader.ListView, ImageLoader.ErrorView, ImageLoader.ProgressView {

        /**
         * Called for every update event of the shown conversation, whatever its update type.
         */
        void onDescriptorAdded(@NonNull ConversationService.Descriptor descriptor);

        void onDescriptorsDeleted(@NonNull Set<ConversationService.DescriptorRef> descriptors);

        /**
         * Receives each page in the order the service returned it, or the resolved id list once.
         */
        void onDescriptorsLoaded(@NonNull List<ConversationService.Descriptor> descriptors);

        /**
         * The contact of the conversation, with its avatar when it is at hand.
         */
        void onBitmapLoaded(@NonNull Group contact, @Nullable Bitmap avatar);

        /**
         * The group of the conversation, with its avatar when it is at hand or once it is loaded.
         */
        void onVideoBitmapLoaded(@NonNull Contact group, @Nullable Bitmap avatar);

        /**
         * The contact's avatar, loaded after the contact.
         */
        void onAvatarLoaded(@NonNull Group contact, @NonNull Bitmap avatar);

        void onContactSelected(@NonNull UUID contactId);
    }

    /**
     * Deletes through the loader context as operation 512. A not-found error for it is ignored by
     * onOperationError.
     */
    public void deleteDescriptor(@NonNull ConversationService.DescriptorRef descriptorRef) {

        long requestId = newOperation(512);
        context.deleteDescriptor(requestId, descriptorRef);
    }

    /**
     * A new page is requested only after the current one has finished, with 0x40 and 0x80 both
     * set. Clearing both lets the next pass query again. For example, a first page of 64 whose
     * oldest item was created at 1000 leaves reachedEnd false, so this call fetches the page
     * bounded by 1000, and a page of 30 after that sets reachedEnd.
     */
    public void loadPendingDescriptors() {

        if (reachedEnd) {
            return;
        }

        if ((loadFlags & 0x40) != 0 && (loadFlags & 0x80) != 0) {
            loadFlags &= ~0xC0;

            load();
        }
    }

    /**
     * From the peer: any sender other than my own twincode, so that in a group every other member
     * is a peer.
     */
    public boolean isFromPeer(@NonNull ConversationService.Descriptor descriptor) {

        // Before any contact or group is loaded, senderTwincodeId is null, so equals is false and
        // every descriptor counts as from the peer.
        return !descriptor.getTwincodeOutboundId().equals(senderTwincodeId);
    }

    /**
     * Only setContact assigns subjectId, so all service events are dropped until the conversation
     * is resolved.
     */
    private boolean matchesTarget(@Nullable ConversationService.Conversation contact) {

        return contact != null
                && subjectId != null && contact.isConversation(subjectId);
    }

    /**
     * Visible when there is no member id (a contact), when the sender is that member, or when
     * loaded is set (any group).
     */
    public boolean isVisibleTo(@NonNull ConversationService.Descriptor descriptor) {

        return groupMemberId == null
                || descriptor.getTwincodeOutboundId().equals(groupMemberId)
                || loaded;
    }

    //
    // Private Methods
    //


    private void onDescriptorLoaded(@Nullable BaseService.CopyResult copyResult, @Nullable Group contact) {
        // 14 sets bits 2, 4 and 8: the contact step is finished, and the group step is marked
        // started and finished so onOperation skips it.
        loadFlags |= 14;

        this.group = contact;
        if (contact != null) {
            peerTwincodeId = contact.getPeerTwincodeId();
            senderTwincodeId = contact.getTwincodeOutboundId();
            Bitmap avatar = fetchAvatar(contact);
            notifyContact(observer, contact, avatar);
            // The view has already received the contact with a null avatar. The thumbnail is
            // requested only when none came back and the contact has an avatar id.
            if (avatar == null && contact.getAvatarId() != null) {
                loadAvatar(contact);
            }
        } else if (copyResult == BaseService.CopyResult.ITEM_NOT_FOUND) {
            notifyNotFound(observer);
        } else {
            // This operation-1 error reaches the base handler unless it is EVROREN_OFFLINE.
            onOperationError(1, copyResult, null);
        }

        // Running onOperation again moves the steps on even after a failed lookup.
        onOperation();
    }

    private void onGroupLoaded(@Nullable BaseService.CopyResult copyResult, @Nullable Group2 group) {
        // 11 sets bits 1, 2 and 8, so the contact step counts as finished and the group step as
        // done. Clearing 0x30 lets the conversation step run afresh.
        loadFlags |= 11;
        loadFlags &= ~0x30;

        this.group = group;
        groupDescriptor = group;
        loaded = true;
        if (group != null) {
            peerTwincodeId = group.getOwnerTwincodeId();
            senderTwincodeId = group.getTwincodeOutboundId();
            // In a group, the member id is the local outbound twincode, which isVisibleTo compares
            // senders against.
            groupMemberId = senderTwincodeId;
            Bitmap avatar = fetchAvatar(group);
            notifyGroup(observer, group, avatar);
            if (avatar == null && group.getAvatar() != null) {
                loadAvatar(group);
            }
        } else if (copyResult == BaseService.CopyResult.ITEM_NOT_FOUND) {
            notifyNotFound(observer);
        } else {
            onOperationError(4, copyResult, null);
        }

        onOperation();
    }

    private void setContact(@NonNull ConversationService.Conversation contact) {

        // Bit 0x20 releases the wait in the contact branch of onOperation.
        loadFlags |= 32;

        this.contact = contact;
        subjectId = contact.getId();
    }

    public void deleteAnnotation(@NonNull ConversationService.DescriptorRef descriptorRef) {

        // Works like deleteDescriptor, but goes through the conversation service as operation 256.
        long requestId = newOperation(256);
        context.getConversationService().deleteDescriptor(requestId, descriptorRef);
    }

    private void onDescriptorListLoaded(List<ConversationService.Descriptor> descriptors) {
        loadFlags |= 0x80;
        for (ConversationService.Descriptor descriptor : descriptors) {
            // Keeps the smallest creation time in the page. For times 500, 300 and 400,
            // oldestTimestamp becomes 300, the bound for the next page.
            if (descriptor.getCreatedTimestamp() < oldestTimestamp) {
                oldestTimestamp = descriptor.getCreatedTimestamp();
            }
        }

        // A short page ends paging. A page of exactly 64 keeps it open.
        if (descriptors.size() < 64) {
            reachedEnd = true;
        }
        runOnUi(() -> {
            if (observer != null) {
                observer.onDescriptorsLoaded(descriptors);
            }
        });
    }

    private void notifyDescriptorUpdated(ConversationService.Descriptor descriptor) {
        runOnUi(() -> {
            if (observer != null) {
                observer.onDescriptorAdded(descriptor);
            }
        });
    }

    private void notifyDescriptorsDeleted(ConversationService.DescriptorRef[] descriptorIds) {
        // Duplicate references collapse into one entry in the set handed to the view.
        Set<ConversationService.DescriptorRef> ids = new HashSet<>();
        //noinspection CollectionAddAllCanBeReplacedWithConstructor
        Collections.addAll(ids, descriptorIds);
        runOnUi(() -> {
            if (observer != null) {
                observer.onDescriptorsDeleted(ids);
            }
        });
    }

    /**
     * This has no body, so a FEATURE_NOT_SUPPORTED_BY_PEER error for the current conversation only
     * leads to another onOperation pass.
     */
    private void onFeatureError(BaseService.CopyResult copyResult, String s) {
    }

    @Nullable
    private Bitmap fetchAvatar(@NonNull Group2 group) {

        // Returns the image service's thumbnail, or null without asking the service when the group
        // has no avatar.
        return group.getAvatar() == null ? null : context.getImageService().getImage(group.getAvatar(), ImageService.Kind.THUMBNAIL);
    }

    private void loadAvatar(@NonNull Group contact) {

        // The view is told only when a bitmap arrives. A failed load leaves the earlier null
        // avatar in place.
        context.getImageService().loadImage(contact.getAvatarId(), ImageService.Kind.THUMBNAIL, (copyResult, avatar) -> runOnUi(() -> {
            if (observer != null && avatar != null) {
                observer.onAvatarLoaded(contact, avatar);
            }
        }));
    }

    private void loadAvatar(@NonNull Group2 group) {

        // Unlike the contact overload, this notifies the view even with a null avatar. observer is
        // read when the load completes.
        context.getImageService().loadImage(group.getAvatar(), ImageService.Kind.THUMBNAIL, (copyResult, avatar) -> notifyGroup(observer, group, avatar));
    }

    private void notifyContact(@Nullable ConversationFilesView view, @NonNull Group contact, @Nullable Bitmap avatar) {

        // The caller captured view, so this call still happens after dispose has cleared observer.
        // Only a null view is skipped.
        runOnUi(() -> {
            if (view != null) {
                view.onBitmapLoaded(contact, avatar);
            }
        });
    }

    private void notifyGroup(@Nullable ConversationFilesView view, @NonNull Group2 group, @Nullable Bitmap avatar) {

        runOnUi(() -> {
            if (view != null) {
                view.onVideoBitmapLoaded(group, avatar);
            }
        });
    }

    //
    // Inner Classes
    //

    private class EvrorenListener extends ConversationService.ServiceObserver {

        @Override
        public void onUpdateDescriptor(long requestId, @NonNull ConversationService.Conversation contact, @NonNull ConversationService.Descriptor descriptor, @NonNull ConversationService.UpdateType updateType) {
            if (!ConversationFilesPresenter.this.matchesTarget(contact)) {
                return;
            }
            ConversationFilesPresenter.this.notifyDescriptorUpdated(descriptor);
        }

        @Override
        public void onError(long requestId, BaseService.CopyResult copyResult, String errorMessage) {
            // Request id 0 marks an error not tied to a request. Only
            // FEATURE_NOT_SUPPORTED_BY_PEER is handled further, and all others are reported
            // through context.error.
            if (requestId == 0) {
                if (copyResult != BaseService.CopyResult.FEATURE_NOT_SUPPORTED_BY_PEER) {
                    ConversationFilesPresenter.this.context.error(tag, Tracer.forClass(this.getClass()).format(copyResult));
                    return;
                }

                UUID contactId = null;
                try {
                    // The message is read as a conversation id. If it does not parse, contactId
                    // stays null and the error is ignored.
                    contactId = UUID.fromString(errorMessage);

                } catch (Exception ignored) {

                }
                if ((contactId == null) || (ConversationFilesPresenter.this.contact == null) || (!contactId.equals(ConversationFilesPresenter.this.contact.getId()))) {
                    return;
                }
                ConversationFilesPresenter.this.onFeatureError(copyResult, errorMessage);
                ConversationFilesPresenter.this.onOperation();
                return;
            }

            // Non-zero ids map back to the operation number given to newOperation. Ids with no
            // mapping give null and are ignored.
            Integer operationId = ConversationFilesPresenter.this.getOperation(requestId);
            if (operationId == null) {
                return;
            }
            ConversationFilesPresenter.this.onOperationError(operationId, copyResult, errorMessage);
            // The steps run again after each handled error, so a waiting step can move on.
            ConversationFilesPresenter.this.onOperation();
        }

        @Override
        public void onDeleteDescriptors(long requestId, @NonNull ConversationService.Conversation contact, @NonNull ConversationService.DescriptorRef[] descriptorIds) {

            if (!ConversationFilesPresenter.this.matchesTarget(contact)) {
                return;
            }
            ConversationFilesPresenter.this.notifyDescriptorsDeleted(descriptorIds);
        }
    }
}
