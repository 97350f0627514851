/*
 * Every test runs against a ServerStandIn on port 7474, started before it and stopped after it,
 * with the app's context connected to that server. open stores a contact named "Alice" and pushes
 * an invitation named "Team" for a given group twincode into the conversation with her. It then
 * builds the accept screen with the contact and descriptor ids, as the notifications list opens
 * it. The first test creates a real twincode, so the screen can resolve the group, and accepting
 * makes the relation service report the group as joined. The second test passes a random id the
 * server lacks, so the screen shows the invalid text and accept stays disabled.
 */
package org.evroren.twinme.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.iq.InvitationDescriptor;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;
import server.ServerStandIn;
import twincode.TwincodeOutbound;

/**
 * Alice's invitation to the group "Team", stored in our conversation with her, opened from the
 * notifications: the screen shows her and the group, and accepting joins the group's
 * conversation; an invitation to a group whose twincode the server no longer has is left.
 */
@RunWith(RobolectricTestRunner.class)
public class AcceptGroupInvitationActivityTest {

    private ServerStandIn server;
    private Application application;
    private AvatarLoader context;

    @Before
    public void setUp() throws Exception {

        server = new ServerStandIn(7474);
        server.start();
        application = RuntimeEnvironment.getApplication();
        context = TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
        context.connect();
        // Waits up to 600 rounds of 50 ms, about 30 seconds, for the connection. It does not fail
        // if the connection never comes; later waits in the test would fail instead.
        for (int i = 0; i < 600 && !context.isConnected(); i++) {
            Thread.sleep(50);
        }
    }

    @After
    public void tearDown() throws Exception {

        // Only the server is stopped here; the app's context is left as it is.
        server.stop();
    }

    /**
     * Polls up to 200 times at 25 ms, about five seconds, and idles the main looper each round so
     * posted UI updates run. It returns quietly on timeout, so every caller asserts after it.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {

        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Alice's invitation to the group of the twincode, pushed in our conversation with her; the
     * screen opened on it as the notifications list opens it.
     */
    private AcceptGroupInvitationActivity open(UUID groupTwincodeId) throws InterruptedException {

        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        // A Group object serves as the contact named "Alice", and the callback hands back its
        // stored copy.
        context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> contact.setName("Alice"),
                (result, contact) -> stored.add(contact));
        Group contact = stored.poll(10, TimeUnit.SECONDS);
        ConversationService conversationService = context.getConversationService();
        // The invitation is stored in the conversation with that contact and names the group
        // twincode and the group name "Team"; the returned descriptor's id is what the screen is
        // opened on.
        Descriptor invitation = conversationService.pushInvitation(1, conversationService.getConversation(contact), UUID.randomUUID(), null,
                groupTwincodeId, InvitationDescriptor.SCHEMA_ID, "Team", false, 0L);

        Intent intent = new Intent(application, AcceptGroupInvitationActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
        intent.putExtra("org.evroren.device.android.twinme.InvitationId", invitation.getDescriptorId().toString());
        return Robolectric.buildActivity(AcceptGroupInvitationActivity.class, intent).setup().get();
    }

    @Test
    public void acceptJoinsTheGroup() throws Exception {

        LinkedBlockingQueue<TwincodeOutbound> created = new LinkedBlockingQueue<>();
        // Creates an outbound twincode with NAME "Team" on the server, so that the screen's lookup
        // of the group succeeds.
        context.getTwincodeService().createTwincode(Collections.singletonList(new AttributeNameValue(TwincodeOutbound.NAME, "Team")),
                (result, twincode) -> created.add(twincode));
        // poll returns null after ten seconds with no answer, and getId would then throw.
        UUID groupTwincodeId = created.poll(10, TimeUnit.SECONDS).getId();

        AcceptGroupInvitationActivity activity = open(groupTwincodeId);
        TextView inviterView = activity.findViewById(R.id.accept_group_invitation_activity_inviter_view);
        TextView groupView = activity.findViewById(R.id.accept_group_invitation_activity_group_view);
        // Accept becomes enabled and the inviter's name fills in asynchronously, so the test waits
        // for both before reading the views.
        await(() -> activity.findViewById(R.id.accept_group_invitation_activity_accept_view).isEnabled() && "Alice".contentEquals(inviterView.getText()));
        assertEquals("Alice", inviterView.getText().toString());
        assertEquals("Team", groupView.getText().toString());

        // A Group2 built locally from the twincode id and an empty list, used only to ask the
        // relation service about that group.
        Group2 group = Group2.SCHEMA.createObject(groupTwincodeId, new ArrayList<>());
        // The group is not joined before the click, so the later check shows that accepting is
        // what joined it.
        assertFalse(context.getRelationService().isJoined(group));
        activity.findViewById(R.id.accept_group_invitation_activity_accept_view).performClick();
        await(activity::isFinishing);
        assertTrue(activity.isFinishing());
        assertTrue(context.getRelationService().isJoined(group));
    }

    @Test
    public void anInvitationToAGroupTheServerLostIsLeft() throws Exception {

        // A random UUID, so no twincode with this id exists on the server.
        AcceptGroupInvitationActivity activity = open(UUID.randomUUID());
        TextView groupView = activity.findViewById(R.id.accept_group_invitation_activity_group_view);
        String invalid = activity.getString(R.string.accept_invitation_activity_invalid);
        await(() -> invalid.contentEquals(groupView.getText()));
        assertEquals(invalid, groupView.getText().toString());
        // The screen must not offer accept for a group it could not resolve.
        assertFalse(activity.findViewById(R.id.accept_group_invitation_activity_accept_view).isEnabled());
    }
}
