/*
 * Runs the peer-to-peer side of an account migration. It tracks up to two peer connections:
 * primaryId is the one accepted from the peer through beginMigration, and secondaryId is the one
 * it opens itself through sendMigrationRequest. Whichever of these first reports a supported
 * "AccountMigration." feature becomes acceptedId. The ids, the running flag and the timeout and
 * retry futures are changed under the lock set, and both service callbacks and tasks on the single
 * migration thread drive those changes. Incoming data-channel messages are matched by schema UUID
 * and version to handlers added through registerHandler. Subclasses get the outcome through the
 * three abstract callbacks and call release to tear everything down.
 */
package app.account.migration;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import packet.ActionViewHolder;
import packet.CompressedStreamSource;
import packet.RequestKey;
import packet.FullscreenMediaAdapter;
import app.util.MigrationVersion;
import app.util.BinaryPacketIQ;

import org.evroren.evroren.IqService.IqType;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.ProxyOwner;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.RtpSender;

import app.core.ErrorContext;
import serializer.ResponseHandler;
import serialization.SerializerContext;

/**
 * Extends the default service observer, so only the callbacks this migration needs carry logic;
 * the empty ones below leave offer, state and track events unhandled.
 */
abstract class AccountMigrationService3 extends PeerConnectionService.DefaultServiceObserver implements PeerConnectionService.ConnectionListener, PeerConnectionService.PeerListener {
    protected final ProxyOwner evroren;
    private final PeerConnectionService manager;
    protected final SerializerContext serializers;
    protected final ScheduledExecutorService executor;
    /**
     * Maps a RequestKey built from a schema UUID and version to a Pair of the serializer that
     * decodes that packet and the ResponseHandler that receives it; registerHandler fills it and
     * onDataChannelMessage reads it.
     */
    private final Map handlers = new HashMap();
    /**
     * Monitor for every block that touches the ids, running and the two futures;
     * sendMigrationRequest also adds each new request id to it.
     */
    private final Set lock;
    /**
     * Id of the connection accepted from the peer in beginMigration; it is cleared when that
     * connection terminates or on release.
     */
    private UUID primaryId;
    /**
     * Id of the outgoing connection, set from the createOutgoingPeerConnection callback; only the
     * termination of this connection schedules a retry.
     */
    private UUID secondaryId;
    private final String accountKey;
    /**
     * While false, sendMigrationRequest sends nothing and no retry is scheduled. It starts as the
     * sign-in state.
     */
    private boolean running;
    @Nullable
    private volatile UUID acceptedId;
    @Nullable
    private volatile ScheduledFuture timeoutTask;
    @Nullable
    private volatile ScheduledFuture retryTask;
    /**
     * Peer version parsed from its feature string by isSupportedVersion; it is overwritten on
     * every feature answer, even an unsupported one.
     */
    protected MigrationVersion version;

    AccountMigrationService3(@NonNull ProxyOwner evroren, String accountKey) {
        this.evroren = evroren;

        // A single thread runs timeouts, retries and the success notice, so these scheduled tasks
        // never run at the same time as each other.
        this.executor = Executors.newSingleThreadScheduledExecutor(new MigrationThreadFactory());
        this.manager = evroren.getConnectionManager();
        this.serializers = evroren.getSerializerContext();
        this.lock = new HashSet();
        this.accountKey = accountKey;
        // Starts running only if already signed in; otherwise start must be called before
        // sendMigrationRequest sends anything.
        this.running = evroren.isSignedIn();

        // From here on this object receives service events; release removes it again.
        manager.addServiceObserver(this);
    }

    public void onPeerOptions(@NonNull UUID id, @NonNull PeerConnectionService.Offer options) {

    }

    public void onPeerEvent(@NonNull UUID peerConnectionId, @NonNull PeerConnectionService.ConnectionState event) {

    }

    public void onRemoveRemoteTrack(@NonNull UUID peerConnectionId, @NonNull String streamId) {

    }

    @Override
    public void onAddRemoteTrack(@NonNull UUID peerConnectionId, @NonNull MediaStreamTrack track) {
    }

    public void onAddLocalAudioTrack(@NonNull UUID peerConnectionId, @NonNull RtpSender sender, @NonNull AudioTrack audioTrack) {

    }

    @Override
    public void onConnectionError(@NonNull UUID peerId) {

        synchronized (lock) {
            // Errors on connections this migration does not own are ignored.
            if (!peerId.equals(primaryId) && !peerId.equals(secondaryId)) {

                return;
            }
        }

        // Uses terminateWithError so the local bookkeeping in onTerminatePeerConnection runs as
        // well as the manager's termination.
        terminateWithError(peerId, CallTerminateReason.CONNECTIVITY_ERROR);
    }

