/*
 * Runs the conversation link with a single peer. Incoming bytes enter through onReceive, are
 * matched by schema id and version against the handler table filled in the constructor, and are
 * deserialized and passed to a handler. The handler notifies the abstract callbacks and, for
 * pushes and updates, answers with a PushResponse. Outgoing descriptors leave through pushObject,
 * deleteObject, readObject and the group senders, and they reach the peer only while userId is
 * set. A descriptor that awaits acknowledgment stays in pendingObjects under its request id until
 * handleResponse removes it, records its response time and calls onReceived.
 */
package app.iq;

import android.util.Pair;

import packet.ActionViewHolder;
import packet.CompressedStreamSource;
import packet.FullscreenMediaAdapter;
import packet.RequestKey;
import app.util.BinaryPacketIQ;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.Constants;
import org.evroren.evroren.ConversationService.GroupConversation;
import org.evroren.evroren.ConversationService.ReactionInfo;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.DescriptorService.Geolocation;
import serializer.ResponseHandler;
import serialization.SerializationException;
import serialization.SerializerContext;

public abstract class IqManager implements org.evroren.evroren.IqService.IqListener, TaskContext {
    /**
     * The version of the conversation protocol that this library speaks, and so its peers.
     */
    private static final int MAJOR_VERSION = 2;
    private static final int MINOR_VERSION = 17;
    /**
     * Largest number of file bytes per IQ_SET_PUSH_FILE packet in pushObject; a 150000-byte file
     * goes out as chunks of 65536, 65536 and 18928 bytes.
     */
    private static final int FILE_CHUNK_SIZE = 64 * 1024;
    /**
     * Last geolocation the peer pushed; handleGeolocationUpdate changes it in place, and a DELETE
     * naming its descriptor id resets it to null.
     */
    private GeolocationImpl geolocation;
    protected final org.evroren.evroren.IqService evroren;
    /**
     * The peer that every send targets; while null, sendIq returns false, sendIqBytes drops its
     * bytes and incoming file chunks are ignored.
     */
    protected UUID userId;
    private final SerializerContext context;
    /**
     * Maps a RequestKey of schema id and version to a Pair of deserializer and handler; onReceive
     * looks up every non-legacy packet here.
     */
    private final Map handlers = new HashMap();
    /**
     * Request id to descriptor still waiting for the peer's acknowledgment; every access
     * synchronizes on this map itself.
     */
    private final Map pendingObjects = new HashMap();

    public IqManager(org.evroren.evroren.IqService evroren, SerializerContext context) {
        this.evroren = evroren;
        this.context = context;

        // A later registration with the same schema id and version would replace the earlier pair;
        // the two TwincodePush serializers share a schema but differ in version, so both stay, and
        // five serializers route to handleResponse, which acts only on PushResponse packets.
        registerHandler(ObjectDescriptorWrapper.serializer, packet -> handleObjectPush(packet));
        registerHandler(ObjectDescriptorSchema.serializer, packet -> handleResponse(packet));
        registerHandler(TwincodePush.FULL_SERIALIZER, packet -> handleTwincodePush(packet));
        registerHandler(TwincodePush.SERIALIZER, packet -> handleTwincodePush(packet));
        registerHandler(TwincodeDescriptorSchema.serializer, packet -> handleResponse(packet));
        registerHandler(GeolocationPush.SERIALIZER, packet -> handleGeolocationPush(packet));
        registerHandler(GeolocationPushResponse.SERIALIZER, packet -> handleResponse(packet));
        registerHandler(GeolocationUpdate.SERIALIZER, packet -> handleGeolocationUpdate(packet));
        registerHandler(UpdateResponse.SERIALIZER, packet -> handleResponse(packet));
        registerHandler(ObjectUpdate.SERIALIZER, packet -> handleObjectUpdate(packet));
        registerHandler(IqSchemas.SERIALIZER, packet -> handleResponse(packet));
        registerHandler(GroupInfoIQ.SERIALIZER, packet -> onGroupInfo(((GroupInfoIQ) packet).group));
        registerHandler(app.descriptor.FileDescriptor.SERIALIZER, packet -> handleFileChunk(packet));
        registerHandler(ReactionIQ.SERIALIZER, packet -> onReaction(((ReactionIQ) packet).descriptorRef, ((ReactionIQ) packet).reaction));
    }

