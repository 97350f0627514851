package core;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorTypes;
import org.evroren.evroren.CryptoService;
import org.evroren.evroren.DescriptorService;
import org.evroren.evroren.EvrorenImpl;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.InvocationService;
import org.evroren.evroren.JobService;
import org.evroren.evroren.LogService;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.PreferenceService;
import org.evroren.evroren.ProxyConfig;
import org.evroren.evroren.RelationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.ResultCallback;
import org.evroren.evroren.ServiceContext;
import org.evroren.evroren.TwincodeFactoryService;
import org.evroren.evroren.TwincodeOutboundService;
import org.evroren.evroren.util.Utils;

import app.executor.ContactPhase2Executor;
import app.executor.CreateContactPhase1Executor;
import account.NotificationSettings;

import org.evroren.twinme.services.CallService;

import app.account.migration.AccountMigrationService2;
import app.executor.BindAccountMigrationExecutor;
import app.executor.CreateAccountMigrationExecutor;
import app.executor.DeleteAccountMigrationExecutor;
import app.executor.ErrorCode;
import app.executor.BaseExecutor;
import app.executor.CreateCallReceiverExecutor;
import app.executor.CreateInvitationExec;
import app.executor.DeleteInvitationExec;
import app.executor.DeleteSpaceExecutor;
import app.executor.GetGroupMemberExecutor;
import app.executor.GroupSubscribeExecutor;
import app.executor.UnbindContactExecutor;
import app.executor.UpdateNotificationExecutor;
import app.executor.DeleteGroupExecutor;
import app.iq.GroupDescriptor;
import app.iq.IqManager;
import app.iq.InvitationDescriptor;
import app.model.CallCapabilities;
import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import app.model.Profile;
import app.model.Profile2;
import app.model.TrustLevel;
import data.Attributes;
import model.CallReceiver;
import models.Invitation;
import p8.Image2;
import p8.ConnectionMethod;
import app.twinme.core.models.CallConnection;
import twincode.TwincodeOutbound;

/**
 * The app's context, created once with the library: it runs the executors and tasks on the
 * services' thread, hands out request ids and tells its observers what the executors did.
 */
public class ServiceImpl implements AvatarLoader {
    private static final String LOG_TAG = "ServiceImpl";
    private static final long TWINCODE_MAX_AGE = 86400000L; // 1 day: older local copies are fetched again
    // The preference that keeps the id of the current profile.
    private static final String CURRENT_PROFILE = "currentProfileId";

    @NonNull
    private final Application application;
    @NonNull
    private final EvrorenImpl evrorenImpl;
    private final AtomicLong requestIds = new AtomicLong(1);
    private final CopyOnWriteArrayList<Observer> observers = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Task> executors = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<Task> tasks = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    private final Scheduler scheduler = (command, delay) -> scheduledExecutor.schedule(command, delay, TimeUnit.MILLISECONDS);
    /**
     * Twincode attribute names copied from an identity to the twincodes made from it.
     */
    private final Map<String, String> twincodeAttributes = new ConcurrentHashMap<>();
    /**
     * The twincodes of my profiles: a contact is never made from one of them.
     */
    private final Set<UUID> reservedTwincodes = ConcurrentHashMap.newKeySet();
    /**
     * The account migrations that I paired first and whose peer answered (invited me back).
     */
    private final Set<UUID> answeredAccountMigrations = ConcurrentHashMap.newKeySet();
    /**
     * By call receiver: the twincode of the caller whose call it rings with.
     */
    private final Map<UUID, UUID> receiverCallers = new ConcurrentHashMap<>();
    @Nullable
    private NotificationCenter notificationCenter;
    private final LogService logService = new LogService();

