package org.evroren.twinme.ui.groups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorItem;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.ResultCallback;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import app.contacts.GroupService;
import app.model.CallCapabilities;
import app.model.Group;
import app.model.Group2;
import app.model.Profile;
import core.ServiceImpl;
import dialogs.ConfirmDialog;
import server.ServerStandIn;
import tools.ToolConfig;
import twincode.TwincodeOutbound;

/**
 * A group between three devices on the server stand-in: this device (the app's context, where
 * the screens run) and two more. Its owner invites two contacts, who accept; then messages,
 * removals, leaving and deletion reach every member's device.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupMembersTest {

    /**
     * Intent extra key under which the screens receive a group identifier as a string.
     */
    private static final String GROUP_ID = "org.evroren.device.android.twinme.GroupId";

    private ServerStandIn server;
    private Application application;
    private ServiceImpl app;
    /**
     * Devices made by device() during a test; tearDown stops each of them before the app itself.
     */
    private final List<ServiceImpl> devices = new ArrayList<>();

    @Before
    public void setUp() throws Exception {

        server = new ServerStandIn(7474);
        server.start();
        application = RuntimeEnvironment.getApplication();
        app = (ServiceImpl) TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
        app.connect();
        // await waits for a non-null value, so boolean conditions are written as "condition ? true
        // : null" throughout.
        await(() -> app.isConnected() ? true : null);
    }

    @After
    public void tearDown() throws Exception {

        for (ServiceImpl device : devices) {
            device.stop();
        }
        app.stop();
        server.stop();
    }

    /**
     * What poll gives once it is not null, the main looper running meanwhile.
     */
    private static <T> T await(Callable<T> poll) throws Exception {

        // Calls poll once at once, then up to 400 more times. Each retry sleeps 25 ms and runs 100
        // ms of main-looper time, so screens update while the test waits. assertNotNull fails the
        // test if the value is still null at the end.
        T value = poll.call();
        for (int i = 0; i < 400 && value == null; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            value = poll.call();
        }
        assertNotNull(value);
        return value;
    }

    private static <T> T get(Consumer<ResultCallback<T>> call) throws InterruptedException {

        // A LinkedBlockingQueue rejects null, so each value is wrapped in a one-element list, or
        // an empty list when the callback gave null.
        LinkedBlockingQueue<List<T>> result = new LinkedBlockingQueue<>();
        call.accept((status, value) -> result.add(value == null ? List.of() : List.of(value)));
        List<T> value = result.poll(10, TimeUnit.SECONDS);
        // Returns null both when ten seconds pass without an answer and when the answer was null.
        return value == null || value.isEmpty() ? null : value.get(0);
    }

    private ServiceImpl device(String name) throws Exception {

        ToolConfig toolConfig = new ToolConfig();
        // Every extra device reads the same raw tool resource, so it connects through the same
        // proxy config as the app; only its name differs.
        try (InputStream inputStream = application.getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        ServiceImpl device = new ServiceImpl(application, toolConfig.getProxyConfig(), name);
        devices.add(device);
        await(() -> device.isConnected() ? true : null);
        return device;
    }

    private static Profile profile(ServiceImpl device, String name) throws Exception {

        // Requests the profile, then polls the device's profiles until the first one exists and
        // returns it.
        device.createProfile(device.newRequestId(), name, null);
        return await(() -> {
            List<Profile> profiles = get(device::getProfiles);
            return profiles.isEmpty() ? null : profiles.get(0);
        });
    }

    /**
     * The device's contact named name, once its peer answered.
     */
    private static Group contact(ServiceImpl device, String name) throws Exception {

        return await(() -> {
            for (Group contact : get(device::getContacts)) {
                // A contact is returned only after its peer has answered; before that, await keeps
                // polling.
                if (name.equals(contact.getName()) && contact.hasPeer()) {
                    return contact;
                }
            }
            return null;
        });
    }

    static List<Group2> groups(ServiceImpl device) throws InterruptedException {

        return get(callback -> device.getRepositoryService().listObjects(Group2.SCHEMA, null, callback));
    }

    static List<DescriptorItem> notifications(ServiceImpl device) throws InterruptedException {

        return get(callback -> device.getRepositoryService().listObjects(DescriptorItem.SCHEMA, null, callback));
    }

    /**
     * The group "Team" of owner ("Alice"), whose members may not remove members, with member
     * devices named after their profiles invited. The group as the owner keeps it.
     */
    private static Group2 invite(ServiceImpl owner, ServiceImpl[] members, String[] names) throws Exception {

        // The owner's profile is named "Alice", and its outbound twincode id is what every member
        // invites.
        UUID ownerTwincodeId = profile(owner, "Alice").getTwincodeOutboundId();
        List<Group> contacts = new ArrayList<>();
        // For member i, a profile named names[i] is made first, then the member invites the owner,
        // and finally the owner's answered contact with that name is awaited.
        for (int i = 0; i < members.length; i++) {
            profile(members[i], names[i]);
            Devices.invite(members[i], ownerTwincodeId);
            contacts.add(contact(owner, names[i]));
        }
        return group(owner, "Team", contacts);
    }

    /**
     * The group of the name that owner makes with the contacts invited.
     */
    private static Group2 group(ServiceImpl owner, String name, List<Group> contacts) throws Exception {

        LinkedBlockingQueue<Group2> created = new LinkedBlockingQueue<>();
        // GroupService takes an activity, so a bare Activity is built and set up for it. Only
        // onCreateGroup is overridden, and it queues the created group.
        new GroupService(Robolectric.buildActivity(Activity.class).setup().get(), owner, new GroupService.Observer() {
            @Override
            public void onCreateGroup(Group2 group, ConversationService.DescriptorState state) {
                created.add(group);
            }
        }).createGroup(name, null, null, null, contacts, ~(1L << ConversationService.Permission.REMOVE_MEMBER.ordinal()));
        // created::poll yields null until the observer has run, so await keeps waiting for the
        // group.
        return await(created::poll);
    }

    /**
     * The count newest invitations to groups in the member's conversation with their owner.
     */
    private static List<Descriptor> invitations(ServiceImpl member, int count) throws Exception {

        ConversationService service = member.getConversationService();
        // Members' contacts for the owner are named "Alice", after the owner's profile made in
        // invite.
        ConversationService.Conversation conversation = service.getConversation(contact(member, "Alice"));
        return await(() -> {
            List<Descriptor> invitations = service.getDescriptors(conversation, new Descriptor.Type[] { Descriptor.Type.INVITATION_DESCRIPTOR },
                    ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, count);
            // Returns null while fewer than count invitation descriptors are present, so await
            // waits for all of them to arrive.
            return invitations.size() < count ? null : invitations;
        });
    }

    /**
     * The newest invitation to a group in the member's conversation with its owner.
     */
    private static Descriptor invitation(ServiceImpl member) throws Exception {

        return invitations(member, 1).get(0);
    }

    /**
     * The same, the members joined: each device knows the other members once this returns.
     */
    private static Group2 team(ServiceImpl owner, ServiceImpl[] members, String[] names) throws Exception {

        Group2 group = invite(owner, members, names);
        join(members, 1);
        return group;
    }

    /**
     * Each member accepts its count invitations at once; each device knows the other members of
     * each group once this returns.
     */
    private static void join(ServiceImpl[] members, int count) throws Exception {

        for (ServiceImpl member : members) {
            for (Descriptor invitation : invitations(member, count)) {
                // findMember maps the invitation's descriptor id to the value that
                // acceptInvitation takes.
                member.acceptInvitation(member.newRequestId(), member.getConversationService().findMember(invitation.getDescriptorId()));
            }
        }
        // A second pass, run only after every member has accepted. Each member's check needs
        // exactly count groups, each listing members.length members. For example, with two members
        // and count 2, both groups on each device must list 2 members.
        for (ServiceImpl member : members) {
            await(() -> {
                List<Group2> groups = groups(member);
                return groups.size() == count && groups.stream().allMatch(group -> member.getConversationService().getMembers(group).size() == members.length) ? true : null;
            });
        }
    }

    /**
     * The messages of the group's conversation on the device, newest first.
     */
    private static List<String> messages(ServiceImpl device, Group2 group) {

        ConversationService service = device.getConversationService();
        List<String> texts = new ArrayList<>();
        // Reads at most the ten newest object descriptors, so the list holds up to ten message
        // texts.
        for (Descriptor descriptor : service.getDescriptors(service.getGroupConversation(group), new Descriptor.Type[] { Descriptor.Type.OBJECT_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10)) {
            texts.add(((ConversationService.ObjectDescriptor) descriptor).getContent());
        }
        return texts;
    }

    private static void send(ServiceImpl device, Group2 group, String text) {

        // Pushes the message on the device's own executor, from the group's outbound twincode, and
        // returns without waiting for delivery.
        device.execute(() -> device.getConversationService().pushMessage(1, device.getConversationService().getGroupConversation(group),
                group.getTwincodeOutboundId(), text));
    }

    @Test
    public void aMessageFromAnyMemberShowsOnTheOtherTwo() throws Exception {

        ServiceImpl alice = device("alice");
        ServiceImpl carol = device("carol");
        // This device plays "Bob" and is a member; groups(app).get(0) is the only group it has
        // joined.
        team(alice, new ServiceImpl[] { app, carol }, new String[] { "Bob", "Carol" });
        Group2 joined = groups(app).get(0);

        // Bob opens the group's chat on this device: it has the group's name, and what he types reaches Alice and Carol.
        Intent intent = new Intent(application, ConversationActivity.class).putExtra(GROUP_ID, joined.getId().toString());
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        TextView title = activity.findViewById(R.id.conversation_activity_title_view);
        // The title is filled asynchronously, so the test waits for the group's name before typing
        // a message.
        await(() -> "Team".contentEquals(title.getText()) ? true : null);
        ((EditText) activity.findViewById(R.id.conversation_activity_message_view)).setText("Hello team");
        activity.findViewById(R.id.conversation_activity_send_view).performClick();
        Group2 owned = groups(alice).get(0);
        Group2 carols = groups(carol).get(0);
        // The message typed on this device must reach both other devices.
        await(() -> messages(alice, owned).contains("Hello team") && messages(carol, carols).contains("Hello team") ? true : null);

        // Carol's and Alice's messages reach the two others, and Bob's screen shows them.
        send(carol, carols, "Hi from Carol");
        send(alice, owned, "Hi from Alice");
        await(() -> messages(alice, owned).contains("Hi from Carol") && messages(carol, carols).contains("Hi from Alice") ? true : null);
        RecyclerView list = activity.findViewById(R.id.conversation_activity_list_view);
        await(() -> {
            // Measuring and laying out at 1000 by 4000 makes the RecyclerView create rows for
            // findText. This is repeated each round because new messages change the list.
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            return Devices.findText(list, "Hi from Carol") != null && Devices.findText(list, "Hi from Alice") != null ? true : null;
        });
        // Bob's, Carol's and Alice's messages, three in all, are stored on this device.
        assertEquals(3, messages(app, joined).size());
    }

    /**
     * The device's group of the name.
     */
    private static Group2 named(ServiceImpl device, String name) throws InterruptedException {

        // Throws if the device has no group with that name.
        return groups(device).stream().filter(group -> name.equals(group.getName())).findFirst().orElseThrow();
    }

    @Test
    public void twoGroupsOfOneOwnerKeepEachItsMessages() throws Exception {

        ServiceImpl alice = device("alice");
        ServiceImpl carol = device("carol");
        ServiceImpl[] members = { app, carol };
        // invite creates "Team". A second group, "Club", reuses the same two contacts, so join
        // with count 2 accepts both invitations on each member.
        invite(alice, members, new String[] { "Bob", "Carol" });
        group(alice, "Club", List.of(contact(alice, "Bob"), contact(alice, "Carol")));
        join(members, 2);

        // In each group, each of the three says its name and the group's: the three see those three messages there only.
        List<ServiceImpl> devices = List.of(alice, app, carol);
        for (String name : List.of("Team", "Club")) {
            for (ServiceImpl device : devices) {
                // Indexes are 0 for Alice, 1 for this device and 2 for Carol, so this device sends
                // "Team 1" and "Club 1".
                send(device, named(device, name), name + " " + devices.indexOf(device));
            }
        }
        for (String name : List.of("Team", "Club")) {
            for (ServiceImpl device : devices) {
                // Set equality requires exactly the three messages of that group. For example,
                // Carol's "Club" must hold "Club 0", "Club 1" and "Club 2", and nothing sent to
                // "Team".
                await(() -> Set.copyOf(messages(device, named(device, name))).equals(Set.of(name + " 0", name + " 1", name + " 2")) ? true : null);
            }
        }
    }

    /**
     * The confirmation that the screen added last to the layout, confirmed by its button.
     */
    private static void confirm(ViewGroup layout, String button) throws Exception {

        // Waits until the layout's last child is a ConfirmDialog, clicks its button found by text,
        // then runs one second of the main looper so the confirmed action starts.
        View dialog = await(() -> layout.getChildAt(layout.getChildCount() - 1) instanceof ConfirmDialog ? layout.getChildAt(layout.getChildCount() - 1) : null);
        Devices.findText(dialog, button).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static View row(RecyclerView list, String name) throws Exception {

        // Lays the list out each round and returns the first row whose subtree shows the name,
        // waiting until such a row appears.
        return await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                if (Devices.findText(list.getChildAt(i), name) != null) {
                    return list.getChildAt(i);
                }
            }
            return null;
        });
    }

    @Test
    public void theOwnerRemovesAMemberFromEveryDevice() throws Exception {

        ServiceImpl bob = device("bob");
        ServiceImpl carol = device("carol");
        // This device owns the group, so its profile is "Alice", and Bob and Carol join from their
        // own devices.
        Group2 group = team(app, new ServiceImpl[] { bob, carol }, new String[] { "Bob", "Carol" });

        Intent intent = new Intent(application, GroupMemberActivity.class).putExtra(GROUP_ID, group.getId().toString());
        GroupMemberActivity activity = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.group_member_activity_recycler_view);
        // The owner's row with the admin suffix shows only once the member list has loaded.
        row(list, "Alice (" + activity.getString(R.string.group_member_activity_admin) + ")");
        row(list, "Carol").performClick();
        Devices.findText(activity.findViewById(R.id.group_member_activity_menu_view), activity.getString(R.string.application_remove)).performClick();
        confirm(activity.findViewById(R.id.group_member_activity_layout), activity.getString(R.string.application_remove));

        await(() -> groups(carol).isEmpty() ? true : null);
        Group2 bobs = groups(bob).get(0);
        // Bob's remaining member list must be exactly the owner's twincode id.
        await(() -> bob.getConversationService().getMembers(bobs).equals(List.of(group.getOwnerTwincodeId())) ? true : null);
        // On the owner's device, only Bob is left as a member.
        assertEquals(1, app.getConversationService().getMembers(group).size());
    }

    @Test
    public void aMemberLeavesTheGroup() throws Exception {

        ServiceImpl alice = device("alice");
        ServiceImpl carol = device("carol");
        // Here Alice owns the group, and this device joins as "Bob".
        Group2 group = team(alice, new ServiceImpl[] { app, carol }, new String[] { "Bob", "Carol" });

        Intent intent = new Intent(application, EditGroupActivity.class).putExtra(GROUP_ID, group.getOwnerTwincodeId().toString());
        EditGroupActivity activity = Robolectric.buildActivity(EditGroupActivity.class, intent).setup().get();
        View delete = activity.findViewById(R.id.edit_group_activity_delete_container_view);
        TextView label = activity.findViewById(R.id.edit_group_activity_delete_label);
        // The member's delete label shows that the screen treats this device as a member rather
        // than the owner, so delete means leave.
        await(() -> activity.getString(R.string.edit_group_activity_member_delete_label).contentEquals(label.getText()) ? true : null);
        delete.performClick();
        confirm(activity.findViewById(R.id.edit_group_activity_content_view), activity.getString(R.string.edit_group_activity_delete_title));

        await(() -> groups(app).isEmpty() ? true : null);
        // The owner ends with one member, Carol, and Carol's list keeps only the owner.
        await(() -> alice.getConversationService().getMembers(group).size() == 1 ? true : null);
        Group2 carols = groups(carol).get(0);
        await(() -> carol.getConversationService().getMembers(carols).equals(List.of(group.getOwnerTwincodeId())) ? true : null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theOwnerDeletesTheGroupForEveryMember() throws Exception {

        ServiceImpl bob = device("bob");
        ServiceImpl carol = device("carol");
        Group2 group = team(app, new ServiceImpl[] { bob, carol }, new String[] { "Bob", "Carol" });

        Intent intent = new Intent(application, EditGroupActivity.class).putExtra(GROUP_ID, group.getId().toString());
        EditGroupActivity activity = Robolectric.buildActivity(EditGroupActivity.class, intent).setup().get();
        TextView label = activity.findViewById(R.id.edit_group_activity_delete_label);
        // The owner's label shows that delete here removes the group for everyone.
        await(() -> activity.getString(R.string.edit_group_activity_owner_delete_label).contentEquals(label.getText()) ? true : null);
        activity.findViewById(R.id.edit_group_activity_delete_container_view).performClick();
        confirm(activity.findViewById(R.id.edit_group_activity_content_view), activity.getString(R.string.edit_group_activity_delete_title));

        // The group must vanish from all three devices.
        await(() -> groups(app).isEmpty() && groups(bob).isEmpty() && groups(carol).isEmpty() ? true : null);
    }

    /**
     * The switches of the capabilities screen, once the saved values show (video is on by default).
     */
    private static List<Boolean> switches(GroupCapabilitiesActivity activity, boolean video) throws Exception {

        RecyclerView list = activity.findViewById(R.id.group_capabilities_recycler_view);
        return await(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 4000);
            List<Boolean> checked = new ArrayList<>();
            for (int i = 0; i < list.getChildCount(); i++) {
                checked.add(((CompoundButton) list.getChildAt(i).findViewById(R.id.switch_view)).isChecked());
            }
            // Returns only when exactly three switches are laid out and the second one, video, has
            // the expected state.
            return checked.size() == 3 && checked.get(1) == video ? checked : null;
        });
    }

    @Test
    public void capabilitiesReopenWithTheSavedValues() throws Exception {

        // A group with no members beyond the owner on this device is enough to test the
        // capabilities screen.
        Group2 group = team(app, new ServiceImpl[0], new String[0]);
        Intent intent = new Intent(application, GroupCapabilitiesActivity.class).putExtra(GROUP_ID, group.getId().toString());
        ActivityController<GroupCapabilitiesActivity> controller = Robolectric.buildActivity(GroupCapabilitiesActivity.class, intent).setup();
        switches(controller.get(), true);
        RecyclerView list = controller.get().findViewById(R.id.group_capabilities_recycler_view);
        // Turns the video switch off, from its default on.
        list.getChildAt(1).findViewById(R.id.switch_view).performClick();
        // The activity is taken through pause, stop and destroy before the owner twincode is
        // checked for the change.
        controller.pause().stop().destroy();

        await(() -> {
            TwincodeOutbound owner = get(callback -> app.getTwincodeService().getTwincode(group.getOwnerTwincodeId(), 0, callback));
            // Reads the owner twincode's capabilities attribute until video is off there.
            return new CallCapabilities((String) owner.getAttribute(CallCapabilities.ATTRIBUTE)).hasVideo() ? null : true;
        });
        intent = new Intent(application, GroupCapabilitiesActivity.class).putExtra(GROUP_ID, group.getId().toString());
        // The reopened screen must show the saved values: first on, video off, third on.
        assertEquals(List.of(true, false, true), switches(Robolectric.buildActivity(GroupCapabilitiesActivity.class, intent).setup().get(), false));
    }

    @Test
    public void pendingInvitationsGoWhenWithdrawnOrAccepted() throws Exception {

        ServiceImpl bob = device("bob");
        ServiceImpl carol = device("carol");
        // Invites without joining, then waits until both invitations have arrived.
        Group2 group = invite(app, new ServiceImpl[] { bob, carol }, new String[] { "Bob", "Carol" });
        invitation(bob);
        invitation(carol);

        Intent intent = new Intent(application, GroupMemberActivity.class).putExtra(GROUP_ID, group.getId().toString());
        GroupMemberActivity activity = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.group_member_activity_recycler_view);
        // Waits for Bob's pending row, then opens Carol's row, withdraws her invitation and
        // confirms with OK.
        row(list, "Bob");
        row(list, "Carol").performClick();
        Devices.findText(activity.findViewById(R.id.group_member_activity_menu_view), activity.getString(R.string.menu_group_member_view_withdraw)).performClick();
        confirm(activity.findViewById(R.id.group_member_activity_layout), activity.getString(android.R.string.ok));

        ConversationService service = carol.getConversationService();
        ConversationService.Conversation conversation = service.getConversation(contact(carol, "Alice"));
        // Withdrawing removes the invitation from Carol's conversation with Alice.
        await(() -> service.getDescriptors(conversation, new Descriptor.Type[] { Descriptor.Type.INVITATION_DESCRIPTOR },
                ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 1).isEmpty() ? true : null);
        // The members' header, Alice, the pending header and Bob.
        assertEquals(4, list.getAdapter().getItemCount());

        // Bob accepts: the screen lists him as a member, nothing pending; nothing is pending on his device either.
        bob.acceptInvitation(bob.newRequestId(), bob.getConversationService().findMember(invitation(bob).getDescriptorId()));
        // With Bob accepted: the members' header, Alice and Bob, and no pending section.
        await(() -> list.getAdapter().getItemCount() == 3 ? true : null);
        LinkedBlockingQueue<Map<UUID, ?>> pending = new LinkedBlockingQueue<>();
        // A GroupService on Bob's device reports his pending members through onPendingMembers, and
        // that map must be empty.
        new GroupService(Robolectric.buildActivity(Activity.class).setup().get(), bob, new GroupService.Observer() {
            @Override
            public void onPendingMembers(Map<UUID, ?> pendingMembers) {
                pending.add(pendingMembers);
            }
        }).getGroup(groups(bob).get(0).getId(), false);
        assertTrue(await(pending::poll).isEmpty());
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aGroupMessageShowsOnTheMainScreenAndOpensTheGroup() throws Exception {

        ServiceImpl alice = device("alice");
        ServiceImpl carol = device("carol");
        team(alice, new ServiceImpl[] { app, carol }, new String[] { "Bob", "Carol" });
        // Carol's group message adds a second notification on this device, next to Alice's
        // invitation.
        send(carol, groups(carol).get(0), "Hi from Carol");
        // Besides Alice's invitation.
        await(() -> notifications(app).size() == 2 ? true : null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The "Team" row on the main screen must open the group's chat, with the group id as the
        // extra.
        row(main.findViewById(R.id.conversationsList), "Team").performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(groups(app).get(0).getId().toString(), next.getStringExtra(GROUP_ID));
    }

    @Test
    public void anAcceptedInvitationLeavesTheMainScreen() throws Exception {

        ServiceImpl alice = device("alice");
        invite(alice, new ServiceImpl[] { app }, new String[] { "Bob" });
        // Waits until the invitation has reached this device as a notification.
        await(() -> notifications(app).isEmpty() ? null : true);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = main.get().findViewById(R.id.conversationsList);
        row(list, "Alice").performClick();
        // The accept screen is built from the intent that the main screen recorded for the "Alice"
        // row.
        AcceptGroupInvitationActivity activity = Robolectric.buildActivity(AcceptGroupInvitationActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
        View accept = activity.findViewById(R.id.accept_group_invitation_activity_accept_view);
        await(() -> accept.isEnabled() ? true : null);
        accept.performClick();
        await(() -> activity.isFinishing() ? true : null);

        await(() -> {
            // Pausing and resuming each round makes the main screen reload its list until the
            // accepted invitation is gone.
            main.pause().resume();
            return list.getAdapter().getItemCount() == 0 ? true : null;
        });
    }

    @Test
    public void theGroupCardOpensTheChatOnceAMemberJoined() throws Exception {

        ServiceImpl bob = device("bob");
        // Bob is invited but has not accepted yet, so the owner is alone in the group.
        Group2 group = invite(app, new ServiceImpl[] { bob }, new String[] { "Bob" });
        Intent intent = new Intent(application, ShowGroupActivity.class).putExtra(GROUP_ID, group.getId().toString());
        ShowGroupActivity activity = Robolectric.buildActivity(ShowGroupActivity.class, intent).setup().get();
        View chat = activity.findViewById(R.id.chatButton);
        // Alice alone: the chat is dimmed.
        await(() -> chat.getAlpha() < 1 ? true : null);

        bob.acceptInvitation(bob.newRequestId(), bob.getConversationService().findMember(invitation(bob).getDescriptorId()));
        // Clicks the chat button each round until a start is recorded, which happens once Bob's
        // join has reached this device.
        Intent next = await(() -> {
            chat.performClick();
            return shadowOf(activity).getNextStartedActivity();
        });
        assertEquals(ConversationActivity.class.getName(), next.getComponent().getClassName());
    }
}
