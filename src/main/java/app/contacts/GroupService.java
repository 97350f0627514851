package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.RelationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.TwincodeFactoryService;

import app.iq.InvitationDescriptor;
import app.model.CallCapabilities;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import core.AvatarLoader;
import core.ServiceImpl;
import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * The group screens' presenter: loads one group with its twincodes, avatar, members and my state
 * in it, the contacts to invite, and saves what the screens change (name, description, avatar,
 * permissions, capabilities), deletes the group and invites contacts or members.
 */
public class GroupService extends ImageLoader {

    private static final long DELETE_TIMEOUT = 30000;
    /**
     * Local copies of twincodes older than a day are asked again from the server.
     */
    private static final long TWINCODE_MAX_AGE = 86400000L;

    /**
     * What the group screens are told; each screen overrides the callbacks it needs.
     */
    public interface Observer extends Listener {

        /**
         * The group, with its avatar when it is stored.
         */
        default void onGroupLoaded(@NonNull Group2 group, @Nullable Bitmap avatar) {
        }

        /**
         * The group's members other than its owner, and where I stand in it.
         */
        default void onGroupUpdated(@NonNull Group2 group, @NonNull List<PeerInfo> members, @NonNull ConversationService.DescriptorState state) {
        }

        /**
         * The loaded group is gone.
         */
        default void onGroupRemoved(@NonNull Group2 group, @NonNull UUID groupId) {
        }

        default void onGroupDeleted(@NonNull UUID groupId) {
        }

        /**
         * The group made by createGroup, joined with the permissions it gives its members.
         */
        default void onCreateGroup(@NonNull Group2 group, @NonNull ConversationService.DescriptorState state) {
        }

        default void onMemberRemoved(@NonNull Group2 group, @NonNull UUID memberTwincodeId) {
        }

        /**
         * The contacts that match the filter.
         */
        default void onGroupsLoaded(@NonNull List<Group> contacts) {
        }

        /**
         * The contacts invited to the group and not joined yet, by contact id.
         */
        default void onPendingMembers(@NonNull Map<UUID, ?> pendingMembers) {
        }

        default void onDescriptorInfo(@NonNull ConversationService.Descriptor descriptor, ConversationService.DescriptorInfo descriptorInfo) {
        }

        default void onContactInfoChanged(@NonNull ContactInfo info) {
        }

        default void onPermissionsChanged(@NonNull Group2 group, @NonNull ConversationService.DescriptorState state) {
        }

        default void onConnectionChanged() {
        }

        default void onError() {
        }

        //
        // Callbacks of the capabilities screen that this presenter has no event for
        //

        default void onRegisterEvents() {
        }

        default void onContactAvatar(@NonNull ContactInfo contactInfo, @NonNull Bitmap avatar) {
        }

        default void onGroupAvatarLoaded(@NonNull Group group, @Nullable Bitmap avatar) {
        }

        default void onGroupAvatarUpdated(@NonNull Group group, @Nullable Bitmap avatar) {
        }

        default void onMemberSelected(@NonNull UUID memberTwincodeId) {
        }

        default void onEntity(@NonNull PeerInfo participant) {
        }

        default void onRefresh() {
        }
    }

    public interface GroupObserver extends Observer {
    }

    public interface MemberObserver extends Observer {
    }

    @Nullable
    private Observer observer;
    @Nullable
    private UUID groupId;
    @Nullable
    private Group2 group;
    @NonNull
    private String filter = "";

    public GroupService(@NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Observer observer) {
        super("GroupService", activity, avatarLoader, observer);

        this.observer = observer;
        this.loaderObserver = new GroupLoaderObserver();

        avatarLoader.addObserver(loaderObserver);
    }

    //
    // Group
    //

