/*
 * Runs two simulated devices against a local ServerStandIn and checks that twincodes, invitation
 * codes, invocations and IQ messages cross between them. setUp starts the server and builds the
 * proxy config that every Device reads. Each Device opens its own SQLite file, wires its services
 * to one single-thread executor, and feeds connection statuses, invocations and IQ messages into
 * blocking queues. The tests poll those queues with a ten-second timeout. call and success turn
 * callback-style operations into blocking results. tearDown stops every registered device before
 * it stops the server.
 */
package org.evroren.evroren;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.evroren.device.android.twinme.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import core.ConnectionStatus;
import server.ServerStandIn;
import tools.ToolConfig;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * Two devices, each a library link with its own database, talk through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerLinkTest {

    /**
     * Random on each class load, and shared by every factory a test creates, so both devices
     * publish under the same schema.
     */
    private static final UUID SCHEMA = UUID.randomUUID();

    /**
     * Each Device adds itself here in its constructor, so tearDown also reaches devices built late
     * in a test, such as a reopened one.
     */
    private final List<Device> devices = new ArrayList<>();
    private ServerStandIn server;
    /**
     * Set in setUp. A Device reads it in its constructor, so devices can only be built inside a
     * test, after setUp has run.
     */
    private ProxyConfig config;

    /**
     * The library side of one device.
     */
    private final class Device {
        /**
         * Filled from observer callbacks on other threads and drained by the test thread, which is
         * why these are blocking queues.
         */
        final LinkedBlockingQueue<ConnectionStatus> statuses = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<InvocationService.TwincodeInvocation> invocations = new LinkedBlockingQueue<>();
        final LinkedBlockingQueue<ServerMessage> iqs = new LinkedBlockingQueue<>();
        /**
         * One thread shared by the device's three services, so their database work runs one task
         * at a time.
         */
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        final ProxyOwner link;
        final TwincodeOutboundService twincodes;
        final TwincodeFactoryService factories;
        final InvocationService invocationService;

        Device(String name, UUID deviceId) {
            // The file is named by name under the application files directory, so building a
            // Device again with the same name reopens the same data.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(new File(RuntimeEnvironment.getApplication().getFilesDir(), name), null);
            link = new ProxyOwner(config, deviceId);
            link.addServiceObserver(new ProxyOwner.ServiceObserver() {
                @Override
                public void onConnectionStatusChange(ConnectionStatus status) {
                    statuses.add(status);
                }

                @Override
                public void onServerMessage(ServerMessage message) {
                    // Only IQ messages are queued and other types are dropped, so a.iqs sees only
                    // relayed IQs.
                    if (message.type == ServerMessage.Type.IQ) {
                        iqs.add(message);
                    }
                }
            });
            // TwincodeOutboundService is built first because the factory and invocation services
            // both take it.
            twincodes = new TwincodeOutboundService(link, database, executor);
            factories = new TwincodeFactoryService(twincodes, database, executor);
            invocationService = new InvocationService(link, twincodes, database, executor);
            invocationService.addServiceObserver(new InvocationService.ServiceObserver() {
                @Override
                public void onInvokeTwincode(InvocationService.TwincodeInvocation invocation) {
                    invocations.add(invocation);
                }
            });
            ProxyServerSettings settings = new ProxyServerSettings(null, new String[0]);
            // The link gets the settings and a connection made from those same settings. The
            // resulting status changes arrive through the observer above.
            link.configure(settings, link.createConnection(settings));
            devices.add(this);
        }

        /**
         * Drops every status before the expected one, so earlier statuses are lost. Each poll
         * waits up to ten seconds and fails with "no " plus the expected status on a timeout.
         */
        void awaitStatus(ConnectionStatus expected) throws InterruptedException {
            ConnectionStatus status;
            do {
                status = statuses.poll(10, TimeUnit.SECONDS);
                assertNotNull("no " + expected, status);
            } while (status != expected);
        }
    }

    /**
     * Hands operation a callback that queues the (result, value) pair, then takes only the first
     * pair, waiting up to ten seconds. This works whether the callback runs on the calling thread
     * or on an executor.
     */
    private static <T> Pair<BaseService.CopyResult, T> call(Consumer<ResultCallback<T>> operation) throws InterruptedException {
        LinkedBlockingQueue<Pair<BaseService.CopyResult, T>> results = new LinkedBlockingQueue<>();
        operation.accept((result, value) -> results.add(new Pair<>(result, value)));
        Pair<BaseService.CopyResult, T> result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no result", result);
        return result;
    }

    /**
     * Also asserts CopyResult.SUCCESS, so a failing result stops the test here rather than
     * returning a null value.
     */
    private static <T> T success(Consumer<ResultCallback<T>> operation) throws InterruptedException {
        Pair<BaseService.CopyResult, T> result = call(operation);
        assertEquals(BaseService.CopyResult.SUCCESS, result.first);
        return result.second;
    }

    @Before
    public void setUp() throws Exception {
        // The port given to the constructor is 0, so the port actually in use is read back through
        // getPort below.
        server = new ServerStandIn(0);
        server.start();
        // The server setting of the tool config, pointed at the stand-in's free port.
        ToolConfig toolConfig = new ToolConfig();
        try (InputStream inputStream = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        // Loaded after the raw resource so that this server.port line is the last word on the
        // port.
        toolConfig.load(new ByteArrayInputStream(("server.port=" + server.getPort()).getBytes(StandardCharsets.UTF_8)));
        config = toolConfig.getProxyConfig();
    }

    @After
    public void tearDown() throws Exception {
        // Links are stopped before the server. shutdownNow also interrupts any task still queued
        // on a device's executor.
        for (Device device : devices) {
            device.link.stop();
            device.executor.shutdownNow();
        }
        server.stop();
    }

    @Test
    public void invitationCodeLeadsToInvocation() throws Exception {
        Device a = new Device("a.db", UUID.randomUUID());
        Device b = new Device("b.db", UUID.randomUUID());
        // Both links must reach CONNECTED before any service call, or the calls below would race
        // the connection.
        a.awaitStatus(ConnectionStatus.CONNECTED);
        b.awaitStatus(ConnectionStatus.CONNECTED);

        List<BaseService.AttributeNameValue> name = Collections.singletonList(new BaseService.AttributeNameValue(TwincodeOutbound.NAME, "Alice"));
        TwincodeFactory factory = success(cb -> a.factories.createTwincodeFactory(new ArrayList<>(), null, name, null, SCHEMA, cb));
        TwincodeOutbound published = factory.getTwincodeOutbound();
        // The assertion below expects a six-character code.
        TwincodeService.InvitationCode code = success(cb -> a.twincodes.createInvitationCode(published, 24, cb));
        assertEquals(6, code.getCode().length());

        // B resolves A's code to A's published twincode, with the same id and the name attribute
        // "Alice".
        Pair<TwincodeOutbound, String> found = success(cb -> b.twincodes.getInvitationCode(code.getCode(), cb));
        assertEquals(published.getId(), found.first.getId());
        assertEquals("Alice", found.first.getName());
        // The explicit callback type lets T be inferred, since call is used without success here.
        // An unknown code yields ITEM_NOT_FOUND rather than a value.
        assertEquals(BaseService.CopyResult.ITEM_NOT_FOUND, call((ResultCallback<Pair<TwincodeOutbound, String>> cb) -> b.twincodes.getInvitationCode("ZZZZZZ", cb)).first);

        List<BaseService.AttributeNameValue> attributes = Collections.singletonList(new BaseService.AttributeNameValue("twincodeId", published.getId()));
        // B's plain invocation reaches A's observer with the same twincode id, action, options (1)
        // and attribute. senderId stays null because nothing was signed.
        assertNotNull(success((ResultCallback<UUID> cb) -> b.invocationService.invokeTwincode(found.first, 1, "pair::invite", attributes, cb)));
        InvocationService.TwincodeInvocation invocation = a.invocations.poll(10, TimeUnit.SECONDS);
        assertNotNull(invocation);
        assertEquals(published.getId(), invocation.twincodeId);
        assertEquals("pair::invite", invocation.action);
        assertEquals(1, invocation.options);
        assertEquals(published.getId(), invocation.attributes.get(0).value);
        assertNull(invocation.senderId);

        byte[] iq = { 1, 2, 3 };
        // B addresses the IQ to A's twincode id. The server relays it to A's link, whose observer
        // queues it with the same three data bytes.
        success((ResultCallback<ServerMessage> cb) -> b.link.send(new ServerMessage(ServerMessage.Type.IQ, 0, BaseService.CopyResult.SUCCESS,
                published.getId(), null, "IQ_SET_PUSH_OBJECT", 0, null, iq), cb));
        ServerMessage relayed = a.iqs.poll(10, TimeUnit.SECONDS);
        assertNotNull(relayed);
        assertArrayEquals(iq, relayed.data);

        // Secure: refused without the peer's public key; once both have keys, signed and encrypted.
        TwincodeFactory bFactory = success(cb -> b.factories.createTwincodeFactory(new ArrayList<>(), null, new ArrayList<>(), null, SCHEMA, cb));
        // B gets a twincode with a private key of its own to sign with.
        TwincodeOutbound sender = success(cb -> b.invocationService.createPrivateKey(bFactory.getTwincodeOutbound(), cb));
        // found.first was fetched before A had any key, so the secure call has no peer public key
        // and returns NO_PUBLIC_KEY.
        assertEquals(BaseService.CopyResult.NO_PUBLIC_KEY,
                call((ResultCallback<UUID> cb) -> b.invocationService.secureInvokeTwincode(sender, sender, found.first, 5, "pair::invite", attributes, cb)).first);
        TwincodeOutbound keyed = success(cb -> a.invocationService.createPrivateKey(published, cb));
        // B fetches A's twincode again by id after A created its key, which gives a copy the
        // secure call can use.
        TwincodeOutbound peer = success(cb -> b.twincodes.getTwincode(keyed.getId(), 0, cb));
        success((ResultCallback<UUID> cb) -> b.invocationService.secureInvokeTwincode(sender, sender, peer, 5, "pair::invite", attributes, cb));
        // The signed invocation reaches A with senderId set to B's keyed twincode, and the
        // attribute arrives unchanged.
        invocation = a.invocations.poll(10, TimeUnit.SECONDS);
        assertNotNull(invocation);
        assertEquals(sender.getId(), invocation.senderId);
        assertEquals(published.getId(), invocation.attributes.get(0).value);
    }

    @Test
    public void statusFollowsTheServerAndInvocationsWaitForTheDevice() throws Exception {
        // Kept so that A's device can be opened again under the same id later.
        UUID aId = UUID.randomUUID();
        Device a = new Device("a2.db", aId);
        Device b = new Device("b2.db", UUID.randomUUID());
        a.awaitStatus(ConnectionStatus.CONNECTED);
        b.awaitStatus(ConnectionStatus.CONNECTED);
        TwincodeOutbound published = success(cb -> a.twincodes.createTwincode(new ArrayList<>(), cb));

        server.stop();
        b.awaitStatus(ConnectionStatus.NO_SERVICE);
        // While B is in NO_SERVICE, a fetch fails at once with EVROREN_OFFLINE instead of timing
        // out.
        assertEquals(BaseService.CopyResult.EVROREN_OFFLINE, call((ResultCallback<TwincodeOutbound> cb) -> b.twincodes.getTwincode(published.getId(), 0, cb)).first);
        server.start();
        b.awaitStatus(ConnectionStatus.CONNECTED);

        // A is gone: the server holds the invocation until A's device opens a session again.
        a.link.stop();
        // Sent while A's link is stopped. The null attributes are accepted, and B's call still
        // succeeds.
        success((ResultCallback<UUID> cb) -> b.invocationService.invokeTwincode(published, 1, "pair::bind", null, cb));
        // Reopens a2.db under aId. The new link's connection delivers the held invocation to
        // again.invocations without any awaitStatus.
        Device again = new Device("a2.db", aId);
        InvocationService.TwincodeInvocation invocation = again.invocations.poll(10, TimeUnit.SECONDS);
        assertNotNull(invocation);
        assertEquals("pair::bind", invocation.action);
    }
}
