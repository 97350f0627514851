package core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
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
public class ExecutorsTest {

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
        toolConfig.load(new ByteArrayInputStream(("server.port=" + server.getPort()).getBytes(StandardCharsets.UTF_8)));
        context = new ServiceImpl(RuntimeEnvironment.getApplication(), toolConfig.getProxyConfig(), "device");
        for (int i = 0; i < 100 && !context.isConnected(); i++) {
            Thread.sleep(50);
        }
        assertTrue(context.isConnected());
    }

    @After
    public void tearDown() throws Exception {
        context.stop();
        server.stop();
    }

    private Object next() throws InterruptedException {
        return results.poll(10, TimeUnit.SECONDS);
    }

    private ContactInfo createSpace() throws InterruptedException {
        context.addObserver(new AvatarLoader.Observer() {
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
        });
        context.createProfile(context.newRequestId(), "Alice", null);
        Profile profile = (Profile) next();
        context.getRepositoryService().createObject(ContactInfo.SCHEMA, RepositoryService.AccessMode.PRIVATE, space -> space.setName("Work"),
                (result, space) -> results.add(space));
        ContactInfo space = (ContactInfo) next();
        space.setProfile(profile);
        return space;
    }

    private Group2 createGroup() throws InterruptedException {
        context.getRepositoryService().createObject(Group2.SCHEMA, RepositoryService.AccessMode.PRIVATE, group -> group.setName("G"),
                (result, group) -> results.add(group));
        return (Group2) next();
    }

    @Test
    public void groupMemberIsFetchedOrReportedMissing() throws Exception {
        Group2 group = createGroup();
        context.getTwincodeService().createTwincode(new ArrayList<>(), (status, twincode) -> results.add(twincode));
        TwincodeOutbound twincode = (TwincodeOutbound) next();

        context.getGroupMember(group, twincode.getId(), (status, member) -> results.add(member));
        assertEquals(twincode.getId(), ((PeerInfo) next()).getTwincodeId());

        context.getGroupMember(group, UUID.randomUUID(), (status, member) -> results.add(status));
        assertEquals(CopyResult.ITEM_NOT_FOUND, next());
    }

    private Object stored(RepositoryService.Schema<?> schema, UUID id) throws InterruptedException {
        context.getRepositoryService().listObjects(schema, object -> object.getId().equals(id), (result, objects) -> results.add(objects));
        List<?> objects = (List<?>) next();
        return objects.isEmpty() ? null : objects.get(0);
    }

    @Test
    public void spaceIsDeletedWithItsInvitationContactAndProfile() throws Exception {
        ContactInfo space = createSpace();
        Profile profile = space.getProfile();
        context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> contact.setContactInfo(space),
                (result, contact) -> results.add(contact));
        next();
        context.getTwincodeFactoryService().createTwincodeFactory(new ArrayList<>(), null, new ArrayList<>(), null, Invitation.SCHEMA_ID,
                (result, factory) -> context.getRepositoryService().createObject(Invitation.SCHEMA, RepositoryService.AccessMode.PRIVATE, invitation -> {
                    invitation.setSpace(space);
                    invitation.setSpaceInfo(factory);
                }, (status, invitation) -> results.add(invitation)));
        Invitation invitation = (Invitation) next();

        context.deleteSpace(context.newRequestId(), space);
        assertEquals(space.getId(), next());
        assertNull(stored(ContactInfo.SCHEMA, space.getId()));
        assertNull(stored(Invitation.SCHEMA, invitation.getId()));
        assertNull(stored(Profile.SCHEMA, profile.getId()));
        context.getTwincodeFactoryService().deleteTwincodeFactory(invitation.getFactoryId(), (result, id) -> results.add(result));
        assertEquals(CopyResult.ITEM_NOT_FOUND, next());
    }

    @Test
    public void invitationIsMadeInTheSpaceAndPushedToTheMembersGroup() throws Exception {
        ContactInfo space = createSpace();
        context.createInvitation(context.newRequestId(), space, null);
        Invitation invitation = (Invitation) next();
        assertTrue(space.contains(invitation));
        context.getTwincodeService().getTwincode(invitation.getTwincodeOutboundId(), 0, (status, twincode) -> results.add(twincode));
        assertEquals("Alice", ((TwincodeOutbound) next()).getName());

        Group2 group = createGroup();
        context.getTwincodeService().createTwincode(new ArrayList<>(), (status, twincode) -> results.add(twincode));
        context.createInvitation(context.newRequestId(), space, new PeerInfo(group, (TwincodeOutbound) next()));
        Invitation pushed = (Invitation) next();
        Invitation stored = (Invitation) stored(Invitation.SCHEMA, pushed.getId());
        assertTrue(stored.getAttributes().stream().anyMatch(attribute -> attribute.name.equals("descriptorId")));
    }

    @Test
    public void callReceiverIsMadeInTheSpaceWithTheProfilesIdentity() throws Exception {
        ContactInfo space = createSpace();
        context.createCallReceiver(context.newRequestId(), space, "Desk", null, null, null, null, null, null, avatar -> { });
        CallReceiver callReceiver = (CallReceiver) next();
        CallReceiver stored = (CallReceiver) stored(CallReceiver.SCHEMA, callReceiver.getId());
        assertEquals("Desk", stored.getName());
        assertEquals("Alice", stored.getIdentityName());
        assertTrue(space.contains(stored));
        context.getTwincodeService().getTwincode(stored.getTwincodeOutboundId(), 0, (status, twincode) -> results.add(twincode));
        assertTrue(((TwincodeOutbound) next()).getAttribute("capabilities").toString().contains("kind=callReceiver"));
    }
}
