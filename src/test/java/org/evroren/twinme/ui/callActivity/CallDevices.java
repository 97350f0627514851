package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.twinme.services.CallService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.model.Group;
import core.ServiceImpl;
import org.evroren.twinme.ui.contacts.Devices;
import server.ServerStandIn;

/**
 * Two devices for the call tests, contacts through the server
 * stand-in: this app (its context, and its call service run as the system runs a started
 * service) and the peer, a library without screens. Both share the Robolectric application, so
 * the intents that the peer's context starts for its own incoming calls are dropped.
 */
final class CallDevices implements AutoCloseable {
    final Application application = RuntimeEnvironment.getApplication();
    final ServerStandIn server = new ServerStandIn(7474);
    final ServiceImpl context;
    final ServiceImpl peer;
    /**
     * The peer on this app, and this app on the peer.
     */
    final Group contact;
    final Group peerContact;
    /**
     * What the peer's calls hear: a session offered, states, "muted"/"unmuted", end reasons.
     */
    final LinkedBlockingQueue<Object> peerEvents = new LinkedBlockingQueue<>();
    ServiceController<CallService> service;

    CallDevices() throws Exception {

        server.start();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        context = (ServiceImpl) Devices.app("Bob");
        peer = Devices.peer("Alice");
        Devices.pair(context, peer, 1);
        contact = Devices.paired(context, 1).get(0);
        peerContact = Devices.paired(peer, 1).get(0);
        peer.getPeerConnectionService().addServiceObserver(new PeerConnectionService.DefaultServiceObserver() {
            @Override
            public void onCreateOutgoingPeerConnection(long requestId, UUID peerConnectionId) {
                peerEvents.add(peerConnectionId);
            }

            @Override
            public void onChangeConnectionState(UUID peerConnectionId, PeerConnectionService.ConnectionState state) {
                peerEvents.add(state);
            }

            @Override
            public void onPeerMute(UUID peerConnectionId, boolean audioMuted, boolean cameraMuted) {
                peerEvents.add(audioMuted || cameraMuted ? "muted" : "unmuted");
            }

            @Override
            public void onTerminatePeerConnection(UUID peerConnectionId, CallTerminateReason reason) {
                peerEvents.add(reason);
            }
        });
    }

    /**
     * The peer calls this app, as its call service does; the session's id.
     */
    UUID call() throws InterruptedException {

        return call(peerContact.getPeerTwincodeOutboundId());
    }

    /**
     * The peer calls the twincode, as its call service does; the session's id.
     */
    UUID call(UUID twincodeId) throws InterruptedException {

        peer.getPeerConnectionService().createOutgoingPeerConnection(1, twincodeId.toString(),
                new PeerConnectionService.Offer(true, false, false, false), new PeerConnectionService.OfferToReceive(true, false, false),
                new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.AUDIO_CALL));
        return (UUID) peerEvent();
    }

    /**
     * The session of this app's call once the peer has its offer, or null.
     */
    UUID offered() {

        List<Intent> broadcasts = shadowOf(application).getBroadcastIntents();
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            UUID peerConnectionId = (UUID) broadcasts.get(i).getSerializableExtra("peerConnectionId");
            if (peerConnectionId != null) {
                return peer.getPeerConnectionService().getPeerOffer(peerConnectionId) != null ? peerConnectionId : null;
            }
        }
        return null;
    }

    Object peerEvent() throws InterruptedException {

        Object event = peerEvents.poll(10, TimeUnit.SECONDS);
        assertNotNull("nothing on the peer", event);
        return event;
    }

    /**
     * Runs the main looper a frame at a time (with the choreographer paused, a frame comes only as
     * the clock moves, and a screen's pending layout holds back the other messages until then),
     * hands the call service the intents the app started for it (making it when none runs,
     * destroying it once it stopped itself), until done holds.
     */
    void await(String what, BooleanSupplier done) throws InterruptedException {

        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            for (Intent intent = shadowOf(application).getNextStartedService(); intent != null; intent = shadowOf(application).getNextStartedService()) {
                if (intent.hasExtra("contactId") && peerContact != null && peerContact.getId().toString().equals(intent.getStringExtra("contactId"))) {
                    continue;
                }
                if (CallService.class.getName().equals(intent.getComponent().getClassName())) {
                    if (service == null) {
                        service = Robolectric.buildService(CallService.class, intent).create();
                    }
                    service.get().onStartCommand(intent, 0, 1);
                }
            }
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("no " + what);
    }

    /**
     * The call service's notification.
     */
    Notification notification() {

        assertNotNull("no call service", service);
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Override
    public void close() throws Exception {

        if (service != null) {
            service.destroy();
        }
        peer.stop();
        context.stop();
        server.stop();
    }
}
