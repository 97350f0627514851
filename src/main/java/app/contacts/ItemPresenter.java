package app.contacts;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.ResultCallback;

import app.model.Contact;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import app.util2.ActivityHost;
import core.AvatarLoader;
import p8.Image2;

/**
 * Presenter of the details screen of one item of a conversation with a contact or in a group: it
 * loads the group (the contact's avatar) and the item's descriptor, follows the changes of the
 * descriptor, and gives the reactions to it under the ones who gave them.
 */
public class ItemPresenter extends ImageLoader {

    private static final long TWINCODE_MAX_AGE = 86400000L;

    /**
     * What the details screen is told.
     */
    public interface PresenterCallback extends Listener {

        /**
         * The descriptor (null when it is not stored), with its reactions by the twincode that
         * gave each.
         */
        void onDescriptorLoaded(@Nullable ConversationService.Descriptor descriptor, @NonNull Map map);

        void onDescriptorDeleted(@NonNull ConversationService.DescriptorRef descriptorRef);

        void onDescriptorUpdated(@NonNull ConversationService.Descriptor descriptor, @NonNull ConversationService.UpdateType updateType);

        void onDescriptorSent(@NonNull ConversationService.DescriptorRef descriptorRef);

        void onDescriptorRead(@NonNull ConversationService.DescriptorRef descriptorRef);

        void onDescriptorRemoved(@NonNull ConversationService.DescriptorRef descriptorRef);

        void onRefresh();

        /**
         * The members of the group, as PeerInfo.
         */
        void onContactsLoaded(@NonNull List contacts);

        void onGroupLoaded(@NonNull Group2 group, @Nullable Bitmap conversationAvatar);

        void onGroupInfoLoaded(@NonNull Group2 groupInfo, @NonNull List peerInfos, @NonNull ConversationService.DescriptorState state,
                               @Nullable Bitmap conversationAvatar);

        void onGroupAvatarChanged(@NonNull Group2 group, @Nullable Bitmap avatar);

        void onGroupInfoChanged(@NonNull Group2 groupInfo, @Nullable Bitmap avatar);

        void onAvatarReset();

        void onAvatarCleared();

        /**
         * The avatar of the contact of a contact's conversation, the default one when it has none.
         */
        void onContactLoaded(@NonNull Bitmap avatar);
    }

    @NonNull
    private final ActivityHost host;
    @Nullable
    private PresenterCallback callback;
    @Nullable
    private final UUID contactId;
    @Nullable
    private final UUID groupId;
    @NonNull
    private final ConversationService.DescriptorRef descriptorRef;
    @NonNull
    private final DescriptorObserver observer = new DescriptorObserver();
    @Nullable
    private volatile Contact subject;
    private volatile boolean loaded;

    public ItemPresenter(@NonNull ActivityHost activity, @NonNull AvatarLoader context, @NonNull PresenterCallback callback, @Nullable UUID contactId,
                         @Nullable UUID groupId, @NonNull ConversationService.DescriptorRef descriptorRef) {
        super("ItemPresenter", activity, context, callback);

        this.host = activity;
        this.callback = callback;
        this.contactId = contactId;
        this.groupId = groupId;
        this.descriptorRef = descriptorRef;
        this.loaderObserver = new ImageObserver();
        context.addObserver(loaderObserver);
        load();
    }

    public void loadContactAvatar(@NonNull PeerInfo member, @NonNull AvatarLoader.AvatarCallback callback) {

        loadPeerImage(member, callback);
    }

    public void loadGroupAvatar(@NonNull Group2 group, @NonNull AvatarLoader.AvatarCallback callback) {

        loadContactImage(group, callback);
    }

    /**
     * The avatar of the contact or member when it is at hand, else the default one.
     */
    @NonNull
    public Bitmap getContactAvatar(@NonNull Contact contact) {

        Image2 avatarId = contact instanceof Group ? ((Group) contact).getAvatarId() : contact instanceof PeerInfo ? ((PeerInfo) contact).getAvatarId() : null;
        Bitmap avatar = avatarId == null ? null : avatarLoader.getImageService().getImage(avatarId, ImageService.Kind.THUMBNAIL);
        return avatar != null ? avatar : host.getTwinmeApplication().getDefaultAvatar();
    }

    /**
     * The reactions to the descriptor, under the contact or the member who gave each (mine under
     * me as a member of the conversation).
     */
    public void fetchReactions(@NonNull ConversationService.DescriptorRef descriptorRef,
                               @NonNull ResultCallback<Map<Contact, ConversationService.ReactionInfo>> callback) {

        avatarLoader.execute(() -> toContacts(new ArrayList<>(avatarLoader.getConversationService().getReactions(descriptorRef).entrySet()),
                new LinkedHashMap<>(), callback));
    }