    /**
     * The context of the library named name (the app uses one, "evroren"), linked to the server of config.
     */
    public ServiceImpl(@NonNull Application application, @NonNull ProxyConfig config, @NonNull String name) {

        this.application = application;
        this.evrorenImpl = new EvrorenImpl(application, config, name);
        this.evrorenImpl.addListener(status -> {
            for (Observer observer : observers) {
                observer.onConnectionStatusChange(status);
                if (status == ConnectionStatus.CONNECTED) {
                    observer.onEvrorenOnline();
                } else {
                    observer.onEvrorenOffline();
                }
            }
            // Executors and tasks stopped while offline go on once the link is back.
            if (status == ConnectionStatus.CONNECTED) {
                for (Task task : executors) {
                    evrorenImpl.execute(task::onActivated);
                }
                for (Task task : tasks) {
                    evrorenImpl.execute(task::onActivated);
                }
            }
        });
        getInvocationService().addServiceObserver(new InvocationService.ServiceObserver() {

            @Override
            public void onInvokeTwincode(@NonNull InvocationService.TwincodeInvocation invocation) {

                getRepositoryService().listObjects(Profile2.SCHEMA, object -> invocation.twincodeId.equals(((Profile2) object).getTwincodeOutboundId()),
                        (result, accountMigrations) -> {
                            if (accountMigrations != null && !accountMigrations.isEmpty()) {
                                onAccountMigrationInvocation(accountMigrations.get(0), invocation);
                            } else {
                                onInvocation(invocation);
                            }
                        });
            }
        });
        getConversationService().addServiceObserver(new ConversationService.ServiceObserver() {

            @Override
            public void onPopDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

                notifyDescriptor(conversation, descriptor);
            }

            @Override
            public void onPushDescriptor(long requestId, @NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

                if (descriptor.getType() == ConversationService.Descriptor.Type.OBJECT_DESCRIPTOR || descriptor instanceof DescriptorService.FileDescriptor
                        || descriptor instanceof DescriptorService.ClearDescriptor) {
                    pushToPeer(conversation, descriptor);
                }
            }

            /**
             * A reset for both sides leaves a clear descriptor under my twincode, which goes to the peers.
             */
            @Override
            public void onResetConversation(@NonNull ConversationService.Conversation conversation, @NonNull ConversationService.ClearMode clearMode) {

                if (clearMode == ConversationService.ClearMode.CLEAR_BOTH) {
                    forEachPeer(conversation, (twincodeId, groupTwincodeId, peers) -> getConversationService().pushClear(newRequestId(), conversation, twincodeId));
                }
            }

            @Override
            public void onJoinResult(@NonNull ConversationService.Conversation conversation, @NonNull UUID peerTwincodeId, boolean joined,
                                     @NonNull List<UUID> members) {

                findGroup(conversation, group -> onGroupMembers(group, peerTwincodeId, joined, members));
            }

            @Override
            public void onGroupInfo(@NonNull ConversationService.Conversation conversation, @NonNull UUID peerTwincodeId, @NonNull GroupDescriptor info) {

                // What the members may do, as the owner tells it, is what I may do in its group.
                findGroup(conversation, group -> {
                    if (!group.isOwner() && peerTwincodeId.equals(group.getOwnerTwincodeId())) {
                        getConversationService().joinGroup(newRequestId(), group, null, info.getPermissions());
                    }
                });
            }
        });
        // An IQ from a peer twincode goes to the conversation of the contact it is the peer of, or
        // else to the group of that owner's twincode where the twincode is mine and the peer is its owner or a member.
        evrorenImpl.getIqService().setResolver((twincodeId, peerTwincodeId, groupTwincodeId, callback) -> getRepositoryService().listObjects(Group.SCHEMA,
                object -> twincodeId.equals(((Group) object).getTwincodeOutboundId()) && peerTwincodeId.equals(((Group) object).getPeerTwincodeOutboundId()),
                (result, contacts) -> {
                    if (contacts != null && !contacts.isEmpty()) {
                        callback.accept(getConversationService().getConversation(contacts.get(0)));
                        return;
                    }
                    getRepositoryService().listObjects(Group2.SCHEMA, object -> twincodeId.equals(((Group2) object).getTwincodeOutboundId())
                            && Objects.equals(groupTwincodeId, ((Group2) object).getOwnerTwincodeId())
                            && (peerTwincodeId.equals(((Group2) object).getOwnerTwincodeId()) || getConversationService().getMembers(object).contains(peerTwincodeId)),
                            (status, groups) -> callback.accept(groups == null || groups.isEmpty() ? null : getConversationService().getGroupConversation(groups.get(0))));
                }));
        // An offer names my twincode in the relation with the peer, where a call receiver's owner answers.
        getPeerConnectionService().setRelations((peerTwincodeId, callback) -> getRepositoryService().listObjects(Group.SCHEMA,
                object -> peerTwincodeId.equals(((Group) object).getPeerTwincodeOutboundId()),
                (result, contacts) -> callback.accept(contacts == null || contacts.isEmpty() ? null : contacts.get(0).getTwincodeOutboundId())));
        getRepositoryService().listObjects(Profile.SCHEMA, null, (result, profiles) -> {
            if (profiles != null) {
                for (Profile profile : profiles) {
                    if (profile.getTwincodeOutboundId() != null) {
                        reservedTwincodes.add(profile.getTwincodeOutboundId());
                    }
                }
            }
        });
        evrorenImpl.start();
    }

    /**
     * What a peer added to a conversation becomes a notification of its contact or group, which
     * the notifications list shows and the notification center shows outside the app; descriptors with no notification kind (calls, places) make none.
     */
    private void notifyDescriptor(@NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

        final DescriptorTypes.DescriptorType type;
        switch (descriptor.getType()) {
            case OBJECT_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_TEXT_MESSAGE;
                break;
            case IMAGE_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_IMAGE_MESSAGE;
                break;
            case AUDIO_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_AUDIO_MESSAGE;
                break;
            case VIDEO_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_VIDEO_MESSAGE;
                break;
            case NAMED_FILE_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_FILE_MESSAGE;
                break;
            case TWINCODE_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_CONTACT_INVITATION;
                break;
            case INVITATION_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.NEW_GROUP_INVITATION;
                break;
            case CLEAR_DESCRIPTOR:
                type = DescriptorTypes.DescriptorType.RESET_CONVERSATION;
                break;
            default:
                return;
        }
        final Consumer<Contact> notification = subject -> getRepositoryService().createObject(DescriptorItem.SCHEMA, RepositoryService.AccessMode.PRIVATE,
                item -> item.initialize(subject, type, descriptor.getDescriptorId()), (status, item) -> {
                    if (item != null && notificationCenter != null) {
                        execute(new UpdateNotificationExecutor(this, newRequestId(), item));
                    }
                });
        if (conversation instanceof ConversationService.GroupConversation) {
            findGroup(conversation, notification::accept);
            return;
        }
        getContacts((result, contacts) -> {
            if (contacts == null) {
                return;
            }
            for (Group contact : contacts) {
                if (conversation.isConversation(contact.getId())) {
                    notification.accept(contact);
                    return;
                }
            }
        });
    }

    /**
     * A message or a file I added to a contact's conversation goes to the contact's peer twincode;
     * one I added to a group's conversation goes to each member, peer by peer.
     */
    private void pushToPeer(@NonNull ConversationService.Conversation conversation, @NonNull ConversationService.Descriptor descriptor) {

        forEachPeer(conversation, (twincodeId, groupTwincodeId, peers) -> {
            for (UUID peer : peers) {
                evrorenImpl.getIqService().pushObject(conversation, twincodeId, peer, groupTwincodeId, descriptor);
            }
        });
    }

    /**
     * What forEachPeer gives: my twincode in the conversation, its group's owner twincode (null
     * with a contact) and the peers it sends to.
     */
    private interface Peers {

        void accept(@NonNull UUID twincodeId, @Nullable UUID groupTwincodeId, @NonNull List<UUID> peers);
    }

    /**
     * My twincode in the conversation and the peers it sends to: the contact's peer twincode, or
     * the members of the group.
     */
    private void forEachPeer(@NonNull ConversationService.Conversation conversation, @NonNull Peers consumer) {

        getRepositoryService().listObjects(Group.SCHEMA, object -> conversation.isConversation(object.getId()), (result, contacts) -> {
            if (contacts != null && !contacts.isEmpty() && contacts.get(0).getTwincodeOutboundId() != null
                    && contacts.get(0).getPeerTwincodeOutboundId() != null) {
                consumer.accept(contacts.get(0).getTwincodeOutboundId(), null, List.of(contacts.get(0).getPeerTwincodeOutboundId()));
            }
        });
        if (conversation instanceof ConversationService.GroupConversation) {
            findGroup(conversation, group -> consumer.accept(group.getTwincodeOutboundId(), group.getOwnerTwincodeId(), getConversationService().getMembers(group)));
        }
    }

    /**
     * Deletes the descriptor on this device; one that I sent is deleted on the peers' devices too.
     */
    @Override
    public void deleteDescriptor(long requestId, @NonNull DescriptorService.DescriptorRef descriptorRef) {

        execute(() -> {
            final ConversationService.Descriptor descriptor = getConversationService().getDescriptor(descriptorRef);
            final ConversationService.Conversation conversation = descriptor == null ? null : getConversationService().getConversationOf(descriptor);
            getConversationService().deleteDescriptor(requestId, descriptorRef);
            if (conversation == null) {
                return;
            }
            forEachPeer(conversation, (twincodeId, groupTwincodeId, peers) -> {
                if (descriptor.getTwincodeOutboundId().equals(twincodeId)) {
                    for (UUID peer : peers) {
                        evrorenImpl.getIqService().getIqManager(conversation, twincodeId, peer, groupTwincodeId).deleteObject(descriptor);
                    }
                }
            });
        });
    }

    /**
     * Marks the peer's descriptor read here, once, and tells its sender when.
     */
    @Override
    public void markDescriptorRead(@NonNull DescriptorService.DescriptorRef descriptorRef) {

        execute(() -> {
            final ConversationService.Descriptor descriptor = getConversationService().markDescriptorRead(descriptorRef);
            final ConversationService.Conversation conversation = descriptor == null ? null : getConversationService().getConversationOf(descriptor);
            if (conversation == null) {
                return;
            }
            forEachPeer(conversation, (twincodeId, groupTwincodeId, peers) -> {
                if (peers.contains(descriptor.getTwincodeOutboundId())) {
                    evrorenImpl.getIqService().getIqManager(conversation, twincodeId, descriptor.getTwincodeOutboundId(), groupTwincodeId).readObject(descriptor);
                }
            });
        });
    }

    /**
     * Gives my reaction to the descriptor, or takes mine back (null): it is kept here under my
     * twincode in the conversation and the peers see it.
     */
    @Override
    public void setReaction(long requestId, @NonNull DescriptorService.DescriptorRef descriptorRef, @Nullable ConversationService.ReactionInfo reaction) {

        execute(() -> {
            final ConversationService.Descriptor descriptor = getConversationService().getDescriptor(descriptorRef);
            final ConversationService.Conversation conversation = descriptor == null ? null : getConversationService().getConversationOf(descriptor);
            if (conversation == null) {
                notifyError(requestId, CopyResult.ITEM_NOT_FOUND, descriptorRef.toString());
                return;
            }
            forEachPeer(conversation, (twincodeId, groupTwincodeId, peers) -> {
                getConversationService().setReaction(requestId, descriptorRef, twincodeId, reaction);
                for (UUID peer : peers) {
                    evrorenImpl.getIqService().getIqManager(conversation, twincodeId, peer, groupTwincodeId).pushReaction(descriptorRef, reaction);
                }
            });
        });
    }

    /**
     * The group of the conversation, when it is stored and I am in it.
     */
    private void findGroup(@NonNull ConversationService.Conversation conversation, @NonNull Consumer<Group2> consumer) {

        getRepositoryService().listObjects(Group2.SCHEMA, object -> conversation.isConversation(object.getId()), (result, groups) -> {
            if (groups != null && !groups.isEmpty() && groups.get(0).getTwincodeOutboundId() != null) {
                consumer.accept(groups.get(0));
            }
        });
    }

    /**
     * The owner of my group gives me its members, or tells me that I am out of it (removed, or the
     * group is deleted); a member tells that it left.
     */
    private void onGroupMembers(@NonNull Group2 group, @NonNull UUID peerTwincodeId, boolean joined, @NonNull List<UUID> members) {

        boolean fromOwner = !group.isOwner() && peerTwincodeId.equals(group.getOwnerTwincodeId());
        if (joined && fromOwner) {
            getConversationService().setMembers(group, members);
        } else if (fromOwner) {
            dropGroup(newRequestId(), group);
        } else if (!joined) {
            getConversationService().removeMember(newRequestId(), group, peerTwincodeId);
        }
    }

    /**
     * Each member of my group learns what it may do and the members it sends to: the owner and
     * the others.
     */
    public void sendMembers(@NonNull Group2 group) {

        final ConversationService.GroupConversation conversation = getConversationService().getGroupConversation(group);
        final UUID ownerTwincodeId = group.getOwnerTwincodeId();
        if (conversation == null || ownerTwincodeId == null) {
            return;
        }
        final List<UUID> members = getConversationService().getMembers(group);
        final GroupDescriptor info = new GroupDescriptor(new DescriptorService.DescriptorRef(0, ownerTwincodeId, System.currentTimeMillis()),
                ownerTwincodeId, ownerTwincodeId, Objects.toString(group.getName(), ""), null, members.size(), group.getMemberPermissions(), 0);
        for (UUID member : members) {
            final List<UUID> others = new ArrayList<>(members);
            others.remove(member);
            others.add(0, ownerTwincodeId);
            final IqManager manager = evrorenImpl.getIqService().getIqManager(conversation, ownerTwincodeId, member, ownerTwincodeId);
            manager.sendGroupInfo(info);
            manager.sendJoinResult(true, others);
        }
    }

    /**
     * The owner takes the member out of the group: the member's device and the others learn it.
     */
    public void removeMember(@NonNull Group2 group, @NonNull UUID memberTwincodeId) {

        execute(() -> {
            final ConversationService.GroupConversation conversation = getConversationService().getGroupConversation(group);
            if (conversation == null || group.getTwincodeOutboundId() == null
                    || getConversationService().removeMember(newRequestId(), group, memberTwincodeId) != CopyResult.SUCCESS) {
                return;
            }
            evrorenImpl.getIqService().getIqManager(conversation, group.getTwincodeOutboundId(), memberTwincodeId, group.getOwnerTwincodeId()).sendJoinResult(false, new ArrayList<>());
            sendMembers(group);
        });
    }

    /**
     * Takes back the invitation to a group that I left in a contact's conversation: the contact's
     * device drops it too.
     */
    public void revokeInvitation(@NonNull DescriptorService.DescriptorRef invitationId) {

        execute(() -> {
            final ConversationService.Descriptor invitation = getConversationService().getDescriptor(invitationId);
            final ConversationService.Conversation conversation = invitation == null ? null : getConversationService().getConversationOf(invitation);
            if (!(invitation instanceof InvitationDescriptor) || conversation == null) {
                return;
            }
            getRepositoryService().listObjects(Group.SCHEMA, object -> conversation.isConversation(object.getId()), (result, contacts) -> {
                if (contacts != null && !contacts.isEmpty() && contacts.get(0).getTwincodeOutboundId() != null && contacts.get(0).getPeerTwincodeOutboundId() != null) {
                    evrorenImpl.getIqService().getIqManager(conversation, contacts.get(0).getTwincodeOutboundId(), contacts.get(0).getPeerTwincodeOutboundId(), null)
                            .revokeInvitation((InvitationDescriptor) invitation);
                }
                getConversationService().deleteDescriptor(newRequestId(), invitationId);
            });
        });
    }

    /**
     * I leave the group, telling its members (a group I own is deleted for all of them): observers
     * get onDeleteGroup.
     */
    public void leaveGroup(long requestId, @NonNull Group2 group, long timeout) {

        execute(() -> {
            final ConversationService.GroupConversation conversation = getConversationService().getGroupConversation(group);
            if (conversation != null && group.getTwincodeOutboundId() != null) {
                for (UUID member : getConversationService().getMembers(group)) {
                    evrorenImpl.getIqService().getIqManager(conversation, group.getTwincodeOutboundId(), member, group.getOwnerTwincodeId()).sendJoinResult(false, new ArrayList<>());
                }
            }
            if (group.isOwner()) {
                getConversationService().deleteGroup(group);
                execute(new DeleteGroupExecutor(this, requestId, group, timeout));
            } else {
                dropGroup(requestId, group);
            }
        });
    }

    /**
     * The group I joined goes from this device, with its conversation; the twincodes stay (mine is
     * the one of my relation with the contact who invited me).
     */
    private void dropGroup(long requestId, @NonNull Group2 group) {

        final ConversationService.GroupConversation conversation = getConversationService().getGroupConversation(group);
        if (conversation != null && group.getTwincodeOutboundId() != null) {
            evrorenImpl.getIqService().forget(group.getTwincodeOutboundId(), group.getOwnerTwincodeId(), getConversationService().getMembers(group));
            getConversationService().leaveGroup(requestId, conversation.getId());
        }
        getRepositoryService().deleteObject(group, (result, groupId) -> {
            group.delete();
            onGroupDeleted(requestId, group.getId());
        });
    }

    public void setNotificationCenter(@Nullable NotificationCenter notificationCenter) {

        this.notificationCenter = notificationCenter;
    }

    /**
     * Closes the link, the scheduler and the database.
     */
    public void stop() {

        scheduledExecutor.shutdownNow();
        evrorenImpl.stop();
    }

    //
    // AvatarLoader
    //

    @NonNull
    @Override
    public SharedPreferences getConfigService() {

        return application.getSharedPreferences(application.getPackageName() + "_preferences", Application.MODE_PRIVATE);
    }

    @NonNull
    @Override
    public EvrorenImpl getEvrorenImpl() {

        return evrorenImpl;
    }

    @NonNull
    @Override
    public ConnectionStatus getConnectionStatus() {

        return evrorenImpl.getConnectionState();
    }

    @Override
    public boolean isConnected() {

        return evrorenImpl.isConnected();
    }

    @Override
    public void connect() {

        evrorenImpl.connect();
    }

    /**
     * The services are made with the context.
     */
    @Override
    public boolean isEvrorenReady() {

        return true;
    }

    @Override
    public boolean isDatabaseUpgraded() {

        return evrorenImpl.isDatabaseUpgraded();
    }

    @NonNull
    @Override
    public File getFilesDir() {

        return application.getFilesDir();
    }

    @Override
    public long newRequestId() {

        return requestIds.getAndIncrement();
    }

    @Override
    public void execute(@NonNull Task task) {

        executors.add(task);
        evrorenImpl.execute(task::start);
    }

    @Override
    public void execute(@NonNull Runnable command) {

        evrorenImpl.execute(command);
    }

    @Override
    public void addTask(@NonNull Task task) {

        tasks.addIfAbsent(task);
        evrorenImpl.execute(task::onActivated);
    }

    @Override
    public void removeTask(@NonNull Task task) {

        if (tasks.remove(task)) {
            task.onDeactivated();
        }
    }

    @NonNull
    @Override
    public Scheduler getScheduler() {

        return scheduler;
    }

    @Nullable
    @Override
    public NotificationCenter getNotificationCenter() {

        return notificationCenter;
    }

    @Override
    public void addObserver(@NonNull Observer observer) {

        if (observers.addIfAbsent(observer)) {
            observer.onEvrorenReady();
        }
    }

    @Override
    public void removeObserver(@NonNull Observer observer) {

        observers.remove(observer);
    }

    @Override
    public void addAttribute(@NonNull String name, @NonNull String attribute) {

        twincodeAttributes.put(name, attribute);
    }

    @Override
    public void setNotificationSettings(@NonNull NotificationSettings settings, @NonNull String title) {

        final NotificationManager notificationManager = (NotificationManager) application.getSystemService(Application.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }
        final NotificationChannel channel = new NotificationChannel(settings.getName(), title, NotificationManager.IMPORTANCE_DEFAULT);
        if (!settings.isSoundEnabled()) {
            channel.setSound(null, null);
        }
        channel.enableVibration(settings.isVibrationEnabled());
        notificationManager.createNotificationChannel(channel);
    }

    @NonNull
    @Override
    public LogService getLogService() {

        return logService;
    }

    @NonNull
    @Override
    public RepositoryService getRepositoryService() {

        return evrorenImpl.getRepositoryService();
    }

    @NonNull
    @Override
    public ImageService getImageService() {

        return evrorenImpl.getImageService();
    }

    @NonNull
    @Override
    public PreferenceService getPreferenceService() {

        return evrorenImpl.getPreferenceService();
    }

    @NonNull
    @Override
    public JobService getJobService() {

        return evrorenImpl.getJobService();
    }

    @NonNull
    @Override
    public CryptoService getCryptoService() {

        return evrorenImpl.getCryptoService();
    }

    @NonNull
    @Override
    public TwincodeOutboundService getTwincodeService() {

        return evrorenImpl.getTwincodeService();
    }

    @NonNull
    @Override
    public TwincodeFactoryService getTwincodeFactoryService() {

        return evrorenImpl.getTwincodeFactoryService();
    }

    @NonNull
    @Override
    public InvocationService getInvocationService() {

        return evrorenImpl.getInvocationService();
    }

    @NonNull
    @Override
    public ConversationService getConversationService() {

        return evrorenImpl.getConversationService();
    }

    @NonNull
    @Override
    public DescriptorService getDescriptorService() {

        return evrorenImpl.getConversationService();
    }

    @NonNull
    @Override
    public PeerConnectionService getPeerConnectionService() {

        return evrorenImpl.getPeerConnectionService();
    }

    @NonNull
    @Override
    public AccountMigrationService2 getAccountMigrationService() {

        return evrorenImpl.getAccountMigrationService();
    }

    /**
     * The account migration whose twincode this device shows to the device that the account
     * moves to it from: the callback gets it, or the error.
     */
    @Override
    public void createAccountMigration(@NonNull ResultCallback<Profile2> callback) {

        execute(new CreateAccountMigrationExecutor(this, callback));
    }

    /**
     * The account moves from this device to the one that shows the twincode peerTwincodeId: an
     * account migration is made and paired with it (which invites the peer); the callback gets it,
     * or the error. The migration starts once the peer invited back.
     */
    @Override
    public void bindAccountMigration(@NonNull UUID peerTwincodeId, @NonNull ResultCallback<Profile2> callback) {

        createAccountMigration((result, accountMigration) -> {
            if (accountMigration == null) {
                callback.onResult(result, null);
                return;
            }
            getTwincodeService().getTwincode(peerTwincodeId, 0, (status, peer) -> {
                if (peer == null) {
                    callback.onResult(status, null);
                    return;
                }
                execute(new BindAccountMigrationExecutor(this, accountMigration, peer, callback));
            });
        });
    }

    /**
     * Deletes the account migration, its twincode and factory, and tells its peer.
     */
    @Override
    public void deleteAccountMigration(@NonNull UUID accountMigrationId, @NonNull ResultCallback<UUID> callback) {

        getRepositoryService().listObjects(Profile2.SCHEMA, object -> accountMigrationId.equals(object.getId()), (result, accountMigrations) -> {
            if (accountMigrations == null || accountMigrations.isEmpty()) {
                callback.onResult(result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, accountMigrationId);
                return;
            }
            execute(new DeleteAccountMigrationExecutor(this, accountMigrations.get(0), callback));
        });
    }

    /**
     * The peer's invocation of an account migration's twincode: its "pair::invite" pairs it (the
     * migration starts when it answers mine), its "pair::unbind" deletes it, and its call, when
     * it is the paired peer, is the migration's connection.
     */
    private void onAccountMigrationInvocation(@NonNull Profile2 accountMigration, @NonNull InvocationService.TwincodeInvocation invocation) {

        final UUID peerTwincodeId = accountMigration.getPeerTwincodeOutboundId();
        if ("pair::invite".equals(invocation.action) && Attributes.getTwincodeId(invocation.attributes) != null) {
            if (peerTwincodeId != null) {
                answeredAccountMigrations.add(accountMigration.getId());
            }
            getTwincodeService().getTwincode(Attributes.getTwincodeId(invocation.attributes), 0, (result, peer) -> {
                if (peer != null) {
                    execute(new BindAccountMigrationExecutor(this, invocation, peer, accountMigration));
                }
            });

        } else if ("pair::unbind".equals(invocation.action)) {
            execute(new DeleteAccountMigrationExecutor(this, accountMigration, (result, id) -> {
            }));

        } else if (invocation.action.startsWith("call::") && peerTwincodeId != null) {
            final UUID callId = getPeerConnectionService().onInvocation(invocation, peerTwincodeId);
            if (callId != null) {
                getAccountMigrationService().acceptMigration(callId, accountMigration.getId(), peerTwincodeId, accountMigration.getTwincodeOutboundId());
            }
        }
    }

    /**
     * The account migration is paired: when the peer answered my invitation, the account moves to
     * it from here.
     */
    public void notifyBound(long requestId, @NonNull Profile2 accountMigration) {

        if (answeredAccountMigrations.remove(accountMigration.getId())) {
            getAccountMigrationService().startMigration(newRequestId(), accountMigration.getId(), accountMigration.getPeerTwincodeOutboundId(),
                    accountMigration.getTwincodeOutboundId());
        }
    }

    public void onDeleteAccount(long requestId, @NonNull UUID accountMigrationId) {

        answeredAccountMigrations.remove(accountMigrationId);
    }

    @Override
    public void getCallConnection(long requestId, @NonNull UUID contactId, @NonNull Consumer<CallConnection> callback) {

        getRepositoryService().listObjects(Group.SCHEMA, object -> contactId.equals(object.getId()), (result, contacts) -> {
            if (contacts == null || contacts.isEmpty()) {
                // A call receiver's call is with the caller it rings with.
                getRepositoryService().listObjects(CallReceiver.SCHEMA, object -> contactId.equals(object.getId()), (status, receivers) -> {
                    if (receivers == null || receivers.isEmpty()) {
                        notifyError(requestId, CopyResult.ITEM_NOT_FOUND, contactId.toString());
                        return;
                    }
                    final ConversationService.Conversation conversation = getConversationService().getConversation(receivers.get(0));
                    callback.accept(new CallConnection(receivers.get(0), conversation != null ? conversation.getId() : null, receiverCallers.get(contactId)));
                });
                return;
            }
            final ConversationService.Conversation conversation = getConversationService().getConversation(contacts.get(0));
            callback.accept(new CallConnection(contacts.get(0), conversation != null ? conversation.getId() : null));
        });
    }

    @Override
    public void error(@NonNull String tag, @NonNull String message) {

        Log.e(tag, message);
    }

    @Override
    public void exception(@NonNull String tag, @NonNull String message, @NonNull Exception exception) {

        Log.e(tag, message, exception);
    }

    @Override
    public void assertNotNull(@NonNull String tag, @Nullable Object value) {

        if (value == null) {
            Log.e(tag, "assertion: null value");
        }
    }

    @NonNull
    @Override
    public RelationService getRelationService() {

        return evrorenImpl.getConversationService();
    }

    /**
     * Publishes the profile's twincode with its name and description, then stores the profile.
     */
    @Override
    public void createProfile(long requestId, @NonNull String name, @Nullable String description) {

        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue(TwincodeOutbound.NAME, name));
        if (description != null) {
            attributes.add(new AttributeNameValue("description", description));
        }
        getTwincodeService().createTwincode(attributes, (result, twincode) -> {
            if (result != CopyResult.SUCCESS || twincode == null) {
                notifyError(requestId, result, null);
                return;
            }
            reservedTwincodes.add(twincode.getId());
            getRepositoryService().createObject(Profile.SCHEMA, RepositoryService.AccessMode.PRIVATE, profile -> {
                profile.setName(name);
                profile.setDescription(description);
                profile.setTwincodeOutbound(twincode);
            }, (status, profile) -> {
                if (status != CopyResult.SUCCESS || profile == null) {
                    notifyError(requestId, status, null);
                    return;
                }
                for (Observer observer : observers) {
                    observer.onCreateProfile(requestId, profile);
                }
            });
        });
    }

    /**
     * The stored profiles, each with its twincode when the twincode service has it.
     */
    @Override
    public void getProfiles(@NonNull ResultCallback<List<Profile>> callback) {

        getRepositoryService().listObjects(Profile.SCHEMA, null, (result, profiles) -> {
            if (profiles == null) {
                callback.onResult(result, null);
                return;
            }
            resolveTwincodes(profiles, 0, callback);
        });
    }

    private void resolveTwincodes(@NonNull List<Profile> profiles, int index, @NonNull ResultCallback<List<Profile>> callback) {

        if (index == profiles.size()) {
            callback.onResult(CopyResult.SUCCESS, profiles);
            return;
        }
        Profile profile = profiles.get(index);
        if (profile.getTwincodeOutboundId() == null) {
            resolveTwincodes(profiles, index + 1, callback);
            return;
        }
        getTwincodeService().getTwincode(profile.getTwincodeOutboundId(), TWINCODE_MAX_AGE, (result, twincode) -> {
            if (twincode != null) {
                profile.setTwincodeOutbound(twincode);
            }
            resolveTwincodes(profiles, index + 1, callback);
        });
    }

    @Override
    public void getCurrentProfile(@NonNull ResultCallback<Profile> callback) {

        final String currentId = getConfigService().getString(CURRENT_PROFILE, null);
        getProfiles((result, profiles) -> {
            if (profiles == null || profiles.isEmpty()) {
                callback.onResult(profiles == null ? result : CopyResult.ITEM_NOT_FOUND, null);
                return;
            }
            for (Profile profile : profiles) {
                if (profile.getId().toString().equals(currentId)) {
                    callback.onResult(CopyResult.SUCCESS, profile);
                    return;
                }
            }
            callback.onResult(CopyResult.SUCCESS, profiles.get(0));
        });
    }

    @Override
    public void setCurrentProfile(@NonNull Profile profile) {

        getConfigService().edit().putString(CURRENT_PROFILE, profile.getId().toString()).apply();
    }

    @Override
    public void getDefaultContactInfo(@NonNull ResultCallback<ContactInfo> callback) {

        getCurrentProfile((result, profile) -> {
            if (profile == null) {
                callback.onResult(result, null);
                return;
            }
            getRepositoryService().listObjects(ContactInfo.SCHEMA, object -> profile.getId().equals(((ContactInfo) object).getProfileId()), (status, spaces) -> {
                if (spaces == null || !spaces.isEmpty()) {
                    if (spaces != null) {
                        spaces.get(0).setProfile(profile);
                    }
                    callback.onResult(status, spaces == null ? null : spaces.get(0));
                    return;
                }
                getRepositoryService().createObject(ContactInfo.SCHEMA, RepositoryService.AccessMode.PRIVATE, space -> space.setProfile(profile), callback);
            });
        });
    }

    @Override
    public void getContacts(@NonNull ResultCallback<List<Group>> callback) {

        getRepositoryService().listObjects(Group.SCHEMA, null, callback);
    }

    @Override
    public void loadContact(@NonNull UUID contactId, @NonNull ResultCallback<Group> callback) {

        getRepositoryService().listObjects(Group.SCHEMA, object -> contactId.equals(object.getId()), (result, contacts) -> {
            if (contacts == null || contacts.isEmpty()) {
                callback.onResult(result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, null);
                return;
            }
            loadTwincodes(contacts.get(0), TWINCODE_MAX_AGE, callback);
        });
    }

    @Override
    public void getContactInfo(@NonNull UUID spaceId, @NonNull ResultCallback<ContactInfo> callback) {

        getRepositoryService().listObjects(ContactInfo.SCHEMA, object -> spaceId.equals(object.getId()), (result, spaces) -> {
            if (spaces == null || spaces.isEmpty()) {
                callback.onResult(result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, null);
                return;
            }
            callback.onResult(CopyResult.SUCCESS, spaces.get(0));
        });
    }

    /**
     * The group is recorded as joined with the member's twincode, which tells the relation
     * observers, and stored under that id (its owner's twincode), with my twincode in my relation
     * with the contact in whose conversation the invitation came as my twincode in the group; then
     * that contact is told, through the twincode it has from me, that I joined
     * (GroupSubscribeExecutor).
     */
    @Override
    public void acceptInvitation(long requestId, @NonNull RelationService.GroupMember member) {

        execute(() -> {
            CopyResult result = getConversationService().joinGroup(requestId, member.getConversationId(), member.getTwincodeId());
            if (result != CopyResult.SUCCESS) {
                notifyError(requestId, result, member.getConversationId().toString());
                return;
            }
            InvitationDescriptor invitation = getConversationService().getInvitation(member.getConversationId());
            ConversationService.Conversation conversation = invitation == null ? null : getConversationService().getConversationOf(invitation);
            if (conversation == null) {
                return;
            }
            Group2 group = Group2.SCHEMA.createObject(member.getTwincodeId(), new ArrayList<>());
            long permissions = getConversationService().getGroupConversation(group).getState().getPermissions();
            GroupDescriptor groupDescriptor = new GroupDescriptor(invitation.getDescriptorId(), invitation.getTwincodeOutboundId(), member.getTwincodeId(),
                    invitation.getName() == null ? "" : invitation.getName(), null, 0, permissions, 0);
            getRepositoryService().listObjects(Group.SCHEMA, object -> conversation.isConversation(object.getId()), (status, contacts) -> {
                if (contacts != null && !contacts.isEmpty() && contacts.get(0).getPeerTwincodeOutboundId() != null && contacts.get(0).getTwincodeOutboundId() != null) {
                    getRepositoryService().createObject(Group2.SCHEMA, member.getTwincodeId(), RepositoryService.AccessMode.PRIVATE, joined -> {
                        joined.setName(invitation.getName());
                        joined.setMember(contacts.get(0).getTwincodeOutboundId(), member.getTwincodeId());
                    }, (stored, joined) -> getTwincodeService().getTwincode(contacts.get(0).getPeerTwincodeOutboundId(), TWINCODE_MAX_AGE, (found, peer) -> {
                        if (peer != null) {
                            execute(new GroupSubscribeExecutor(this, member, groupDescriptor, peer));
                        }
                    }));
                }
            });
        });
    }

    /**
     * The group of the id: a stored one, or else the group I joined by an invitation, which is
     * known by its owner's twincode (the library keeps its conversation under that id).
     */
    public void getGroup(@NonNull UUID groupId, @NonNull ResultCallback<Group2> callback) {

        getRepositoryService().listObjects(Group2.SCHEMA, object -> groupId.equals(object.getId()), (result, groups) -> {
            if (groups != null && !groups.isEmpty()) {
                callback.onResult(result, groups.get(0));
                return;
            }
            Group2 joined = Group2.SCHEMA.createObject(groupId, new ArrayList<>());
            callback.onResult(result, getConversationService().isJoined(joined) ? joined : null);
        });
    }

    /**
     * The stored groups that the filter accepts, each with my member twincode; none when they
     * cannot be read.
     */
    public void findGroups(@NonNull RepositoryService.Filter filter, @NonNull Consumer<List<Group2>> callback) {

        getRepositoryService().listObjects(Group2.SCHEMA, filter, (result, groups) -> loadMemberTwincodes(groups == null ? new ArrayList<>() : groups, 0, callback));
    }

    /**
     * The stored contacts that the filter accepts, each with its twincodes as loadContact gives
     * them; none when they cannot be read.
     */
    public void findContacts(@NonNull RepositoryService.Filter filter, @NonNull Consumer<List<Group>> callback) {

        getRepositoryService().listObjects(Group.SCHEMA, filter, (result, contacts) -> loadTwincodes(contacts == null ? new ArrayList<>() : contacts, 0, callback));
    }

    /**
     * The stored spaces that the predicate accepts.
     */
    public void findContactsIf(@NonNull Predicate<ContactInfo> predicate, @NonNull ResultCallback<List<ContactInfo>> callback) {

        getRepositoryService().listObjects(ContactInfo.SCHEMA, object -> predicate.test((ContactInfo) object), callback);
    }

    private void loadTwincodes(@NonNull List<Group> contacts, int index, @NonNull Consumer<List<Group>> callback) {

        if (index == contacts.size()) {
            callback.accept(contacts);
            return;
        }
        loadTwincodes(contacts.get(index), TWINCODE_MAX_AGE, (result, contact) -> loadTwincodes(contacts, index + 1, callback));
    }

    private void loadMemberTwincodes(@NonNull List<Group2> groups, int index, @NonNull Consumer<List<Group2>> callback) {

        if (index == groups.size()) {
            callback.accept(groups);
            return;
        }
        Group2 group = groups.get(index);
        if (group.getTwincodeOutboundId() == null) {
            loadMemberTwincodes(groups, index + 1, callback);
            return;
        }
        getTwincodeService().getTwincode(group.getTwincodeOutboundId(), TWINCODE_MAX_AGE, (result, twincode) -> {
            if (twincode != null) {
                group.setTwincodeOutbound(twincode);
            }
            loadMemberTwincodes(groups, index + 1, callback);
        });
    }

    @Override
    public void fetchContact(long requestId, @NonNull Group contact) {

        // The peer's twincode is asked of the server again; a contact deleted meanwhile is reported as not found.
        getRepositoryService().listObjects(Group.SCHEMA, object -> contact.getId().equals(object.getId()), (result, contacts) -> {
            if (contacts == null || contacts.isEmpty()) {
                notifyError(requestId, result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, null);
                return;
            }
            loadTwincodes(contacts.get(0), 0, (status, fetched) -> onUpdateContact(requestId, fetched));
        });
    }

    @Override
    public void createContact(@NonNull ParsedUri uri, @NonNull ConnectionMethod method, @NonNull ImageCallback callback) {

        if (uri.getKind() == ParsedUri.Kind.Authenticate) {
            // The code of the peer of one of my contacts, read in person: the peer is told.
            getRepositoryService().listObjects(Group.SCHEMA, object -> uri.getTwincodeId().equals(((Group) object).getPeerTwincodeOutboundId()),
                    (result, contacts) -> {
                        if (contacts == null || contacts.isEmpty()) {
                            callback.onGet(result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, null);
                            return;
                        }
                        authenticate(contacts.get(0), true, callback);
                        getInvocationService().invokeTwincode(new TwincodeOutbound(uri.getTwincodeId(), new ArrayList<>(), false), 1,
                                "pair::authenticate", null, (status, id) -> { });
                    });
            return;
        }
        if (uri.getKind() != ParsedUri.Kind.Invitation) {
            callback.onGet(CopyResult.BAD_REQUEST, null);
            return;
        }
        getDefaultContactInfo((result, space) -> {
            if (space == null) {
                callback.onGet(result == CopyResult.SUCCESS ? CopyResult.ITEM_NOT_FOUND : result, null);
                return;
            }
            getTwincodeService().getTwincode(uri.getTwincodeId(), TWINCODE_MAX_AGE, (status, twincode) -> {
                if (twincode == null) {
                    callback.onGet(status, null);
                    return;
                }
                final long requestId = newRequestId();
                // Told once, when the executor reports the contact or its error.
                addObserver(new DefaultObserver() {

                    @Override
                    public void onCreateContact(long id, @NonNull Group contact) {

                        if (id == requestId) {
                            removeObserver(this);
                            callback.onGet(CopyResult.SUCCESS, contact);
                        }
                    }

                    @Override
                    public void onError(long id, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

                        if (id == requestId) {
                            removeObserver(this);
                            callback.onGet(errorCode, null);
                        }
                    }
                });
                execute(new CreateContactPhase1Executor(this, requestId, twincode, space, space.getProfile(), null));
            });
        });
    }

    /**
     * Stores the trust an authentication adds to the contact, mine (I read the peer's code) or the
     * peer's (it read mine), both making LEVEL_4: observers get onContactUpdated, the callback the
     * contact.
     */
    private void authenticate(@NonNull Group contact, boolean mine, @NonNull ImageCallback callback) {

        final TrustLevel trustLevel = contact.getTrustLevel();
        if (trustLevel == TrustLevel.LEVEL_4 || trustLevel == (mine ? TrustLevel.LEVEL_2 : TrustLevel.LEVEL_3)) {
            contact.setTrustLevel(TrustLevel.LEVEL_4);
        } else {
            contact.setTrustLevel(mine ? TrustLevel.LEVEL_3 : TrustLevel.LEVEL_2);
        }
        getRepositoryService().updateObject(contact, (result, updated) -> {
            if (updated != null) {
                onUpdateContact(newRequestId(), updated);
            }
            callback.onGet(result, updated);
        });
    }

    /**
     * Loads my twincode and the peer's into the contact; one that cannot be had is left out.
     */
    private void loadTwincodes(@NonNull Group contact, long peerMaxAge, @NonNull ResultCallback<Group> callback) {

        final UUID twincodeId = contact.getTwincodeOutboundId();
        final UUID peerTwincodeId = contact.getPeerTwincodeOutboundId();
        if (twincodeId == null) {
            contact.setTwincodes(null, null);
            callback.onResult(CopyResult.SUCCESS, contact);
            return;
        }
        getTwincodeService().getTwincode(twincodeId, TWINCODE_MAX_AGE, (result, twincode) -> {
            if (peerTwincodeId == null) {
                contact.setTwincodes(twincode, null);
                callback.onResult(CopyResult.SUCCESS, contact);
                return;
            }
            getTwincodeService().getTwincode(peerTwincodeId, peerMaxAge, (peerResult, peerTwincode) -> {
                contact.setTwincodes(twincode, peerTwincode);
                callback.onResult(CopyResult.SUCCESS, contact);
            });
        });
    }

    /**
     * A peer's pairing invocation: "pair::invite" to one of my profiles makes a contact,
     * "pair::bind" to the twincode of one of my contacts completes it, "pair::unbind" deletes it (the
     * peer deleted it), "pair::authenticate" tells that the peer read my code. A contact's "group::invite"
     * leaves an invitation in our conversation; its "evroren::conversation::registered" makes it a
     * member of my group that it names, when I invited it there.
     */
    private void onInvocation(@NonNull InvocationService.TwincodeInvocation invocation) {

        if ("pair::invite".equals(invocation.action)) {
            getRepositoryService().listObjects(CallReceiver.SCHEMA, object -> invocation.twincodeId.equals(((CallReceiver) object).getTwincodeOutboundId()),
                    (result, receivers) -> {
                        if (receivers == null || receivers.isEmpty()) {
                            execute(new ContactPhase2Executor(this, newRequestId(), null, invocation, 0));
                        } else {
                            bindCaller(invocation);
                        }
                    });

        } else if ("pair::bind".equals(invocation.action)) {
            getRepositoryService().listObjects(Group.SCHEMA, object -> invocation.twincodeId.equals(((Group) object).getTwincodeOutboundId()),
                    (result, contacts) -> {
                        if (contacts != null && !contacts.isEmpty()) {
                            execute(new ContactPhase2Executor(this, newRequestId(), contacts.get(0), invocation, 0));
                        }
                    });

        } else if ("pair::unbind".equals(invocation.action)) {
            getRepositoryService().listObjects(Group.SCHEMA, object -> invocation.twincodeId.equals(((Group) object).getTwincodeOutboundId()),
                    (result, contacts) -> {
                        if (contacts != null && !contacts.isEmpty()) {
                            if (contacts.get(0).getPeerTwincodeOutboundId() != null) {
                                getTwincodeService().evictTwincode(contacts.get(0).getPeerTwincodeOutboundId());
                            }
                            // The peer's side is gone already: it is not told again.
                            contacts.get(0).setPeerTwincodeOutbound(null);
                            execute(new UnbindContactExecutor(this, newRequestId(), null, contacts.get(0)));
                        }
                    });

        } else if ("pair::authenticate".equals(invocation.action)) {
            getRepositoryService().listObjects(Group.SCHEMA, object -> invocation.twincodeId.equals(((Group) object).getTwincodeOutboundId()),
                    (result, contacts) -> {
                        if (contacts != null && !contacts.isEmpty()) {
                            authenticate(contacts.get(0), false, (status, contact) -> { });
                        }
                    });

        } else if ("group::invite".equals(invocation.action) || "evroren::conversation::registered".equals(invocation.action)) {
            getRepositoryService().listObjects(Group.SCHEMA, object -> invocation.twincodeId.equals(((Group) object).getTwincodeOutboundId()),
                    (result, contacts) -> {
                        if (contacts != null && !contacts.isEmpty() && PeerConnectionService.getAttribute(invocation, "groupTwincodeId") instanceof UUID) {
                            onGroupInvocation(contacts.get(0), invocation, (UUID) PeerConnectionService.getAttribute(invocation, "groupTwincodeId"));
                        }
                    });

        } else if (invocation.action.startsWith("call::")) {
            getRepositoryService().listObjects(Group.SCHEMA, object -> invocation.twincodeId.equals(((Group) object).getTwincodeOutboundId()),
                    (result, contacts) -> {
                        if (contacts != null && !contacts.isEmpty()) {
                            if (contacts.get(0).getPeerTwincodeOutboundId() != null) {
                                onCallInvocation(contacts.get(0), contacts.get(0).getPeerTwincodeOutboundId(), invocation);
                            }
                            return;
                        }
                        getRepositoryService().listObjects(CallReceiver.SCHEMA, object -> invocation.twincodeId.equals(((CallReceiver) object).getTwincodeOutboundId()),
                                (status, receivers) -> {
                                    // The caller's offer names its twincode, where the answers go.
                                    final UUID callerTwincodeId = Utils.toUUID(Objects.toString(PeerConnectionService.getAttribute(invocation, "from"), null));
                                    if (receivers != null && !receivers.isEmpty()) {
                                        onCallInvocation(receivers.get(0), callerTwincodeId != null ? callerTwincodeId : invocation.twincodeId, invocation);
                                    }
                                });
                    });
        }
    }

    /**
     * A caller made a contact with the link of one of my call receivers: the receiver's twincode is
     * its peer's twincode in the relation, and the caller is told so.
     */
    private void bindCaller(@NonNull InvocationService.TwincodeInvocation invocation) {

        final UUID callerTwincodeId = Attributes.getTwincodeId(invocation.attributes);
        if (callerTwincodeId == null) {
            return;
        }
        getTwincodeService().getTwincode(callerTwincodeId, 0, (result, caller) -> {
            if (caller != null) {
                final List<AttributeNameValue> attributes = new ArrayList<>();
                Attributes.addTwincodeId(attributes, invocation.twincodeId);
                getInvocationService().invokeTwincode(caller, 1, "pair::bind", attributes, (status, id) -> { });
            }
        });
    }

    /**
     * A contact invites me to the group of groupTwincodeId, or joined my group of that owner's
     * twincode.
     */
    private void onGroupInvocation(@NonNull Group contact, @NonNull InvocationService.TwincodeInvocation invocation, @NonNull UUID groupTwincodeId) {

        if ("group::invite".equals(invocation.action)) {
            final ConversationService.Conversation conversation = getConversationService().getConversation(contact);
            if (conversation != null) {
                getConversationService().popInvitation(conversation, groupTwincodeId, invocation.twincodeId,
                        Objects.toString(PeerConnectionService.getAttribute(invocation, TwincodeOutbound.NAME), null));
            }
            return;
        }
        getRepositoryService().listObjects(Group2.SCHEMA, object -> ((Group2) object).isOwner() && groupTwincodeId.equals(((Group2) object).getOwnerTwincodeId()),
                (result, groups) -> {
                    if (groups != null && !groups.isEmpty() && contact.getPeerTwincodeOutboundId() != null && isInvited(contact, groupTwincodeId)) {
                        getConversationService().addMember(newRequestId(), groups.get(0), contact.getPeerTwincodeOutboundId());
                        sendMembers(groups.get(0));
                        onSubscribeGroup(newRequestId(), groups.get(0));
                    }
                });
    }

    /**
     * Whether our conversation with the contact keeps an invitation to the group of the owner's
     * twincode groupTwincodeId that I sent to it (one that it sent me goes to my twincode).
     */
    private boolean isInvited(@NonNull Group contact, @NonNull UUID groupTwincodeId) {

        final ConversationService.Conversation conversation = getConversationService().getConversation(contact);
        List<ConversationService.Descriptor> invitations = conversation == null ? null : getConversationService().getDescriptors(conversation,
                new ConversationService.Descriptor.Type[] { ConversationService.Descriptor.Type.INVITATION_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, Integer.MAX_VALUE);
        if (invitations == null) {
            return false;
        }
        for (ConversationService.Descriptor invitation : invitations) {
            if (groupTwincodeId.equals(((InvitationDescriptor) invitation).getGroupTwincodeId())
                    && contact.getPeerTwincodeOutboundId().equals(((InvitationDescriptor) invitation).getSendTo())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A call from a contact, or from a caller of a call receiver, whose twincode is
     * peerTwincodeId: the session is handed to the peer connections, and an offer starts the call
     * service's incoming call, which rings. A call receiver takes only the calls its capabilities
     * allow, in its schedule.
     */
    private void onCallInvocation(@NonNull Contact contact, @NonNull UUID peerTwincodeId, @NonNull InvocationService.TwincodeInvocation invocation) {

        final UUID peerConnectionId = getPeerConnectionService().onInvocation(invocation, peerTwincodeId);
        if (peerConnectionId == null) {
            return;
        }
        if (contact instanceof CallReceiver) {
            final CallCapabilities capabilities = ((CallReceiver) contact).getCapabilities();
            final PeerConnectionService.Offer offer = getPeerConnectionService().getPeerOffer(peerConnectionId);
            if (!capabilities.hasAudio() || (offer != null && offer.video && !capabilities.hasVideo())) {
                getPeerConnectionService().terminatePeerConnection(peerConnectionId, CallTerminateReason.NOT_AUTHORIZED);
                return;
            }
            if (capabilities.getSchedule() != null && !capabilities.getSchedule().isOpen(System.currentTimeMillis())) {
                getPeerConnectionService().terminatePeerConnection(peerConnectionId, CallTerminateReason.SCHEDULE);
                return;
            }
            receiverCallers.put(contact.getId(), peerTwincodeId);
        }
        startIncomingCall(contact, peerConnectionId);
    }

    /**
     * Rings the incoming call of the offered session peerConnectionId from contact.
     */
    private void startIncomingCall(@NonNull Contact contact, @NonNull UUID peerConnectionId) {

        final PeerConnectionService.Offer offer = getPeerConnectionService().getPeerOffer(peerConnectionId);
        final Intent intent = CallService.createIncomingCallIntent(application, contact, peerConnectionId, offer != null && offer.video,
                offer != null && offer.videoBell);
        if (intent != null) {
            ContextCompat.startForegroundService(application, intent);
        }
    }

    //
    // What the executors report
    //

    public void onExecutorFinished(@NonNull Task task) {

        executors.remove(task);
    }

    public void notifyError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        // An executor that started another under this request id hears its error.
        for (Task task : executors) {
            task.onResponse(requestId, errorCode, errorParameter);
        }

        for (Observer observer : observers) {
            observer.onError(requestId, errorCode, errorParameter);
        }
    }

    public void notifyUpdated(long requestId, @NonNull ServiceContext notification) {

        for (Observer observer : observers) {
            observer.onUpdateNotification(requestId, notification);
        }
    }

    public void notifyInvitationCode(long requestId, @NonNull TwincodeOutbound twincode, @Nullable String code) {

        for (Observer observer : observers) {
            observer.onGetInvitationCode(requestId, twincode, code);
        }
    }

    public void onCreateContact(long requestId, @NonNull Group contact) {

        for (Observer observer : observers) {
            observer.onCreateContact(requestId, contact);
        }
    }

    public void onUpdateContact(long requestId, @NonNull Group contact) {

        // Observers get the contact with its twincodes, as loadContact gives it.
        final ConversationService.Conversation conversation = getConversationService().getConversation(contact);
        final CallConnection callConnection = new CallConnection(contact, conversation != null ? conversation.getId() : null);
        loadTwincodes(contact, TWINCODE_MAX_AGE, (result, loaded) -> {
            for (Observer observer : observers) {
                observer.onContactUpdated(requestId, contact);
                observer.onUpdateCallConnection(requestId, callConnection);
            }
        });
    }

    /**
     * The contact is deleted: its notifications go, then observers and executors are told.
     */
    public void notifyDeleted(long requestId, @NonNull Group contact) {

        getRepositoryService().listObjects(DescriptorItem.SCHEMA, object -> contact.getId().equals(((DescriptorItem) object).getSubjectId()), (result, items) -> {
            if (items != null) {
                for (DescriptorItem item : items) {
                    getRepositoryService().deleteObject(item, (status, id) -> { });
                }
            }
        });
        for (Observer observer : observers) {
            observer.onContactDeleted(requestId, contact.getId());
        }
        for (Task task : executors) {
            if (task instanceof BaseExecutor) {
                ((BaseExecutor) task).onContactRemoved(requestId, contact.getId());
            }
        }
    }

    /**
     * Answers a request named by a UUID (rather than by a request id) with its result.
     */
    public void notifyResult(@NonNull UUID requestId, @NonNull CopyResult result) {

        for (Observer observer : observers) {
            observer.onResult(requestId, result);
        }
    }

    public void onDeleteProfile(long requestId, @NonNull UUID profileId) {

        for (Observer observer : observers) {
            observer.onDeleteProfile(requestId, profileId);
        }
        for (Task task : executors) {
            if (task instanceof BaseExecutor) {
                ((BaseExecutor) task).onSpaceLost(requestId, profileId);
            }
        }
    }

    public void onGroupDeleted(long requestId, @NonNull UUID groupId) {

        for (Observer observer : observers) {
            observer.onDeleteGroup(requestId, groupId);
        }
        for (Task task : executors) {
            if (task instanceof BaseExecutor) {
                ((BaseExecutor) task).onChannelRemoved(requestId, groupId);
            }
        }
    }

    public void onDeleteInvitation(long requestId, @NonNull UUID invitationId) {

        for (Observer observer : observers) {
            observer.onDeleteInvitation(requestId, invitationId);
        }
        for (Task task : executors) {
            if (task instanceof BaseExecutor) {
                ((BaseExecutor) task).onInvitationRemoved(requestId, invitationId);
            }
        }
    }

    public void onDeleteSpace(long requestId, @NonNull UUID spaceId) {

        for (Observer observer : observers) {
            observer.onDeleteSpace(requestId, spaceId);
        }
        for (Task task : executors) {
            if (task instanceof BaseExecutor) {
                ((BaseExecutor) task).onDescriptorRemoved(requestId, spaceId);
            }
        }
    }

    /**
     * Deletes the contact, and tells the peer: observers get onContactDeleted.
     */
    public void deleteContact(long requestId, @NonNull Group contact) {

        execute(new UnbindContactExecutor(this, requestId, null, contact));
    }

    /**
     * Deletes the space with what it contains (contacts, groups, invitations, spaces) and its
     * profile: observers get onDeleteSpace.
     */
    public void deleteSpace(long requestId, @NonNull ContactInfo space) {

        execute(new DeleteSpaceExecutor(this, requestId, space));
    }

    /**
     * Makes an invitation in the space, with a twincode factory named after the space's profile;
     * for a group member it is also pushed in the group's conversation: observers get
     * onCreateInvitation.
     */
    public void createInvitation(long requestId, @NonNull ContactInfo space, @Nullable PeerInfo peer) {

        execute(new CreateInvitationExec(this, requestId, space, peer));
    }

    public void onCreateInvitation(long requestId, @NonNull Invitation invitation) {

        for (Observer observer : observers) {
            observer.onCreateInvitation(requestId, invitation);
        }
    }

    /**
     * Makes a call receiver in the space: name and description are how I see it, identityName,
     * identityDescription and avatar what callers see (the space's profile's when null). Observers
     * get onCreateCallReceiver, the listener the receiver's avatar.
     */
    public void createCallReceiver(long requestId, @NonNull ContactInfo space, @Nullable String name, @Nullable String description,
                                   @Nullable String identityName, @Nullable String identityDescription, @Nullable Bitmap avatar,
                                   @Nullable File avatarFile, @Nullable CallCapabilities capabilities, @NonNull AvatarCallback listener) {

        execute(new CreateCallReceiverExecutor(this, requestId, space, name, description, identityName, identityDescription, avatar,
                avatarFile, capabilities, listener));
    }

    public void registerCallReceiver(long requestId, @NonNull CallReceiver callReceiver, @NonNull AvatarCallback listener) {

        for (Observer observer : observers) {
            observer.onCreateCallReceiver(requestId, callReceiver);
        }
        final Image2 avatarId = callReceiver.getIdentityAvatarId();
        listener.accept(avatarId == null ? null : getImageService().getImage(avatarId, ImageService.Kind.THUMBNAIL));
    }

    /**
     * Deletes the call receiver with its avatar and its twincode factory; the callback gets the
     * result of the receiver's deletion.
     */
    public void deleteCallReceiver(@NonNull CallReceiver callReceiver, @NonNull Consumer<CopyResult> callback) {

        getRepositoryService().deleteObject(callReceiver, (result, id) -> {
            if (result == CopyResult.SUCCESS && callReceiver.getAvatarId() != null) {
                getImageService().deleteImage(callReceiver.getAvatarId(), (imageResult, imageId) -> { });
            }
            if (result == CopyResult.SUCCESS && callReceiver.getFactoryId() != null) {
                getTwincodeFactoryService().deleteTwincodeFactory(callReceiver.getFactoryId(), (factoryResult, factoryId) -> { });
            }
            callback.accept(result);
        });
    }

    /**
     * Deletes the invitation and its twincode factory: observers get onDeleteInvitation.
     */
    public void deleteInvitation(long requestId, @NonNull Invitation invitation) {

        execute(new DeleteInvitationExec(this, requestId, invitation, 0));
    }

    /**
     * The library's group functions.
     */
    @NonNull
    public ConversationService getGroupService() {

        return getConversationService();
    }

    /**
     * Fetches the twincode of a member of the group (or of a contact): the callback gets the
     * member, or the error.
     */
    public void getGroupMember(@NonNull Contact subject, @NonNull UUID memberId, @NonNull ResultCallback<PeerInfo> callback) {

        execute(new GetGroupMemberExecutor(this, subject, memberId, callback));
    }

    /**
     * The executor joined the group and told the contact who invited me, or a contact joined my
     * group: observers get onSubscribeGroup.
     */
    public void onSubscribeGroup(long requestId, @NonNull Group2 group) {

        for (Observer observer : observers) {
            observer.onSubscribeGroup(requestId, group);
        }
    }

    public void onGroupMemberFound(@NonNull PeerInfo member, @NonNull ResultCallback<PeerInfo> callback) {

        callback.onResult(CopyResult.SUCCESS, member);
    }

    public boolean isReservedTwincode(@NonNull UUID twincodeId) {

        return reservedTwincodes.contains(twincodeId);
    }

    @NonNull
    public String getDefaultContactName() {

        return application.getString(R.string.default_contact_name);
    }

    /**
     * Adds to attributes the identity's attributes that the application named with addAttribute.
     */
    public void addTwincodeAttributes(@NonNull List<AttributeNameValue> attributes, @NonNull TwincodeOutbound identity) {

        for (String name : twincodeAttributes.keySet()) {
            Object value = identity.getAttribute(name);
            if (value != null) {
                attributes.add(new AttributeNameValue(twincodeAttributes.get(name), value));
            }
        }
    }

    public void assertion(@NonNull ErrorCode errorCode, @Nullable Object value) {

        Log.e(LOG_TAG, "assertion " + errorCode + ": " + value);
    }

    public void assertNotNull(@NonNull ErrorCode errorCode, @Nullable Object value, int line) {

        if (value == null) {
            assertion(errorCode, line);
        }
    }

    @Override
    public void reportInvalid(@NonNull ErrorCode errorCode, @Nullable Object value, @Nullable Object expected) {

        if (!Objects.equals(value, expected)) {
            assertion(errorCode, value + " != " + expected);
        }
    }
}