    @Nullable
    @Override
    public PeerConnectionService.FeatureInfo getFeature(@NonNull UUID peerId, @NonNull PeerConnectionService.Offer feature) {

        // Returns the same migration feature string whatever feature the peer asked about.
        return new PeerConnectionService.FeatureInfo("AccountMigration.2.1.0", false);
    }

    @Override
    public void onPeerFeature(@NonNull UUID peerId, @NonNull String feature, boolean accepted) {

        // For "AccountMigration.2.1.0" the prefix is 17 characters long, so substring(17) yields
        // "2.1.0", which isSupportedVersion accepts when the parsed major is at least 2.
        if (!feature.startsWith("AccountMigration.")) {

            return;
        }

        // The peer's version follows the "AccountMigration." prefix.
        final boolean supported = isSupportedVersion(feature.substring(17));
        boolean started = false;
        synchronized (lock) {
            if (peerId.equals(primaryId)) {

                // Only the first connection to report a supported version is accepted; a later
                // supported answer on the other connection leaves acceptedId unchanged and does
                // not start the migration again.
                if (supported && acceptedId == null) {

                    acceptedId = primaryId;
                    started = true;
                }

            } else if (peerId.equals(secondaryId)) {

                if (supported && acceptedId == null) {

                    acceptedId = secondaryId;
                    started = true;
                }

            } else {

                // An unknown connection returns before the timeout is cancelled, so its answer
                // cannot stop the current request's timer.
                return;
            }

            // Any answer from an owned connection, supported or not, ends the wait for the current
            // request.
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
                timeoutTask = null;
            }
        }

