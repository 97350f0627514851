/*
 * Runs call sessions with a peer by sending twincode invocations and reacting to the ones the peer
 * sends back. Each session lives in a map keyed by a random session id, which both sides carry as
 * "sessionId" in every invocation. An outgoing call stores its session and sends an offer, an
 * incoming offer opens a session in onInvocation, and acceptPeerConnection answers it. For media,
 * initSources must create the engine connection before the peer's accept arrives, or the caller
 * reports the session connected without exchanging descriptions. An offer or candidates that
 * arrive too early wait in the session until the connection or the remote description exists.
 * Results go to registered observers, and state changes go through the executor.
 */
package org.evroren.evroren;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import app.util.BinaryPacketIQ;
import core.CallRecord;
import serialization.SerializerContext;

/**
 * The peer connections of the calls. The session is negotiated with the peer by invocations of
 * its twincode ("call::offer", "call::accept", "call::terminate"); the context hands the
 * invocations it receives to onInvocation with the peer's twincode. Once accepted, the WebRTC
 * engine exchanges its session descriptions and candidates the same way ("call::sdp",
 * "call::candidate") and reports the connection when ICE connects. Each side tells the other when
 * it mutes its microphone or camera ("call::mute").
 * A data session (an account migration's) carries its messages the same way ("call::data"), and
 * each side announces its feature (a protocol and its version) with its offer or its answer.
 *
 * Stand-in: where WebRTC's native library cannot be loaded (under Robolectric, on the host),
 * engine() is null and the accepted session counts as connected at once, without media; that
 * path stands in for the native media engine, and nothing else of the engine is imitated.
 */
public class PeerConnectionService implements BaseService {

    /**
     * The action strings that onInvocation switches on; both sides must send and match exactly
     * these values.
     */
    public static final String ACTION_OFFER = "call::offer";
    public static final String ACTION_ACCEPT = "call::accept";
    public static final String ACTION_TERMINATE = "call::terminate";
    public static final String ACTION_SDP = "call::sdp";
    public static final String ACTION_CANDIDATE = "call::candidate";
    public static final String ACTION_MUTE = "call::mute";
    /**
     * Carries one serialized packet, Base64-encoded in the "data" attribute, for a data session.
     */
    public static final String ACTION_DATA = "call::data";

    /**
     * The age limit in milliseconds (86400000 ms is 24 hours) that send passes to getTwincode when
     * it looks up the peer's twincode.
     */
    private static final long TWINCODE_MAX_AGE = 86400000L;

    /**
     * Reported through onChangeConnectionState: MediaObserver maps ICE states onto CHECKING,
     * CONNECTED and DISCONNECTED, and sessions without an engine connection are reported CONNECTED
     * directly.
     */
    public enum ConnectionState {
        INIT,
        CHECKING,
        CONNECTED,
        DISCONNECTED
    }

    /**
     * Only the constant's name travels, as the offer's "notification" attribute.
     */
    public enum NotificationType {
        AUDIO_CALL,
        VIDEO_CALL,
        VIDEO_BELL,
        PUSH_FILE
    }

    public enum NotificationPriority {
        LOW,
        HIGH
    }

    /**
     * What a side sends.
     */
    public static class Offer {
        /**
         * Sent as the "audio" and "video" attributes in both offers and accepts; the receiving
         * side rebuilds them with isSet, so a missing attribute reads false.
         */
        public final boolean audio;
        public final boolean video;
        /**
         * Sent only with an offer; accept invocations carry neither videoBell nor data.
         */
        public final boolean videoBell;
        public final boolean data;

        public Offer(boolean audio, boolean video, boolean videoBell, boolean data) {

            this.audio = audio;
            this.video = video;
            this.videoBell = videoBell;
            this.data = data;
        }
    }

    /**
     * What a side accepts to receive.
     */
    public static class OfferToReceive {
        public final boolean audio;
        /**
         * Decides the OfferToReceiveVideo constraint in constraints(); OfferToReceiveAudio is
         * requested as true whatever audio holds.
         */
        public final boolean video;
        public final boolean data;

        public OfferToReceive(boolean audio, boolean video, boolean data) {

            this.audio = audio;
            this.video = video;
            this.data = data;
        }
    }

    /**
     * How the peer's device announces the call.
     */
    public static class Notification {
        @NonNull
        public final NotificationPriority priority;
        /**
         * Its name is sent as the offer's "notification" attribute.
         */
        @NonNull
        public final NotificationType type;
        /**
         * How long (ms) the caller wants the offer to wait for the peer's answer; the caller sets
         * it, and it is not applied here.
         */
        public long timeout;

        public Notification(@NonNull NotificationPriority priority, @NonNull NotificationType type) {

            this.priority = priority;
            this.type = type;
        }
    }

    /**
     * What a side of a data session announces of itself.
     */
    public static class FeatureInfo {
        /**
         * Sent as the "feature" attribute; the receiver keeps it as text.
         */
        @NonNull
        public final String name;
        /**
         * Sent as "featureAccepted" and read back with isSet, so any value other than "true" (in
         * any case) arrives as false.
         */
        public final boolean accepted;

        public FeatureInfo(@NonNull String name, boolean accepted) {

            this.name = name;
            this.accepted = accepted;
        }
    }

    /**
     * Hears that a data session's message could not be sent.
     */
    public interface ConnectionListener {

        /**
         * Called when the twincode lookup or the invocation fails for a data session's offer,
         * accept or message; the failure's result code is not passed on.
         */
        void onConnectionError(@NonNull UUID peerConnectionId);
    }

    /**
     * Hears the peer of a data session: the feature it announced and its messages.
     */
    public interface PeerListener {

        /**
         * Asked while offering or accepting a data session; returning null sends no feature
         * attributes.
         */
        @Nullable
        FeatureInfo getFeature(@NonNull UUID peerConnectionId, @NonNull Offer offer);