    /**
     * Uses the current time only when the stored creation time is zero or negative; the argument
     * must be a DescriptorImpl or the cast throws.
     */
    public static void setTimestampIfUnset(Descriptor descriptor) {
        DescriptorImpl descriptorImpl = (DescriptorImpl)descriptor;
        if (descriptorImpl.getCreatedTimestamp() <= 0) {
            descriptorImpl.setCreationTime(System.currentTimeMillis());
        }
    }

    /**
     * Supplies the id of every outgoing packet, also through newRequestId; pending acknowledgments
     * are keyed by these ids, so an id reused while one is outstanding would overwrite that entry.
     */
    public abstract long nextRequestId();

    /**
     * Matches an acknowledgment to the descriptor sent under the same request id; the map entry is
     * removed inside the lock, while the descriptor update and callback run outside it.
     */
    private void handleResponse(BinaryPacketIQ iq) {
        if (iq instanceof PushResponse) {
            PushResponse response = (PushResponse) iq;

            DescriptorImpl descriptor = null;
            synchronized (pendingObjects) {
                descriptor = (DescriptorImpl)pendingObjects.remove(response.getRequestId());
            }

            // Acknowledgments for unknown or already answered request ids are dropped. A response
            // time that is already set is not overwritten; a new one is kept (onReceived).
            if (descriptor != null && descriptor.getResponseTime() <= 0L) {
                descriptor.setResponseTime(response.timestamp);
                onReceived(descriptor.getDescriptorId(), response.timestamp);
            }
        }
    }

    /**
     * Keeps the pushed geolocation as the one later updates apply to, stamps it as received now
     * and reports it, then acknowledges with that same time under the serializer the peer routes
     * to handleResponse.
     */
    private void handleGeolocationPush(BinaryPacketIQ iq) {
        if (!(iq instanceof GeolocationPush))
            return;

        GeolocationPush geolocationPush = (GeolocationPush)iq;
        GeolocationImpl geolocation = geolocationPush.geolocation;
        geolocation.setResponseTime(System.currentTimeMillis());
        this.geolocation = geolocation;

        onObjectChanged(geolocation);

        // The value of getVersion travels as the acknowledgment's sequence field in every response
        // built by this class.
        int sequence = getVersion();
        sendIq(new PushResponse(GeolocationPushResponse.SERIALIZER, geolocationPush.getRequestId(), sequence, geolocation.getResponseTime()), org.evroren.evroren.IqService.IqType.IQ_RESULT_PUSH_GEOLOCATION);
    }

    /**
     * Stamp, notify, then acknowledge with the push's own request id, so that the sender's
     * handleResponse can find and clear its pending entry.
     */
    private void handleObjectPush(BinaryPacketIQ iq) {
        if (!(iq instanceof ObjectDescriptorWrapper))
            return;

        ObjectDescriptorWrapper objectPush = (ObjectDescriptorWrapper)iq;
        DescriptorImpl descriptor = objectPush.objectDescriptor;
        descriptor.setResponseTime(System.currentTimeMillis());

        onObjectChanged(descriptor);

        int sequence = getVersion();
        sendIq(new PushResponse(ObjectDescriptorSchema.serializer, objectPush.getRequestId(), sequence, descriptor.getResponseTime()), org.evroren.evroren.IqService.IqType.IQ_RESULT_PUSH_OBJECT);
    }