    /**
     * The flag of an item is my like of it: setting it gives it, clearing it takes it back.
     */
    public void setItemFlag(@NonNull ConversationService.DescriptorRef descriptorRef, boolean state) {

        avatarLoader.setReaction(avatarLoader.newRequestId(), descriptorRef,
                state ? new ConversationService.ReactionInfo(ConversationService.ReactionType.LIKE, 0) : null);
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onStart() {

        super.onStart();

        avatarLoader.getConversationService().addServiceObserver(observer);
    }

    /**
     * The group of a group conversation (the avatar of a contact's), then the descriptor with its
     * reactions.
     */
    @Override
    protected void onOperation() {

        UUID subjectId = groupId != null ? groupId : contactId;
        if (subjectId == null) {
            return;
        }
        avatarLoader.getOriginator(subjectId, (result, subject) -> {
            this.subject = subject;
            if (subject instanceof Group2) {
                Group2 group = (Group2) subject;
                Bitmap avatar = group.getAvatar() == null ? null : avatarLoader.getImageService().getImage(group.getAvatar(), ImageService.Kind.THUMBNAIL);
                runOnUi(() -> {
                    if (callback != null) {
                        callback.onGroupLoaded(group, avatar);
                    }
                });
            } else if (subject != null) {
                loadContactImage(subject, avatar -> {
                    if (callback != null) {
                        callback.onContactLoaded(avatar != null ? avatar : host.getTwinmeApplication().getDefaultAvatar());
                    }
                });
            }
            ConversationService.Descriptor descriptor = avatarLoader.getConversationService().getDescriptor(descriptorRef);
            Map<UUID, ConversationService.ReactionInfo> reactions = avatarLoader.getConversationService().getReactions(descriptorRef);
            runOnUi(() -> {
                if (callback != null) {
                    loaded = true;
                    callback.onDescriptorLoaded(descriptor, reactions);
                }
            });
            finish();
        });
    }

    @Override
    public void dispose() {

        avatarLoader.getConversationService().removeServiceObserver(observer);
        callback = null;

        super.dispose();
    }

    //
    // Private methods
    //

    /**
     * Puts each reaction under the one who gave it: the contact for its twincode in the relation,
     * else a member of the conversation made from the twincode (mine, a group member's).
     */
    private void toContacts(@NonNull List<Map.Entry<UUID, ConversationService.ReactionInfo>> entries,
                            @NonNull Map<Contact, ConversationService.ReactionInfo> contacts,
                            @NonNull ResultCallback<Map<Contact, ConversationService.ReactionInfo>> callback) {

        Contact subject = this.subject;
        if (entries.isEmpty() || subject == null) {
            callback.onResult(CopyResult.SUCCESS, contacts);
            return;
        }
        Map.Entry<UUID, ConversationService.ReactionInfo> entry = entries.remove(0);
        if (subject instanceof Group && entry.getKey().equals(((Group) subject).getPeerTwincodeOutboundId())) {
            contacts.put(subject, entry.getValue());
            toContacts(entries, contacts, callback);
            return;
        }
        avatarLoader.getTwincodeService().getTwincode(entry.getKey(), TWINCODE_MAX_AGE, (result, twincode) -> {
            if (twincode != null) {
                contacts.put(new PeerInfo(subject, twincode), entry.getValue());
            }
            toContacts(entries, contacts, callback);
        });
    }

    /**
     * Follows the changes of the descriptor once the screen has it.
     */
    private class DescriptorObserver extends ConversationService.ServiceObserver {

        @Override
        public void onUpdateDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor,
                                       @NonNull ConversationService.UpdateType updateType) {

            if (descriptor.getDescriptorId().equals(descriptorRef)) {
                runOnUi(() -> {
                    if (callback != null && loaded) {
                        callback.onDescriptorUpdated(descriptor, updateType);
                    }
                });
            }
        }

        @Override
        public void onDeleteDescriptors(long requestId, @NonNull ConversationService.Conversation conversation,
                                        @NonNull ConversationService.DescriptorRef[] descriptorIds) {

            for (ConversationService.DescriptorRef deleted : descriptorIds) {
                if (deleted.equals(descriptorRef)) {
                    runOnUi(() -> {
                        if (callback != null) {
                            callback.onDescriptorDeleted(deleted);
                        }
                    });
                }
            }
        }
    }
}