    /**
     * Loads the group: onGroupLoaded, then onGroupUpdated; onUnavailable when it is not stored.
     * With fetch, the twincodes are asked again from the server.
     */
    public void getGroup(@NonNull UUID groupId, boolean fetch) {

        this.groupId = groupId;
        avatarLoader.getRepositoryService().listObjects(Group2.SCHEMA, object -> groupId.equals(object.getId()), (result, groups) -> {
            if (groups == null || groups.isEmpty()) {
                notifyNotFound(observer);
                return;
            }

            Group2 group = groups.get(0);
            long maxAge = fetch ? 0 : TWINCODE_MAX_AGE;
            loadTwincode(group.getOwnerTwincodeId(), maxAge, ownerTwincode -> {
                if (ownerTwincode != null) {
                    group.setOwnerTwincode(ownerTwincode);
                }
                loadTwincode(group.getOwnTwincodeId(), maxAge, twincode -> {
                    if (twincode != null) {
                        group.setTwincodeOutbound(twincode);
                    }
                    onGroupFetched(group);
                });
            });
        });
    }

    /**
     * Makes a group that I own: its avatar, my member twincode (the owner's) and the twincode that
     * invites members, the group object, its conversation with the members' permissions (a bit
     * 1 << Permission.ordinal() each); then the contacts are invited and observers get
     * onCreateGroup.
     */
    public void createGroup(@NonNull String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile,
                            @NonNull List<? extends Contact> contacts, long permissions) {

        if (avatar == null) {
            createGroup(name, description, (Image2) null, contacts, permissions);
            return;
        }
        avatarLoader.getImageService().uploadImage(avatarFile, avatar, (result, image) -> {
            if (image == null) {
                onError(0, result, null);
                return;
            }
            createGroup(name, description, image, contacts, permissions);
        });
    }

    /**
     * The contacts again (filtered), and the group again when one is loaded.
     */
    public void refresh() {

        getContacts();
        if (groupId != null) {
            getGroup(groupId, false);
        }
    }

    /**
     * Saves the name and description I keep for the group, and the avatar when one is given.
     */
    public void updateGroup(@Nullable String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile) {

        updateGroup(name, description, avatar, avatarFile, null, null);
    }

