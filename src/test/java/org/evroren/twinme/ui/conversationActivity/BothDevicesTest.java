package org.evroren.twinme.ui.conversationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.twinme.ui.InfoItemActivity;
import org.evroren.twinme.ui.baseItemActivity.BaseItemActivity;
import org.evroren.twinme.ui.cleanupActivity.TypeCleanUpActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import app.model.Group;
import core.AvatarLoader;
import core.ServiceImpl;

/**
 * A conversation on the app's device (Bob) and a contact's (Alice): a message deleted on one goes
 * on the other, a reset for both from the clean-up screen empties both, the details of a message
 * open from its menu and from a reply's quote, and a like given on one device shows on the other.
 */
@RunWith(RobolectricTestRunner.class)
public class BothDevicesTest {

    private static final Descriptor.Type[] MESSAGES = { Descriptor.Type.OBJECT_DESCRIPTOR };

    /**
     * Bob's conversation screen with Alice, who has sent "Hi" when asked, and her side of it.
     */
    private static final class Both {

        final Group[] contacts;
        final ConversationService peerService;
        final ConversationService.Conversation peerConversation;
        final ConversationActivity activity;
        final RecyclerView list;

        Both(AvatarLoader context, ServiceImpl peer, boolean hi) throws Exception {

            contacts = FileMessagesTest.pair(context, peer);
            peerService = peer.getConversationService();
            peerConversation = peerService.getConversation(contacts[1]);
            if (hi) {
                peer.execute(() -> peerService.pushMessage(1, peerConversation, contacts[1].getTwincodeOutboundId(), "Hi"));
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConversationActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contacts[0].getId().toString());
            activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
            list = activity.findViewById(R.id.conversation_activity_list_view);
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == (hi ? 1 : 0), list));
        }

        /**
         * Alice's messages, newest first.
         */
        List<Descriptor> peerMessages() {

            return peerService.getDescriptors(peerConversation, MESSAGES, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10);
        }

        String peerMessage(int index) {

            return ((ConversationService.ObjectDescriptor) peerMessages().get(index)).getContent();
        }

        /**
         * Bob sends the text; the list then has count rows and Alice peerCount messages.
         */
        void send(String text, int count, int peerCount) throws Exception {

            ((EditText) activity.findViewById(R.id.conversation_activity_message_view)).setText(text);
            activity.findViewById(R.id.conversation_activity_send_view).performClick();
            assertTrue(FileMessagesTest.await(() -> list.getChildCount() == count && peerMessages().size() == peerCount, list));
        }

        /**
         * Opens the menu of the row and picks the option at position (reply, copy, delete, like,
         * details).
         */
        void option(int row, int position) {

            list.getChildAt(row).findViewById(R.id.text_item_text).performLongClick();
            RecyclerView options = activity.findViewById(R.id.conversation_activity_options_view);
            options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            options.layout(0, 0, 1000, 2000);
            options.getChildAt(position).performClick();
        }

        /**
         * The details screen that Bob's screen opened for the contact's item, with its rows once
         * there are count of them at least.
         */
        RecyclerView details(boolean peerItem, int count) throws Exception {

            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(InfoItemActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(contacts[0].getId().toString(), intent.getStringExtra("org.evroren.device.android.twinme.ContactId"));
            assertEquals(peerItem, intent.getBooleanExtra("org.evroren.device.android.twinme.IsPeerItem", !peerItem));
            RecyclerView rows = Robolectric.buildActivity(InfoItemActivity.class, intent).setup().get().findViewById(R.id.info_recycler_view);
            assertTrue(FileMessagesTest.await(() -> rows.getChildCount() >= count, rows));
            return rows;
        }
    }

    @Test
    public void myDeletedMessageGoesOnBothDevicesAndTheirsOnMineOnly() throws Exception {

        Devices.withPeer((context, peer) -> {
            Both both = new Both(context, peer, true);
            both.send("Hello", 2, 2);

            both.option(1, 2);
            assertTrue(FileMessagesTest.await(() -> both.list.getChildCount() == 1 && both.peerMessages().size() == 1, both.list));
            assertEquals("Hi", both.peerMessage(0));

            // Her message goes on my device only: the next message reaches her after it.
            both.option(0, 2);
            assertTrue(FileMessagesTest.await(() -> both.list.getChildCount() == 0, both.list));
            both.send("Again", 1, 2);
            assertEquals("Hi", both.peerMessage(1));
        });
    }

    @Test
    public void aResetForBothFromTheCleanUpScreenEmptiesBothDevices() throws Exception {

        Devices.withPeer((context, peer) -> {
            Both both = new Both(context, peer, true);
            File sea = FileMessagesTest.image("sea.png", 300, 200);
            peer.execute(() -> both.peerService.pushFile(2, both.peerConversation, both.contacts[1].getTwincodeOutboundId(), sea,
                    Descriptor.Type.IMAGE_DESCRIPTOR, "sea.png", true, null));
            assertTrue(FileMessagesTest.await(() -> FileMessagesTest.conversationFiles().size() == 4, both.list));
            both.send("Hello", 3, 2);

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), TypeCleanUpActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", both.contacts[0].getId().toString());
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
            assertNotNull(Devices.findText(layout, "Your messages and your contact's will be deleted on both devices."));
            ok.performClick();

            // Both devices are empty, with no file or thumbnail left.
            assertTrue(FileMessagesTest.await(() -> both.list.getChildCount() == 0 && both.peerMessages().isEmpty(), both.list));
            assertTrue(FileMessagesTest.await(() -> FileMessagesTest.conversationFiles().isEmpty(), both.list));
            assertTrue(FileMessagesTest.await(cleanUp::isFinishing, layout));
        });
    }

    @Test
    public void theMenusResetStaysLocalAndWhatFollowsReachesThePeerAsNew() throws Exception {

        Devices.withPeer((context, peer) -> {
            Both both = new Both(context, peer, false);
            both.send("Hello", 1, 1);

            both.activity.findViewById(R.id.conversation_activity_menu_button).performClick();
            RecyclerView menu = both.activity.findViewById(R.id.conversation_menu_list_view);
            FileMessagesTest.await(() -> menu.getChildCount() > 0, menu);
            menu.getChildAt(0).performClick();
            assertTrue(FileMessagesTest.await(() -> both.list.getChildCount() == 0, both.list));
            both.send("Again", 1, 2);
            assertEquals("Hello", both.peerMessage(1));
        });
    }

    @Test
    public void theDetailsOfAMessageOpenFromItsMenuAndFromAReplysQuote() throws Exception {

        Devices.withPeer((context, peer) -> {
            Both both = new Both(context, peer, true);

            // Her message's rows: its day, the message, its delivery (received here), its content.
            both.option(0, 4);
            RecyclerView rows = both.details(true, 6);
            assertNotNull(Devices.findText(rows.getChildAt(1), "Hi"));
            assertNull(Devices.findText(rows, "Received: not yet"));
            assertNotNull(Devices.findText(rows.getChildAt(5), "Hi"));

            // My answer's quote opens my answer's details.
            both.option(0, 0);
            both.send("Yes", 2, 2);
            both.list.getChildAt(1).findViewById(R.id.text_item_description_container).performClick();
            rows = both.details(false, 6);
            assertNotNull(Devices.findText(rows.getChildAt(1), "Hi"));
            assertNotNull(Devices.findText(rows.getChildAt(5), "Yes"));
        });
    }

    @Test
    public void theMessagesBobSeesReachAliceAsReceivedAndSeen() throws Exception {

        Devices.withPeer((context, peer) -> {
            Both both = new Both(context, peer, true);
            peer.execute(() -> both.peerService.pushMessage(1, both.peerConversation, both.contacts[1].getTwincodeOutboundId(), "Ho"));

            // Her details of both show when his device got them and when he saw them; his show it too.
            assertTrue(FileMessagesTest.await(() -> both.list.getChildCount() == 2 && both.peerMessages().stream()
                    .allMatch(message -> message.getResponseTime() > 0 && message.getReadTime() > 0), both.list));
            both.option(1, 4);
            assertNull(Devices.findText(both.details(true, 6), "Seen: not yet"));

            // Once she has read his message, its row shows her avatar as its state, and so do its
            // details, on the copy and on the Seen row; before, they show the received icon.
            both.send("Hello", 3, 3);
            assertTrue(FileMessagesTest.await(() -> isReceived(both.list.getChildAt(2)), both.list));
            both.option(2, 4);
            assertTrue(isReceived(both.details(false, 6).getChildAt(1)));
            peer.markDescriptorRead(both.peerMessages().get(0).getDescriptorId());
            assertTrue(FileMessagesTest.await(() -> shows(both.list.getChildAt(2).findViewById(R.id.text_item_state)), both.list));
            both.option(2, 4);
            RecyclerView rows = both.details(false, 6);
            assertTrue(FileMessagesTest.await(() -> shows(rows.getChildAt(1).findViewById(R.id.text_item_state))
                    && shows(rows.getChildAt(4).findViewById(R.id.status_item_avatar)), rows));
        });
    }

    private static boolean isReceived(View row) {

        return shadowOf(((ImageView) row.findViewById(R.id.text_item_state)).getDrawable()).getCreatedFromResId() == R.drawable.received_icon;
    }

    /**
     * Whether the view shows Alice's avatar, the default one.
     */
    private static boolean shows(ImageView view) {

        Drawable image = view.getDrawable();
        return image instanceof BitmapDrawable && ((BitmapDrawable) image).getBitmap() == ((BaseItemActivity) view.getContext()).getDefaultContactAvatar();
    }

    @Test
    public void aLikeGivenOnOneDeviceShowsOnTheOther() throws Exception {

        Devices.withPeer((context, peer) -> {
            Both both = new Both(context, peer, true);
            both.send("Hello", 2, 2);

            // Bob likes Alice's message: her device has his like.
            both.option(0, 3);
            Descriptor hi = both.peerMessages().get(1);
            assertTrue(FileMessagesTest.await(() -> both.peerService.getReactions(hi.getDescriptorId())
                    .containsKey(both.contacts[1].getPeerTwincodeOutboundId()), both.list));

            // Alice likes Bob's message: its details on his device list her.
            Descriptor hello = both.peerMessages().get(0);
            peer.setReaction(1, hello.getDescriptorId(), new ConversationService.ReactionInfo(ConversationService.ReactionType.LIKE, 0));
            assertTrue(FileMessagesTest.await(() -> !context.getConversationService().getReactions(hello.getDescriptorId()).isEmpty(), both.list));
            both.option(1, 4);
            RecyclerView rows = both.details(false, 6);
            assertNotNull(FileMessagesTest.await(() -> Devices.findText(rows, "Alice"), rows));
        });
    }
}
