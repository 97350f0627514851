/*
 * End-to-end tests of the app layer against a local server. Each Device wraps a ServiceImpl built
 * from the proxy settings of the raw tool resource, pointed at the server's actual port, and
 * queues what the service reports. Tests run executors or service calls on one or two devices,
 * then wait with bounded polls (mostly ten seconds) for the expected event or stored state. They
 * cover profiles, group and contact deletion, contacts made from an invitation code, calls,
 * messages, files and group invitations. setUp starts the server before any device exists, and
 * tearDown stops every listed device before the server.
 */
package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorTypes;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.RelationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.evroren.TwincodeService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.contacts.GroupService;
import app.executor.CreateContactPhase1Executor;
import app.executor.DeleteGroupExecutor;
import app.executor.DeleteProfileExecutor;
import app.executor.GetInvitationCodeExecutor;
import app.executor.UnbindContactExecutor;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import app.model.Profile;
import server.ServerStandIn;
import tools.ToolConfig;
import twincode.TwincodeOutbound;

/**
 * Devices, each the app's context on its own library, talk through the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppContextTest {

    /**
     * Each Device adds itself here so tearDown can stop its context. A test that stops a device
     * early removes it from the list.
     */
    private final List<Device> devices = new ArrayList<>();
    /**
     * The offline test replaces this with a new server on the same port, so tearDown stops
     * whichever server is current.
     */
    private ServerStandIn server;
    private ToolConfig toolConfig;

    /**
     * One device: its context and what the context reported.
     */
    private final class Device implements AvatarLoader.Observer {
        /**
         * Holds every report in arrival order: profiles, contacts, deleted ids, twincodes and
         * error codes. next takes them one at a time, so tests must consume events in the order
         * they come.
         */
        final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final ServiceImpl context;

        /**
         * Registers as observer and in devices, then waits up to 100 × 50 ms = 5 s for the
         * connection. The test fails if the device is not connected by then.
         */
        Device(String name) throws InterruptedException {
            context = new ServiceImpl(RuntimeEnvironment.getApplication(), toolConfig.getProxyConfig(), name);
            context.addObserver(this);
            devices.add(this);
            for (int i = 0; i < 100 && !context.isConnected(); i++) {
                Thread.sleep(50);
            }
            assertTrue(name + " connected", context.isConnected());
        }

        @Override
        public void onError(long requestId, CopyResult errorCode, String errorParameter) {
            // Errors are queued as their CopyResult, which lets tests await BAD_REQUEST or
            // ITEM_NOT_FOUND with next(CopyResult.class).
            events.add(errorCode);
        }

        @Override
        public void onCreateProfile(long requestId, Profile profile) {
            events.add(profile);
        }

        @Override
        public void onDeleteProfile(long requestId, UUID profileId) {
            // Deleted profile, group and contact ids all arrive as bare UUIDs, so next(UUID.class)
            // cannot tell them apart. Each test runs only one deletion at a time.
            events.add(profileId);
        }

        @Override
        public void onDeleteGroup(long requestId, UUID groupId) {
            events.add(groupId);
        }

        @Override
        public void onCreateContact(long requestId, Group contact) {
            events.add(contact);
        }

        /**
         * Updated contacts are queued as Group just like created ones. A contact completed by the
         * peer's answer therefore arrives as a second Group event.
         */
        @Override
        public void onContactUpdated(long requestId, Group contact) {
            events.add(contact);
        }

        @Override
        public void onContactDeleted(long requestId, UUID contactId) {
            events.add(contactId);
        }

        @Override
        public void onGetInvitationCode(long requestId, TwincodeOutbound twincode, String code) {
            // Only the twincode is queued; the code string is not kept.
            events.add(twincode);
        }

        @SuppressWarnings("unchecked")
        <T> T next(Class<T> type) throws InterruptedException {
            Object event = events.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName(), event);
            assertTrue(event + " is no " + type.getSimpleName(), type.isInstance(event));
            return (T) event;
        }

        /**
         * Takes the next event as the new profile, so nothing else may be queued ahead of it.
         */
        Profile createProfile(String name) throws InterruptedException {
            context.createProfile(context.newRequestId(), name, null);
            return next(Profile.class);
        }

        /**
         * Returns null if the callback does not come within ten seconds. The status is ignored.
         */
        List<Group> contacts() throws InterruptedException {
            LinkedBlockingQueue<List<Group>> result = new LinkedBlockingQueue<>();
            context.getContacts((status, contacts) -> result.add(contacts));
            return result.poll(10, TimeUnit.SECONDS);
        }

        List<Profile> profiles() throws InterruptedException {
            LinkedBlockingQueue<List<Profile>> result = new LinkedBlockingQueue<>();
            context.getProfiles((status, profiles) -> result.add(profiles));
            return result.poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void setUp() throws Exception {
        // The server is built with port 0 and asked for its port afterwards. That port is fed to
        // the config as a one-line properties stream, loaded after the raw resource.
        server = new ServerStandIn(0);
        server.start();
        toolConfig = new ToolConfig();
        try (InputStream inputStream = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        toolConfig.load(new ByteArrayInputStream(("server.port=" + server.getPort()).getBytes(StandardCharsets.UTF_8)));
    }

    @After
    public void tearDown() throws Exception {
        for (Device device : devices) {
            device.context.stop();
        }
        server.stop();
    }

    @Test
    public void profileIsStoredListedAndDeleted() throws Exception {
        Device device = new Device("first");
        // The listed profile's twincode must have the same id as the created profile's outbound
        // twincode.
        Profile profile = device.createProfile("Alice");

        List<Profile> profiles = device.profiles();
        assertEquals(1, profiles.size());
        assertEquals("Alice", profiles.get(0).getName());
        assertEquals(profile.getTwincodeOutboundId(), profiles.get(0).getTwincodeOutbound().getId());

        device.context.execute(new DeleteProfileExecutor(device.context, device.context.newRequestId(), profiles.get(0), 10000));
        // The delete executor reports completion as the deleted profile's id.
        assertEquals(profile.getId(), device.next(UUID.class));
        assertTrue(device.profiles().isEmpty());
    }

    @Test
    public void groupIsDeletedWithItsFactoryAndTwincode() throws Exception {
        Device device = new Device("first");
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // Builds a Group2 in two steps. First a twincode factory is created with Group2's schema
        // id; then a private repository object stores that factory's id and outbound twincode. The
        // nested callbacks chain the steps, and the group is polled from results.
        device.context.getTwincodeFactoryService().createTwincodeFactory(new ArrayList<>(), null, new ArrayList<>(), null, Group2.SCHEMA.getId(),
                (status, factory) -> device.context.getRepositoryService().createObject(Group2.SCHEMA, RepositoryService.AccessMode.PRIVATE, group -> {
                    group.setFactoryId(factory.getId());
                    group.setTwincodeOutbound(factory.getTwincodeOutbound());
                }, (result, group) -> results.add(group)));
        Group2 group = (Group2) results.poll(10, TimeUnit.SECONDS);

        device.context.execute(new DeleteGroupExecutor(device.context, device.context.newRequestId(), group, 10000));
        assertEquals(group.getId(), device.next(UUID.class));
        // After deletion the object is flagged deleted, the repository lists no Group2, and a
        // lookup of its twincode reports ITEM_NOT_FOUND.
        assertTrue(group.isDeleted());
        device.context.getRepositoryService().listObjects(Group2.SCHEMA, null, (status, groups) -> results.add(groups));
        assertEquals(List.of(), results.poll(10, TimeUnit.SECONDS));
        // results carries three different replies, each polled before the next request, so every
        // poll reads the reply to the request just made.
        device.context.getTwincodeService().getTwincode(group.getTwincodeOutbound().getId(), 0, (status, twincode) -> results.add(status));
        assertEquals(CopyResult.ITEM_NOT_FOUND, results.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void unbindContactDeletesItAndDropsItsConversation() throws Exception {
        Device device = new Device("first");
        LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        // A contact needs a peer twincode, from createTwincode, and a pairing factory, from
        // createTwincodeFactory with Group.TYPE. The contact is stored with both, which is why
        // hasPeer holds.
        device.context.getTwincodeService().createTwincode(new ArrayList<>(), (status, peer) ->
                device.context.getTwincodeFactoryService().createTwincodeFactory(new ArrayList<>(), null, new ArrayList<>(), null, Group.TYPE,
                        (result, factory) -> device.context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> {
                            contact.setName("Bob");
                            contact.setPairing(factory);
                            contact.setPeerTwincodeOutbound(peer);
                        }, (created, contact) -> results.add(contact))));
        Group contact = (Group) results.poll(10, TimeUnit.SECONDS);
        assertTrue(contact.hasPeer());
        // The conversation id is taken before unbinding. Afterwards getConversation for the same
        // contact gives another id, showing the old conversation was dropped.
        UUID conversationId = device.context.getConversationService().getConversation(contact).getId();

        device.context.execute(new UnbindContactExecutor(device.context, device.context.newRequestId(), null, contact));
        assertEquals(contact.getId(), device.next(UUID.class));
        assertTrue(device.contacts().isEmpty());
        assertNotEquals(conversationId, device.context.getConversationService().getConversation(contact).getId());
    }

    @Test
    public void contactIsMadeFromAnInvitationCodeAndCompletedByThePeersAnswer() throws Exception {
        Device first = new Device("first");
        Device second = new Device("second");
        Profile profile = first.createProfile("Alice");
        LinkedBlockingQueue<TwincodeService.InvitationCode> codes = new LinkedBlockingQueue<>();
        first.context.getTwincodeService().createInvitationCode(profile.getTwincodeOutbound(), 24, (status, code) -> codes.add(code));
        TwincodeService.InvitationCode code = codes.poll(10, TimeUnit.SECONDS);
        assertNotNull(code);

        second.context.execute(new GetInvitationCodeExecutor(second.context, second.context.newRequestId(), code.getCode()));
        // Resolving the code on the second device gives Alice's profile twincode, carrying her
        // name.
        TwincodeOutbound twincode = second.next(TwincodeOutbound.class);
        assertEquals(profile.getTwincodeOutboundId(), twincode.getId());
        assertEquals("Alice", twincode.getName());

        // Phase 1 on the second device: the contact is stored and the peer is invited.
        Profile bob = second.createProfile("Bob");
        second.context.execute(new CreateContactPhase1Executor(second.context, second.context.newRequestId(), twincode, null, bob, null));
        // Phase 1 reports the stored contact before any answer comes back, so it has no peer yet.
        Group contact = second.next(Group.class);
        assertEquals("Alice", contact.getName());
        assertFalse(contact.hasPeer());

        // Phase 2: the first device makes its contact and answers; the second completes its own.
        Group peer = first.next(Group.class);
        assertEquals("Bob", peer.getName());
        assertEquals(contact.getTwincodeOutboundId(), peer.getPeerTwincodeOutboundId());
        assertTrue(first.contacts().get(0).hasPeer());
        // The second device's next Group event is its own contact, updated with the first device's
        // contact twincode as peer.
        assertEquals(peer.getTwincodeOutboundId(), second.next(Group.class).getPeerTwincodeOutboundId());
        assertTrue(second.contacts().get(0).hasPeer());

        // My own profile's twincode is no contact.
        second.context.execute(new CreateContactPhase1Executor(second.context, second.context.newRequestId(), bob.getTwincodeOutbound(), null, bob, null));
        // Using one's own profile twincode as the peer is refused with BAD_REQUEST.
        assertEquals(CopyResult.BAD_REQUEST, second.next(CopyResult.class));

        // A code nobody issued, and any code while the link is down.
        second.context.execute(new GetInvitationCodeExecutor(second.context, second.context.newRequestId(), "ZZZZZZ"));
        assertEquals(CopyResult.ITEM_NOT_FOUND, second.next(CopyResult.class));
        // The port is kept so the replacement server listens where the device expects.
        int port = server.getPort();
        server.stop();
        // Waits up to 5 s for the device to notice that the link is down.
        for (int i = 0; i < 100 && second.context.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertFalse(second.context.isConnected());
        second.context.execute(new GetInvitationCodeExecutor(second.context, second.context.newRequestId(), code.getCode()));
        // While offline, the executor reports nothing within a second: neither a result nor an
        // error.
        assertEquals(null, second.events.poll(1, TimeUnit.SECONDS));

        // The executor goes on when the link is back (the new server knows no code).
        server = new ServerStandIn(port);
        server.start();
        // The pending executor goes on against the new server, which knows no code, so it ends in
        // ITEM_NOT_FOUND.
        assertEquals(CopyResult.ITEM_NOT_FOUND, second.next(CopyResult.class));
    }

    /**
     * Alice on the first device and Bob on the second made contacts by Alice's invitation code:
     * Bob as the first device keeps him, then Alice as the second keeps her.
     */
    private Group[] makeContacts(Device first, Device second) throws InterruptedException {
        Profile profile = first.createProfile("Alice");
        LinkedBlockingQueue<TwincodeService.InvitationCode> codes = new LinkedBlockingQueue<>();
        first.context.getTwincodeService().createInvitationCode(profile.getTwincodeOutbound(), 24, (status, code) -> codes.add(code));
        second.context.execute(new GetInvitationCodeExecutor(second.context, second.context.newRequestId(), codes.poll(10, TimeUnit.SECONDS).getCode()));
        TwincodeOutbound twincode = second.next(TwincodeOutbound.class);
        second.context.execute(new CreateContactPhase1Executor(second.context, second.context.newRequestId(), twincode, null, second.createProfile("Bob"), null));
        // The phase-1 Group event on the second device is skipped. The pair returned is the first
        // device's contact followed by the second device's completed contact.
        second.next(Group.class);
        return new Group[] { first.next(Group.class), second.next(Group.class) };
    }

    @Test
    public void callIsOfferedAcceptedAndTerminatedBetweenContacts() throws Exception {
        Device first = new Device("first");
        Device second = new Device("second");
        Group[] contacts = makeContacts(first, second);
        Group peer = contacts[0];
        Group contact = contacts[1];

        // Each side hears its peer connections: id of the session, then what happened to it.
        LinkedBlockingQueue<Object> caller = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<Object> callee = new LinkedBlockingQueue<>();
        // The caller side, on the second device, queues the session id, "accepted", each state and
        // the end reason. The callee side, on the first device, queues only states.
        second.context.getPeerConnectionService().addServiceObserver(new PeerConnectionService.DefaultServiceObserver() {
            @Override
            public void onCreateOutgoingPeerConnection(long requestId, UUID peerConnectionId) {
                caller.add(peerConnectionId);
            }

            @Override
            public void onAcceptPeerConnection(UUID peerConnectionId) {
                caller.add("accepted");
            }

            @Override
            public void onChangeConnectionState(UUID peerConnectionId, PeerConnectionService.ConnectionState state) {
                caller.add(state);
            }

            @Override
            public void onTerminatePeerConnection(UUID peerConnectionId, CallTerminateReason reason) {
                caller.add(reason);
            }
        });
        first.context.getPeerConnectionService().addServiceObserver(new PeerConnectionService.DefaultServiceObserver() {
            @Override
            public void onChangeConnectionState(UUID peerConnectionId, PeerConnectionService.ConnectionState state) {
                callee.add(state);
            }
        });

        // Bob calls Alice with video; her device knows the offer under the same session id.
        second.context.getPeerConnectionService().createOutgoingPeerConnection(1, contact.getPeerTwincodeOutboundId().toString(),
                new PeerConnectionService.Offer(true, true, false, false), new PeerConnectionService.OfferToReceive(true, true, false),
                new PeerConnectionService.Notification(PeerConnectionService.NotificationPriority.HIGH, PeerConnectionService.NotificationType.VIDEO_CALL));
        // The first thing the caller hears is the new session's id.
        UUID peerConnectionId = (UUID) caller.poll(10, TimeUnit.SECONDS);
        assertNotNull(peerConnectionId);
        PeerConnectionService service = first.context.getPeerConnectionService();
        // Waits up to 5 s for the first device to hold the offer under the same id.
        for (int i = 0; i < 100 && service.getPeerOffer(peerConnectionId) == null; i++) {
            Thread.sleep(50);
        }
        assertTrue(service.getPeerOffer(peerConnectionId).video);
        assertEquals(peer.getPeerTwincodeOutboundId(), contact.getTwincodeOutboundId());

        service.acceptPeerConnection(2, peerConnectionId, new PeerConnectionService.Offer(true, true, false, false),
                new PeerConnectionService.OfferToReceive(true, true, false));
        // Expected order: the callee connects first, then the caller hears "accepted" and then
        // CONNECTED.
        assertEquals(PeerConnectionService.ConnectionState.CONNECTED, callee.poll(10, TimeUnit.SECONDS));
        assertEquals("accepted", caller.poll(10, TimeUnit.SECONDS));
        assertEquals(PeerConnectionService.ConnectionState.CONNECTED, caller.poll(10, TimeUnit.SECONDS));

        // Alice hangs up: Bob hears why, and the ended session is gone on both sides.
        service.terminatePeerConnection(peerConnectionId, CallTerminateReason.SUCCESS);
        assertEquals(CallTerminateReason.SUCCESS, caller.poll(10, TimeUnit.SECONDS));
        // Once terminated, neither device returns an offer for the session.
        assertEquals(null, service.getPeerOffer(peerConnectionId));
        assertEquals(null, second.context.getPeerConnectionService().getPeerOffer(peerConnectionId));
    }

    /**
     * The messages of the device's conversation with the contact, newest first, once there are count of them.
     */
    private static List<Descriptor> messages(Device device, Group contact, int count) throws InterruptedException {
        ConversationService service = device.context.getConversationService();
        List<Descriptor> messages = List.of();
        // Re-reads at most 10 descriptors every 50 ms, for up to 200 rounds (10 s), until count
        // are there. It returns whatever it read last, possibly fewer, so callers assert the size.
        for (int i = 0; i < 200 && messages.size() < count; i++) {
            Thread.sleep(50);
            messages = service.getDescriptors(service.getConversation(contact), new Descriptor.Type[] { Descriptor.Type.OBJECT_DESCRIPTOR },
                    ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10);
        }
        return messages;
    }

    @Test
    public void messageReachesTheContactsDeviceAndWaitsWhileItIsOffline() throws Exception {
        Device first = new Device("first");
        Device second = new Device("second");
        Group[] contacts = makeContacts(first, second);
        Group bob = contacts[0];
        Group alice = contacts[1];

        // Alice sends as the conversation screen does; Bob's conversation with her holds it as hers, with its notification.
        ConversationService.Conversation conversation = first.context.getConversationService().getConversation(bob);
        // pushMessage is called from inside execute on the first device.
        first.context.execute(() -> first.context.getConversationService().pushMessage(1, conversation, bob.getTwincodeOutboundId(), "hello"));
        List<Descriptor> received = messages(second, alice, 1);
        assertEquals(1, received.size());
        assertEquals("hello", ((ConversationService.ObjectDescriptor) received.get(0)).getContent());
        // The message is marked with the second device's contact's peer twincode, so it shows as
        // Alice's.
        assertEquals(alice.getPeerTwincodeOutboundId(), received.get(0).getTwincodeOutboundId());
        LinkedBlockingQueue<List<DescriptorItem>> items = new LinkedBlockingQueue<>();
        second.context.getRepositoryService().listObjects(DescriptorItem.SCHEMA, null, (status, list) -> items.add(list));
        // A notification item of type NEW_TEXT_MESSAGE is stored with the contact as subject.
        // get(0) takes it to be the first item listed.
        DescriptorItem item = items.poll(10, TimeUnit.SECONDS).get(0);
        assertEquals(DescriptorTypes.DescriptorType.NEW_TEXT_MESSAGE, item.getType());
        assertEquals(alice.getId(), item.getSubjectId());

        // Bob's device is off (the server notices the closed session): the server holds the next one until it is back.
        second.context.stop();
        devices.remove(second);
        // The pauses give the server time to see the closed session and to take the second message
        // before the device comes back.
        Thread.sleep(500);
        first.context.execute(() -> first.context.getConversationService().pushMessage(2, conversation, bob.getTwincodeOutboundId(), "again"));
        Thread.sleep(500);
        // A new context under the same name receives both messages, newest first, so "again" is at
        // index 0.
        Device restarted = new Device("second");
        received = messages(restarted, alice, 2);
        assertEquals(2, received.size());
        assertEquals("again", ((ConversationService.ObjectDescriptor) received.get(0)).getContent());
    }

    @Test
    public void filesReachTheContactsDeviceWholeAndAnImageWithItsThumbnail() throws Exception {
        Device first = new Device("first");
        Device second = new Device("second");
        Group[] contacts = makeContacts(first, second);
        Group bob = contacts[0];
        Group alice = contacts[1];

        // Alice sends a photo and a document of three chunks, as the conversation screen does with what she picked.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream output = new FileOutputStream(photo)) {
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        File document = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
        // Random(7) always gives the same 150000 bytes, and those are compared byte for byte after
        // transfer.
        byte[] content = new byte[150000];
        new Random(7).nextBytes(content);
        Files.write(document.toPath(), content);
        ConversationService service = first.context.getConversationService();
        ConversationService.Conversation conversation = service.getConversation(bob);
        first.context.execute(() -> {
            service.pushFile(1, conversation, bob.getTwincodeOutboundId(), photo, Descriptor.Type.IMAGE_DESCRIPTOR, "photo.png", true, null);
            service.pushFile(2, conversation, bob.getTwincodeOutboundId(), document, Descriptor.Type.NAMED_FILE_DESCRIPTOR, "report.pdf", false, null);
        });

        ConversationService received = second.context.getConversationService();
        Descriptor.Type[] types = { Descriptor.Type.IMAGE_DESCRIPTOR, Descriptor.Type.NAMED_FILE_DESCRIPTOR };
        // Waits until both descriptors are listed and each reports isAvailable, with the main
        // looper idled in between.
        List<Descriptor> files = await(() -> {
            List<Descriptor> list = received.getDescriptors(received.getConversation(alice), types, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10);
            return list.size() == 2 && ((ConversationService.FileDescriptor) list.get(0)).isAvailable()
                    && ((ConversationService.FileDescriptor) list.get(1)).isAvailable() ? list : null;
        });
        assertNotNull("no files", files);
        // Newest first: the document, sent second, is at index 0 and the image at index 1.
        ConversationService.NamedFileDescriptor file = (ConversationService.NamedFileDescriptor) files.get(0);
        assertEquals("report.pdf", file.getName());
        assertFalse(file.isCopyAllowed());
        // The descriptor's path is relative to the files directory.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), file.getPath());
        assertTrue(Arrays.equals(content, Files.readAllBytes(stored.toPath())));
        ConversationService.ImageDescriptor image = (ConversationService.ImageDescriptor) files.get(1);
        assertTrue(image.isAvailable());
        assertEquals(640, image.getWidth());
        assertEquals("png", image.getExtension());
        assertNotNull(received.getThumbnailFile(image));
        // Both devices here share one files directory: each keeps the file under its own conversation.
        assertNotEquals(file.getPath(), ((ConversationService.FileDescriptor) service.getDescriptor(file.getDescriptorId())).getPath());
    }

    /**
     * What poll gives once it is not null, the main looper (the screens' presenters) running meanwhile.
     */
    private static <T> T await(Callable<T> poll) throws Exception {
        // Calls poll once, then up to 200 more times 50 ms apart, idling the main looper each
        // round. It returns null after about ten seconds.
        T value = poll.call();
        for (int i = 0; i < 200 && value == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            value = poll.call();
        }
        return value;
    }

    @Test
    public void contactInvitedToAGroupAcceptsAndTheOwnerListsHimAsAMember() throws Exception {
        Device first = new Device("first");
        Device second = new Device("second");
        Group[] contacts = makeContacts(first, second);
        Group bob = contacts[0];
        Group alice = contacts[1];

        // Alice makes the group "Team" with Bob in it, as the create-group screen does.
        LinkedBlockingQueue<Group2> created = new LinkedBlockingQueue<>();
        LinkedBlockingQueue<List<PeerInfo>> listed = new LinkedBlockingQueue<>();
        // GroupService runs on the first device's context with a fresh activity. Its observer
        // queues created groups and member lists.
        GroupService groupService = new GroupService(Robolectric.buildActivity(Activity.class).setup().get(), first.context, new GroupService.Observer() {
            @Override
            public void onCreateGroup(Group2 group, ConversationService.DescriptorState state) {
                created.add(group);
            }

            @Override
            public void onGroupUpdated(Group2 group, List<PeerInfo> members, ConversationService.DescriptorState state) {
                listed.add(members);
            }
        });
        // Bob's contact is the only one invited to the group.
        groupService.createGroup("Team", null, null, null, List.of(bob), 0);
        // created::poll gives null until the group is reported, so await keeps trying.
        Group2 group = await(created::poll);

        // Bob's device keeps the invitation in his conversation with Alice, with its notification.
        DescriptorItem item = await(() -> {
            LinkedBlockingQueue<List<DescriptorItem>> items = new LinkedBlockingQueue<>();
            second.context.getRepositoryService().listObjects(DescriptorItem.SCHEMA, null, (status, list) -> items.add(list));
            List<DescriptorItem> list = items.poll(10, TimeUnit.SECONDS);
            return list.isEmpty() ? null : list.get(0);
        });
        assertEquals(DescriptorTypes.DescriptorType.NEW_GROUP_INVITATION, item.getType());
        assertEquals(alice.getId(), item.getSubjectId());
        // The invitation descriptor resolves to a member whose twincode is the group's owner
        // twincode.
        RelationService.GroupMember member = second.context.getConversationService().findMember(item.getDescriptorRef());
        assertEquals(group.getOwnerTwincodeId(), member.getTwincodeId());

        // Bob accepts: his device joins the group, and Alice's lists him (his twincode with her) as a member.
        Group2 joined = Group2.SCHEMA.createObject(group.getOwnerTwincodeId(), new ArrayList<>());
        assertFalse(second.context.getRelationService().isJoined(joined));
        second.context.acceptInvitation(second.context.newRequestId(), member);
        assertTrue(await(() -> second.context.getRelationService().isJoined(joined) ? true : null));
        // Each round asks GroupService to reload the group and waits for its update. An empty
        // member list means Bob's join has not reached Alice yet, so the outer await tries again.
        List<PeerInfo> members = await(() -> {
            groupService.getGroup(group.getId(), false);
            List<PeerInfo> list = await(listed::poll);
            return list.isEmpty() ? null : list;
        });
        assertNotNull("no member listed", members);
        assertEquals(1, members.size());
        // The listed member is Bob's twincode with Alice, that is, the peer twincode of her
        // contact for him.
        assertEquals(bob.getPeerTwincodeOutboundId(), members.get(0).getTwincodeId());
        assertEquals("Bob", members.get(0).getName());
    }
}