    /**
     * A chunk of the file of a descriptor that the peer pushed, named by the peer's sequence.
     */
    private void handleFileChunk(BinaryPacketIQ iq) {
        // Chunks are dropped while no peer is set, because the reference built below needs the
        // peer id.
        if (!(iq instanceof app.descriptor.FileDescriptor) || userId == null)
            return;

        app.descriptor.FileDescriptor chunk = (app.descriptor.FileDescriptor)iq;
        // The reference is built from 0, the peer id and the chunk's sequence number; mOffset is
        // where the bytes belong in the file.
        onFileChunk(new DescriptorRef(0, userId, chunk.mSequenceNumber), chunk.mOffset, chunk.mBuffer);
    }

    /**
     * Serves both TwincodePush versions; a version 2 push carries no name, so its twincode has
     * none. The acknowledgment uses the TwincodeDescriptorSchema serializer.
     */
    private void handleTwincodePush(BinaryPacketIQ iq) {
        if (!(iq instanceof TwincodePush))
            return;

        TwincodePush twincodePush = (TwincodePush)iq;
        DescriptorImpl descriptor = twincodePush.twincode;
        descriptor.setResponseTime(System.currentTimeMillis());
        onObjectChanged(descriptor);

        int sequence = getVersion();
        sendIq(new PushResponse(TwincodeDescriptorSchema.serializer, twincodePush.getRequestId(), sequence, descriptor.getResponseTime()), org.evroren.evroren.IqService.IqType.IQ_RESULT_PUSH_TWINCODE);
    }

    private void handleGeolocationUpdate(BinaryPacketIQ iq) {
        if (!(iq instanceof GeolocationUpdate))
            return;

        GeolocationUpdate geolocation = (GeolocationUpdate)iq;
        // Stays -1 when no geolocation is stored, so the update is still acknowledged but with -1
        // instead of a time.
        long responseTimestamp = -1L;

        // Only a previously pushed geolocation can be updated.
        if (this.geolocation != null) {
            responseTimestamp = System.currentTimeMillis();
            this.geolocation.setResponseTime(responseTimestamp);

            this.geolocation.setLocation(geolocation.latitude, geolocation.longitude, geolocation.altitude, geolocation.accuracy, geolocation.altitudeAccuracy);
            onGeolocation(this.geolocation);
        }

        int sequence = getVersion();
        sendIq(new PushResponse(UpdateResponse.SERIALIZER, geolocation.getRequestId(), sequence, responseTimestamp), org.evroren.evroren.IqService.IqType.IQ_RESULT_PUSH_GEOLOCATION);
    }

    /**
     * Only READ and DELETE lead to a callback; any other action is still acknowledged, with the
     * time taken when the packet arrived.
     */
    private void handleObjectUpdate(BinaryPacketIQ iq) {
        if (!(iq instanceof ObjectUpdate))
            return;

        ObjectUpdate objectUpdate = (ObjectUpdate)iq;
        long timestamp = System.currentTimeMillis();

        switch (objectUpdate.action) {
            case READ:
                onRead(objectUpdate.descriptorRef, objectUpdate.readTime);
                break;

            case DELETE:
                // Forgetting the stored geolocation here means later GeolocationUpdate packets no
                // longer change it.
                if (geolocation != null && geolocation.getDescriptorId().equals(objectUpdate.descriptorRef))
                    geolocation = null;

                onDelete(objectUpdate.descriptorRef);
                break;
        }

        int sequence = getVersion();
        sendIq(new PushResponse(UpdateResponse.SERIALIZER, objectUpdate.getRequestId(), sequence, timestamp), org.evroren.evroren.IqService.IqType.IQ_RESULT_UPDATE_OBJECT);
    }

    @Override
    public void onConnected(UUID sessionId) {

    }