        /**
         * Called on the callee once its accept went out and on the caller when the accept arrives,
         * in both cases only if the peer sent a "feature" attribute.
         */
        void onPeerFeature(@NonNull UUID peerConnectionId, @NonNull String feature, boolean accepted);

        /**
         * The buffer wraps the Base64-decoded "data" attribute; the only call here passes isBinary
         * as true.
         */
        void onDataChannelMessage(@NonNull UUID peerConnectionId, @NonNull ByteBuffer buffer, boolean isBinary);
    }

    /**
     * What the service reports; each callback does nothing unless overridden.
     */
    public abstract static class DefaultServiceObserver extends BaseServiceImpl {

        /**
         * Called once the offer invocation succeeded, with the request id given to
         * createOutgoingPeerConnection; a failed send goes to onError instead.
         */
        public void onCreateOutgoingPeerConnection(long requestId, @NonNull UUID peerConnectionId) {
        }

        /**
         * Called once the accept invocation succeeded, on the callee's side.
         */
        public void onCreateIncomingPeerConnection(long requestId, @NonNull UUID peerConnectionId) {
        }

        /**
         * Called when the peer's accept arrives for a known session, before the feature is
         * reported and the description exchange starts.
         */
        public void onAcceptPeerConnection(@NonNull UUID peerConnectionId) {
        }

        /**
         * The message comes from a failed description create or set, or from a failed camera
         * switch.
         */
        public void onUpdatePeerConnection(@NonNull UUID peerConnectionId, @Nullable String errorMessage) {
        }

        /**
         * Delivered from a task on the executor, so it can arrive after the call that caused it
         * has returned.
         */
        public void onChangeConnectionState(@NonNull UUID peerConnectionId, @NonNull ConnectionState state) {
        }

        /**
         * Called only when the peer's terminate arrives for a known session; reason is UNKNOWN
         * when the peer's "reason" is missing or names no constant. Ending a session locally does
         * not call it.
         */
        public void onTerminatePeerConnection(@NonNull UUID peerConnectionId, @NonNull CallTerminateReason reason) {
        }

        /**
         * Called after startCamera added the camera track to the engine connection.
         */
        public void onAddLocalVideoTrack(@NonNull UUID peerConnectionId, @NonNull RtpSender sender, @NonNull VideoTrack videoTrack) {
        }

        /**
         * Called for each remote track the engine adds whose receiver has a track.
         */
        public void onAddRemoteTrack(@NonNull UUID peerConnectionId, @NonNull MediaStreamTrack mediaStreamTrack) {
        }

        /**
         * Also called when no camera runs: the side is then only flipped in the session, for the
         * next startCamera to use.
         */
        public void onCameraSwitchDone(boolean isFrontCamera) {
        }

        /**
         * Carries both flags from the peer's mute invocation, so each call gives the peer's full
         * mute state.
         */
        public void onPeerMute(@NonNull UUID peerConnectionId, boolean audioMuted, boolean cameraMuted) {
        }
    }

    /**
     * The state of one session, kept in sessions under its id; initSources, the SDP and candidate
     * handling, and release change the engine objects and pending lists while holding the
     * session's monitor.
     */
    private static final class Session {
        /**
         * Every invocation for the session, from either side, goes to this twincode.
         */
        @NonNull
        final UUID peerTwincodeId;
        /**
         * For an outgoing session this is the offer passed to createOutgoingPeerConnection; for an
         * incoming one it is rebuilt from the peer's offer attributes.
         */
        @NonNull
        final Offer peerOffer;
        /**
         * Kept even before the tracks exist, so initSources and startCamera create their tracks
         * already muted; both flags go out in each mute invocation.
         */
        boolean audioMuted;
        boolean cameraMuted;
        /**
         * startCamera picks the first device whose facing matches this flag.
         */
        boolean frontCamera = true;
        int zoom;
        @Nullable
        EglBase.Context eglContext;
        /**
         * Null until the session is created or accepted; constraints() then requests no video.
         */
        @Nullable
        OfferToReceive receive;
        /**
         * Null until initSources creates it and again after release; whether it is set decides,
         * when the accept arrives, between starting the offer and reporting the session connected.
         */
        @Nullable
        PeerConnection peerConnection;
        @Nullable
        AudioSource audioSource;
        @Nullable
        AudioTrack audioTrack;
        @Nullable
        VideoSource videoSource;
        @Nullable
        VideoTrack videoTrack;
        @Nullable
        CameraVideoCapturer capturer;
        @Nullable
        SurfaceTextureHelper textureHelper;
        // The peer's offer when it comes before the local media, and candidates before the peer's description.
        @Nullable
        SessionDescription pendingOffer;
        /**
         * Filled when a candidate comes before the remote description, then added and cleared by
         * addPendingCandidates once that description is set.
         */
        final List<IceCandidate> pendingCandidates = new ArrayList<>();
        // A data session: its listeners, the feature the peer announced, and whether the peer
        // called from the twincode that the called one is paired with.
        @Nullable
        ConnectionListener connectionListener;
        @Nullable
        PeerListener peerListener;
        @Nullable
        FeatureInfo peerFeature;
        /**
         * Stays true for outgoing sessions; an incoming offer sets it from its "from" attribute.
         */
        boolean authorized = true;

        Session(@NonNull UUID peerTwincodeId, @NonNull Offer peerOffer) {

            this.peerTwincodeId = peerTwincodeId;
            this.peerOffer = peerOffer;
        }
    }

    /**
     * One step of a session description exchange: what follows a created or a set description.
     */
    private final class SdpStep implements SdpObserver {
        @NonNull
        private final UUID peerConnectionId;
        /**
         * Receives the created description, for the next step of the chain; null when the step
         * only sets a description.
         */
        @Nullable
        private final ResultCallback<SessionDescription> onCreate;
        /**
         * Runs once a set description succeeded; null when the step only creates one.
         */
        @Nullable
        private final Runnable onSet;