    /**
     * Saves what is given: name, description, avatar, the members' permissions (a bit
     * 1 << Permission.ordinal() each) and the capabilities published on my twincode as owner.
     */
    public void updateGroup(@Nullable String name, @Nullable String description, @Nullable Bitmap avatar, @Nullable File avatarFile,
                            @Nullable Long permissions, @Nullable CallCapabilities capabilities) {

        final Group2 group = this.group;
        if (group == null) {
            return;
        }

        // What the members may do is kept on the group and told to them.
        if (permissions != null && group.isOwner()) {
            group.setMemberPermissions(permissions);
            avatarLoader.getRepositoryService().updateObject(group, (result, saved) -> {
                if (saved == null) {
                    onError(0, result, null);
                    return;
                }
                if (avatarLoader instanceof ServiceImpl) {
                    ((ServiceImpl) avatarLoader).sendMembers(saved);
                }
                ConversationService.DescriptorState state = getState(group);
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onPermissionsChanged(group, state);
                    }
                });
            });
        }
        if (capabilities != null && group.isOwner() && group.getTwincodeOutbound() != null) {
            List<AttributeNameValue> attributes = Collections.singletonList(new AttributeNameValue(CallCapabilities.ATTRIBUTE, capabilities.toString()));
            avatarLoader.getTwincodeService().updateTwincode(group.getTwincodeOutbound(), attributes, null, (result, twincode) -> {
                if (twincode != null) {
                    group.setTwincodeOutbound(twincode);
                    group.setOwnerTwincode(twincode);
                } else {
                    onError(0, result, null);
                }
            });
        }
        if (name == null && description == null && avatar == null) {
            return;
        }

        if (name != null) {
            group.setName(name);
        }
        if (description != null) {
            group.setDescription(description);
        }
        if (avatar == null) {
            saveGroup(group);
            return;
        }

        // The new avatar replaces the old one, which is removed once the group is saved.
        final Image2 previous = group.getAvatar();
        avatarLoader.getImageService().uploadImage(avatarFile, avatar, (result, image) -> {
            if (image == null) {
                onError(0, result, null);
                return;
            }
            group.setAvatar(image);
            group.setThumbnail(image);
            avatarLoader.getRepositoryService().updateObject(group, (saveStatus, saved) -> {
                if (saved == null) {
                    onError(0, saveStatus, null);
                    return;
                }
                onGroupFetched(saved);
                if (previous != null) {
                    avatarLoader.getImageService().deleteImage(previous, (status, deleted) -> {
                    });
                }
            });
        });
    }

    /**
     * A member changes only the name and description it keeps for the group.
     */
    public void updateGroupInfo(@Nullable String name, @Nullable String description) {

        updateGroup(name, description, null, null, null, null);
    }

    /**
     * The owner deletes the group, its twincodes, factories and images, and its conversation, for
     * every member; a member leaves it: observers get onGroupDeleted.
     */
    public void deleteGroup(@NonNull UUID groupId) {

        final Group2 group = this.group;
        if (group == null || !group.getId().equals(groupId) || !(avatarLoader instanceof ServiceImpl)) {
            return;
        }

        ((ServiceImpl) avatarLoader).leaveGroup(avatarLoader.newRequestId(), group, DELETE_TIMEOUT);
    }

    /**
     * Removes the member from the group; removing myself leaves the group.
     */
    public void removeMember(@NonNull PeerInfo member) {

        final Group2 group = this.group;
        if (group == null) {
            return;
        }

        if (member.getTwincodeId().equals(group.getOwnTwincodeId())) {
            deleteGroup(group.getId());
            return;
        }
        if (avatarLoader instanceof ServiceImpl) {
            ((ServiceImpl) avatarLoader).removeMember(group, member.getTwincodeId());
        }
        runOnUi(() -> {
            if (observer != null) {
                observer.onMemberRemoved(group, member.getTwincodeId());
            }
        });
    }

    /**
     * Asks each contact's peer to join the group; the invitation is kept in our conversation while
     * it is pending.
     */
    public void inviteContacts(@NonNull List<? extends Contact> contacts) {

        final Group2 group = this.group;
        if (group == null || group.getOwnerTwincodeId() == null) {
            return;
        }

        // The owner's twincode names the group: the invited peer reads its name and avatar there.
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("groupTwincodeId", group.getOwnerTwincodeId()));
        if (group.getName() != null) {
            attributes.add(new AttributeNameValue(TwincodeOutbound.NAME, group.getName()));
        }
        for (Contact contact : contacts) {
            if (!(contact instanceof Group) || ((Group) contact).getPeerTwincodeOutboundId() == null) {
                continue;
            }
            avatarLoader.execute(() -> avatarLoader.getConversationService().pushInvitation(avatarLoader.newRequestId(),
                    avatarLoader.getConversationService().getConversation(contact), group.getTwincodeOutboundId(), ((Group) contact).getPeerTwincodeOutboundId(),
                    group.getOwnerTwincodeId(), InvitationDescriptor.SCHEMA_ID, group.getName(), false, 0L));
            loadTwincode(((Group) contact).getPeerTwincodeOutboundId(), TWINCODE_MAX_AGE, peerTwincode -> {
                if (peerTwincode != null) {
                    avatarLoader.getInvocationService().invokeTwincode(peerTwincode, 1, "group::invite", attributes, (result, invocationId) -> {
                        if (result != CopyResult.SUCCESS) {
                            onError(0, result, null);
                        }
                    });
                }
            });
        }
    }

    /**
     * Takes back an invitation not answered yet: its descriptor leaves the contact's conversation,
     * on both devices.
     */
    public void withdrawInvitation(@NonNull DescriptorService.DescriptorRef invitationId) {

        if (avatarLoader instanceof ServiceImpl) {
            ((ServiceImpl) avatarLoader).revokeInvitation(invitationId);
        }
    }

    /**
     * Makes a contact of the group member whose twincode is given.
     */
    public void inviteMember(@NonNull UUID twincodeId) {

        avatarLoader.createContact(new org.evroren.evroren.ParsedUri(org.evroren.evroren.ParsedUri.Kind.Invitation, twincodeId),
                p8.ConnectionMethod.QR_CODE, (result, contact) -> {
                    if (result != CopyResult.SUCCESS) {
                        onError(0, result, null);
                    }
                });
    }

    //
    // Contacts and profile
    //

    public void setFilter(@NonNull String filter) {

        this.filter = filter.trim().toLowerCase(Locale.getDefault());
        getContacts();
    }

    /**
     * The contacts whose name holds the filter: onGroupsLoaded.
     */
    public void getContacts() {

        final String filter = this.filter;
        avatarLoader.getContacts((result, contacts) -> {
            List<Group> list = new ArrayList<>();
            if (contacts != null) {
                for (Group contact : contacts) {
                    String name = contact.getName();
                    if (filter.isEmpty() || (name != null && name.toLowerCase(Locale.getDefault()).contains(filter))) {
                        list.add(contact);
                    }
                }
            }
            runOnUi(() -> {
                if (observer != null) {
                    observer.onGroupsLoaded(list);
                }
            });
        });
    }

    /**
     * My space with its profile: onContactInfoChanged.
     */
    public void loadProfile() {

        avatarLoader.getRepositoryService().listObjects(ContactInfo.SCHEMA, null, (result, spaces) -> {
            if (spaces != null && !spaces.isEmpty()) {
                runOnUi(() -> {
                    if (observer != null) {
                        observer.onContactInfoChanged(spaces.get(0));
                    }
                });
            }
        });
    }

    //
    // Images, given on the UI thread
    //

    public void getGroupImage(@NonNull Group2 group, @NonNull AvatarLoader.AvatarCallback callback) {

        getImage(group.getAvatar(), ImageService.Kind.THUMBNAIL, callback);
    }

    public void loadLargeGroupAvatar(@NonNull Group2 group, @NonNull AvatarLoader.AvatarCallback callback) {

        getImage(group.getAvatar(), ImageService.Kind.NORMAL, callback);
    }

    public void getMemberImage(@NonNull PeerInfo member, @NonNull AvatarLoader.AvatarCallback callback) {

        getImage(member.getAvatarId(), ImageService.Kind.THUMBNAIL, callback);
    }

    /**
     * The avatar of a contact, a group member or a group.
     */
    public void getContactImage(@NonNull Contact originator, @NonNull AvatarLoader.AvatarCallback callback) {

        if (originator instanceof PeerInfo) {
            getMemberImage((PeerInfo) originator, callback);
        } else if (originator instanceof Group2) {
            getGroupImage((Group2) originator, callback);
        } else if (originator instanceof Group) {
            getImage(((Group) originator).getAvatarId(), ImageService.Kind.THUMBNAIL, callback);
        } else {
            runOnUi(() -> callback.accept(null));
        }
    }

    public void getImage(@Nullable Image2 imageId, @NonNull AvatarLoader.AvatarCallback callback) {

        getImage(imageId, ImageService.Kind.THUMBNAIL, callback);
    }

    //
    // Private methods
    //

    private void getImage(@Nullable Image2 imageId, @NonNull ImageService.Kind kind, @NonNull AvatarLoader.AvatarCallback callback) {

        if (imageId == null) {
            runOnUi(() -> callback.accept(null));
            return;
        }
        avatarLoader.getImageService().loadImage(imageId, kind, (result, image) -> runOnUi(() -> callback.accept(image)));
    }

    private void createGroup(@NonNull String name, @Nullable String description, @Nullable Image2 avatar,
                             @NonNull List<? extends Contact> contacts, long permissions) {

        // My member twincode, the owner's, is named after my current profile.
        avatarLoader.getCurrentProfile((status, profile) -> createGroup(name, description, avatar, contacts, permissions,
                profile == null ? name : profile.getName()));
    }

    private void createGroup(@NonNull String name, @Nullable String description, @Nullable Image2 avatar,
                             @NonNull List<? extends Contact> contacts, long permissions, @NonNull String identityName) {

        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue(TwincodeOutbound.NAME, identityName));
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        if (avatar != null) {
            attributes.add(new AttributeNameValue(TwincodeOutbound.AVATAR_ID, avatar.getId()));
        }
        TwincodeFactoryService factoryService = avatarLoader.getTwincodeFactoryService();
        factoryService.createTwincodeFactory(new ArrayList<>(), null, attributes, null, Group2.SCHEMA.getId(), (result, memberFactory) -> {
            if (memberFactory == null) {
                onError(0, result, null);
                return;
            }
            List<AttributeNameValue> invitation = Collections.singletonList(new AttributeNameValue(TwincodeOutbound.NAME, name));
            factoryService.createTwincodeFactory(new ArrayList<>(), null, invitation, null, Group2.SCHEMA.getId(), (status, invitationFactory) -> {
                if (invitationFactory == null) {
                    onError(0, status, null);
                    return;
                }
                avatarLoader.getRepositoryService().createObject(Group2.SCHEMA, RepositoryService.AccessMode.PRIVATE, group -> {
                    group.setName(name);
                    group.setDescription(description);
                    group.setFactoryId(memberFactory.getId());
                    group.setTwincodeId(invitationFactory.getId());
                    group.setTwincodeOutbound(memberFactory.getTwincodeOutbound());
                    group.setOwnerTwincode(memberFactory.getTwincodeOutbound());
                    group.setAvatar(avatar);
                    group.setThumbnail(avatar);
                    group.setMemberPermissions(permissions);
                }, (saved, group) -> {
                    if (group == null) {
                        onError(0, saved, null);
                        return;
                    }
                    this.group = group;
                    this.groupId = group.getId();
                    // The owner may do everything in its group.
                    avatarLoader.getConversationService().joinGroup(avatarLoader.newRequestId(), group, null, -1L);
                    ConversationService.DescriptorState state = getState(group);
                    inviteContacts(contacts);
                    runOnUi(() -> {
                        if (observer != null) {
                            observer.onCreateGroup(group, state);
                        }
                    });
                });
            });
        });
    }

    private void loadTwincode(@Nullable UUID twincodeId, long maxAge, @NonNull java.util.function.Consumer<TwincodeOutbound> consumer) {

        if (twincodeId == null) {
            consumer.accept(null);
            return;
        }
        // A twincode that the server cannot give now (offline) is taken from the local copy,
        // however old.
        avatarLoader.getTwincodeService().getTwincode(twincodeId, maxAge, (result, twincode) -> {
            if (twincode != null) {
                consumer.accept(twincode);
            } else {
                avatarLoader.getTwincodeService().getTwincode(twincodeId, System.currentTimeMillis(), (status, stored) -> consumer.accept(stored));
            }
        });
    }

    @NonNull
    private ConversationService.DescriptorState getState(@NonNull Group2 group) {

        ConversationService.GroupConversation conversation = avatarLoader.getConversationService().getGroupConversation(group);
        return conversation != null ? conversation.getState() : new RelationService.DescriptorState(RelationService.DescriptorState.State.CREATED, 0);
    }

    private void onGroupFetched(@NonNull Group2 group) {

        this.group = group;
        Bitmap avatar = group.getAvatar() == null ? null : avatarLoader.getImageService().getImage(group.getAvatar(), ImageService.Kind.THUMBNAIL);
        ConversationService.DescriptorState state = getState(group);
        // The members that joined the group are kept on its owner's device.
        List<PeerInfo> members = new ArrayList<>();
        List<UUID> memberIds = avatarLoader.getConversationService().getMembers(group);
        loadMembers(group, memberIds, members, () -> avatarLoader.getContacts((result, contacts) -> {
            Map<UUID, ConversationService.DescriptorInfo> pendingMembers = new HashMap<>();
            for (Group contact : contacts == null ? new ArrayList<Group>() : contacts) {
                for (ConversationService.Descriptor invitation : getInvitations(contact, group)) {
                    if (!memberIds.contains(contact.getPeerTwincodeOutboundId())) {
                        pendingMembers.put(contact.getId(), new ConversationService.DescriptorInfo(contact.getId(), invitation.getDescriptorId()));
                    }
                }
            }
            runOnUi(() -> {
                if (observer != null) {
                    observer.onGroupLoaded(group, avatar);
                    observer.onPendingMembers(pendingMembers);
                    observer.onGroupUpdated(group, members, state);
                }
            });
        }));
    }

    /**
     * The invitations to the group that I sent, kept in our conversation with the contact.
     */
    @NonNull
    private List<ConversationService.Descriptor> getInvitations(@NonNull Group contact, @NonNull Group2 group) {

        List<ConversationService.Descriptor> invitations = new ArrayList<>();
        ConversationService.Conversation conversation = avatarLoader.getConversationService().getConversation(contact);
        List<ConversationService.Descriptor> descriptors = conversation == null ? null : avatarLoader.getConversationService().getDescriptors(conversation,
                new ConversationService.Descriptor.Type[] { ConversationService.Descriptor.Type.INVITATION_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, Integer.MAX_VALUE);
        for (ConversationService.Descriptor descriptor : descriptors == null ? invitations : descriptors) {
            if (((InvitationDescriptor) descriptor).getGroupTwincodeId().equals(group.getOwnerTwincodeId())
                    && descriptor.getTwincodeOutboundId().equals(group.getTwincodeOutboundId())) {
                invitations.add(descriptor);
            }
        }
        return invitations;
    }

    /**
     * Adds to members each of the twincodes that can be had, then runs then.
     */
    private void loadMembers(@NonNull Group2 group, @NonNull List<UUID> memberIds, @NonNull List<PeerInfo> members, @NonNull Runnable then) {

        if (memberIds.isEmpty()) {
            then.run();
            return;
        }
        loadTwincode(memberIds.get(0), TWINCODE_MAX_AGE, twincode -> {
            if (twincode != null) {
                members.add(new PeerInfo(group, twincode));
            }
            loadMembers(group, memberIds.subList(1, memberIds.size()), members, then);
        });
    }

    private void saveGroup(@NonNull Group2 group) {

        avatarLoader.getRepositoryService().updateObject(group, (result, saved) -> {
            if (saved == null) {
                onError(0, result, null);
                return;
            }
            onGroupFetched(saved);
        });
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onOperationError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        super.onOperationError(operationId, errorCode, errorParameter);
        if (errorCode != CopyResult.EVROREN_OFFLINE) {
            runOnUi(() -> {
                if (observer != null) {
                    observer.onError();
                }
            });
        }
    }

    @Override
    public void dispose() {

        observer = null;

        super.dispose();
    }

    private class GroupLoaderObserver extends ImageObserver {

        @Override
        public void onConnectionStatusChange(@NonNull core.ConnectionStatus status) {

            super.onConnectionStatusChange(status);
            runOnUi(() -> {
                if (observer != null) {
                    observer.onConnectionChanged();
                }
            });
        }

        /**
         * A member joined the group loaded: it is loaded again with its members.
         */
        @Override
        public void onSubscribeGroup(long requestId, @NonNull Group2 group) {

            if (group.getId().equals(groupId)) {
                getGroup(groupId, false);
            }
        }

        @Override
        public void onDeleteGroup(long requestId, @NonNull UUID groupId) {

            final Group2 group = GroupService.this.group;
            runOnUi(() -> {
                if (observer != null) {
                    if (group != null && group.getId().equals(groupId)) {
                        observer.onGroupRemoved(group, groupId);
                    }
                    observer.onGroupDeleted(groupId);
                }
            });
        }
    }
}