    @Override
    public void onReceive(UUID sessionId, ByteBuffer content, boolean compressed) {
        try {
            // Acknowledged before any parsing, so packets that later fail to read or match no
            // handler have still been acknowledged.
            evroren.acknowledge(sessionId, org.evroren.evroren.IqService.IqType.IQ_RECEIVE_SET_COUNT);
            // A legacy IQ comes after its header.
            boolean legacy = content.remaining() > Constants.HEADER.length && content.get(content.position()) == Constants.HEADER[0]
                    && content.get(content.position() + 1) == Constants.HEADER[1];
            // Only the first two header bytes are compared, and more than the header length must
            // remain; when both hold, the whole header length is skipped.
            if (legacy) {
                content.position(content.position() + Constants.HEADER.length);
            }
            FullscreenMediaAdapter inputStream = new FullscreenMediaAdapter(content);

            CompressedStreamSource source;
            // The flag only picks the stream reader; schema id, version and body are then read the
            // same way from either.
            if (compressed) {
                source = new CompressedStreamSource(inputStream);
            } else {
                source = new ActionViewHolder(inputStream);
            }

            // Extract the schema and version.
            UUID schema = source.readUUID();
            int version = source.readInt();
            // Schema id and version together pick the deserializer, so a known schema arriving at
            // an unregistered version is dropped.
            RequestKey registered = new RequestKey(schema, version);
            if (legacy) {
                // Legacy packets bypass the handler table; onLegacyIq reads the two group IQs it
                // knows and ignores every other key.
                onLegacyIq(registered, source);
                return;
            }
            Pair entry = (Pair)handlers.get(registered);
            // Packets whose key was never registered are dropped without any callback.
            if (entry != null) {
                BinaryPacketIQ.BinaryPacketIQSerializer deserializer = (BinaryPacketIQ.BinaryPacketIQSerializer)entry.first;
                Object iq = deserializer.deserialize(this.context, source);
                ResponseHandler handler = (ResponseHandler)entry.second;
                handler.handle((BinaryPacketIQ) iq);
            }
        } catch (Exception | OutOfMemoryError exception) {
            // Packets that cannot be read are ignored.
        }
    }

    @Override
    public void onError(UUID sessionId, String errorCode, boolean recoverable) {

    }

    /**
     * Called for each pushed object, twincode or geolocation after its response time is set and
     * before the acknowledgment is sent.
     */
    public abstract void onObjectChanged(Descriptor objectDescriptor);

    /**
     * Called for a DELETE update after a matching stored geolocation has been cleared.
     */
    public abstract void onDelete(DescriptorRef descriptorRef);

    /**
     * readTimestamp is the read time the peer sent, not the time the update arrived.
     */
    public abstract void onRead(DescriptorRef descriptorRef, long readTimestamp);

    /**
     * The peer's device acknowledged my descriptor, at receivedTimestamp.
     */
    public abstract void onReceived(DescriptorRef descriptorRef, long receivedTimestamp);

    /**
     * Receives the stored instance after an update changed it in place, so every call passes the
     * same object until another push replaces it.
     */
    public abstract void onGeolocation(Geolocation geolocation);

    /**
     * Bytes of the file of a descriptor that the peer pushed, at offset in the file.
     */
    public abstract void onFileChunk(DescriptorRef descriptorRef, long offset, byte[] data);

    /**
     * The content of the file of a descriptor that this side pushes, or null when it cannot be read.
     */
    protected abstract byte[] readFile(FileDescriptorImpl descriptor);

    /**
     * The peer tells whether I am in its group (or, from a member, whether it still is), with the
     * members of the group that I send to.
     */
    public abstract void onJoinResult(boolean joined, List<UUID> members);

    /**
     * The owner of the group tells what the group is and what its members may do.
     */
    public abstract void onGroupInfo(GroupDescriptor group);

    /**
     * The peer gives its reaction to a descriptor, or takes its reaction back (null).
     */
    public abstract void onReaction(DescriptorRef descriptorRef, ReactionInfo reaction);

    /**
     * The peer takes back its invitation to a group.
     */
    public abstract void onRevokeInvitation(InvitationDescriptor invitation);