        SdpStep(@NonNull UUID peerConnectionId, @Nullable ResultCallback<SessionDescription> onCreate, @Nullable Runnable onSet) {

            this.peerConnectionId = peerConnectionId;
            this.onCreate = onCreate;
            this.onSet = onSet;
        }

        /**
         * The result is always SUCCESS here; a failed creation goes to onCreateFailure instead.
         */
        @Override
        public void onCreateSuccess(SessionDescription description) {

            if (onCreate != null) {
                onCreate.onResult(CopyResult.SUCCESS, description);
            }
        }

        @Override
        public void onSetSuccess() {

            if (onSet != null) {
                onSet.run();
            }
        }

        /**
         * A failure only informs observers through onUpdatePeerConnection; no further step of the
         * chain runs, so the exchange stops there.
         */
        @Override
        public void onCreateFailure(String error) {

            notifyUpdate(peerConnectionId, error);
        }

        @Override
        public void onSetFailure(String error) {

            notifyUpdate(peerConnectionId, error);
        }
    }

    /**
     * What the engine reports for one session: candidates go to the peer, ICE gives the state.
     */
    private final class MediaObserver implements PeerConnection.Observer {
        @NonNull
        private final UUID peerConnectionId;
        @NonNull
        private final Session session;

        MediaObserver(@NonNull UUID peerConnectionId, @NonNull Session session) {

            this.peerConnectionId = peerConnectionId;
            this.session = session;
        }

        /**
         * Each local candidate is sent at once with request id 0, so a failed send reaches onError
         * with 0. sdpMLineIndex goes out as an int, and the receiver parses it back from its text.
         */
        @Override
        public void onIceCandidate(IceCandidate candidate) {

            List<AttributeNameValue> attributes = new ArrayList<>();
            attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
            attributes.add(new AttributeNameValue("sdpMid", candidate.sdpMid));
            attributes.add(new AttributeNameValue("sdpMLineIndex", candidate.sdpMLineIndex));
            attributes.add(new AttributeNameValue("sdp", candidate.sdp));
            send(0, session.peerTwincodeId, ACTION_CANDIDATE, attributes, null);
        }

        /**
         * Any other state, NEW and CLOSED among them, changes nothing that observers hear.
         */
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState state) {

            switch (state) {
                case CHECKING:
                    notifyState(peerConnectionId, ConnectionState.CHECKING);
                    break;

                case CONNECTED:
                case COMPLETED:
                    notifyState(peerConnectionId, ConnectionState.CONNECTED);
                    break;

                case DISCONNECTED:
                case FAILED:
                    notifyState(peerConnectionId, ConnectionState.DISCONNECTED);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] streams) {

            // A receiver without a track is skipped and no observer hears of it.
            MediaStreamTrack track = receiver.track();
            if (track != null) {
                for (DefaultServiceObserver observer : observers()) {
                    observer.onAddRemoteTrack(peerConnectionId, track);
                }
            }
        }

        @Override
        public void onSignalingChange(PeerConnection.SignalingState state) {
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState state) {
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        /**
         * Renegotiation requests are ignored: descriptions are exchanged only after the peer's
         * accept, by offer and answer.
         */
        @Override
        public void onRenegotiationNeeded() {
        }
    }

    /**
     * Used to initialize the engine and to enumerate and start the cameras.
     */
    @NonNull
    private final Context context;
    @NonNull
    private final InvocationService invocationService;
    @NonNull
    private final TwincodeOutboundService twincodeService;
    /**
     * Used only by notifyState, to deliver connection state changes.
     */
    @NonNull
    private final Executor executor;
    /**
     * Iterating over a copy-on-write list lets notifications run while listeners are added or
     * removed.
     */
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    /**
     * Shared by the public calls, the invocation handler and the engine's callbacks, which can run
     * on different threads.
     */
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Used by sendMessage to serialize the packet before Base64 encoding.
     */
    private final SerializerContext serializerContext = new SerializerContext();
    /**
     * Finds my twincode in the relation with a peer's twincode (null when there is none); set by the context.
     */
    @Nullable
    private volatile BiConsumer<UUID, Consumer<UUID>> relations;
    /**
     * Created at most once, by engine(); stays null if that failed.
     */
    @Nullable
    private PeerConnectionFactory engine;
    /**
     * Set on the first try even if loading failed, so a failed load is not tried again.
     */
    private boolean engineLoaded;

    public PeerConnectionService(@NonNull Context context, @NonNull InvocationService invocationService,
                                 @NonNull TwincodeOutboundService twincodeService, @NonNull Executor executor) {

        this.context = context;
        this.invocationService = invocationService;
        this.twincodeService = twincodeService;
        this.executor = executor;
    }

    /**
     * Null removes the lookup; createOutgoingPeerConnection then sends its offer without "from".
     */
    public void setRelations(@Nullable BiConsumer<UUID, Consumer<UUID>> relations) {

        this.relations = relations;
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        // addIfAbsent keeps one entry per listener, so a listener registered twice is still
        // notified once.
        observers.addIfAbsent(serviceObserver);
    }

    @Override
    public void removeServiceObserver(@NonNull BaseServiceListener serviceObserver) {

        observers.remove(serviceObserver);
    }

