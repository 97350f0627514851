/*
 * Tests the room screens against the application's own repository: helpers store contacts with a
 * room flag, reload them by id and poll until a condition holds, and each screen is built directly
 * with the room id extra. Most tests act through a screen, wait for it to save or finish, and
 * assert on a fresh load of the stored room rather than on the Group the helper returned. The last
 * test creates a contact from a channel invitation with a ServerStandIn running on port 7474.
 */
package org.evroren.twinme.ui.rooms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.model.ConversationConfig;
import app.model.Group;
import app.resources.ResourceIds;
import core.AvatarLoader;
import data.Attributes;
import org.evroren.evroren.ParsedUri;
import p8.ConnectionMethod;
import server.ServerStandIn;
import twincode.TwincodeOutbound;

/**
 * A room (a stored contact marked as room) is administered from its screen: the admin sheet shows
 * it and saves its name; a saved setting and the added participants are kept on the stored room.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomAdminTest {

    /**
     * Extra key that carries the room's id as a string into each screen and is read back from
     * started intents.
     */
    private static final String CONTACT_ID = "org.evroren.device.android.twinme.ContactId";

    /**
     * The application's repository; store and load both go through it, so the tests read the same
     * storage the screens write.
     */
    private static RepositoryService repository() {

        return TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).getTwinmeContext().getRepositoryService();
    }

    /**
     * Creates the contact through a one-off schema whose factory ignores its second argument and
     * builds the Group from the prepared attributes, so the room flag and the random factory and
     * twincode ids are set at creation and the init callback has nothing to do. Returns null if no
     * callback arrives within 10 seconds.
     */
    private static Group store(String name, boolean room) throws InterruptedException {

        List<AttributeNameValue> attributes = new ArrayList<>();
        attributes.add(new AttributeNameValue("name", name));
        attributes.add(new AttributeNameValue("factoryId", UUID.randomUUID()));
        attributes.add(new AttributeNameValue("twincodeOutboundId", UUID.randomUUID()));
        attributes.add(new AttributeNameValue("peerTwincodeOutboundId", UUID.randomUUID()));
        attributes.add(new AttributeNameValue("room", room));
        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        repository().createObject(RepositoryService.Schema.of(Group.TYPE, (id, none) -> Group.SCHEMA.createObject(id, attributes)),
                RepositoryService.AccessMode.PRIVATE, contact -> { }, (result, contact) -> stored.add(contact));
        return stored.poll(10, TimeUnit.SECONDS);
    }

    /**
     * Lists Group objects filtered to the given id and takes the first match, so each call sees
     * the latest stored state. The checked InterruptedException becomes an AssertionError because
     * load is called inside BooleanSupplier lambdas, which cannot throw it.
     */
    private static Group load(UUID id) {

        LinkedBlockingQueue<Group> loaded = new LinkedBlockingQueue<>();
        repository().listObjects(Group.SCHEMA, object -> id.equals(object.getId()), (result, list) -> loaded.add(list.get(0)));
        try {
            return loaded.poll(10, TimeUnit.SECONDS);
        } catch (InterruptedException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Rechecks the condition for at most 500 rounds of 20 ms, about 10 seconds, sleeping and then
     * running the main looper's queued tasks each round; the closing assert fails the test if it
     * never held. The condition runs on the test thread, so it may tap views and reload rooms.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {

        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * setup takes the screen through create, start and resume, so it has read the extra before the
     * test touches it.
     */
    private static <T extends Activity> T start(Class<T> screen, Group room) {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(CONTACT_ID, room.getId().toString());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void adminOpensFromTheRoomScreen() throws InterruptedException {

        Group room = store("Climbers", true);
        ShowRoomActivity showRoom = start(ShowRoomActivity.class, room);
        showRoom.findViewById(R.id.show_room_activity_admin_view).performClick();
        // The intent is only recorded, not launched; it is reused below to build the admin screen
        // with the same extra.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AdminRoomActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(room.getId().toString(), intent.getStringExtra(CONTACT_ID));

        AdminRoomActivity admin = Robolectric.buildActivity(AdminRoomActivity.class, intent).setup().get();
        EditText name = admin.findViewById(ResourceIds.adminRoomNameEditText);
        // Waits for the stored name to reach the field before editing it.
        waitFor(() -> "Climbers".equals(name.getText().toString()));
        name.setText("Summit");
        admin.findViewById(ResourceIds.adminRoomSaveView).performClick();
        waitFor(() -> "Summit".equals(load(room.getId()).getName()));
    }

    @Test
    public void aSecondEditIsSavedToo() throws InterruptedException {

        Group room = store("Climbers", true);
        AdminRoomActivity admin = start(AdminRoomActivity.class, room);
        EditText name = admin.findViewById(ResourceIds.adminRoomNameEditText);
        View save = admin.findViewById(ResourceIds.adminRoomSaveView);
        waitFor(() -> "Climbers".equals(name.getText().toString()));
        name.setText("Summit");
        save.performClick();
        waitFor(() -> "Summit".equals(load(room.getId()).getName()));
        // The screen stays open after a save; the saved room comes back to it, and then the next
        // tap saves the next edit.
        name.setText("Peak");
        // The tap sits inside the condition, so it repeats each round until one tap has taken
        // effect on the stored room.
        waitFor(() -> {
            save.performClick();
            return "Peak".equals(load(room.getId()).getName());
        });
    }

    @Test
    public void savedSettingPersistsOnTheRoom() throws InterruptedException {

        Group room = store("Climbers", true);
        SettingsRoomActivity settings = start(SettingsRoomActivity.class, room);
        RecyclerView list = settings.findViewById(R.id.activity_settings_room_recycler_view);
        // The list is laid out again each round so that rows added since the last round become
        // child views; six are expected.
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            return list.getChildCount() == 6;
        });
        // Video calls off leaves audio calls.
        list.getChildAt(3).performClick();
        Toolbar toolbar = settings.findViewById(R.id.activity_settings_room_toolbar);
        // The save control is the menu item's action view, which is clicked directly.
        toolbar.getMenu().findItem(R.id.activity_save_menu_action_save).getActionView().performClick();
        waitFor(settings::isFinishing);
        assertEquals(ConversationConfig.CallMode.CALL_AUDIO, load(room.getId()).getRoomSettings().getCallMode());
    }

    @Test
    public void addedParticipantsAreKeptOnTheRoom() throws InterruptedException {

        Group room = store("Climbers", true);
        Group alice = store("Alice", false);
        AddParticipantsRoomActivity picker = start(AddParticipantsRoomActivity.class, room);
        RecyclerView list = picker.findViewById(ResourceIds.addParticipantsRoomListView);
        // Rooms are not offered.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        picker.onItemClick(list, 0);
        Toolbar toolbar = picker.findViewById(ResourceIds.addParticipantsRoomToolbar);
        toolbar.getMenu().findItem(ResourceIds.addParticipantsActionItem).getActionView().performClick();
        // Waits for the save to finish the screen, then reloads the room to find Alice's id among
        // its participants.
        waitFor(picker::isFinishing);
        assertTrue(load(room.getId()).getParticipants().contains(alice.getId()));
    }

    @Test
    public void adminRowsAreLabelledAndTheThirdOpensTheInvitation() throws InterruptedException {

        Group room = store("Climbers", true);
        AdminRoomActivity admin = start(AdminRoomActivity.class, room);
        for (int label : new int[] { ResourceIds.adminRoomSettingsTextView, ResourceIds.adminRoomAddParticipantsTextView,
                ResourceIds.adminRoomMoreSettingsTextView, ResourceIds.adminRoomRemoveTextView }) {
            assertTrue(((TextView) admin.findViewById(label)).getText().length() > 0);
        }
        EditText name = admin.findViewById(ResourceIds.adminRoomNameEditText);
        // The tap waits until the room is loaded, shown by its name in the field.
        waitFor(() -> "Climbers".equals(name.getText().toString()));
        admin.findViewById(ResourceIds.adminRoomMoreSettingsView).performClick();
        assertEquals(InvitationRoomActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aParticipantRowRebuiltBySearchIsDeselected() throws InterruptedException {

        Group room = store("Climbers", true);
        Group alice = store("Alice", false);
        store("Bob", false);
        AddParticipantsRoomActivity picker = start(AddParticipantsRoomActivity.class, room);
        RecyclerView list = picker.findViewById(ResourceIds.addParticipantsRoomListView);
        waitFor(() -> {
            list.measure(0, 0);
            list.layout(0, 0, 1000, 2000);
            // Two rows, Alice and Bob, with the room left out; the height check waits for the
            // first row to be laid out with a size before it is tapped.
            return list.getChildCount() == 2 && list.getChildAt(0).getHeight() > 0;
        });
        picker.onItemClick(list, 0);
        ((EditText) picker.findViewById(ResourceIds.addParticipantsRoomSearchEditText)).setText("Ali");
        // Typing the filter rebuilds the list; one row is left, which the second tap hits.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        picker.onItemClick(list, 0);
        Toolbar toolbar = picker.findViewById(ResourceIds.addParticipantsRoomToolbar);
        toolbar.getMenu().findItem(ResourceIds.addParticipantsActionItem).getActionView().performClick();
        waitFor(picker::isFinishing);
        // Row 0 is tapped once before and once after the filter; the room must end up without
        // Alice among its participants.
        assertTrue(!load(room.getId()).getParticipants().contains(alice.getId()));
    }

    @Test
    public void aContactMadeFromAChannelsInvitationIsARoom() throws Exception {

        // The server is stopped in the finally block, so a failing assertion does not leave it
        // running on the port.
        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            AvatarLoader context = Devices.app("Bob");
            LinkedBlockingQueue<TwincodeOutbound> channel = new LinkedBlockingQueue<>();
            // A twincode named Climbers with type channel; its id becomes the invitation the
            // contact is made from.
            context.getTwincodeService().createTwincode(List.of(new AttributeNameValue(TwincodeOutbound.NAME, "Climbers"),
                    new AttributeNameValue(Attributes.TYPE, "channel")), (result, twincode) -> channel.add(twincode));
            UUID channelId = Devices.await(channel).getId();

            LinkedBlockingQueue<Group> contacts = new LinkedBlockingQueue<>();
            context.createContact(new ParsedUri(ParsedUri.Kind.Invitation, channelId), ConnectionMethod.QR_CODE, (result, contact) -> contacts.add((Group) contact));
            Group room = Devices.await(contacts);
            // Reloaded through the application's repository, the contact made from the channel's
            // invitation must carry the room flag.
            assertTrue(load(room.getId()).isRoom());
        } finally {
            server.stop();
        }
    }
}
