package org.evroren.twinme.calls;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicLong;

import call.CallEventType;
import call.CallListener;
import call.CameraFacing;

import services.DescriptorHelper;
import app.iq.ObjectFactory;
import model.AdmissionPolicy;
import app.model.CallCapabilities;
import model.CallReceiver;
import app.model.Contact;
import app.model.PeerInfo;
import app.model.Space;
import stream.MediaPlayerEvent;
import app.stream.MediaStreamer;
import app.stream.StreamSource;
import app.util2.InCallInfo;
import transfer.TransferItem;
import audio.AudioRoutes;

import org.evroren.evroren.Attributes;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.PeerCallService;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.utils.MediaMetaData;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.ThreadUtils;

/**
 * A call session groups the calls made with one or several peers.
 *
 * Methods marked "synchronized" may be called from any thread.
 */
public final class CallSession extends ObjectFactory {

    /**
     * Target of a shared stream.
     */
    public enum ShareTarget {
        TO_BROWSER,
        TO_DEVICE
    }

    /**
     * Names of intent extras related to call session.
     */
    static final String EXTRA_CALL_ID = "callId";
    static final String EXTRA_CONTACT_ID = "contactId";
    static final String EXTRA_GROUP_ID = "groupId";
    static final String EXTRA_CALL_STATE = "callState";
    static final String EXTRA_CONNECTION_START_TIME = "connectionStartTime";
    static final String EXTRA_TERMINATE_REASON = "terminateReason";

    /**
     * Concurrent access is flagged by "synchronized".  In addition, all single
     * statement operations that access one basic type must also be marked
     * "volatile".
     */
    private final CallService service;
    private final PeerCallService callManager;
    private final List calls = new ArrayList();
    private SurfaceViewRenderer renderer;
    @Nullable private final UUID contactId;
    @Nullable private final UUID groupId;
    @Nullable private UUID peerId;
    @Nullable private UUID remoteId;
    private volatile Contact participant;
    private volatile Bitmap avatar;
    private volatile Bitmap largeAvatar;
    private volatile Bitmap snapshot;
    private volatile CallCapabilities admission;
    @Nullable private CallTerminateReason terminateReason;
    private ConversationService.DescriptorRef sequenceId;
    private int mediaCounter;
    @Nullable private MediaStreamer mediaLoader;
    @Nullable private UUID sessionId;
    private String sessionName;
    private boolean established;
    @Nullable private String pendingIdentity;
    @Nullable private ConversationService.Request pendingRequest;
    @Nullable private CallObserver pendingCall;
    /**
     * Zero means no connection has been classified as FIRST_CONNECTION yet. classifyConnection
     * uses it as that flag.
     */
    private long connectionStartTime = 0;
    private final boolean peerInitiated;

    @Nullable private ShareTarget shareTarget = null;
    @NonNull private final AtomicLong messageCounter;
    /**
     * Ids of calls hidden from getParticipants() while a pending call waits for its identity.
     */
    private final Set hiddenCallIds = new HashSet<>();
    /**
     * Ids of calls put on hold by putCallsOnHold() and not yet released.
     */
    private final Set pendingCallIds = new HashSet<>();
    private final AtomicLong requestCounter;
    @Nullable private UUID holdingCallId = null;
    private final Set pendingNewCalls = new HashSet<>();
    private int connectionLimit = 0;

    /**
     * Id used in the descriptor references created by this call session.
     */
    @NonNull private final UUID localId;

    /**
     * Events sent and received during the current call session.
     */
    @NonNull private final List receivedEvents;

    private int stateFlags = 0;
    private boolean audioActive = true;
    private boolean videoActive = false;
    @NonNull private CameraFacing cameraFacing = CameraFacing.FRONT;
    private boolean onHold = false;
    private boolean audioRouteLocked = false;
    private boolean mediaReady = false;
    @NonNull private final UUID callId ;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Create a new call session.
     */
    CallSession(CallService service, PeerCallService callManager, @Nullable UUID contactId,
                @Nullable UUID groupId, boolean peerInitiated) {

        this.service = service;
        this.callManager = callManager;
        this.contactId = contactId;
        this.groupId = groupId;
        this.mediaCounter = 0;
        this.messageCounter = new AtomicLong();
        this.requestCounter = new AtomicLong();
        this.localId = UUID.randomUUID();
        this.receivedEvents = new ArrayList();
        this.callId = UUID.randomUUID();
        this.peerInitiated = peerInitiated;
    }