    /**
     * Offers a session to the peer's twincode; peerId is the twincode id.
     */
    public void createOutgoingPeerConnection(long requestId, @NonNull String peerId, @NonNull Offer offer,
                                             @NonNull OfferToReceive offerToReceive, @NonNull Notification notification) {

        // A malformed peerId makes UUID.fromString throw IllegalArgumentException, which is not
        // caught here.
        UUID peerTwincodeId = UUID.fromString(peerId);
        UUID peerConnectionId = UUID.randomUUID();
        Session session = new Session(peerTwincodeId, offer);
        session.receive = offerToReceive;
        // Stored before anything is sent, so a quick accept from the peer finds the session.
        sessions.put(peerConnectionId, session);
        List<AttributeNameValue> attributes = offerAttributes(peerConnectionId, offer, notification);
        // Observers learn the session id only after the offer went out; a failed lookup or
        // invocation reaches onError with requestId instead.
        Runnable onSent = () -> {
            for (DefaultServiceObserver observer : observers()) {
                observer.onCreateOutgoingPeerConnection(requestId, peerConnectionId);
            }
        };
        // The offer names my twincode in the relation: a peer reached on a twincode that is no
        // relation's (a call receiver) answers there.
        BiConsumer<UUID, Consumer<UUID>> relations = this.relations;
        if (relations == null) {
            send(requestId, peerTwincodeId, ACTION_OFFER, attributes, onSent);
            return;
        }
        // The lookup can answer later and on another thread; "from" is added to the list before
        // the offer is sent, and a null answer sends the offer without it.
        relations.accept(peerTwincodeId, twincodeId -> {
            if (twincodeId != null) {
                attributes.add(new AttributeNameValue("from", twincodeId.toString()));
            }
            send(requestId, peerTwincodeId, ACTION_OFFER, attributes, onSent);
        });
    }

    /**
     * Offers a data session: peerId is the peer's twincode, then mine after a dot, which the peer
     * checks against the twincode that the called one is paired with. The callback gets the
     * session's id before the offer goes out; the listeners hear the session.
     */
    public void createOutgoingPeerConnection(@NonNull String peerId, @NonNull Offer offer, @NonNull OfferToReceive offerToReceive,
                                             @NonNull Notification notification, @NonNull ConnectionListener connectionListener,
                                             @NonNull PeerListener peerListener, @NonNull ResultCallback<UUID> callback) {

        // Splits on a literal dot, since split takes a regular expression; for example "A.B" gives
        // "A" as the peer's twincode and "B" as "from", and parts after a second dot are ignored.
        String[] twincodeIds = peerId.split("\\.");
        UUID peerTwincodeId = UUID.fromString(twincodeIds[0]);
        UUID peerConnectionId = UUID.randomUUID();
        Session session = new Session(peerTwincodeId, offer);
        session.receive = offerToReceive;
        session.connectionListener = connectionListener;
        session.peerListener = peerListener;
        sessions.put(peerConnectionId, session);
        List<AttributeNameValue> attributes = offerAttributes(peerConnectionId, offer, notification);
        if (twincodeIds.length > 1) {
            // Sent as given, without checking that it is a UUID; a value the peer cannot parse
            // makes that session unauthorized there.
            attributes.add(new AttributeNameValue("from", twincodeIds[1]));
        }
        addFeature(attributes, peerConnectionId, offer, peerListener);
        // The id is handed out before the offer is sent, so a later failure reaches the caller
        // only through onConnectionError.
        callback.onResult(CopyResult.SUCCESS, peerConnectionId);
        // Without onSent, success is not reported; failure goes to the connection listener rather
        // than onError.
        send(peerTwincodeId, ACTION_OFFER, attributes, null, result -> connectionListener.onConnectionError(peerConnectionId));
    }

