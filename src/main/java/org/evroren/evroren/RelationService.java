package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

/**
 * The relations of the account with its groups: whether it joined them, and what the group lets
 * it do.
 */
public interface RelationService extends DescriptorService, BaseService {

    /**
     * What a member may do in a group; a permission is the bit 1 << ordinal of a permission set.
     */
    enum Permission {
        INVITE_MEMBER,
        UPDATE_MEMBER,
        REMOVE_MEMBER,
        SEND_MESSAGE,
        SEND_IMAGE,
        SEND_AUDIO,
        SEND_VIDEO,
        SEND_FILE,
        SEND_TWINCODE,
        RESET_CONVERSATION
    }

    /**
     * The member of a group that an invitation names: its twincode, the conversation of the group
     * and the schema of the invitation.
     */
    interface GroupMember {

        @NonNull
        UUID getTwincodeId();

        @NonNull
        UUID getConversationId();

        @NonNull
        UUID getSchemaId();
    }

    /**
     * Observer of the relations with the groups: it overrides the notifications it needs.
     */
    abstract class RelationObserver extends BaseService.BaseServiceImpl {

        public void onRelationCreated(long requestId, @NonNull DescriptorState descriptorState, @Nullable GroupMember member) {
        }

        public void onMemberChanged(long requestId, @NonNull DescriptorState descriptorState, @Nullable GroupMember member) {
        }

        /**
         * The account left the group of the conversation, which it had joined by the invitation
         * descriptor.
         */
        public void onGroupDeleted(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull Descriptor descriptor) {
        }
    }

    /**
     * The member that the invitation descriptor names; null when there is no such invitation.
     */
    @Nullable
    GroupMember findMember(@NonNull DescriptorRef invitationRef);

    /**
     * Joins the group of the conversation, keeping the permissions it has.
     */
    @NonNull
    BaseService.CopyResult joinGroup(long requestId, @NonNull UUID conversationId, @Nullable UUID memberTwincodeId);

    /**
     * Leaves the group of the conversation: its conversation and descriptors are removed.
     */
    void leaveGroup(long requestId, @NonNull UUID conversationId);

    /**
     * Whether the account holds a joined conversation with the subject.
     */
    boolean isJoined(@NonNull RepositoryService.RepositoryObject subject);

    /**
     * Removes the conversation held with the subject and its descriptors, when there is one.
     */
    void deleteGroup(@NonNull RepositoryService.RepositoryObject subject);

    /**
     * Where the account stands in a group, with the permissions it has there.
     */
    class DescriptorState {

        public enum State {
            CREATED,
            JOINED
        }

        @NonNull
        private final State state;
        private final long permissions;

        public DescriptorState(@NonNull State state, long permissions) {

            this.state = state;
            this.permissions = permissions;
        }

        /**
         * The group object of the state: the library keeps only the state and permissions of a
         * conversation, not the object, so there is none.
         */
        @Nullable
        public RepositoryService.RepositoryObject getGroup() {

            return null;
        }

        @NonNull
        public State getState() {

            return state;
        }

        public long getPermissions() {

            return permissions;
        }

        public boolean hasPermission(@NonNull Permission permission) {

            return (permissions & (1L << permission.ordinal())) != 0;
        }
    }

    /**
     * An invitation to a group sent in the conversation with a contact: the contact and the
     * invitation descriptor, kept while the invitation is pending.
     */
    class DescriptorInfo {

        @NonNull
        private final UUID contactId;
        @NonNull
        private final DescriptorRef descriptorId;

        public DescriptorInfo(@NonNull UUID contactId, @NonNull DescriptorRef descriptorId) {

            this.contactId = contactId;
            this.descriptorId = descriptorId;
        }

        @NonNull
        public UUID getContactId() {

            return contactId;
        }

        @NonNull
        public DescriptorRef getDescriptorId() {

            return descriptorId;
        }
    }
}
