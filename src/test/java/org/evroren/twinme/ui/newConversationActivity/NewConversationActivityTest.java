/*
 * Checks the new-conversation picker under Robolectric: the main screen's toolbar action starts
 * it, and a picker built on the real application lists stored contacts and starts a conversation.
 * Contacts are written through the application's repository by a blocking helper before the picker
 * is built, so its first load can already find them. Started activities are not launched; the
 * application shadow records their intents, and each test reads the next one.
 */
package org.evroren.twinme.ui.newConversationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.conversationActivity.ConversationActivity;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.model.Group;
import app.resources.ResourceIds;
import twincode.TwincodeFactory;
import twincode.TwincodeOutbound;

/**
 * The picker lists the stored contacts that a factory made (not the others) under the
 * create-group row and the header; a tap on one opens its conversation.
 */
@RunWith(RobolectricTestRunner.class)
public class NewConversationActivityTest {

    /**
     * Stores a named contact and blocks until the repository's completion callback hands it over,
     * failing the test if nothing arrives within 10 seconds. With active set, the contact gets a
     * pairing built from a fresh factory and outbound twincode with random ids; without it, the
     * contact has no pairing.
     */
    private static Group store(Application application, String name, boolean active) throws InterruptedException {

        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        TwinmeApplicationImpl.getInstance(application).getTwinmeContext().getRepositoryService().createObject(Group.SCHEMA,
                RepositoryService.AccessMode.PRIVATE, contact -> {
                    contact.setName(name);
                    if (active) {
                        TwincodeOutbound twincode = new TwincodeOutbound(UUID.randomUUID(), new ArrayList<>(), false);
                        contact.setPairing(new TwincodeFactory(UUID.randomUUID(), Group.SCHEMA.getId(), twincode, UUID.randomUUID(), new ArrayList<>()));
                    }
                }, (CopyResult result, Group contact) -> stored.add(contact));
        Group contact = stored.poll(10, TimeUnit.SECONDS);
        assertNotNull(contact);
        return contact;
    }

    @Test
    public void mainToolbarActionOpensThePicker() {

        Application application = RuntimeEnvironment.getApplication();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(application, MainActivity.class)).setup().get();
        shadowOf(activity).clickMenuItem(R.id.main_activity_new_conversation_action);
        assertEquals(NewConversationActivity.class.getName(), shadowOf(application).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void listsActiveContactsAndOpensTheConversation() throws InterruptedException {

        Application application = RuntimeEnvironment.getApplication();
        Group alice = store(application, "Alice", true);
        store(application, "Bob", false);

        NewConversationActivity activity = Robolectric.buildActivity(NewConversationActivity.class, new Intent(application, NewConversationActivity.class))
                .setup().get();
        RecyclerView list = activity.findViewById(ResourceIds.newConversationListView);
        // Waits at most 100 rounds of 50 ms, about 5 seconds, for the three rows: each round
        // sleeps and then runs the tasks queued on the main looper, which Robolectric does not run
        // by itself while the test thread sleeps.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() < 3; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        // Three rows means the create-group row, the header and Alice; Bob, stored without a
        // pairing, must be left out.
        assertEquals(3, list.getAdapter().getItemCount());
        // Measuring and laying out the list makes its rows exist as child views, so getChildAt(2)
        // returns Alice's row.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        assertEquals("Alice", ((TextView) list.getChildAt(2).findViewById(ResourceIds.contactItemSecondView)).getText().toString());

        activity.onItemClick(list, 2);
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(ConversationActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(alice.getId().toString(), started.getStringExtra("org.evroren.device.android.twinme.ContactId"));
    }
}
