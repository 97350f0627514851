package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import org.webrtc.EglBase;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;
import org.webrtc.VideoProcessor;
import org.webrtc.VideoTrack;

/**
 * The peer connections of the calls. The session is negotiated with the peer by invocations of
 * its twincode ("call::offer", "call::accept", "call::terminate"); the context hands the
 * invocations it receives to onInvocation with the peer's twincode. The media settings of each
 * connection (mute, camera, zoom) are kept here for the tracks of the WebRTC engine.
 */
public class PeerConnectionService implements BaseService {

    public static final String ACTION_OFFER = "call::offer";
    public static final String ACTION_ACCEPT = "call::accept";
    public static final String ACTION_TERMINATE = "call::terminate";

    private static final long TWINCODE_MAX_AGE = 86400000L;

    public enum ConnectionState {
        INIT,
        CHECKING,
        CONNECTED,
        DISCONNECTED
    }

    public enum NotificationType {
        AUDIO_CALL,
        VIDEO_CALL,
        VIDEO_BELL
    }

    public enum NotificationPriority {
        LOW,
        HIGH
    }

    /**
     * What a side sends.
     */
    public static class Offer {
        public final boolean audio;
        public final boolean video;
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
        @NonNull
        public final NotificationType type;

        public Notification(@NonNull NotificationPriority priority, @NonNull NotificationType type) {

            this.priority = priority;
            this.type = type;
        }
    }

    /**
     * What the service reports; each callback does nothing unless overridden.
     */
    public abstract static class DefaultServiceObserver extends BaseServiceImpl {

        public void onCreateOutgoingPeerConnection(long requestId, @NonNull UUID peerConnectionId) {
        }

        public void onCreateIncomingPeerConnection(long requestId, @NonNull UUID peerConnectionId) {
        }

        public void onAcceptPeerConnection(@NonNull UUID peerConnectionId) {
        }

        public void onUpdatePeerConnection(@NonNull UUID peerConnectionId, @Nullable String errorMessage) {
        }

        public void onChangeConnectionState(@NonNull UUID peerConnectionId, @NonNull ConnectionState state) {
        }

        public void onTerminatePeerConnection(@NonNull UUID peerConnectionId, @NonNull CallTerminateReason reason) {
        }

        public void onAddLocalVideoTrack(@NonNull UUID peerConnectionId, @NonNull RtpSender sender, @NonNull VideoTrack videoTrack) {
        }

        public void onAddRemoteTrack(@NonNull UUID peerConnectionId, @NonNull MediaStreamTrack mediaStreamTrack) {
        }

        public void onCameraSwitchDone(boolean isFrontCamera) {
        }
    }

    private static final class Session {
        @NonNull
        final UUID peerTwincodeId;
        @NonNull
        final Offer peerOffer;
        boolean audioMuted;
        boolean cameraMuted;
        boolean frontCamera = true;
        int zoom;
        @Nullable
        EglBase.Context eglContext;

        Session(@NonNull UUID peerTwincodeId, @NonNull Offer peerOffer) {

            this.peerTwincodeId = peerTwincodeId;
            this.peerOffer = peerOffer;
        }
    }

    @NonNull
    private final InvocationService invocationService;
    @NonNull
    private final TwincodeOutboundService twincodeService;
    @NonNull
    private final Executor executor;
    private final CopyOnWriteArrayList<BaseServiceListener> observers = new CopyOnWriteArrayList<>();
    private final Map<UUID, Session> sessions = new ConcurrentHashMap<>();

    public PeerConnectionService(@NonNull InvocationService invocationService, @NonNull TwincodeOutboundService twincodeService,
                                 @NonNull Executor executor) {

        this.invocationService = invocationService;
        this.twincodeService = twincodeService;
        this.executor = executor;
    }

