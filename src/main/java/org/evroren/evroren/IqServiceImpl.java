package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import app.iq.IqManager;
import app.iq.ObjectDescriptorImpl;
import app.iq.PushObjectTask;
import app.iq.TaskContext;
import app.util.BinaryPacketIQ;
import serialization.SerializerContext;

/**
 * The IqServices over the link: an IQ goes, sent from my twincode in the conversation, to the
 * device that owns the peer's twincode (the server holds it while that device is offline); an IQ
 * that arrives goes to the IqManager of the conversation between the two twincodes, which the
 * resolver finds the first time the pair is heard of. One peer twincode may be in several
 * conversations (a contact who is also a member of my group), so the pair names the conversation;
 * a member's twincode is the same in every group of one owner, so an IQ of a group names it too
 * (its owner's twincode, as the IQ's attribute).
 */
public class IqServiceImpl {

    /**
     * Finds the conversation where twincodeId is my twincode and peerTwincodeId the peer's, in the
     * group of the owner's twincode groupTwincodeId (null: no group); the callback gets null when
     * there is none.
     */
    public interface Resolver {

        void resolve(@NonNull UUID twincodeId, @NonNull UUID peerTwincodeId, @Nullable UUID groupTwincodeId,
                     @NonNull Consumer<ConversationService.Conversation> callback);
    }

    @NonNull
    private final ProxyOwner link;
    @NonNull
    private final ConversationService conversationService;
    private final SerializerContext context = new SerializerContext();
    /**
     * By my twincode, the peer's and the group's: the IqManager of their conversation.
     */
    private final Map<List<UUID>, IqManager> managers = new ConcurrentHashMap<>();
    /**
     * By the same key: the IQs that came while the resolver looks for their conversation, in the
     * order they came.
     */
    private final Map<List<UUID>, List<byte[]>> resolving = new ConcurrentHashMap<>();
    @Nullable
    private volatile Resolver resolver;

    public IqServiceImpl(@NonNull ProxyOwner link, @NonNull ConversationService conversationService, @NonNull Executor executor) {

        this.link = link;
        this.conversationService = conversationService;
        link.addServiceObserver(new ProxyOwner.ServiceObserver() {

            @Override
            public void onServerMessage(@NonNull ServerMessage message) {

                if (message.type == ServerMessage.Type.IQ && message.twincodeId != null && message.peerTwincodeId != null && message.data != null) {
                    final UUID groupTwincodeId = message.attributes.isEmpty() ? null : (UUID) message.attributes.get(0).value;
                    executor.execute(() -> onIq(message.twincodeId, message.peerTwincodeId, groupTwincodeId, message.data));
                }
            }
        });
    }

    public void setResolver(@Nullable Resolver resolver) {

        this.resolver = resolver;
    }

    /**
     * Sends a descriptor that I added to the conversation to its peer; false when nothing was sent.
     * A message goes by its PushObjectTask.
     */
    public boolean pushObject(@NonNull ConversationService.Conversation conversation, @NonNull UUID twincodeId, @NonNull UUID peerTwincodeId,
                              @Nullable UUID groupTwincodeId, @NonNull DescriptorService.Descriptor descriptor) {

        IqManager manager = getIqManager(conversation, twincodeId, peerTwincodeId, groupTwincodeId);
        if (descriptor instanceof ObjectDescriptorImpl) {
            return new PushObjectTask(conversation, (ObjectDescriptorImpl) descriptor).execute((TaskContext) manager) == BaseService.CopyResult.QUEUED;
        }
        return manager.pushObject(descriptor);
    }

    /**
     * The link from my twincode in the conversation to the peer's, in the group of the owner's
     * twincode groupTwincodeId (null: with a contact).
     */
    @NonNull
    public IqManager getIqManager(@NonNull ConversationService.Conversation conversation, @NonNull UUID twincodeId, @NonNull UUID peerTwincodeId,
                                  @Nullable UUID groupTwincodeId) {

        return managers.computeIfAbsent(Arrays.asList(twincodeId, peerTwincodeId, groupTwincodeId), key -> {
            IqManager manager = conversationService.createIqManager(conversation, twincodeId, new Link(twincodeId, groupTwincodeId), context);
            manager.setUserId(peerTwincodeId);
            return manager;
        });
    }

    /**
     * Forgets the links from my twincode to those peers, whose conversation is gone: a new one
     * between them gets its own.
     */
    public void forget(@NonNull UUID twincodeId, @Nullable UUID groupTwincodeId, @NonNull List<UUID> peerTwincodeIds) {

        for (UUID peerTwincodeId : peerTwincodeIds) {
            managers.remove(Arrays.asList(twincodeId, peerTwincodeId, groupTwincodeId));
        }
    }

    /**
     * An IQ goes to the IqManager of its conversation; while the resolver looks for it, later IQs
     * from the peer wait, so that they are received in the order the peer sent them (a newer join
     * result is not overwritten by an older one).
     */
    private void onIq(@NonNull UUID twincodeId, @NonNull UUID peerTwincodeId, @Nullable UUID groupTwincodeId, @NonNull byte[] data) {

        List<UUID> key = Arrays.asList(twincodeId, peerTwincodeId, groupTwincodeId);
        IqManager manager = managers.get(key);
        if (manager != null) {
            manager.onReceive(peerTwincodeId, ByteBuffer.wrap(data), true);
            return;
        }
        Resolver resolver = this.resolver;
        List<byte[]> waiting = resolving.get(key);
        if (waiting != null) {
            waiting.add(data);
        } else if (resolver != null) {
            resolving.put(key, new ArrayList<>(List.of(data)));
            resolver.resolve(twincodeId, peerTwincodeId, groupTwincodeId, conversation -> {
                for (byte[] iq : resolving.remove(key)) {
                    if (conversation != null) {
                        getIqManager(conversation, twincodeId, peerTwincodeId, groupTwincodeId).onReceive(peerTwincodeId, ByteBuffer.wrap(iq), true);
                    }
                }
            });
        }
    }

    /**
     * What one IqManager sends, from my twincode to its peer's, naming the group.
     */
    private class Link implements IqService {

        @NonNull
        private final UUID twincodeId;
        @Nullable
        private final UUID groupTwincodeId;

        Link(@NonNull UUID twincodeId, @Nullable UUID groupTwincodeId) {

            this.twincodeId = twincodeId;
            this.groupTwincodeId = groupTwincodeId;
        }

        /**
         * The server forgets an IQ once it handed it over: there is nothing to tell it.
         */
        @Override
        public void acknowledge(@NonNull UUID sessionId, @NonNull IqType iqType) {
        }

        @Override
        public void sendIq(@NonNull UUID userId, @NonNull IqType iqType, @NonNull BinaryPacketIQ packet) {

            sendIqBytes(userId, iqType, packet.serialize(context));
        }

        @Override
        public void sendIqBytes(@NonNull UUID userId, @NonNull IqType iqType, @NonNull byte[] iq) {

            link.send(new ServerMessage(ServerMessage.Type.IQ, 0, BaseService.CopyResult.SUCCESS, userId, twincodeId, iqType.name(), 0,
                    groupTwincodeId == null ? null : List.of(new BaseService.AttributeNameValue("groupTwincodeId", groupTwincodeId)), iq),
                    (result, message) -> {
                    });
        }
    }
}
