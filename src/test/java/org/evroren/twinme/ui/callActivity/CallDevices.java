package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.TwincodeService;
import org.evroren.twinme.services.CallService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.executor.CreateContactPhase1Executor;
import app.executor.GetInvitationCodeExecutor;
import app.model.Group;
import app.model.Profile;
import core.AvatarLoader;
import core.ServiceImpl;
import server.ServerStandIn;
import tools.ToolConfig;
import twincode.TwincodeOutbound;

/**
 * Two devices for the call tests, contacts by the peer's invitation code through the server
 * stand-in: this app (its context, and its call service run as the system runs a started
 * service) and the peer, a library without screens. Both share the Robolectric application, so
 * the intents that the peer's context starts for its own incoming calls are kept apart.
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
    final List<Intent> peerIncomingCalls = new ArrayList<>();
    ServiceController<CallService> service;

    CallDevices() throws Exception {

        server.start();
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        ToolConfig toolConfig = new ToolConfig();
        try (InputStream inputStream = application.getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        peer = new ServiceImpl(application, toolConfig.getProxyConfig(), "peer");
        context = (ServiceImpl) TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
        context.connect();
        await("online", () -> peer.isConnected() && context.isConnected());

        Profile alice = next(peer, Profile.class, () -> peer.createProfile(peer.newRequestId(), "Alice", null));
        LinkedBlockingQueue<TwincodeService.InvitationCode> codes = new LinkedBlockingQueue<>();
        peer.getTwincodeService().createInvitationCode(alice.getTwincodeOutbound(), 24, (status, code) -> codes.add(code));
        String code = codes.poll(10, TimeUnit.SECONDS).getCode();
        TwincodeOutbound twincode = next(context, TwincodeOutbound.class,
                () -> context.execute(new GetInvitationCodeExecutor(context, context.newRequestId(), code)));
        Profile bob = next(context, Profile.class, () -> context.createProfile(context.newRequestId(), "Bob", null));
        context.execute(new CreateContactPhase1Executor(context, context.newRequestId(), twincode, null, bob, null));
        Group[] contacts = new Group[2];
        await("contacts", () -> (contacts[0] = paired(context)) != null && (contacts[1] = paired(peer)) != null);
        contact = contacts[0];
        peerContact = contacts[1];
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
                if (intent.hasExtra("contactId") && contact != null && !contact.getId().toString().equals(intent.getStringExtra("contactId"))) {
                    peerIncomingCalls.add(intent);
                } else if (CallService.class.getName().equals(intent.getComponent().getClassName())) {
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
        server.stop();
    }

    private static Group paired(ServiceImpl device) {

        LinkedBlockingQueue<List<Group>> listed = new LinkedBlockingQueue<>();
        device.getContacts((status, list) -> listed.add(list != null ? list : List.of()));
        try {
            List<Group> contacts = listed.poll(10, TimeUnit.SECONDS);
            return contacts != null && !contacts.isEmpty() && contacts.get(0).getPeerTwincodeOutboundId() != null ? contacts.get(0) : null;
        } catch (InterruptedException exception) {
            return null;
        }
    }

    /**
     * What the device reports first of type after action.
     */
    private static <T> T next(ServiceImpl device, Class<T> type, Runnable action) throws InterruptedException {

        LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        AvatarLoader.Observer observer = new AvatarLoader.DefaultObserver() {
            @Override
            public void onCreateProfile(long requestId, Profile profile) {
                events.add(profile);
            }

            @Override
            public void onGetInvitationCode(long requestId, TwincodeOutbound twincode, String code) {
                events.add(twincode);
            }
        };
        device.addObserver(observer);
        action.run();
        Object event = events.poll(10, TimeUnit.SECONDS);
        device.removeObserver(observer);
        assertNotNull("no " + type.getSimpleName(), event);
        return type.cast(event);
    }
}