    /**
     * Look for a call matching the given ID.
     */
    @Nullable
    synchronized CallObserver findCall(@NonNull UUID callID) {
        for (CallObserver item : (List<CallObserver>) calls) {
            if (callID.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Get a snapshot (id, identity) of the active calls.
     */
    synchronized List getPeerPairs() {
        List result = new ArrayList<>();
        for (CallObserver item : (List<CallObserver>) calls) {
            // Calls without an id are skipped. The identity is preferred, then the remote id as a
            // string, else the pair carries null.
            UUID itemId = item.getId();
            if (itemId != null) {
                String itemIdentity = item.getIdentity();
                if (itemIdentity != null) {
                    result.add(new Pair<>(itemId, itemIdentity));

                } else {
                    UUID remoteId = item.getRemoteId();
                    if (remoteId == null) {
                        result.add(new Pair<>(itemId, null));
                    } else {
                        result.add(new Pair<>(itemId, remoteId.toString()));
                    }
                }
            }
        }
        return result;
    }

    /**
     * Process a call event received during a call.
     */
    void dispatchIncoming(@NonNull CallConnection connection, ConversationService.Descriptor descriptor) {
        mainHandler.post(() -> {
            // The event is appended on the main thread, the only thread getReceivedEvents() and
            // sendDescriptor() accept.
            receivedEvents.add(descriptor);

            CallListener listener = service.getCallListener();
            if (listener != null) {
                listener.onCallUpdated(connection, descriptor);
            }
        });
    }

    public void setPendingCall(@NonNull CallObserver call) {

        pendingCall = call;
    }

    /**
     * Return a snapshot of the active calls.
     */
    public synchronized List getCallsCopy() {
        return new ArrayList<>(calls);
    }

    void notifyPendingItems(List pendingItems) {
        final CallListener listener = service.getCallListener();
        if (listener != null) {
            mainHandler.post(() -> listener.onCallsLoaded(pendingItems));
        }
    }

    public Context getContext() {

        return service;
    }

    public void setParticipantMuted(@NonNull UUID peerId, boolean mute) {

        service.setPeerMuted(peerId, mute);
    }

    public StreamSource getMediaLoader() {

        return mediaLoader;
    }

    public void onCallClosed() {

        callManager.onReset();
    }

    /**
     * Get the current list of events of the call session (UI thread).
     *
     * @return the list of events.
     */
    @NonNull
    public List getReceivedEvents() {
        ThreadUtils.checkIsOnMainThread();

        return receivedEvents;
    }

    /**
     * Send an information string for the conversation.
     *
     * @param convId the conversation id.
     * @param info the information string.
     */
    public void sendInfo(@NonNull UUID convId, @NonNull String info) {

        service.sendCallInfo(convId, info);
    }

    public Bitmap getSnapshot() {

        return snapshot;
    }

    synchronized boolean bindPeer(@NonNull CallReceiver receiver) {

        participant = receiver;
        this.admission = participant.getCapabilities();
        // remoteId is taken only once, for an incoming session whose peer has an outbound
        // twincode. The result is true only for that first binding.
        if (CallState.isIncoming(getCallState()) && participant.getPeerTwincodeOutboundId() != null && remoteId == null) {
            remoteId = participant.getPeerTwincodeOutboundId();
            return true;
        }
        return false;
    }

    public Handler getMainHandler() {

        return mainHandler;
    }

    /**
     * Deliver the request to the registered listener.
     */
    void dispatchPendingRequest(@NonNull CallConnection connection, @NonNull ConversationService.Request request) {
        mainHandler.post(() -> {
            CallListener listener = service.getCallListener();
            if (listener != null) {
                listener.onCallError(connection, request);
            }
        });
    }

    public UUID getCallId() {

        return callId;
    }

    /**
     * Send a transfer item to the peer.
     */
    public void sendTransferItem(@NonNull UUID conversationId, @NonNull TransferItem transferItem) {

        service.sendTransferItem(conversationId, transferItem);
    }

    public Bitmap getLargeAvatar() {

        return largeAvatar;
    }

    /**
     * Accept the connection when its identity matches the identity of the pending call.
     *
     * @return true if the connection was accepted.
     */
    public boolean acceptIdentity(@NonNull CallConnection connection) {

        if (pendingCall == null) {
            return false;
        }
        final String identity = pendingCall.getTransferIdentity();
        // A connection is accepted only when the pending call has a transfer identity equal to the
        // identity of the connection's call. A null identity never matches.
        if (identity == null || !identity.equals(connection.getCall().getIdentity())) {
            return false;
        }
        connection.setTransferConnection(pendingCall.getConnection());
        // All pending-transfer state is cleared, so a second connection with the same identity is
        // refused.
        pendingCall.setTransferIdentity(null);
        pendingCall = null;
        pendingIdentity = null;
        CallListener listener = service.getCallListener();
        if (listener != null) {
            mainHandler.post(() -> listener.onCallRemoved(connection, CallEventType.EVENT_IDENTITY));
        }
        return true;
    }

    /**
     * Create a snapshot with the current call information.
     *
     * @return the information about the call.
     */
    @NonNull
    public synchronized InCallInfo createSnapshotInfo() {

        Bitmap otherAvatar;
        UUID groupId = null;
        // For a group member, the group id and the snapshot bitmap are used instead of the contact
        // avatar.
        if (participant instanceof PeerInfo) {

            groupId = ((PeerInfo) participant).getGroup().getId();
            otherAvatar = getSnapshot();
        } else {

            otherAvatar = getAvatar();
        }

        // Video is reported only when a primary connection exists and its video is not muted.
        return new InCallInfo(participant != null ? participant.getId() : null, groupId,
                otherAvatar, null, getCallState(), getPrimaryParticipant() != null &&
                !getPrimaryParticipant().isVideoMuted());
    }

    /**
     * Put the session on hold: stop and release the calls and pause the media load.
     */
    synchronized void suspendCalls() {

        // Repeated calls are ignored until resumeCalls() clears onHold, so calls are never stopped
        // and released twice.
        if (onHold) {
            return;
        }

        for (CallObserver call : (List<CallObserver>) getCallsCopy()) {

            call.stop();
            call.release();
        }

        // The media load is paused only while its player exists and has not reached the end of the
        // stream.
        if (mediaLoader != null && mediaLoader.getPlayer() != null && !mediaLoader.getPlayer().isEndOfStream()) {
            mediaLoader.pause();
        }
        onHold = true;
    }

    /**
     * Get the connections that were queued for later connection.
     */
    synchronized Set drainNewConnectionIds() {

        // The set is copied and cleared together under the lock, so each queued connection is
        // returned once.
        Set result = new HashSet<>(pendingNewCalls);
        pendingNewCalls.clear();
        return result;
    }

    /**
     * Fill the intent with useful information when the call activity must be launched or re-launched.
     *
     * @param intent the intent
     */
    void fillIntentExtras(@NonNull Intent intent) {

        CallObserver call;
        // Session fields are copied under the lock. The call adds its own extras outside it.
        synchronized (this) {
            intent.putExtra(EXTRA_CALL_ID, callId);
            intent.putExtra(EXTRA_CONTACT_ID, contactId);
            // Group id and terminate reason are added only when set, so a reader must treat them
            // as optional.
            if (groupId != null) {
                intent.putExtra(EXTRA_GROUP_ID, groupId);
            }
            intent.putExtra(EXTRA_CALL_STATE, getCallState());
            intent.putExtra(EXTRA_CONNECTION_START_TIME, connectionStartTime);
            if (terminateReason != null) {
                intent.putExtra(EXTRA_TERMINATE_REASON, terminateReason);
            }
            call = getFirstCall();
        }
        if (call != null) {
            call.fillIntentExtras(intent);
        }
    }

    /**
     * Get the first CallObserver with a CallConnection.
     */
    public synchronized CallObserver getFirstCall() {

        // The first call is the one added earliest; getPrimaryParticipant() and
        // getRemoteRenderer() use the same call.
        return calls.isEmpty() ? null : (CallObserver) calls.get(0);
    }

    /**
     * Release the call session and its resources when the call has ended.
     */
    synchronized void releaseResources() {
        // Media is stopped first, then each call is removed from the list before it is terminated.
        ThreadUtils.checkIsOnMainThread();

        stopMediaLoad(false);
        while (!calls.isEmpty()) {

            CallObserver call = (CallObserver) calls.remove(0);
            call.terminate(CallTerminateReason.CANCEL);
        }

        if (pendingCall != null) {

            pendingCall.terminate(CallTerminateReason.CANCEL);
            pendingCall = null;
        }
        hiddenCallIds.clear();
        pendingCallIds.clear();
        pendingNewCalls.clear();
        holdingCallId = null;
        pendingIdentity = null;
        shareTarget = null;

        if (renderer != null) {
            // The renderer is detached from its parent view before it is released.
            ViewParent parent = renderer.getParent();
            if (parent != null) {
                ((ViewGroup) parent).removeView(renderer);
            }
            renderer.release();
            renderer = null;
        }
    }

    public synchronized SurfaceViewRenderer getRenderer() {

        return renderer;
    }

    synchronized void setRenderer(SurfaceViewRenderer renderer) {

        this.renderer = renderer;
    }

    /**
     * Remove the CallObserver instance since its connection has been terminated.
     *
     * @param call the call to terminate.
     * @param terminateReason the reason for the termination.
     * @return true if the removed call was the last call and the CallSession is terminated.
     */
    synchronized boolean removeCall(@NonNull CallObserver call,
                                    @NonNull CallTerminateReason terminateReason) {

        calls.remove(call);

        // The terminate reason is recorded, and the media load stopped, only when the last call
        // leaves. Removing one call of a group keeps the session running.
        boolean result = calls.isEmpty();
        if (result) {
            this.terminateReason = terminateReason;
            stopMediaLoad(false);
        }
        List pendingItems = call.terminate(terminateReason);
        // Pending items of a call ended by TRANSFER_DONE are not reported to the listener.
        if (terminateReason != CallTerminateReason.TRANSFER_DONE) {
            notifyPendingItems(pendingItems);
        }
        return result;
    }

    public synchronized CallConnection getPrimaryParticipant() {

        return calls.isEmpty() ? null : (((CallObserver) calls.get(0)).getConnection());
    }

    /**
     * Resume the calls after they were suspended.  Calls that are not in the `PeerOnHold` state
     * are resumed and restarted, and the media load is resumed.
     */
    synchronized void resumeCalls() {

        if (!onHold) {
            return;
        }

        for (CallObserver call : (List<CallObserver>) getCallsCopy()) {
            // Calls that the peer put on hold stay held. The others are resumed, given
            // IN_VIDEO_CALL or IN_CALL from the session's video flag, and then restarted.
            if (call.getState() != CallState.PEER_ON_HOLD) {
                call.resume();
                call.state = videoActive ? CallState.IN_VIDEO_CALL : CallState.IN_CALL;
                call.restart();
            }
        }

        if (mediaLoader != null && mediaLoader.getPlayer() != null && mediaLoader.getPlayer().getTrack() != null) {
            mediaLoader.getPlayer().getTrack().resume();
        }
        onHold = false;
    }

    @Nullable
    public Contact getPeer() {

        return participant;
    }

    /**
     * Get the identifier of the peer.
     *
     * @return the peer identifier.
     */
    @Nullable
    UUID getPeerId() {

        // The volatile field is read once, so the checks and the cast below see the same
        // participant.
        Contact participant = this.participant;
        if (participant == null) {

            return null;

        } else if (participant.getType() == Contact.PeerType.GROUP_MEMBER) {

            return ((PeerInfo)participant).getGroup().getTwincodeInboundId();

        } else {

            return participant.getTwincodeInboundId();
        }
    }

    synchronized void setPeer(Contact contact, Bitmap contactAvatar, Bitmap contactLargeAvatar, Bitmap snapshot) {

        this.participant = contact;
        this.avatar = contactAvatar;
        this.largeAvatar = contactLargeAvatar;
        this.snapshot = snapshot;
        this.admission = participant.getCapabilities();
        this.remoteId = participant.getPeerTwincodeOutboundId();
        if (participant.getType() == Contact.PeerType.GROUP_MEMBER) {

            this.peerId = ((PeerInfo)participant).getGroup().getTwincodeInboundId();

        } else {

            this.peerId = participant.getTwincodeInboundId();
        }
    }

    /**
     * Check if the call session currently handles the given peer identity.
     *
     * @return true if the peer identity is in the call session.
     */
    synchronized boolean containsIdentity(@NonNull String identity) {

        for (CallObserver item : (List<CallObserver>)calls) {
            if (identity.equals(item.getIdentity())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set whether the sent media is ready.
     */
    public void setMediaReady(boolean mediaReady) {

        this.mediaReady = mediaReady;
    }

    /**
     * Register the new active connection in the list of connected peers.
     */
    void reportSession(long requestId, @NonNull CallObserver call) {

        UUID peerCallId = call.getRemoteId();
        // The session is reported only for a group session, a known remote call id and a peer that
        // explicitly supports it.
        if (peerCallId != null && sessionId != null && Boolean.TRUE.equals(call.getPeerSupported())) {

            callManager.onSessionStart(requestId, sessionId, peerCallId, call.getId());
        }
    }

    /**
     * Remember that this call connection requested to go on hold.
     */
    synchronized void rememberHoldingCall(@NonNull CallObserver call) {

        holdingCallId = call.getId();
    }

    boolean isAudioActive() {

        return audioActive;
    }

    void setAudioActive(boolean audioActive) {

        this.audioActive = audioActive;
    }

    public void setAudioRouteLocked(boolean audioRouteLocked) {

        this.audioRouteLocked = audioRouteLocked;
    }

    /**
     * Return true if the call was established.  This means at least one connection was established.
     *
     * @return true if at least one call connection was accepted.
     */
    public synchronized boolean isEstablished() {

        return established;
    }

    @Nullable
    public ShareTarget getShareTarget() {

        return shareTarget;
    }

    /**
     * Set the target for shared content.
     *
     * @param target the sharing target.
     */
    void setShareTarget(@NonNull ShareTarget target) {

        this.shareTarget = target;
    }

    synchronized boolean hasFlag(int state) {

        // True when any bit of the mask is set, not all of them.
        return (state & stateFlags) != 0;
    }

    void setVideoActive(boolean videoActive) {

        this.videoActive = videoActive;
    }

    boolean isVideoActive() {

        return videoActive;
    }

    /**
     * Set the initial audio and video activity from the call state.
     */
    void configureMedia(@NonNull CallState state) {
        switch (state) {
            // A video bell starts with video only and audio off. Unlisted states turn both off.
            case OUTGOING_VIDEO_BELL:
                audioActive = false;
                videoActive = true;
                return;
            case OUTGOING_CALL:
            case INCOMING_CALL:
            case ACCEPTED_INCOMING_CALL:
                audioActive = true;
                videoActive = false;
                return;
            case OUTGOING_VIDEO_CALL:
            case INCOMING_VIDEO_CALL:
            case ACCEPTED_INCOMING_VIDEO_CALL:
                audioActive = true;
                videoActive = true;
                return;
            default:
                audioActive = false;
                videoActive = false;
                return;
        }
    }

    public boolean isFrontCamera() {

        return cameraFacing == CameraFacing.FRONT;
    }

    public void setCameraFacing(@NonNull CameraFacing cameraFacing) {

        // The new facing is stored before the switch action is triggered.
        this.cameraFacing = cameraFacing;
        service.performAction("cameraSwitch");
    }

    synchronized void setSequenceId(ConversationService.DescriptorRef sequenceId) {

        this.sequenceId = sequenceId;
    }

    public synchronized boolean isGroupSession() {

        // A session counts as a group once it has a session id or more than one call.
        return sessionId != null || calls.size() > 1;
    }

    /**
     * Start to do the loading and transmission of the media.
     *
     * @param contentResolver the content resolver to open the media.
     * @param uri the media URI to load.
     * @param metaData the media metadata.
     * @param scheduledExecutorService the scheduled executor service.
     */
    void startMediaLoad(@NonNull ContentResolver contentResolver, @NonNull Uri uri, @Nullable MediaMetaData metaData,
                        @NonNull ScheduledExecutorService scheduledExecutorService) {

        MediaStreamer lastMediaLoader;
        MediaStreamer mediaStreamer;
        synchronized (this) {
            // The new streamer is installed under the lock, and the previous one is closed outside
            // it. Ids start at 1 and grow with each load.
            lastMediaLoader = mediaLoader;

            int id = ++mediaCounter;
            mediaLoader = new MediaStreamer(this, id, metaData, scheduledExecutorService);
            mediaStreamer = mediaLoader;
        }
        // Stop any previous media load.
        if (lastMediaLoader != null) {

            lastMediaLoader.close(true);
        }

        mediaStreamer.open(contentResolver, uri);
    }

    /**
     * Create a descriptor reference that identifies an event sent to the peer.
     *
     * @return the descriptor reference.
     */
    @NonNull
    @Override
    public ConversationService.DescriptorRef createTwincodeOutbound() {

        // Every reference carries localId, so isRemoteEvent() can tell the session's own events
        // apart. The first reference has id 1.
        return new ConversationService.DescriptorRef(0, localId, requestCounter.incrementAndGet());
    }

    public boolean isPeerInitiated() {
        return peerInitiated;
    }

    /**
     * Stop the media load if there is one.
     */
    public void stopMediaLoad(boolean mediaComplete) {

        if (mediaLoader != null) {

            mediaLoader.close(mediaComplete);
            mediaLoader = null;
        }
    }

    /**
     * Return true if the sent media is ready.
     */
    public boolean isMediaReady() {

        return mediaReady;
    }

    /**
     * Set the group session id and name.
     */
    synchronized void setGroupSession(@NonNull UUID sessionId, String name, List pairs) {

        // The bits are ORed in, so calling this again, or calling it after joinCallRoom() or
        // setGroupConnection(), adds nothing new.
        stateFlags = stateFlags | 0x3000;
        this.sessionId = sessionId;
        this.sessionName = name;
    }

    /**
     * Check if the descriptor event was generated by the peer (true if it was not generated by this session).
     *
     * @param e the descriptor event.
     * @return true if the event was generated by a peer.
     */
    public boolean isRemoteEvent(@NonNull ConversationService.Descriptor e) {

        // An event counts as remote whenever its sender id differs from localId.
        return !e.getTwincodeOutboundId().equals(localId);
    }

    /**
     * Set the group session and the maximum number of participants.
     */
    synchronized void joinGroupSession(@NonNull UUID sessionId, String name, List pairs, int maxGroupMembers) {

        setGroupSession(sessionId, name, pairs);

        // Enforce the maximum number of participants in a group call.
        connectionLimit = Math.min(8, maxGroupMembers);
    }

    public boolean canUseAudioRoute() {

        // The audio route is usable only while routes are available and the route is not locked.
        return AudioRoutes.isAvailable(getContext()) && !audioRouteLocked;
    }

    /**
     * Classification of a new connection relative to this call session's existing
     * call observers. Computed by {@link #classifyConnection}.
     */
    enum ConnectionKind {
        IGNORE,
        FIRST_CONNECTION,
        FIRST_GROUP,
        NEW_CONNECTION
    }

    public boolean isActive() {

        return getCallState().isActive();
    }

    /**
     * Compute the call state of the session from the state of its calls.
     */
    @NonNull
    public synchronized CallState getCallState() {
        // The state is derived in a fixed order: no calls gives TERMINATED and local hold gives
        // ON_HOLD, whatever the calls report. Then the first in-call state found wins; otherwise
        // the last accepted state wins; otherwise the first call's state is kept.
        if (calls.isEmpty()) {
            return CallState.TERMINATED;
        }
        if (onHold) {
            return CallState.ON_HOLD;
        }
        CallState state = ((CallObserver) calls.get(0)).getState();
        boolean allOnHold = true;
        // Calls in PEER_ON_HOLD are skipped. If every call is skipped, the session reports
        // PEER_ON_HOLD. For example, [PEER_ON_HOLD, accepted state] gives the accepted state, and
        // [PEER_ON_HOLD, PEER_ON_HOLD] gives PEER_ON_HOLD.
        for (CallObserver call : (List<CallObserver>) calls) {
            if (call.getState() == CallState.PEER_ON_HOLD) {
                continue;
            }
            if (CallState.isInCall(call.getState())) {
                return call.getState();
            }
            if (CallState.isAccepted(call.getState())) {
                state = call.getState();
            }
            allOnHold = false;
        }
        return allOnHold ? CallState.PEER_ON_HOLD : state;
    }

    @Nullable
    public UUID getContactId() {

        return contactId;
    }

    /**
     * Reset a pending call after the transfer was terminated.
     */
    public void resetCall(@NonNull UUID id) {

        service.resetCall(id);
    }

    /**
     * Get the admission policy of the peer.
     */
    @NonNull
    public AdmissionPolicy getAdmissionPolicy() {

        CallCapabilities admission = this.admission;
        if (admission == null) {
            // Without known capabilities the policy defaults to ASK.
            return AdmissionPolicy.ASK;
        } else {
            return admission.getAdmissionPolicy();
        }
    }

    /**
     * Accept the new call status on the call and tell how the connection relates to the
     * other calls of the session.
     */
    @NonNull
    synchronized ConnectionKind classifyConnection(@NonNull CallObserver call,
                                                   @NonNull PeerConnectionService.ConnectionState callStatus) {

        // The state is read before accept(), which may change it. The FIRST_CONNECTION test below
        // depends on the state the call had before the new status.
        CallState state = call.getState();
        if (!call.accept(callStatus)) {
            return ConnectionKind.IGNORE;
        }
        // A non-zero start time means a first connection was already recorded. Later connections
        // are IGNORE while the session has a single call. Otherwise they are FIRST_GROUP until a
        // session id is set, and NEW_CONNECTION after that.
        if (connectionStartTime != 0) {
            if (calls.size() == 1) {
                return ConnectionKind.IGNORE;
            }
            return sessionId == null ? ConnectionKind.FIRST_GROUP
                    : ConnectionKind.NEW_CONNECTION;
        }
        // Only an accepted or incoming call can start the session. Its start time becomes the
        // session's start time, and from then on isEstablished() stays true.
        if (CallState.isAccepted(state) || CallState.isIncoming(state)) {
            connectionStartTime = call.getStartTime();
            established = true;
            return ConnectionKind.FIRST_CONNECTION;
        }
        return ConnectionKind.IGNORE;
    }

    /**
     * Return true when the session has no call.
     */
    public synchronized boolean hasNoCalls() {

        return calls.isEmpty();
    }

    boolean hasNoPendingCalls() {

        return pendingCallIds.isEmpty();
    }

    /**
     * Set the group session and ask the call manager to join it with the current calls.
     */
    void joinCallRoom(long requestId, @NonNull UUID sessionId, int maxGroupMembers) {
        Contact contact;
        synchronized (this) {
            stateFlags = stateFlags | 0x3000;
            this.sessionId = sessionId;

            // Enforce the maximum number of participants in a group call.
            connectionLimit = Math.min(8, maxGroupMembers);
            // The participant is read under the lock. The call manager is invoked outside it,
            // after getPeerPairs() has taken its own snapshot.
            contact = this.participant;
        }
        UUID twincodeId = contact != null ? contact.getTwincodeOutboundId() : null;
        // Without an outbound twincode the session id and limit are still set, but the room is not
        // joined.
        if (twincodeId == null) {
            return;
        }
        callManager.joinCallRoom(requestId, sessionId, twincodeId, getPeerPairs());
    }

    synchronized void setGroupConnection(@NonNull UUID sessionId, int maxGroupMembers) {

        stateFlags = stateFlags | 0x3000;
        this.sessionId = sessionId;

        // Enforce the maximum number of participants in a group call.
        connectionLimit = Math.min(8, maxGroupMembers);
    }

    synchronized void addNewConnection(@NonNull CallObserver call) {

        pendingNewCalls.add(call);
    }

    synchronized void addCall(@NonNull CallObserver call) {

        calls.add(call);
        // While a pending call exists and no identity is awaited, new calls are hidden from
        // getParticipants(). A call whose identity matches the awaited one is accepted at once,
        // which clears the pending call.
        if (pendingCall != null) {
            if (pendingIdentity == null) {
                hiddenCallIds.add(call.getId());

            } else if (pendingIdentity.equals(call.getIdentity())) {
                acceptIdentity(call.getConnection());
            }
        }
    }

    void notifyGroupUpdate(long requestId) {

        if (sessionId != null && sessionName != null) {
            callManager.onMessageReceived(requestId, sessionId, sessionName);
        }
    }

    int getActiveCount() {

        return service.getActiveCallCount();
    }

    /**
     * Record the incoming descriptor.
     */
    public void logIncomingEvent(ConversationService.Descriptor descriptor) {

        DescriptorHelper.record(descriptor);
    }

    public long nextMessageId() {

        // Message ids start at 1 and are independent of the request counter used for descriptor
        // references.
        return messageCounter.incrementAndGet();
    }

    void notifyCallUpdated(@NonNull CallConnection connection) {

        final CallListener listener = service.getCallListener();
        if (listener != null) {
            mainHandler.post(() -> listener.onCallEnded(connection));
        }
    }

    boolean isSameCall(@NonNull UUID contactId, @Nullable UUID originatorId) {

        Contact contact;
        UUID groupId;

        synchronized (this) {
            contact = this.participant;
            groupId = this.groupId;
        }

        if (contact == null) {
            return false;
        }

        if (contact instanceof Space) {

            // For a space, a peer-to-peer space matches only the same contact. Otherwise any call
            // matches when the space allows group calls.
            if (contact.isPeerToPeer() && this.contactId.equals(contactId)) {

                return true;
            }

            return ((Space) contact).isGroupCallEnabled();

        } else {
            // For any other contact, only an originator equal to the session's group matches.
            if (groupId != null && groupId.equals(originatorId)) {

                return true;
            }
        }

        return false;
    }

    /**
     * Deliver the descriptor reference to the listener on the UI thread.
     */
    void dispatchRequest(@NonNull CallConnection connection, ConversationService.DescriptorRef descriptorRef) {
        mainHandler.post(() -> {
            CallListener listener = service.getCallListener();
            if (listener != null) {
                listener.onCallStatusUpdated(connection, descriptorRef);
            }
        });
    }

    synchronized boolean tryAddFlag(int flag) {

        // Fails if any bit of the mask is already set. For example, with flags 0x1000, adding
        // 0x3000 returns false and changes nothing.
        if ((stateFlags & flag) == 0) {
            stateFlags = stateFlags | flag;
            return true;
        } else {
            return false;
        }
    }

    void handleCallEvent(@NonNull CallConnection connection, @NonNull CallEventType event) {

        // The service is told of the connection only for EVENT_CONNECTED, when the handler is
        // enabled and the connection explicitly asked for it (null counts as no).
        if (event == CallEventType.EVENT_CONNECTED && CallService.isConnectionHandlerEnabled() &&
                Boolean.TRUE.equals(connection.getNotifyConnected())) {

            mainHandler.post(() -> service.onCallConnected(connection.getCall()));
        }

        final CallListener listener = service.getCallListener();
        if (listener != null) {
            mainHandler.post(() -> listener.onCallRemoved(connection, event));
        }
    }

    public synchronized void clearCalls() {

        calls.clear();
    }

    synchronized void setPendingIdentity(@Nullable String identity) {

        pendingIdentity = identity;
        // Changing the awaited identity makes every hidden call visible again.
        hiddenCallIds.clear();

        for (CallObserver call : (List<CallObserver>)calls) {
            if (call.getIdentity() != null && call.getIdentity().equals(identity)) {

                acceptIdentity(call.getConnection());
                // Only the first matching call is accepted, because acceptIdentity() clears the
                // pending call.
                break;
            }
        }
    }

    /**
     * Send the call ids of the peers that support it and mark these calls as sent.
     */
    void sendCallDevices(long requestId) {

        Map attributes = new HashMap<>();
        synchronized (this) {
            for (CallObserver call : (List<CallObserver>) calls) {
                UUID peerId = call.getRemoteId();
                UUID callId = call.getId();
                Boolean peerSupported = call.getPeerSupported();
                // A peer whose support is still unknown (null) is included here, unlike in
                // reportSession(), which needs an explicit TRUE.
                if (peerId != null && (peerSupported == null || peerSupported)) {
                    attributes.put(peerId.toString(), callId);
                    call.markSent(true);
                }
            }
        }
        // The call manager is called outside the lock; the attributes were collected while holding
        // it.
        callManager.onAttributesUpdate(requestId, peerId, attributes);
    }

    /**
     * Dispatch one of the Media events to the client listener
     *
     * @param connection the connection of the event.
     * @param event the media event
     */
    public void dispatchMediaEvent(@NonNull CallConnection connection, @NonNull MediaPlayerEvent event) {

        final CallListener listener = service.getCallListener();
        if (listener != null) {
            mainHandler.post(() -> listener.onCallCreated(connection, event));
        }
    }

    /**
     * Send the descriptor to the calls able to receive it (UI thread).
     *
     * @return true if at least one call sent the descriptor.
     */
    public boolean sendDescriptor(@NonNull ConversationService.Descriptor descriptor) {
        ThreadUtils.checkIsOnMainThread();

        // The descriptor is recorded even when no call can send it.
        receivedEvents.add(descriptor);
        List callList = getCallsCopy();
        boolean isGeolocation = descriptor.getType() == ConversationService.Descriptor.Type.GEOLOCATION_DESCRIPTOR;
        boolean result = false;
        for (CallObserver call : (List<CallObserver>) callList) {
            // Geolocation descriptors go only to calls that report geolocation capability, and
            // other descriptors only to message-capable calls. A null capability counts as no
            // capability.
            if (isGeolocation) {
                if (!Boolean.TRUE.equals(call.isGeolocationCapable())) {
                    continue;
                }
            } else {
                if (!Boolean.TRUE.equals(call.isMessageCapable())) {
                    continue;
                }
            }
            // The send is the left operand, so it still runs for every call after result becomes
            // true.
            result = call.sendDescriptor(descriptor) | result;
        }
        return result;
    }

    /**
     * Put on hold the calls that are not on hold and remember them as pending.
     */
    public void putCallsOnHold() {
        for (CallObserver call : (List<CallObserver>) getCallsCopy()) {
            // A null hold status counts as not on hold. Each call put on hold here is remembered
            // until releaseConnection() removes it.
            if (!Boolean.TRUE.equals(call.isOnHold())) {
                call.putOnHold();
                synchronized (this) {
                    pendingCallIds.add(call.getId());
                }
            }
        }
    }

    /**
     * Collect the participants of the calls that are not hidden.
     */
    public synchronized List getParticipants() {
        ArrayList list = new ArrayList<>();
        for (CallObserver call : (List<CallObserver>) calls) {
            if (!hiddenCallIds.contains(call.getId())) {
                call.collectParticipants(list);
            }
        }
        return list;
    }

    public synchronized SurfaceViewRenderer getRemoteRenderer() {
        if (calls.isEmpty()) {
            return null;
        }
        CallObserver call = (CallObserver) calls.get(0);
        if (call == null) {
            return null;
        }
        return call.getRemoteRenderer();
    }

    /**
     * Send the pending request to the geolocation capable calls.
     */
    public boolean flushPendingRequest() {
        ThreadUtils.checkIsOnMainThread();

        if (pendingRequest == null) {

            return false;
        }

        boolean result = false;
        for (CallObserver call : (List<CallObserver>) getCallsCopy()) {
            if (Boolean.TRUE.equals(call.isGeolocationCapable())) {
                // `|=` does not short-circuit, so every geolocation-capable call receives the
                // request.
                result |= call.handleRequest(pendingRequest);
            }
        }
        // The request is dropped even when no call handled it.
        pendingRequest = null;
        return result;
    }

    public void setCallLocale(@NonNull UUID conversationId, @NonNull Locale locale) {

        service.setCallLocale(conversationId, locale);
    }

    public Bitmap getAvatar() {

        return avatar;
    }

    public void updateTransfer(@NonNull UUID requestId, @NonNull Attributes.StringAttribute attribute) {

        service.updateCallAttribute(requestId, attribute);
    }

    @Nullable
    public synchronized ConversationService.DescriptorRef getSequenceId() {

        return sequenceId;
    }

    /**
     * Forget the pending call and report the holding call as connected once no call is pending.
     */
    public void releaseConnection(@Nullable UUID callId) {

        // The call must belong to this session before the pending set is touched.
        if (callId == null || findCall(callId) == null) {
            return;
        }
        UUID connectedId = null;
        synchronized (this) {

            pendingCallIds.remove(callId);
            // The holding call is reported CONNECTED only after the last pending call is released,
            // and it is then forgotten so this happens once.
            if (pendingCallIds.isEmpty() && holdingCallId != null) {
                connectedId = holdingCallId;
                holdingCallId = null;
            }
        }
        if (connectedId != null) {

            service.setConnectionState(connectedId, PeerConnectionService.ConnectionState.CONNECTED);
        }
    }

    public synchronized UUID getSessionId() {

        return sessionId;
    }

    public void notifyCallEnded(@NonNull UUID requestId) {

        service.finishCall(requestId);
    }

    public synchronized String getSessionName() {

        return sessionName;
    }
}