    @NonNull
    private static List<AttributeNameValue> offerAttributes(@NonNull UUID peerConnectionId, @NonNull Offer offer, @NonNull Notification notification) {

        // getAttribute returns the first attribute with a given name, so each name must be added
        // once.
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("audio", offer.audio));
        attributes.add(new AttributeNameValue("video", offer.video));
        attributes.add(new AttributeNameValue("videoBell", offer.videoBell));
        attributes.add(new AttributeNameValue("data", offer.data));
        attributes.add(new AttributeNameValue("notification", notification.type.name()));
        return attributes;
    }

    private static void addFeature(@NonNull List<AttributeNameValue> attributes, @NonNull UUID peerConnectionId, @NonNull Offer offer,
                                   @NonNull PeerListener peerListener) {

        // A null feature leaves both feature attributes out.
        FeatureInfo feature = peerListener.getFeature(peerConnectionId, offer);
        if (feature != null) {
            attributes.add(new AttributeNameValue("feature", feature.name));
            attributes.add(new AttributeNameValue("featureAccepted", feature.accepted));
        }
    }

    /**
     * The incoming session, with whether its peer is the one the called twincode is paired with;
     * null when the session is unknown.
     */
    @Nullable
    public CallRecord getCallRecord(@NonNull UUID peerConnectionId) {

        Session session = sessions.get(peerConnectionId);
        // authorized is only changed for incoming offers, so an outgoing session always yields a
        // record built with true.
        return session != null ? new CallRecord(session.authorized) : null;
    }

    /**
     * What the peer offered for an incoming session, or null when the session is unknown.
     */
    @Nullable
    public Offer getPeerOffer(@NonNull UUID peerConnectionId) {

        Session session = sessions.get(peerConnectionId);
        return session != null ? session.peerOffer : null;
    }

    public void acceptPeerConnection(long requestId, @NonNull UUID peerConnectionId, @NonNull Offer offer,
                                     @NonNull OfferToReceive offerToReceive) {

        Session session = sessions.get(peerConnectionId);
        if (session == null) {
            // An unknown id reaches every listener's onError as ITEM_NOT_FOUND, with the id as its
            // parameter.
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, peerConnectionId.toString());
            return;
        }
        // The accept carries only sessionId, audio and video; the feature, for data sessions, is
        // added by the other overload.
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("audio", offer.audio));
        attributes.add(new AttributeNameValue("video", offer.video));
        // Set before sending, so the answer created later in initSources or in the SDP handler
        // requests video according to it.
        session.receive = offerToReceive;
        send(requestId, session.peerTwincodeId, ACTION_ACCEPT, attributes, () -> {
            for (DefaultServiceObserver observer : observers()) {
                observer.onCreateIncomingPeerConnection(requestId, peerConnectionId);
            }
            // Without an engine no description exchange can follow, so the callee reports the
            // session connected as soon as the accept went out.
            if (engine() == null) {
                notifyState(peerConnectionId, ConnectionState.CONNECTED);
            }
        });
    }

    /**
     * Accepts an incoming data session: the callback gets its id once the answer went out, then
     * the peer listener hears the feature the peer offered.
     */
    public void acceptPeerConnection(@NonNull UUID peerConnectionId, @NonNull Offer offer, @NonNull OfferToReceive offerToReceive,
                                     @NonNull ConnectionListener connectionListener, @NonNull PeerListener peerListener,
                                     @NonNull ResultCallback<UUID> callback) {

        Session session = sessions.get(peerConnectionId);
        if (session == null) {
            // An unknown session ends here with ITEM_NOT_FOUND and a null id; nothing is sent.
            callback.onResult(CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        session.receive = offerToReceive;
        session.connectionListener = connectionListener;
        session.peerListener = peerListener;
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("audio", offer.audio));
        attributes.add(new AttributeNameValue("video", offer.video));
        addFeature(attributes, peerConnectionId, offer, peerListener);
        // The callback runs only after a successful send; if the send fails, the connection
        // listener hears it and the callback is never called.
        send(session.peerTwincodeId, ACTION_ACCEPT, attributes, () -> {
            callback.onResult(CopyResult.SUCCESS, peerConnectionId);
            // Reports the feature stored from the peer's offer, now that the peer listener is set.
            notifyFeature(peerConnectionId, session);
        }, result -> connectionListener.onConnectionError(peerConnectionId));
    }

    /**
     * Sends a message on the data session; a message that cannot be sent is told to its
     * connection listener.
     */
    public void sendMessage(@NonNull UUID peerConnectionId, @NonNull IqService.IqType iqType, @NonNull BinaryPacketIQ iq) {

        Session session = sessions.get(peerConnectionId);
        if (session == null) {
            // A message for an unknown or ended session is dropped without notice.
            return;
        }
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("type", iqType.name()));
        // NO_WRAP keeps the encoding on one line; the receiver decodes it with the same flag.
        attributes.add(new AttributeNameValue("data", Base64.encodeToString(iq.serialize(serializerContext), Base64.NO_WRAP)));
        // Captured now, so a failure reported later goes to the listener the session had when
        // sending.
        ConnectionListener connectionListener = session.connectionListener;
        send(session.peerTwincodeId, ACTION_DATA, attributes, null, result -> {
            if (connectionListener != null) {
                connectionListener.onConnectionError(peerConnectionId);
            }
        });
    }

    /**
     * Sets up the local media of the session: the engine's connection with the microphone, and
     * the camera when local video is on and the video has an EGL context; the tracks are reported
     * by onAddLocalVideoTrack and onAddRemoteTrack.
     */
    public void initSources(@NonNull UUID peerConnectionId, boolean localVideo, boolean remoteVideo, @Nullable EglBase.Context eglContext,
                            @Nullable VideoProcessor videoProcessor, boolean data) {

        Session session = sessions.get(peerConnectionId);
        PeerConnectionFactory factory = engine();
        // Without a session or an engine nothing is set up and nothing is reported.
        if (session == null || factory == null) {
            return;
        }
        // Holding the session's monitor means the SDP handler sees either no connection, and parks
        // the offer, or the full connection, whose parked offer is answered below.
        synchronized (session) {
            session.eglContext = eglContext;
            if (session.peerConnection == null) {
                // The configuration is given an empty ICE server list.
                session.peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()),
                        new MediaObserver(peerConnectionId, session));
                if (session.peerConnection == null) {
                    // If the engine gives no connection, the session keeps none and no audio is
                    // made; nothing is reported.
                    return;
                }
                session.audioSource = factory.createAudioSource(new MediaConstraints());
                session.audioTrack = factory.createAudioTrack("audio", session.audioSource);
                // Applies a mute set before the track existed.
                session.audioTrack.setEnabled(!session.audioMuted);
                session.peerConnection.addTrack(session.audioTrack);
            }
            // The camera starts at most once per session; it needs local video and an EGL context,
            // and later calls leave a running track as it is.
            if (localVideo && eglContext != null && session.videoTrack == null) {
                startCamera(peerConnectionId, session, factory, eglContext, videoProcessor);
            }
            // An offer that came before the connection is answered now; the field is cleared, so
            // the offer is not answered twice.
            if (session.pendingOffer != null) {
                answer(peerConnectionId, session, session.pendingOffer);
                session.pendingOffer = null;
            }
        }
    }

    /**
     * Ends the session and tells the peer why; unknown sessions (a busy reply to an offer already
     * dropped) are ignored.
     */
    public void terminatePeerConnection(@NonNull UUID peerConnectionId, @NonNull CallTerminateReason reason) {

        // Removed first, so invocations that arrive meanwhile for this id find no session.
        Session session = sessions.remove(peerConnectionId);
        if (session == null) {
            return;
        }
        release(session);
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("reason", reason.name()));
        // Sent with request id 0, so a failed send reaches onError with 0; the local observers get
        // no onTerminatePeerConnection.
        send(0, session.peerTwincodeId, ACTION_TERMINATE, attributes, null);
    }

    public void setAudioMute(@Nullable UUID peerConnectionId, boolean mute) {

        // A null id or an unknown session changes nothing and sends nothing.
        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session != null) {
            session.audioMuted = mute;
            if (session.audioTrack != null) {
                session.audioTrack.setEnabled(!mute);
            }
            // The peer is told even when no track exists yet.
            sendMute(peerConnectionId, session);
        }
    }

    public void setCameraMute(@Nullable UUID peerConnectionId, boolean mute) {

        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session != null) {
            session.cameraMuted = mute;
            if (session.videoTrack != null) {
                session.videoTrack.setEnabled(!mute);
            }
            sendMute(peerConnectionId, session);
        }
    }

    private void sendMute(@NonNull UUID peerConnectionId, @NonNull Session session) {

        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        // Both flags go together, so changing one also repeats the current value of the other.
        attributes.add(new AttributeNameValue("audio", session.audioMuted));
        attributes.add(new AttributeNameValue("camera", session.cameraMuted));
        send(0, session.peerTwincodeId, ACTION_MUTE, attributes, null);
    }

    public void switchCamera(@Nullable UUID peerConnectionId) {

        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session == null) {
            return;
        }
        // Without a running capturer only the preferred side flips; startCamera uses it when the
        // camera starts.
        if (session.capturer == null) {
            session.frontCamera = !session.frontCamera;
            notifyCameraSwitch(session.frontCamera);
            return;
        }
        // The switch is asynchronous; the handler records the side the camera actually ended on.
        session.capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {

            @Override
            public void onCameraSwitchDone(boolean isFrontCamera) {

                session.frontCamera = isFrontCamera;
                notifyCameraSwitch(isFrontCamera);
            }

            @Override
            public void onCameraSwitchError(String error) {

                notifyUpdate(peerConnectionId, error);
            }
        });
    }

    public void setZoom(@Nullable UUID peerConnectionId, int zoom) {

        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session != null) {
            session.zoom = zoom;
        }
    }

    /**
     * A call invocation that reached one of our twincodes, from the peer whose twincode is
     * peerTwincodeId. An offer opens an incoming session and returns its id; otherwise null.
     */
    @Nullable
    public UUID onInvocation(@NonNull InvocationService.TwincodeInvocation invocation, @NonNull UUID peerTwincodeId) {

        // Every call invocation must carry a sessionId that parses as a UUID; any other is ignored
        // and null is returned.
        UUID peerConnectionId = toUUID(getAttribute(invocation, "sessionId"));
        if (peerConnectionId == null) {
            return null;
        }
        switch (invocation.action) {
            case ACTION_OFFER: {
                // Attributes that are missing read as false through isSet.
                Session session = new Session(peerTwincodeId, new Offer(isSet(invocation, "audio"), isSet(invocation, "video"),
                        isSet(invocation, "videoBell"), isSet(invocation, "data")));
                Object from = getAttribute(invocation, "from");
                // Authorized when the offer has no "from", or when "from" equals the calling
                // twincode. For example, from P with "from" P gives true, "from" Q gives false,
                // and an unparseable "from" becomes null and gives false.
                session.authorized = from == null || peerTwincodeId.equals(toUUID(from));
                session.peerFeature = getFeature(invocation);
                // A second offer with the same id replaces the stored session.
                sessions.put(peerConnectionId, session);
                return peerConnectionId;
            }

            case ACTION_ACCEPT: {
                Session session = sessions.get(peerConnectionId);
                if (session != null) {
                    for (DefaultServiceObserver observer : observers()) {
                        observer.onAcceptPeerConnection(peerConnectionId);
                    }
                    session.peerFeature = getFeature(invocation);
                    notifyFeature(peerConnectionId, session);
                    // A connection exists only if initSources ran before the accept; then the
                    // caller starts the description exchange, and otherwise the session is
                    // reported connected at once.
                    if (session.peerConnection != null) {
                        offer(peerConnectionId, session);
                    } else {
                        notifyState(peerConnectionId, ConnectionState.CONNECTED);
                    }
                }
                return null;
            }

            case ACTION_SDP: {
                Session session = sessions.get(peerConnectionId);
                Object type = getAttribute(invocation, "type");
                Object sdp = getAttribute(invocation, "sdp");
                if (session == null || type == null || sdp == null) {
                    return null;
                }
                SessionDescription description = new SessionDescription(SessionDescription.Type.fromCanonicalForm(type.toString()), sdp.toString());
                synchronized (session) {
                    // An offer that arrives before initSources made the connection is parked; a
                    // later one replaces it, so only the last is answered.
                    if (description.type == SessionDescription.Type.OFFER) {
                        if (session.peerConnection != null) {
                            answer(peerConnectionId, session, description);
                        } else {
                            session.pendingOffer = description;
                        }
                    } else if (session.peerConnection != null) {
                        // A remote answer is set and then the waiting candidates are added; an
                        // answer that arrives without a connection is dropped.
                        session.peerConnection.setRemoteDescription(new SdpStep(peerConnectionId, null, () -> addPendingCandidates(session)), description);
                    }
                }
                return null;
            }

            case ACTION_CANDIDATE: {
                Session session = sessions.get(peerConnectionId);
                Object sdp = getAttribute(invocation, "sdp");
                Object index = getAttribute(invocation, "sdpMLineIndex");
                if (session == null || sdp == null || index == null) {
                    return null;
                }
                Object mid = getAttribute(invocation, "sdpMid");
                // The index must be an integer in text form, since Integer.parseInt reads it;
                // sdpMid may be missing and becomes null.
                IceCandidate candidate = new IceCandidate(mid != null ? mid.toString() : null, Integer.parseInt(index.toString()), sdp.toString());
                synchronized (session) {
                    // The engine gets the candidate only once a remote description is set; before
                    // that it waits in the session.
                    if (session.peerConnection != null && session.peerConnection.getRemoteDescription() != null) {
                        session.peerConnection.addIceCandidate(candidate);
                    } else {
                        session.pendingCandidates.add(candidate);
                    }
                }
                return null;
            }

            case ACTION_DATA: {
                Session session = sessions.get(peerConnectionId);
                Object data = getAttribute(invocation, "data");
                if (session != null && session.peerListener != null && data != null) {
                    session.peerListener.onDataChannelMessage(peerConnectionId, ByteBuffer.wrap(Base64.decode(data.toString(), Base64.NO_WRAP)), true);
                }
                return null;
            }

            case ACTION_MUTE:
                // Mute invocations for unknown sessions are ignored.
                if (sessions.containsKey(peerConnectionId)) {
                    for (DefaultServiceObserver observer : observers()) {
                        observer.onPeerMute(peerConnectionId, isSet(invocation, "audio"), isSet(invocation, "camera"));
                    }
                }
                return null;

            case ACTION_TERMINATE: {
                // Removed and released before observers are told, so a second terminate for the
                // same id changes nothing.
                Session session = sessions.remove(peerConnectionId);
                if (session != null) {
                    release(session);
                    CallTerminateReason reason;
                    try {
                        // A missing reason becomes the text "null", which matches no constant, so
                        // it ends as UNKNOWN like any unknown name.
                        reason = CallTerminateReason.valueOf(String.valueOf(getAttribute(invocation, "reason")));
                    } catch (IllegalArgumentException exception) {
                        reason = CallTerminateReason.UNKNOWN;
                    }
                    for (DefaultServiceObserver observer : observers()) {
                        observer.onTerminatePeerConnection(peerConnectionId, reason);
                    }
                }
                return null;
            }

            default:
                return null;
        }
    }

    /**
     * Scans the attributes in order and returns the first value with that name, or null when none
     * has it.
     */
    @Nullable
    public static Object getAttribute(@NonNull InvocationService.TwincodeInvocation invocation, @NonNull String name) {

        for (AttributeNameValue attribute : invocation.attributes) {
            if (name.equals(attribute.name)) {
                return attribute.value;
            }
        }
        return null;
    }

    /**
     * True only when the value's text is "true" in any case; a missing attribute gives "null" and
     * so false.
     */
    public static boolean isSet(@NonNull InvocationService.TwincodeInvocation invocation, @NonNull String name) {

        return Boolean.parseBoolean(String.valueOf(getAttribute(invocation, name)));
    }

    /**
     * Null for a null value or for text that is not a UUID, so callers need not catch the parse
     * error.
     */
    @Nullable
    private static UUID toUUID(@Nullable Object value) {

        try {
            return value != null ? UUID.fromString(value.toString()) : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * The feature is read only when "feature" is present; "featureAccepted" then defaults to false
     * if missing.
     */
    @Nullable
    private static FeatureInfo getFeature(@NonNull InvocationService.TwincodeInvocation invocation) {

        Object feature = getAttribute(invocation, "feature");
        return feature != null ? new FeatureInfo(feature.toString(), isSet(invocation, "featureAccepted")) : null;
    }

    /**
     * Does nothing until both the peer listener and the peer's feature are known, whichever comes
     * later.
     */
    private static void notifyFeature(@NonNull UUID peerConnectionId, @NonNull Session session) {

        FeatureInfo feature = session.peerFeature;
        if (session.peerListener != null && feature != null) {
            session.peerListener.onPeerFeature(peerConnectionId, feature.name, feature.accepted);
        }
    }

    /**
     * Failures reach every listener's onError with the failing result and the peer's twincode id
     * as parameter.
     */
    private void send(long requestId, @NonNull UUID peerTwincodeId, @NonNull String action, @NonNull List<AttributeNameValue> attributes,
                      @Nullable Runnable onSent) {

        send(peerTwincodeId, action, attributes, onSent, result -> notifyError(requestId, result, peerTwincodeId.toString()));
    }

    /**
     * Two asynchronous steps: look up the peer's twincode, then invoke it with the action and
     * attributes. onSent runs only after both succeeded, and onFailed gets the result of whichever
     * step failed.
     */
    private void send(@NonNull UUID peerTwincodeId, @NonNull String action, @NonNull List<AttributeNameValue> attributes,
                      @Nullable Runnable onSent, @NonNull Consumer<CopyResult> onFailed) {

        twincodeService.getTwincode(peerTwincodeId, TWINCODE_MAX_AGE, (result, twincode) -> {
            // A lookup that yields no twincode ends here with the lookup's result.
            if (twincode == null) {
                onFailed.accept(result);
                return;
            }
            invocationService.invokeTwincode(twincode, 0, action, attributes, (sendResult, invocationId) -> {
                // Any result other than SUCCESS counts as a failure.
                if (sendResult != CopyResult.SUCCESS) {
                    onFailed.accept(sendResult);
                } else if (onSent != null) {
                    onSent.run();
                }
            });
        });
    }

    /**
     * The WebRTC engine, made at the first use; null where its native library cannot be loaded.
     */
    @Nullable
    private synchronized PeerConnectionFactory engine() {

        // The method is synchronized, so two first callers cannot both initialize the engine.
        if (!engineLoaded) {
            engineLoaded = true;
            try {
                PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
                engine = PeerConnectionFactory.builder()
                        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(null, true, true))
                        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(null))
                        .createPeerConnectionFactory();
            } catch (RuntimeException | UnsatisfiedLinkError error) {
                engine = null;
            }
        }
        return engine;
    }

    private void startCamera(@NonNull UUID peerConnectionId, @NonNull Session session, @NonNull PeerConnectionFactory factory,
                             @NonNull EglBase.Context eglContext, @Nullable VideoProcessor videoProcessor) {

        // Camera2 is used where the device supports it, Camera1 otherwise.
        CameraEnumerator enumerator = Camera2Enumerator.isSupported(context) ? new Camera2Enumerator(context) : new Camera1Enumerator(true);
        CameraVideoCapturer capturer = null;
        for (String name : enumerator.getDeviceNames()) {
            // Takes the first device whose facing matches the session's preferred side; when none
            // matches, no camera starts.
            if (enumerator.isFrontFacing(name) == session.frontCamera) {
                capturer = enumerator.createCapturer(name, null);
                break;
            }
        }
        // Nothing is added unless a capturer was made and the session has an engine connection.
        if (capturer == null || session.peerConnection == null) {
            return;
        }
        session.videoSource = factory.createVideoSource(false);
        session.videoSource.setVideoProcessor(videoProcessor);
        session.textureHelper = SurfaceTextureHelper.create("camera", eglContext);
        capturer.initialize(session.textureHelper, context, session.videoSource.getCapturerObserver());
        // Requests capture at 1280 by 720 and 30 frames per second.
        capturer.startCapture(1280, 720, 30);
        // Stored so that release stops it and switchCamera switches it.
        session.capturer = capturer;
        session.videoTrack = factory.createVideoTrack("video", session.videoSource);
        // Applies a camera mute set before the track existed.
        session.videoTrack.setEnabled(!session.cameraMuted);
        RtpSender sender = session.peerConnection.addTrack(session.videoTrack);
        for (DefaultServiceObserver observer : observers()) {
            observer.onAddLocalVideoTrack(peerConnectionId, sender, session.videoTrack);
        }
    }

    @NonNull
    private static MediaConstraints constraints(@NonNull Session session) {

        MediaConstraints constraints = new MediaConstraints();
        // With no receive settings the session requests no video; audio is requested in every
        // case.
        boolean video = session.receive != null && session.receive.video;
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", String.valueOf(video)));
        return constraints;
    }

    /**
     * The caller's side, once the peer accepted: its description goes to the peer.
     */
    private void offer(@NonNull UUID peerConnectionId, @NonNull Session session) {

        // The caller's chain: create the offer, set it as local description, then send it; a
        // failure at any step goes to onUpdatePeerConnection and ends the chain. The connection
        // must be set, as it is when onInvocation calls this.
        PeerConnection peerConnection = session.peerConnection;
        peerConnection.createOffer(new SdpStep(peerConnectionId, (result, description) -> peerConnection.setLocalDescription(
                new SdpStep(peerConnectionId, null, () -> sendDescription(peerConnectionId, session, description)), description), null), constraints(session));
    }

    /**
     * The callee's side: the peer's offer is taken and the answer goes back.
     */
    private void answer(@NonNull UUID peerConnectionId, @NonNull Session session, @NonNull SessionDescription offer) {

        // The callee's chain: set the peer's offer, add the waiting candidates, create the answer,
        // set it locally, then send it.
        PeerConnection peerConnection = session.peerConnection;
        peerConnection.setRemoteDescription(new SdpStep(peerConnectionId, null, () -> {
            addPendingCandidates(session);
            peerConnection.createAnswer(new SdpStep(peerConnectionId, (result, description) -> peerConnection.setLocalDescription(
                    new SdpStep(peerConnectionId, null, () -> sendDescription(peerConnectionId, session, description)), description), null),
                    constraints(session));
        }), offer);
    }

    private void sendDescription(@NonNull UUID peerConnectionId, @NonNull Session session, @NonNull SessionDescription description) {

        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        // The canonical form is what the receiver parses back with fromCanonicalForm.
        attributes.add(new AttributeNameValue("type", description.type.canonicalForm()));
        attributes.add(new AttributeNameValue("sdp", description.description));
        send(0, session.peerTwincodeId, ACTION_SDP, attributes, null);
    }

    /**
     * Called only after a remote description was set on the session's connection; it holds the
     * session's monitor, as the candidate handler does.
     */
    private void addPendingCandidates(@NonNull Session session) {

        synchronized (session) {
            for (IceCandidate candidate : session.pendingCandidates) {
                session.peerConnection.addIceCandidate(candidate);
            }
            // Cleared after adding, so each waiting candidate reaches the engine once.
            session.pendingCandidates.clear();
        }
    }

    /**
     * Stops the camera and closes the engine's connection of an ended session.
     */
    private void release(@NonNull Session session) {

        // Held so release cannot run while initSources or the SDP handling changes these objects.
        // The capturer is stopped first, before the sources and texture helper it was started with
        // are disposed.
        synchronized (session) {
            if (session.capturer != null) {
                try {
                    session.capturer.stopCapture();
                } catch (InterruptedException exception) {
                    // Restores the interrupt flag that the exception cleared, then still disposes
                    // the capturer.
                    Thread.currentThread().interrupt();
                }
                session.capturer.dispose();
                session.capturer = null;
            }
            if (session.peerConnection != null) {
                session.peerConnection.dispose();
                session.peerConnection = null;
            }
            if (session.videoSource != null) {
                session.videoSource.dispose();
                session.videoSource = null;
            }
            if (session.audioSource != null) {
                session.audioSource.dispose();
                session.audioSource = null;
            }
            if (session.textureHelper != null) {
                session.textureHelper.dispose();
                session.textureHelper = null;
            }
        }
    }

    /**
     * Runs on the caller's thread, or on the thread of the camera's switch handler.
     */
    private void notifyCameraSwitch(boolean isFrontCamera) {

        for (DefaultServiceObserver observer : observers()) {
            observer.onCameraSwitchDone(isFrontCamera);
        }
    }

    /**
     * Runs on the thread of the engine callback that failed, unlike state changes.
     */
    private void notifyUpdate(@NonNull UUID peerConnectionId, @Nullable String errorMessage) {

        for (DefaultServiceObserver observer : observers()) {
            observer.onUpdatePeerConnection(peerConnectionId, errorMessage);
        }
    }

    private void notifyState(@NonNull UUID peerConnectionId, @NonNull ConnectionState state) {

        // Queued on the executor, so the engine's thread does not run observer code.
        executor.execute(() -> {
            for (DefaultServiceObserver observer : observers()) {
                observer.onChangeConnectionState(peerConnectionId, state);
            }
        });
    }

    private void notifyError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        // Goes to every registered listener, not only DefaultServiceObserver ones.
        for (BaseServiceListener observer : observers) {
            observer.onError(requestId, errorCode, errorParameter);
        }
    }

    @NonNull
    private List<DefaultServiceObserver> observers() {

        // Built fresh on each call from the current listeners; a listener that is not a
        // DefaultServiceObserver gets only onError.
        List<DefaultServiceObserver> list = new ArrayList<>();
        for (BaseServiceListener observer : observers) {
            if (observer instanceof DefaultServiceObserver) {
                list.add((DefaultServiceObserver) observer);
            }
        }
        return list;
    }
}