    /**
     * The legacy IQs of the groups: a join result and an invitation taken back.
     */
    private void onLegacyIq(RequestKey key, CompressedStreamSource source) throws SerializationException {
        if (key.equals(new RequestKey(OnResultJoinIQ.SERIALIZER.schemaId, OnResultJoinIQ.SERIALIZER.version))) {
            OnResultJoinIQ iq = (OnResultJoinIQ) OnResultJoinIQ.SERIALIZER.deserialize(context, source);
            // A missing member list yields an empty list, and any membership status other than
            // JOINED is reported as false.
            List<UUID> members = new ArrayList<>();
            if (iq.members != null) {
                for (Object member : iq.members) {
                    members.add(((PeerKeyRecord.PeerKeyEntry) member).peerId);
                }
            }
            onJoinResult(iq.membership == GroupConversation.MemberStatus.JOINED, members);
        } else if (key.equals(new RequestKey(RevokeInviteGroupIQ.SCHEMA_ID, RevokeInviteGroupIQ.SERIALIZER.version))) {
            onRevokeInvitation(((RevokeInviteGroupIQ) RevokeInviteGroupIQ.SERIALIZER.deserialize(context, source)).invitation);
        }
    }

    /**
     * Tells the peer whether it is in my group (or that I am no longer in its group), with the other
     * members it sends to.
     */
    public void sendJoinResult(boolean joined, List<UUID> members) {
        long now = getTime();
        // Each member goes out as an entry with an empty key string and the current time.
        List<PeerKeyRecord.PeerKeyEntry> entries = new ArrayList<>();
        for (UUID member : members) {
            entries.add(new PeerKeyRecord.PeerKeyEntry(member, "", now));
        }
        int major = getMajorVersion();
        int minor = getMinorVersion(major);
        OnResultJoinIQ iq = new OnResultJoinIQ(null, getFrom(), getTo(), "on-join-group", newRequestId(), major, minor,
                joined ? GroupConversation.MemberStatus.JOINED : GroupConversation.MemberStatus.WITHDRAWN, now, entries);
        // Serialized with this side's own protocol version and sent as raw bytes, so nothing is
        // sent and nothing is reported while no peer is set.
        sendIqBytes(org.evroren.evroren.IqService.IqType.IQ_SET_UPDATE_OBJECT, iq.serialize(context, major, minor));
    }

    public void sendGroupInfo(GroupDescriptor group) {
        sendIq(new GroupInfoIQ(GroupInfoIQ.SERIALIZER, newRequestId(), group), org.evroren.evroren.IqService.IqType.IQ_SET_UPDATE_OBJECT);
    }

    public void revokeInvitation(InvitationDescriptor invitation) {
        int major = getMajorVersion();
        int minor = getMinorVersion(major);
        RevokeInviteGroupIQ iq = new RevokeInviteGroupIQ(getFrom(), getTo(), newRequestId(), major, minor, invitation);
        sendIqBytes(org.evroren.evroren.IqService.IqType.IQ_SET_UPDATE_OBJECT, iq.serialize(context, major, minor));
    }

    //
    // TaskContext methods: the link to the peer, as a task sees it
    //

    @Override
    public long getTime() {
        return System.currentTimeMillis();
    }

    @Override
    public long newRequestId() {
        return nextRequestId();
    }

    @Override
    public boolean isSupported(int major, int minor) {
        // Accepts any lower major and, for major 2, minors up to 17: (1, 99) and (2, 17) pass, (2,
        // 18) and (3, 0) fail.
        return major < MAJOR_VERSION || (major == MAJOR_VERSION && minor <= MINOR_VERSION);
    }

    @Override
    public int getMajorVersion() {
        return MAJOR_VERSION;
    }

    @Override
    public int getMinorVersion(int majorVersion) {
        // The argument is ignored, so every major gets the same minor.
        return MINOR_VERSION;
    }

