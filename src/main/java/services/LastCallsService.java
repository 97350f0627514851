/*
 * Shows the call history of one subject, which is a contact, a group or a call receiver.
 * onOperation loads the subject, gets its conversation and reports the subject.
 * getPreviousDescriptors then fetches call descriptors 32 at a time on the loader's executor,
 * moving oldestTimestamp back after each page and stopping once a page comes back short or null.
 * CallsObserver forwards call descriptors pushed, popped or updated, deletions and resets, but
 * only for the conversation being shown, while ContactObserver forwards contact changes. Every
 * result reaches the observer on the UI thread, and dispose clears the observer and unregisters
 * from the conversation service.
 */
package services;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.RepositoryService;

import app.contacts.ImageLoader;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;
import model.CallReceiver;

/**
 * The calls recorded in the conversation with one contact, group or call receiver, newest first,
 * a page at a time. The observer hears of calls pushed, updated and deleted in that conversation
 * while it is shown. Deleting goes through the conversation service.
 */
public class LastCallsService extends ImageLoader {

    public interface Observer extends ImageLoader.Listener {

        void onGetContact(@NonNull Contact contact, @Nullable Bitmap avatar);

        void onGetGroup(@NonNull Group2 group, @Nullable Bitmap avatar);

        void onGetCallReceiver(@NonNull CallReceiver callReceiver, @Nullable Bitmap avatar);

        void onCreateCallReceiver(@NonNull CallReceiver callReceiver);

        void onUpdateCallReceiver(@NonNull CallReceiver callReceiver);

        void onGetContactInfo(@Nullable ContactInfo contactInfo);

        void onUpdateContact(@NonNull Contact contact, @Nullable Bitmap avatar);

        void onUpdateContactAvatar(@NonNull Contact contact, @Nullable Bitmap avatar);

        void onDeleteContact(@NonNull UUID contactId);

        void onDeleteGroup(@NonNull UUID groupId);

        /**
         * One page of call descriptors, newest first.
         */
        void onGetDescriptors(@NonNull List callDescriptors);

        void onPushDescriptor(@NonNull ConversationService.CallDescriptor callDescriptor);

        void onUpdateDescriptor(@NonNull ConversationService.CallDescriptor callDescriptor);

        /**
         * The DescriptorRef of each deleted call.
         */
        void onDeleteDescriptors(@NonNull Set deletedIds);

        void onClearConversation(ConversationService.Conversation conversation, ConversationService.ClearMode clearMode);

        default void onGetIdentities(@NonNull List identityIds) {
        }

        default void onError(int errorCode) {
        }

        void onServiceOnline();

        void onServiceReady();

        void onGetAnnouncements(@NonNull List announcementList);

        void onGetInvitations(@NonNull List invitationList);

        void onUpdateInvitations(@NonNull List invitationList);
    }

    /**
     * Page size, and a page shorter than this marks the end. With 70 calls, pages of 32, 32 and 6
     * are given, and the third sets getDescriptorDone. With exactly 64, a third request returns
     * none and gives an empty page before the flag is set.
     */
    private static final int MAX_CALLS = 32;

    /**
     * Passed to getDescriptors so only call descriptors are listed, which is why each result can
     * be cast to CallDescriptor.
     */
    private static final ConversationService.Descriptor.Type[] CALL_TYPES = { ConversationService.Descriptor.Type.CALL_DESCRIPTOR };

    @Nullable
    private Observer observer;
    @Nullable
    private final UUID subjectId;
    @Nullable
    private final Contact.Type subjectType;
    @Nullable
    private Group contact;
    /**
     * Set once the subject is loaded, and until then getPreviousDescriptors does nothing. isShown
     * compares event conversations against its id.
     */
    @Nullable
    private ConversationService.Conversation conversation;
    private final ConversationService.ServiceObserver conversationObserver = new CallsObserver();
    /**
     * Upper bound in time for the next page. It starts at Long.MAX_VALUE so the first request
     * covers the newest calls, then takes the smallest creation time of the calls given so far.
     */
    private long oldestTimestamp = Long.MAX_VALUE;
    private boolean getDescriptorDone = false;
    /**
     * True from a request until its page reaches the UI thread, so a second call meanwhile is
     * ignored rather than asking for the same page twice.
     */
    private boolean loading = false;

