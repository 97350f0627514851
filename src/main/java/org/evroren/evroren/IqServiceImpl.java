package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import app.iq.IqManager;
import app.util.BinaryPacketIQ;
import serialization.SerializerContext;

/**
 * The IqService over the link: an IQ goes, sent from my twincode in the conversation, to the
 * device that owns the peer's twincode (the server holds it while that device is offline); an IQ
 * that arrives goes to the IqManager of the conversation whose peer twincode sent it, which the
 * resolver finds the first time that peer is heard of.
 */
public class IqServiceImpl implements IqService {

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
     * By the peer's twincode: the IqManager of the conversation, and my twincode in it.
     */
    private final Map<UUID, IqManager> managers = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> twincodes = new ConcurrentHashMap<>();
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
     */
    public boolean pushObject(@NonNull ConversationService.Conversation conversation, @NonNull UUID twincodeId, @NonNull UUID peerTwincodeId,
                              @NonNull DescriptorService.Descriptor descriptor) {

        return getIqManager(conversation, twincodeId, peerTwincodeId).pushObject(descriptor);
    }

    /**
     * The server forgets an IQ once it handed it over: there is nothing to tell it.
     */
    @Override
    public void acknowledge(@NonNull UUID sessionId, @NonNull IqType iqType) {
    }

    @Override
    public void sendIq(@NonNull UUID userId, @NonNull IqType iqType, @NonNull BinaryPacketIQ packet) {

        link.send(new ServerMessage(ServerMessage.Type.IQ, 0, BaseService.CopyResult.SUCCESS, userId, twincodes.get(userId), iqType.name(), 0,
                null, packet.serialize(context)), (result, message) -> {
        });
    }

    @NonNull
    private IqManager getIqManager(@NonNull ConversationService.Conversation conversation, @NonNull UUID twincodeId, @NonNull UUID peerTwincodeId) {

        twincodes.put(peerTwincodeId, twincodeId);
        return managers.computeIfAbsent(peerTwincodeId, id -> {
            IqManager manager = conversationService.createIqManager(conversation, this, context);
            manager.setUserId(id);
            return manager;
        });
    }

    private void onIq(@NonNull UUID twincodeId, @NonNull UUID peerTwincodeId, @NonNull byte[] data) {

        IqManager manager = managers.get(peerTwincodeId);
        if (manager != null && twincodeId.equals(twincodes.get(peerTwincodeId))) {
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
}