        // An unsupported version ends that connection as NOT_AUTHORIZED. That runs the termination
        // bookkeeping and may schedule a retry.
        if (!supported) {

            terminateWithError(peerId, CallTerminateReason.NOT_AUTHORIZED);

        } else if (started) {

            // Runs outside the lock, and only for the answer that set acceptedId.
            onMigrationStarted();
        }
    }

    @Override
    public void onTerminatePeerConnection(@NonNull UUID peerConnectionId, @NonNull CallTerminateReason reason) {

        boolean retry = false;
        boolean connected;
        synchronized (lock) {

            // Read before either id is cleared, so it shows whether the connection that ended is
            // the outgoing one.
            retry = peerConnectionId.equals(secondaryId);
            // An id that matches neither connection returns here, so terminations of other
            // connections change nothing.
            if (peerConnectionId.equals(primaryId)) {

                primaryId = null;

            } else if (peerConnectionId.equals(secondaryId)) {

                secondaryId = null;

            } else {

                return;
            }

            // When the accepted connection ends, nothing is accepted any more; the other id, if
            // any, is kept but is not promoted.
            if (peerConnectionId.equals(acceptedId)) {

                acceptedId = null;
            }

            // Both pending tasks are dropped, and below a retry is scheduled again only if the
            // conditions still hold.
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
                timeoutTask = null;
            }
            if (retryTask != null) {
                retryTask.cancel(false);
                retryTask = null;
            }
            // For example, if primaryId is accepted and the outgoing connection ends, then retry
            // is true but connected is also true, so there is no retry and no failure callback.
            connected = acceptedId != null;
            // Only an outgoing connection is retried.
            if (running && !connected && retry) {
                // Retries the outgoing request after 10 seconds.
                retryTask = executor.schedule(this::sendMigrationRequest, 10, TimeUnit.SECONDS);
            }
        }

        // Because acceptedId is cleared first, this also fires with SUCCESS when
        // scheduleSuccessNotice ends the accepted connection.
        if (!connected) {
            onMigrationFailed(reason);
        }
    }

    void beginMigration(@NonNull UUID primaryId) {

        synchronized (lock) {
            // The id is set before accepting, so callbacks for it that arrive during
            // acceptPeerConnection are matched as owned.
            this.primaryId = primaryId;
        }

        PeerConnectionService.Offer options = new PeerConnectionService.Offer(false, false, false, true);
        PeerConnectionService.OfferToReceive proxyServerSettings = new PeerConnectionService.OfferToReceive(false, false, true);
        // The completion callback ignores its result; progress is followed only through the
        // listener callbacks.
        manager.acceptPeerConnection(primaryId, options, proxyServerSettings, this, this, (CopyResult result, UUID peerId) -> {

        });
    }

    void pause() {

        synchronized (lock) {

            running = false;

            if (retryTask != null) {
                // cancel(true) may interrupt a retry that is already running. A scheduled timeout
                // is left in place, but handleTimeout then sees running false and schedules no
                // retry.
                retryTask.cancel(true);
                retryTask = null;
            }
        }
    }

    void start() {

        final boolean connected;
        synchronized (lock) {

            running = true;
            connected = acceptedId != null;
        }

        // A request is sent only if nothing is accepted yet; otherwise resuming only allows future
        // retries.
        if (!connected) {

            sendMigrationRequest();
        }
    }


    void sendMigrationRequest() {

        // A request id is taken even when the method then returns because running is false.
        long requestId = evroren.newRequestId();
        PeerConnectionService.Offer options = new PeerConnectionService.Offer(false, false, false, true);
        PeerConnectionService.OfferToReceive proxyServerSettings = new PeerConnectionService.OfferToReceive(false, false, true);
        PeerConnectionService.Notification transferOptions = new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH,
                PeerConnectionService.NotificationType.PUSH_FILE);
        synchronized (lock) {

            // Clearing both tasks first means an earlier timeout cannot fire against the new
            // request; when a retry calls this method, cancelling its own running future with
            // false has no effect.
            if (retryTask != null) {
                retryTask.cancel(false);
                retryTask = null;
            }
            if (timeoutTask != null) {
                timeoutTask.cancel(false);
                timeoutTask = null;
            }
            if (!running) {
                return;
            }

            lock.add(requestId);
            // 2 * 10 seconds = 20 s, the same as transferOptions.timeout below, 2 * 10 * 1000 =
            // 20000 ms.
            timeoutTask = executor.schedule(this::handleTimeout, 2 * 10, TimeUnit.SECONDS);
        }

        transferOptions.timeout = 2 * 10 * 1000;
        // secondaryId is known only once this callback runs, so events on the new connection
        // before then match neither id.
        manager.createOutgoingPeerConnection(accountKey, options, proxyServerSettings, transferOptions, this, this, (CopyResult result, UUID peerId) -> {

            rememberSecondaryId(result, peerId);
        });
    }

    private void rememberSecondaryId(@NonNull CopyResult result, @Nullable UUID peerId) {

        // A null peerId leaves the previous secondaryId in place; result is not inspected.
        if (peerId != null) {
            synchronized (lock) {
                secondaryId = peerId;
            }
        }
    }

    private void handleTimeout() {

        UUID peerId = null;
        boolean connected;
        synchronized (lock) {

            timeoutTask = null;
            // Prefers the outgoing connection and falls back to the one from beginMigration when
            // no outgoing id is known.
            peerId = secondaryId;
            if (peerId == null) {
                peerId = primaryId;
            }
            if (retryTask != null) {
                retryTask.cancel(true);
                retryTask = null;
            }
            connected = acceptedId != null;
            if (running && !connected) {
                retryTask = executor.schedule(this::sendMigrationRequest, 10, TimeUnit.SECONDS);
            }
        }

        if (peerId != null) {
            // This re-enters onTerminatePeerConnection, which cancels the retry just scheduled and
            // schedules it again only if the ended id was secondaryId.
            terminateWithError(peerId, CallTerminateReason.TIMEOUT);
        }
        synchronized (lock) {
            // Restores the retry when the termination above cancelled it without rescheduling, for
            // example when primaryId was the connection ended.
            if (running && acceptedId == null && retryTask == null) {
                retryTask = executor.schedule(this::sendMigrationRequest, 10, TimeUnit.SECONDS);
            }
        }
        // Uses connected as it was read before the termination above.
        if (!connected) {
            onMigrationAborted();
        }
    }

    private boolean isSupportedVersion(@Nullable String version) {

        // A null version counts as unsupported and leaves this.version unchanged; otherwise the
        // parsed value is stored before major is checked against 2.
        if (version != null) {

            this.version = new MigrationVersion(version);
            return this.version.major >= 2;

        } else {

            return false;
        }
    }

    boolean isAccepted() {
        return acceptedId != null;
    }

    @Override
    public void onDataChannelMessage(@NonNull UUID peerConnectionId, @NonNull ByteBuffer buffer, boolean isBinary) {

        UUID descriptorId;
        int count;
        synchronized (lock) {

            // Messages on connections this migration does not own are dropped.
            if (!peerConnectionId.equals(primaryId) && !peerConnectionId.equals(secondaryId)) {

                return;
            }

            // Reset before decoding, so an error report shows null and 0 when even the header
            // could not be read.
            descriptorId = null;
            count = 0;
        }

        try {
            final FullscreenMediaAdapter inputStream = new FullscreenMediaAdapter(buffer);
            // Binary frames are decoded with CompressedStreamSource and text frames with
            // ActionViewHolder, both reading from the same buffer wrapper.
            final CompressedStreamSource decoder = (isBinary ? new CompressedStreamSource(inputStream) : new ActionViewHolder(inputStream));
            // Each message starts with a schema UUID and an int version, which together select the
            // handler.
            descriptorId = decoder.readUUID();
            count = decoder.readInt();
            final RequestKey responseKey = new RequestKey(descriptorId, count);
            final Pair pair = (Pair) handlers.get(responseKey);
            // A message with no registered handler is ignored without error.
            if (pair != null) {

                BinaryPacketIQ result = (BinaryPacketIQ) ((BinaryPacketIQ.BinaryPacketIQSerializer) pair.first).deserialize(serializers, decoder);
                ((ResponseHandler) pair.second).handle(result);
            }

        } catch (Exception exception) {

            // Any decode or handler failure is reported with whatever schema id and version were
            // read, and the connection is then ended as GENERAL_ERROR.
            evroren.reportError(IqType.PROCESS_UPDATE_DESCRIPTOR_IQ, exception,
                    ErrorContext.forPeer(peerConnectionId)
                            .withSchemaId(descriptorId)
                            .withSchemaVersion(count));
            terminateWithError(peerConnectionId, CallTerminateReason.GENERAL_ERROR);
        }
    }


    void sendToPeer(@NonNull IqType iqType, @NonNull BinaryPacketIQ iq) {

        // Reads the volatile acceptedId once without the lock; if nothing is accepted, the packet
        // is dropped without notice.
        UUID peerId = acceptedId;
        if (peerId == null) {
            return;
        }

        manager.sendMessage(peerId, iqType, iq);
    }

    protected void registerHandler(@NonNull BinaryPacketIQ.BinaryPacketIQSerializer factory, @NonNull ResponseHandler handler) {

        final RequestKey responseKey = new RequestKey(factory.schemaId, factory.version);
        // Registering again for the same schema id and version replaces the earlier pair.
        handlers.put(responseKey, new Pair<>(factory, handler));
    }

    protected void scheduleSuccessNotice() {

        // After one second, ends whichever connection is accepted at that moment with SUCCESS; if
        // none is, nothing happens.
        executor.schedule(() -> {
            final UUID peerId;
            synchronized (lock) {

                peerId = acceptedId;
            }

            if (peerId != null) {
                terminateWithError(peerId, CallTerminateReason.SUCCESS);
            }
        }, 1000, TimeUnit.MILLISECONDS);
    }

    private void terminateWithError(@NonNull UUID peerId, @NonNull CallTerminateReason reason) {

        // The local callback runs right after the manager call, so the state is updated even
        // without a callback from the manager; if one does arrive later, it finds the id cleared
        // and returns early.
        manager.terminatePeerConnection(peerId, reason);
        onTerminatePeerConnection(peerId, reason);
    }

    /**
     * Called once a connection reports a supported migration version.
     */
    protected abstract void onMigrationStarted();

    /**
     * Called when an owned connection ends while no connection is accepted.
     */
    protected abstract void onMigrationFailed(CallTerminateReason reason);

    /**
     * Called from handleTimeout when nothing was accepted within the 20-second wait.
     */
    protected abstract void onMigrationAborted();

    protected void release() {

        final UUID primaryId;
        final UUID secondaryId;
        synchronized (lock) {

            // Ids are copied and cleared under the lock and the connections are ended outside it;
            // since the fields are already null, any termination callback returns early and
            // triggers no failure or retry.
            primaryId = this.primaryId;
            secondaryId = this.secondaryId;
            this.acceptedId = null;
            this.primaryId = null;
            this.secondaryId = null;
            if (timeoutTask != null) {
                timeoutTask.cancel(true);
                timeoutTask = null;
            }
            if (retryTask != null) {
                retryTask.cancel(true);
                retryTask = null;
            }
        }

        manager.removeServiceObserver(this);
        if (primaryId != null) {
            manager.terminatePeerConnection(primaryId, CallTerminateReason.CANCEL);
        }
        if (secondaryId != null) {
            manager.terminatePeerConnection(secondaryId, CallTerminateReason.CANCEL);
        }

        // Stops the migration thread; any later schedule call on this executor is rejected.
        executor.shutdownNow();
    }

    /**
     * Gives the single executor thread a fixed name.
     */
    static class MigrationThreadFactory implements ThreadFactory {

        @Override
        public Thread newThread(@NonNull Runnable runnable) {

            return new Thread(runnable, "evroren-migration");
        }
    }
}