    @Override
    public String getTo() {
        // While no peer is set, String.valueOf yields the text "null".
        return String.valueOf(userId);
    }

    @Override
    public SerializerContext getSerializationContext() {
        return context;
    }

    /**
     * A descriptor that a task pushes waits for its acknowledgment, as those of pushObject do.
     */
    @Override
    public void sendIq(org.evroren.evroren.IqService.IqType iqType, BinaryPacketIQ iq) {
        // The entry is put before the send, so it already exists whenever the acknowledgment is
        // processed.
        if (iq instanceof ObjectDescriptorWrapper) {
            synchronized (pendingObjects) {
                pendingObjects.put(iq.getRequestId(), ((ObjectDescriptorWrapper) iq).objectDescriptor);
            }
        }
        // The entry is removed again only when the hand-off fails, that is, when no peer is set.
        if (!sendIq(iq, iqType) && iq instanceof ObjectDescriptorWrapper) {
            synchronized (pendingObjects) {
                pendingObjects.remove(iq.getRequestId());
            }
        }
    }

    @Override
    public void sendIqBytes(org.evroren.evroren.IqService.IqType iqType, byte[] iq) {
        // Reading the field once makes the null check and the send use the same peer.
        UUID userId = this.userId;
        if (userId != null) {
            evroren.sendIqBytes(userId, iqType, iq);
        }
    }

    protected void registerHandler(BinaryPacketIQ.BinaryPacketIQSerializer deserializer, ResponseHandler handler) {
        // The key takes the same schema id and version that onReceive reads from the stream.
        RequestKey key = new RequestKey(deserializer.schemaId, deserializer.version);
        handlers.put(key, new Pair<>(deserializer, handler));
    }

    public boolean deleteObject(Descriptor descriptor) {
        long requestId = nextRequestId();

        // The descriptor waits for its UpdateResponse acknowledgment as a push does, so
        // handleResponse later sets its response time and calls onReceived.
        synchronized (pendingObjects) {
            pendingObjects.put(requestId, (DescriptorImpl)descriptor);
        }

        boolean result = sendIq(new ObjectUpdate(ObjectUpdate.SERIALIZER, requestId, descriptor.getDescriptorId(), DescriptorImpl.TimestampType.DELETE, System.currentTimeMillis()), org.evroren.evroren.IqService.IqType.IQ_SET_UPDATE_OBJECT);
        if (!result) {
            synchronized (pendingObjects) {
                pendingObjects.remove(requestId);
            }
        }
        return result;
    }

    /**
     * Tells the peer when I read its descriptor.
     */
    public boolean readObject(Descriptor descriptor) {
        // The read time sent is the one stored on the descriptor. The descriptor does not enter
        // pendingObjects, so its acknowledgment finds no entry and causes no onReceived.
        return sendIq(new ObjectUpdate(ObjectUpdate.SERIALIZER, nextRequestId(), descriptor.getDescriptorId(), DescriptorImpl.TimestampType.READ, descriptor.getReadTime()), org.evroren.evroren.IqService.IqType.IQ_SET_UPDATE_OBJECT);
    }

    /**
     * Tells the peer my reaction to the descriptor, or that I take mine back (null).
     */
    public boolean pushReaction(DescriptorRef descriptorRef, ReactionInfo reaction) {
        return sendIq(new ReactionIQ(ReactionIQ.SERIALIZER, nextRequestId(), descriptorRef, reaction), org.evroren.evroren.IqService.IqType.IQ_SET_UPDATE_OBJECT);
    }

    public int getVersion() {
        // Sent as the sequence of every PushResponse built in this class.
        return 3;
    }

    public UUID getUserId() {
        return userId;
    }

    /**
     * The peer that sendIq sends to.
     */
    public void setUserId(UUID userId) {
        // Setting null stops all sending and the handling of incoming file chunks.
        this.userId = userId;
    }

