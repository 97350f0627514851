package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.RepositoryService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import app.model.Profile;
import model.CallReceiver;
import models.Invitation;
import server.ServerStandIn;
import tools.ToolConfig;
import twincode.TwincodeOutbound;

/**
 * The executors started from the app's context, on one device linked to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExecutorsTest implements AvatarLoader.Observer {

    /**
     * Shared by every callback; the order of adds is the order next() returns them, and a result
     * that nobody consumes would be read by the next next() call.
     */
    private final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private ServerStandIn server;
    private ServiceImpl context;

    @Before
    public void setUp() throws Exception {
        server = new ServerStandIn(0);
        server.start();
        ToolConfig toolConfig = new ToolConfig();
        try (InputStream inputStream = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        toolConfig.load(new ByteArrayInputStream(("server.port=" + server.getPort()).getBytes()));
        context = new ServiceImpl(RuntimeEnvironment.getApplication(), toolConfig.getProxyConfig(), "device");
        // Registered before any request, so onCreateProfile and the other observer methods below
        // feed the results queue.
        context.addObserver(this);
        awaitConnected();
    }

    @After
    public void tearDown() throws Exception {
        context.stop();
        server.stop();
    }

    /**
     * Checks up to 100 times at 50 ms intervals, about 5 seconds in all, then fails if the service
     * is still not connected.
     */
    private void awaitConnected() throws InterruptedException {
        for (int i = 0; i < 100 && !context.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(context.isConnected());
    }

    @Override
    public void onCreateProfile(long requestId, Profile profile) {
        results.add(profile);
    }

    @Override
    public void onDeleteSpace(long requestId, UUID spaceId) {
        results.add(spaceId);
    }

    @Override
    public void onCreateInvitation(long requestId, Invitation invitation) {
        results.add(invitation);
    }

    @Override
    public void onCreateCallReceiver(long requestId, CallReceiver callReceiver) {
        results.add(callReceiver);
    }

    /**
     * Returns null if nothing arrives within 10 seconds; callers cast the result directly, so a
     * missing answer shows up as null.
     */
    private Object next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Creates the object with PRIVATE access and returns whatever object the callback handed back,
     * which may be null.
     */
    private <T extends RepositoryService.RepositoryObject> Object create(RepositoryService.Schema<T> schema, RepositoryService.Initializer<T> initializer)
            throws InterruptedException {
        context.getRepositoryService().createObject(schema, RepositoryService.AccessMode.PRIVATE, initializer, (result, object) -> results.add(object));
        return next();
    }

    private Object stored(RepositoryService.Schema<?> schema, UUID id) throws InterruptedException {
        // The filter matches on id, so the list holds at most the stored copy; an empty list means
        // the object is gone, and the method then returns null.
        context.getRepositoryService().listObjects(schema, object -> object.getId().equals(id), (result, objects) -> results.add(objects));
        List<?> objects = (List<?>) next();
        return objects.isEmpty() ? null : objects.get(0);
    }

    private Object twincode(UUID id) throws InterruptedException {
        // Queues the twincode, or the status when none came back, so a failed lookup makes the
        // caller's cast fail instead of yielding null.
        context.getTwincodeService().getTwincode(id, 0, (status, twincode) -> results.add(twincode != null ? twincode : status));
        return next();
    }

    /**
     * The profile arrives through onCreateProfile and must be taken from the queue before create()
     * puts the space there.
     */
    private ContactInfo createSpace() throws InterruptedException {
        context.createProfile(context.newRequestId(), "Alice", null);
        Profile profile = (Profile) next();
        ContactInfo space = (ContactInfo) create(ContactInfo.SCHEMA, object -> object.setName("Work"));
        // Only the returned object is linked here; later tests read the profile back from it with
        // getProfile().
        space.setProfile(profile);
        return space;
    }

    @Test
    public void groupMemberIsFetchedAndAMissingOneReportedOnceBackOnline() throws Exception {
        Group2 group = (Group2) create(Group2.SCHEMA, object -> object.setName("G"));
        context.getTwincodeService().createTwincode(new ArrayList<>(), (status, twincode) -> results.add(twincode));
        TwincodeOutbound twincode = (TwincodeOutbound) next();
        context.getGroupMember(group, twincode.getId(), (status, member) -> results.add(member));
        assertEquals(twincode.getId(), ((PeerInfo) next()).getTwincodeId());

        // Offline the executor waits; it asks again once the link is back.
        server.stop();
        // Waits until the service itself sees the link drop, so the next request is issued while
        // it is offline.
        while (context.getConnectionStatus() == ConnectionStatus.CONNECTED) {
            Thread.sleep(50);
        }
        context.getGroupMember(group, UUID.randomUUID(), (status, member) -> results.add(status));
        // One second of silence shows that the request is being held rather than failed.
        assertNull(results.poll(1, TimeUnit.SECONDS));
        server.start();
        awaitConnected();
        // The random id is unknown to the server, so the retried request ends in ITEM_NOT_FOUND.
        assertEquals(CopyResult.ITEM_NOT_FOUND, next());
    }

    @Test
    public void invitationIsMadeInTheSpaceAndPushedToTheMembersGroup() throws Exception {
        ContactInfo space = createSpace();
        context.createInvitation(context.newRequestId(), space, null);
        Invitation invitation = (Invitation) next();
        assertTrue(space.contains(invitation));
        // The invitation's twincode carries the profile's name, "Alice", rather than the space's
        // name.
        assertEquals("Alice", ((TwincodeOutbound) twincode(invitation.getTwincodeOutboundId())).getName());

        Group2 group = (Group2) create(Group2.SCHEMA, object -> object.setName("G"));
        context.getTwincodeService().createTwincode(new ArrayList<>(), (status, twincode) -> results.add(twincode));
        // The inner next() takes the twincode queued by the call on the line above; the invitation
        // from onCreateInvitation is read on the following line.
        context.createInvitation(context.newRequestId(), space, new PeerInfo(group, (TwincodeOutbound) next()));
        Invitation pushed = (Invitation) stored(Invitation.SCHEMA, ((Invitation) next()).getId());
        assertTrue(pushed.getAttributes().stream().anyMatch(attribute -> attribute.name.equals("descriptorId")));
    }

    @Test
    public void spaceIsDeletedWithItsInvitationContactAndProfile() throws Exception {
        ContactInfo space = createSpace();
        Profile profile = space.getProfile();
        // A Group object linked to the space, so that deleteSpace has a contact to remove as well.
        create(Group.SCHEMA, contact -> contact.setContactInfo(space));
        context.createInvitation(context.newRequestId(), space, null);
        Invitation invitation = (Invitation) next();

        context.deleteSpace(context.newRequestId(), space);
        assertEquals(space.getId(), next());
        assertNull(stored(ContactInfo.SCHEMA, space.getId()));
        assertNull(stored(Invitation.SCHEMA, invitation.getId()));
        assertNull(stored(Profile.SCHEMA, profile.getId()));
        // Deleting the invitation's factory again reports ITEM_NOT_FOUND, which shows that
        // deleteSpace already removed it.
        context.getTwincodeFactoryService().deleteTwincodeFactory(invitation.getFactoryId(), (result, id) -> results.add(result));
        assertEquals(CopyResult.ITEM_NOT_FOUND, next());
    }

    @Test
    public void callReceiverIsMadeInTheSpaceWithTheProfilesIdentity() throws Exception {
        ContactInfo space = createSpace();
        // The avatar callback is a no-op; only the name and the space matter for these checks.
        context.createCallReceiver(context.newRequestId(), space, "Desk", null, null, null, null, null, null, avatar -> { });
        CallReceiver callReceiver = (CallReceiver) stored(CallReceiver.SCHEMA, ((CallReceiver) next()).getId());
        assertEquals("Desk", callReceiver.getName());
        assertEquals("Alice", callReceiver.getIdentityName());
        assertTrue(space.contains(callReceiver));
        TwincodeOutbound twincode = (TwincodeOutbound) twincode(callReceiver.getTwincodeOutboundId());
        // The outbound twincode's capabilities mark it with kind=callReceiver.
        assertTrue(twincode.getAttribute("capabilities").toString().contains("kind=callReceiver"));
    }
}