    @Override
    public void addServiceObserver(@NonNull BaseServiceListener serviceObserver) {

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

        UUID peerTwincodeId = UUID.fromString(peerId);
        UUID peerConnectionId = UUID.randomUUID();
        sessions.put(peerConnectionId, new Session(peerTwincodeId, offer));
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("audio", offer.audio));
        attributes.add(new AttributeNameValue("video", offer.video));
        attributes.add(new AttributeNameValue("videoBell", offer.videoBell));
        attributes.add(new AttributeNameValue("data", offer.data));
        attributes.add(new AttributeNameValue("notification", notification.type.name()));
        send(requestId, peerTwincodeId, ACTION_OFFER, attributes, () -> {
            for (DefaultServiceObserver observer : observers()) {
                observer.onCreateOutgoingPeerConnection(requestId, peerConnectionId);
            }
        });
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
            notifyError(requestId, CopyResult.ITEM_NOT_FOUND, peerConnectionId.toString());
            return;
        }
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("audio", offer.audio));
        attributes.add(new AttributeNameValue("video", offer.video));
        send(requestId, session.peerTwincodeId, ACTION_ACCEPT, attributes, () -> {
            for (DefaultServiceObserver observer : observers()) {
                observer.onCreateIncomingPeerConnection(requestId, peerConnectionId);
            }
            notifyState(peerConnectionId, ConnectionState.CONNECTED);
        });
    }

    /**
     * Sets up the local media of the session; the tracks are reported by onAddLocalVideoTrack and
     * onAddRemoteTrack once the engine makes them.
     */
    public void initSources(@NonNull UUID peerConnectionId, boolean audio, boolean video, @Nullable EglBase.Context eglContext,
                            @Nullable VideoProcessor videoProcessor, boolean data) {

        Session session = sessions.get(peerConnectionId);
        if (session != null) {
            session.eglContext = eglContext;
        }
    }

    /**
     * Ends the session and tells the peer why; unknown sessions (a busy reply to an offer already
     * dropped) are ignored.
     */
    public void terminatePeerConnection(@NonNull UUID peerConnectionId, @NonNull CallTerminateReason reason) {

        Session session = sessions.remove(peerConnectionId);
        if (session == null) {
            return;
        }
        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("sessionId", peerConnectionId.toString()));
        attributes.add(new AttributeNameValue("reason", reason.name()));
        send(0, session.peerTwincodeId, ACTION_TERMINATE, attributes, null);
    }

    public void setAudioMute(@Nullable UUID peerConnectionId, boolean mute) {

        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session != null) {
            session.audioMuted = mute;
        }
    }

    public void setCameraMute(@Nullable UUID peerConnectionId, boolean mute) {

        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session != null) {
            session.cameraMuted = mute;
        }
    }

    public void switchCamera(@Nullable UUID peerConnectionId) {

        Session session = peerConnectionId != null ? sessions.get(peerConnectionId) : null;
        if (session == null) {
            return;
        }
        session.frontCamera = !session.frontCamera;
        for (DefaultServiceObserver observer : observers()) {
            observer.onCameraSwitchDone(session.frontCamera);
        }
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

        UUID peerConnectionId = toUUID(getAttribute(invocation, "sessionId"));
        if (peerConnectionId == null) {
            return null;
        }
        switch (invocation.action) {
            case ACTION_OFFER:
                sessions.put(peerConnectionId, new Session(peerTwincodeId, new Offer(isSet(invocation, "audio"), isSet(invocation, "video"),
                        isSet(invocation, "videoBell"), isSet(invocation, "data"))));
                return peerConnectionId;

            case ACTION_ACCEPT:
                if (sessions.containsKey(peerConnectionId)) {
                    for (DefaultServiceObserver observer : observers()) {
                        observer.onAcceptPeerConnection(peerConnectionId);
                    }
                    notifyState(peerConnectionId, ConnectionState.CONNECTED);
                }
                return null;

            case ACTION_TERMINATE:
                if (sessions.remove(peerConnectionId) != null) {
                    CallTerminateReason reason;
                    try {
                        reason = CallTerminateReason.valueOf(String.valueOf(getAttribute(invocation, "reason")));
                    } catch (IllegalArgumentException exception) {
                        reason = CallTerminateReason.UNKNOWN;
                    }
                    for (DefaultServiceObserver observer : observers()) {
                        observer.onTerminatePeerConnection(peerConnectionId, reason);
                    }
                }
                return null;

            default:
                return null;
        }
    }

    @Nullable
    public static Object getAttribute(@NonNull InvocationService.TwincodeInvocation invocation, @NonNull String name) {

        for (AttributeNameValue attribute : invocation.attributes) {
            if (name.equals(attribute.name)) {
                return attribute.value;
            }
        }
        return null;
    }

    public static boolean isSet(@NonNull InvocationService.TwincodeInvocation invocation, @NonNull String name) {

        return Boolean.parseBoolean(String.valueOf(getAttribute(invocation, name)));
    }

    @Nullable
    private static UUID toUUID(@Nullable Object value) {

        try {
            return value != null ? UUID.fromString(value.toString()) : null;
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    private void send(long requestId, @NonNull UUID peerTwincodeId, @NonNull String action, @NonNull List<AttributeNameValue> attributes,
                      @Nullable Runnable onSent) {

        twincodeService.getTwincode(peerTwincodeId, TWINCODE_MAX_AGE, (result, twincode) -> {
            if (twincode == null) {
                notifyError(requestId, result, peerTwincodeId.toString());
                return;
            }
            invocationService.invokeTwincode(twincode, 0, action, attributes, (sendResult, invocationId) -> {
                if (sendResult != CopyResult.SUCCESS) {
                    notifyError(requestId, sendResult, peerTwincodeId.toString());
                } else if (onSent != null) {
                    onSent.run();
                }
            });
        });
    }

    private void notifyState(@NonNull UUID peerConnectionId, @NonNull ConnectionState state) {

        executor.execute(() -> {
            for (DefaultServiceObserver observer : observers()) {
                observer.onChangeConnectionState(peerConnectionId, state);
            }
        });
    }

    private void notifyError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        for (BaseServiceListener observer : observers) {
            observer.onError(requestId, errorCode, errorParameter);
        }
    }

    @NonNull
    private List<DefaultServiceObserver> observers() {

        List<DefaultServiceObserver> list = new ArrayList<>();
        for (BaseServiceListener observer : observers) {
            if (observer instanceof DefaultServiceObserver) {
                list.add((DefaultServiceObserver) observer);
            }
        }
        return list;
    }
}