    public boolean pushObject(Descriptor descriptor) {
        DescriptorImpl descriptorImpl = (DescriptorImpl)descriptor;

        long requestId = nextRequestId();

        boolean result = false;

        synchronized (pendingObjects) {
            // Registered before any branch runs; a descriptor matching none of the branches leaves
            // result false and is cleaned up below as a failed push.
            pendingObjects.put(requestId, descriptorImpl);
        }

        // Plain objects and clear descriptors share the ObjectDescriptorWrapper packet.
        if (descriptor instanceof ObjectDescriptorImpl || descriptor instanceof ClearDescriptorImpl) {
            ObjectDescriptorWrapper wrapper = new ObjectDescriptorWrapper(ObjectDescriptorWrapper.serializer, requestId, descriptorImpl);
            result = sendIq(wrapper, org.evroren.evroren.IqService.IqType.IQ_SET_PUSH_OBJECT);
        } else if (descriptor instanceof FileDescriptorImpl) {
            // The descriptor goes first, then its file in chunks.
            byte[] content = readFile((FileDescriptorImpl)descriptor);
            ObjectDescriptorWrapper wrapper = new ObjectDescriptorWrapper(ObjectDescriptorWrapper.serializer, requestId, descriptorImpl);
            // A null file content makes the push fail without sending, and the false result also
            // stops the loop before content.length is read.
            result = content != null && sendIq(wrapper, org.evroren.evroren.IqService.IqType.IQ_SET_PUSH_OBJECT);
            // A zero-length file sends only the descriptor. Each chunk gets its own request id and
            // is not registered in pendingObjects.
            for (int offset = 0; result && offset < content.length; offset += FILE_CHUNK_SIZE) {
                app.descriptor.FileDescriptor chunk = new app.descriptor.FileDescriptor(app.descriptor.FileDescriptor.SERIALIZER,
                        new BinaryPacketIQ(app.descriptor.FileDescriptor.SERIALIZER, nextRequestId()), content, offset,
                        Math.min(FILE_CHUNK_SIZE, content.length - offset), descriptor.getSequenceId(), null);
                // One failed chunk ends the loop and makes the whole push count as failed.
                result = sendIq(chunk, org.evroren.evroren.IqService.IqType.IQ_SET_PUSH_FILE);
            }
        } else if (descriptor instanceof TwincodeOutboundImpl) {
            TwincodePush msg = new TwincodePush(TwincodePush.SERIALIZER, requestId, (TwincodeOutboundImpl)descriptor);
            result = sendIq(msg, org.evroren.evroren.IqService.IqType.IQ_SET_PUSH_TWINCODE);
        } else if (descriptor instanceof GeolocationImpl) {
            GeolocationPush push = new GeolocationPush(GeolocationPush.SERIALIZER, requestId, (GeolocationImpl)descriptor);
            result = sendIq(push, org.evroren.evroren.IqService.IqType.IQ_SET_PUSH_GEOLOCATION);
        }

        if (!result) {
            // A push time of 0 becomes -1; any other value, including a time from an earlier
            // success, is left as is.
            if (descriptorImpl.getPushTime() == 0L)
                descriptorImpl.setPushTime(-1L);

            synchronized (pendingObjects) {
                pendingObjects.remove(requestId);
            }
        } else {
            // Only zero or negative push times, including -1 left by a failed attempt, are
            // replaced by now.
            if (descriptorImpl.getPushTime() <= 0)
                descriptorImpl.setPushTime(System.currentTimeMillis());
        }

        return result;
    }

    /**
     * Returns false only when no peer is set; true means the packet was handed to the service, not
     * that the peer received it.
     */
    public boolean sendIq(BinaryPacketIQ packet, org.evroren.evroren.IqService.IqType iqType) {
        UUID userId = this.userId;
        if (userId == null) {
            return false;
        }

        evroren.sendIq(userId, iqType, packet);
        return true;
    }
}