    public LastCallsService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer,
                            @Nullable UUID subjectId, @Nullable Contact.Type subjectType) {
        super("LastCallsService", activity, avatarLoader, observer);

        this.observer = observer;
        this.subjectId = subjectId;
        this.subjectType = subjectType;
        this.loaderObserver = new ContactObserver();

        avatarLoader.addObserver(loaderObserver);
        avatarLoader.getConversationService().addServiceObserver(conversationObserver);
        load();
    }

    /**
     * True once the oldest call has been given: no older page is left.
     */
    public boolean isGetDescriptorDone() {

        return getDescriptorDone;
    }

    /**
     * Asks for the page of calls older than those given so far.
     */
    public void getPreviousDescriptors() {

        final ConversationService.Conversation conversation = this.conversation;
        if (conversation == null || getDescriptorDone || loading) {
            return;
        }

        loading = true;
        avatarLoader.execute(() -> {
            // Runs on the loader's executor and uses the local copy taken above, so a later change
            // of the field does not affect this request.
            List<ConversationService.Descriptor> descriptors = avatarLoader.getConversationService().getDescriptors(conversation, CALL_TYPES,
                    ConversationService.DescriptorFilter.ALL, oldestTimestamp, MAX_CALLS);
            List<ConversationService.CallDescriptor> calls = new ArrayList<>();
            if (descriptors != null) {
                for (ConversationService.Descriptor descriptor : descriptors) {
                    calls.add((ConversationService.CallDescriptor) descriptor);
                    oldestTimestamp = Math.min(oldestTimestamp, descriptor.getCreatedTimestamp());
                }
            }
            // A null result also ends paging, and the observer then gets an empty list.
            getDescriptorDone = descriptors == null || descriptors.size() < MAX_CALLS;
            // loading is cleared on the UI thread, where onOperation calls getPreviousDescriptors,
            // and the page goes to the observer there.
            runOnUi(() -> {
                loading = false;
                if (observer != null) {
                    observer.onGetDescriptors(calls);
                }
            });
        });
    }

    /**
     * Only asks the conversation service to delete. The screen learns of the removal through
     * onDeleteDescriptors events for the shown conversation, not from this method.
     */
    public void deleteDescriptor(@NonNull ConversationService.CallDescriptor callDescriptor) {

        avatarLoader.execute(() -> avatarLoader.getConversationService().deleteDescriptor(avatarLoader.newRequestId(), callDescriptor.getDescriptorId()));
    }

    //
    // Override ImageLoader methods
    //

    /**
     * The subject is loaded first, then the first page of its calls. A group or a call receiver
     * is given without its avatar.
     */
    @Override
    protected void onOperation() {

        // Returns once the conversation is known, so a repeated onOperation does not load the
        // subject again. Without an id and a type, nothing is loaded.
        if (conversation != null || subjectId == null || subjectType == null) {
            return;
        }

        if (subjectType != Contact.Type.CONTACT) {
            // Any type other than CONTACT or GROUP is looked up as a call receiver.
            RepositoryService.Schema<? extends Contact> schema = subjectType == Contact.Type.GROUP ? Group2.SCHEMA : CallReceiver.SCHEMA;
            avatarLoader.getRepositoryService().listObjects(schema, object -> subjectId.equals(object.getId()), (result, subjects) -> {
                // An empty match with SUCCESS becomes ITEM_NOT_FOUND, so the observer gets a
                // failure code. The int it receives is the ordinal of that CopyResult.
                if (subjects == null || subjects.isEmpty()) {
                    runOnUi(() -> {
                        if (observer != null) {
                            observer.onError((result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result).ordinal());
                        }
                    });
                    return;
                }
                Contact subject = subjects.get(0);
                ConversationService conversationService = avatarLoader.getConversationService();
                // A group uses its group conversation, and a call receiver uses the plain
                // conversation of the subject.
                this.conversation = subject instanceof Group2 ? conversationService.getGroupConversation(subject) : conversationService.getConversation(subject);
                runOnUi(() -> {
                    if (observer != null) {
                        if (subject instanceof Group2) {
                            observer.onGetGroup((Group2) subject, null);
                        } else {
                            observer.onGetCallReceiver((CallReceiver) subject, null);
                        }
                    }
                    // Asked on the UI thread after the subject is reported, so the first page,
                    // posted later, cannot reach the observer before the subject does.
                    getPreviousDescriptors();
                });
            });
            return;
        }

        // Contacts are loaded through the loader rather than the repository listing. A null
        // contact reports the ordinal of the result.
        avatarLoader.loadContact(subjectId, (result, contact) -> {
            if (contact == null) {
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onError(result.ordinal());
                    }
                });
                return;
            }
            this.contact = contact;
            this.conversation = avatarLoader.getConversationService().getConversation(contact);
            Bitmap avatar = fetchAvatar(contact);
            runOnUi(() -> {
                if (observer != null) {
                    observer.onGetContact(contact, avatar);
                }
                getPreviousDescriptors();
            });
        });
    }

    @Override
    public void dispose() {

        // Cleared first, so every callback already posted to the UI thread finds no observer and
        // does nothing. After that, no further conversation events are received.
        observer = null;
        avatarLoader.getConversationService().removeServiceObserver(conversationObserver);

        super.dispose();
    }

    //
    // Private
    //

    private boolean isShown(@NonNull ConversationService.Conversation conversation) {

        // Matches by id, so a different Conversation instance for the same conversation still
        // counts as shown.
        return this.conversation != null && this.conversation.getId().equals(conversation.getId());
    }

    private class ContactObserver extends ImageObserver {

        @Override
        public void onContactUpdated(long requestId, @NonNull Group contact) {

            // Only updates to the subject are forwarded, and both observer methods get the same
            // contact and avatar.
            if (!contact.getId().equals(subjectId)) {
                return;
            }
            LastCallsService.this.contact = contact;
            Bitmap avatar = fetchAvatar(contact);
            runOnUi(() -> {
                if (observer != null) {
                    observer.onUpdateContact(contact, avatar);
                    observer.onUpdateContactAvatar(contact, avatar);
                }
            });
        }

        @Override
        public void onContactDeleted(long requestId, @NonNull UUID contactId) {

            // Forwarded for every deleted contact, with no check against the subject.
            runOnUi(() -> {
                if (observer != null) {
                    observer.onDeleteContact(contactId);
                }
            });
        }
    }

    private class CallsObserver extends ConversationService.ServiceObserver {

        @Override
        public void onPushDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

            if (isShown(conversation) && descriptor instanceof ConversationService.CallDescriptor) {
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onPushDescriptor((ConversationService.CallDescriptor) descriptor);
                    }
                });
            }
        }

        @Override
        public void onPopDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

            // A popped descriptor is reported to the observer exactly like a pushed one.
            onPushDescriptor(requestId, conversation, descriptor);
        }

        @Override
        public void onUpdateDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor,
                                       @NonNull ConversationService.UpdateType updateType) {

            if (isShown(conversation) && descriptor instanceof ConversationService.CallDescriptor) {
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onUpdateDescriptor((ConversationService.CallDescriptor) descriptor);
                    }
                });
            }
        }

        @Override
        public void onDeleteDescriptors(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull DescriptorRef[] descriptorIds) {

            if (isShown(conversation)) {
                // Copied into a set before posting, so the observer can test each DescriptorRef by
                // lookup.
                Set<DescriptorRef> deletedIds = new HashSet<>(Arrays.asList(descriptorIds));
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onDeleteDescriptors(deletedIds);
                    }
                });
            }
        }

        @Override
        public void onResetConversation(@NonNull ConversationService.Conversation conversation, @NonNull ConversationService.ClearMode clearMode) {

            // A reset of the shown conversation is passed on with its clear mode. No page is
            // fetched again here, and oldestTimestamp and getDescriptorDone keep their values.
            if (isShown(conversation)) {
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onClearConversation(conversation, clearMode);
                    }
                });
            }
        }
    }
}
