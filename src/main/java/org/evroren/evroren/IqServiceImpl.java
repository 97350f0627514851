package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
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
 * conversations (a contact who is also a member of my group), so the pair names the conversation.
 */
public class IqServiceImpl {

    /**
     * Finds the conversation where twincodeId is my twincode and peerTwincodeId the peer's; the
     * callback gets null when there is none.
     */
    public interface Resolver {

        void resolve(@NonNull UUID twincodeId, @NonNull UUID peerTwincodeId, @NonNull Consumer<ConversationService.Conversation> callback);
    }

    @NonNull
    private final ProxyOwner link;
    @NonNull
    private final ConversationService conversationService;
    private final SerializerContext context = new SerializerContext();
    /**
     * By my twincode and the peer's: the IqManager of their conversation.
     */
    private final Map<List<UUID>, IqManager> managers = new ConcurrentHashMap<>();
    @Nullable
    private volatile Resolver resolver;

    public IqServiceImpl(@NonNull ProxyOwner link, @NonNull ConversationService conversationService, @NonNull Executor executor) {

        this.link = link;
        this.conversationService = conversationService;
        link.addServiceObserver(new ProxyOwner.ServiceObserver() {

            @Override
            public void onServerMessage(@NonNull ServerMessage message) {

                if (message.type == ServerMessage.Type.IQ && message.twincodeId != null && message.peerTwincodeId != null && message.data != null) {
                    executor.execute(() -> onIq(message.twincodeId, message.peerTwincodeId, message.data));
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
                              @NonNull DescriptorService.Descriptor descriptor) {

        IqManager manager = getIqManager(conversation, twincodeId, peerTwincodeId);
        if (descriptor instanceof ObjectDescriptorImpl) {
            return new PushObjectTask(conversation, (ObjectDescriptorImpl) descriptor).execute((TaskContext) manager) == BaseService.CopyResult.QUEUED;
        }
        return manager.pushObject(descriptor);
    }

    /**
     * The link from my twincode in the conversation to the peer's.
     */
    @NonNull
    public IqManager getIqManager(@NonNull ConversationService.Conversation conversation, @NonNull UUID twincodeId, @NonNull UUID peerTwincodeId) {

        return managers.computeIfAbsent(List.of(twincodeId, peerTwincodeId), key -> {
            IqManager manager = conversationService.createIqManager(conversation, twincodeId, new Link(twincodeId), context);
            manager.setUserId(peerTwincodeId);
            return manager;
        });
    }

    /**
     * Forgets the links from my twincode to those peers, whose conversation is gone: a new one
     * between them gets its own.
     */
    public void forget(@NonNull UUID twincodeId, @NonNull List<UUID> peerTwincodeIds) {

        for (UUID peerTwincodeId : peerTwincodeIds) {
            managers.remove(List.of(twincodeId, peerTwincodeId));
        }
    }

    private void onIq(@NonNull UUID twincodeId, @NonNull UUID peerTwincodeId, @NonNull byte[] data) {

        IqManager manager = managers.get(List.of(twincodeId, peerTwincodeId));
        if (manager != null) {
            manager.onReceive(peerTwincodeId, ByteBuffer.wrap(data), true);
            return;
        }
        Resolver resolver = this.resolver;
        if (resolver != null) {
            resolver.resolve(twincodeId, peerTwincodeId, conversation -> {
                if (conversation != null) {
                    getIqManager(conversation, twincodeId, peerTwincodeId).onReceive(peerTwincodeId, ByteBuffer.wrap(data), true);
                }
            });
        }
    }

    /**
     * What one IqManager sends, from my twincode to its peer's.
     */
    private class Link implements IqService {

        @NonNull
        private final UUID twincodeId;

        Link(@NonNull UUID twincodeId) {

            this.twincodeId = twincodeId;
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

            link.send(new ServerMessage(ServerMessage.Type.IQ, 0, BaseService.CopyResult.SUCCESS, userId, twincodeId, iqType.name(), 0, null, iq),
                    (result, message) -> {
                    });
        }
    }
}
