package org.evroren.twinme.ui.conversationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.twinme.ui.InfoItemActivity;
import org.evroren.twinme.ui.cleanupActivity.TypeCleanUpActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import app.model.Group;

/**
 * A conversation on the app's device (Bob) and a contact's (Alice): a message deleted on one goes
 * on the other, a reset for both from the clean-up screen empties both, the details of a message
 * open from its menu and from a reply's quote, and a like given on one device shows on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class BothDevicesTest {

    private static final Descriptor.Type[] MESSAGES = { Descriptor.Type.OBJECT_DESCRIPTOR };

    private static List<Descriptor> messages(ConversationService service, ConversationService.Conversation conversation) {

        return service.getDescriptors(conversation, MESSAGES, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10);
    }

    private static ConversationActivity open(Group contact) {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
        return Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
    }

    /**
     * Opens the menu of the row and picks the option at position (reply, copy, delete, like, details).
     */
    private static void option(ConversationActivity activity, RecyclerView list, int row, int position) throws Exception {

        list.getChildAt(row).findViewById(R.id.text_item_text).performLongClick();
        RecyclerView options = activity.findViewById(R.id.conversation_activity_options_view);
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1000, 2000);
        options.getChildAt(position).performClick();
    }

    private static void send(ConversationActivity activity, RecyclerView list, String text, int count) throws Exception {

        ((EditText) activity.findViewById(R.id.conversation_activity_message_view)).setText(text);
        activity.findViewById(R.id.conversation_activity_send_view).performClick();
        assertTrue(FileMessagesTest.await(() -> list.getChildCount() == count, list));
    }

    @Test
    public void myDeletedMessageGoesOnBothDevicesAndTheirsOnMineOnly() throws Exception {

        Devices.withPeer((context, peer) -> {
            Group[] contacts = FileMessagesTest.pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            peer.execute(() -> peerService.pushMessage(1, peerConversation, contacts[1].getTwincodeOutboundId(), "Hi"));

            ConversationActivity activity = open(contacts[0]);
            RecyclerView list = activity.findViewById(R.id.conversation_activity_list_view);
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == 1, list));
            send(activity, list, "Hello", 2);
            assertTrue(FileMessagesTest.await(() -> messages(peerService, peerConversation).size() == 2, list));

            option(activity, list, 1, 2);
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == 1, list));
            assertTrue(FileMessagesTest.await(() -> messages(peerService, peerConversation).size() == 1, list));
            assertEquals("Hi", ((ConversationService.ObjectDescriptor) messages(peerService, peerConversation).get(0)).getContent());

            // Her message goes on my device only: the next message reaches her after it.
            option(activity, list, 0, 2);
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == 0, list));
            send(activity, list, "Again", 1);
            assertTrue(FileMessagesTest.await(() -> messages(peerService, peerConversation).size() == 2, list));
            assertEquals("Hi", ((ConversationService.ObjectDescriptor) messages(peerService, peerConversation).get(1)).getContent());
        });
    }

    @Test
    public void aResetForBothFromTheCleanUpScreenEmptiesBothDevices() throws Exception {

        Devices.withPeer((context, peer) -> {
            Group[] contacts = FileMessagesTest.pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            ConversationService.Conversation conversation = context.getConversationService().getConversation(contacts[0]);
            peer.execute(() -> peerService.pushMessage(1, peerConversation, contacts[1].getTwincodeOutboundId(), "Hi"));
            context.execute(() -> context.getConversationService().pushMessage(1, conversation, contacts[0].getTwincodeOutboundId(), "Hello"));
            View root = open(contacts[0]).findViewById(R.id.conversation_activity_list_view);
            assertTrue(FileMessagesTest.await(() -> messages(peerService, peerConversation).size() == 2
                    && messages(context.getConversationService(), conversation).size() == 2, root));

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TypeCleanUpActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contacts[0].getId().toString());
            TypeCleanUpActivity cleanUp = Robolectric.buildActivity(TypeCleanUpActivity.class, intent).setup().get();
            RecyclerView rows = cleanUp.findViewById(R.id.type_clean_up_activity_list_view);
            ViewGroup layout = cleanUp.findViewById(R.id.type_clean_up_activity_layout);
            // The reset asks for a confirmation once the contact is loaded.
            FileMessagesTest.await(() -> rows.getChildCount() == 3, rows);
            View ok = null;
            for (int i = 0; i < 3 && ok == null; i++) {
                rows.getChildAt(2).performClick();
                ok = FileMessagesTest.await(() -> Devices.findText(layout, "OK"), layout);
            }
            ok.performClick();

            assertTrue(FileMessagesTest.await(() -> messages(context.getConversationService(), conversation).isEmpty()
                    && messages(peerService, peerConversation).isEmpty(), layout));
            assertTrue(FileMessagesTest.await(cleanUp::isFinishing, layout));
        });
    }

    @Test
    public void theDetailsOfAMessageOpenFromItsMenuAndFromAReplysQuote() throws Exception {

        Devices.withPeer((context, peer) -> {
            Group[] contacts = FileMessagesTest.pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            peer.execute(() -> peerService.pushMessage(1, peerConversation, contacts[1].getTwincodeOutboundId(), "Hi"));

            ConversationActivity activity = open(contacts[0]);
            RecyclerView list = activity.findViewById(R.id.conversation_activity_list_view);
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == 1, list));
            option(activity, list, 0, 4);
            Intent details = shadowOf(activity).getNextStartedActivity();
            assertEquals(InfoItemActivity.class.getName(), details.getComponent().getClassName());
            assertEquals(contacts[0].getId().toString(), details.getStringExtra("org.evroren.device.android.twinme.ContactId"));
            assertTrue(details.getBooleanExtra("org.evroren.device.android.twinme.IsPeerItem", false));

            // The message's rows: its day, the message, its delivery (received here), its content.
            InfoItemActivity info = Robolectric.buildActivity(InfoItemActivity.class, details).setup().get();
            RecyclerView rows = info.findViewById(R.id.info_recycler_view);
            assertTrue(FileMessagesTest.await(() -> rows.getAdapter() != null && rows.getChildCount() == 6, rows));
            assertNotNull(Devices.findText((ViewGroup) rows.getChildAt(1), "Hi"));
            assertTrue(Devices.findText(rows, "Received: not yet") == null && Devices.findText(rows, "Seen: not yet") != null);
            assertNotNull(Devices.findText((ViewGroup) rows.getChildAt(5), "Hi"));

            // My answer's quote opens my answer's details.
            option(activity, list, 0, 0);
            send(activity, list, "Yes", 2);
            list.getChildAt(1).findViewById(R.id.text_item_description_container).performClick();
            details = shadowOf(activity).getNextStartedActivity();
            assertEquals(InfoItemActivity.class.getName(), details.getComponent().getClassName());
            assertFalse(details.getBooleanExtra("org.evroren.device.android.twinme.IsPeerItem", true));
            info = Robolectric.buildActivity(InfoItemActivity.class, details).setup().get();
            RecyclerView answer = info.findViewById(R.id.info_recycler_view);
            assertTrue(FileMessagesTest.await(() -> answer.getChildCount() == 6, answer));
            assertNotNull(Devices.findText((ViewGroup) answer.getChildAt(1), "Hi"));
            assertNotNull(Devices.findText((ViewGroup) answer.getChildAt(5), "Yes"));
        });
    }

    @Test
    public void aLikeGivenOnOneDeviceShowsOnTheOther() throws Exception {

        Devices.withPeer((context, peer) -> {
            Group[] contacts = FileMessagesTest.pair(context, peer);
            ConversationService peerService = peer.getConversationService();
            ConversationService.Conversation peerConversation = peerService.getConversation(contacts[1]);
            peer.execute(() -> peerService.pushMessage(1, peerConversation, contacts[1].getTwincodeOutboundId(), "Hi"));

            ConversationActivity activity = open(contacts[0]);
            RecyclerView list = activity.findViewById(R.id.conversation_activity_list_view);
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == 1, list));
            send(activity, list, "Hello", 2);
            assertTrue(FileMessagesTest.await(() -> messages(peerService, peerConversation).size() == 2, list));

            // Bob likes Alice's message: her device has his like.
            option(activity, list, 0, 3);
            Descriptor hi = messages(peerService, peerConversation).get(1);
            assertTrue(FileMessagesTest.await(() -> peerService.getReactions(hi.getDescriptorId())
                    .containsKey(contacts[1].getPeerTwincodeOutboundId()), list));

            // Alice likes Bob's message: its details on his device list her.
            Descriptor hello = messages(peerService, peerConversation).get(0);
            peer.setReaction(1, hello.getDescriptorId(), new ConversationService.ReactionInfo(ConversationService.ReactionType.LIKE, 0));
            assertTrue(FileMessagesTest.await(() -> !context.getConversationService().getReactions(hello.getDescriptorId()).isEmpty(), list));
            option(activity, list, 1, 4);
            InfoItemActivity info = Robolectric.buildActivity(InfoItemActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
            RecyclerView rows = info.findViewById(R.id.info_recycler_view);
            assertNotNull(FileMessagesTest.await(() -> Devices.findText(rows, "Alice"), rows));
        });
    }
}
