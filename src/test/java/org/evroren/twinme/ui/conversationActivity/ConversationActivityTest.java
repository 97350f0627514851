/*
 * Drives ConversationActivity under Robolectric through one long scenario, and each step depends
 * on the rows that the step before it left. It stores a contact named Alice through the repository
 * and pushes a message into her conversation. It then opens the screen with her id in the intent
 * and, through the views only, sends, dims, deletes, replies to and resets messages. Last, it
 * feeds a shared contact into the conversation and opens its card. layout gives views a fixed size
 * so that a RecyclerView binds its children. await polls a condition while running queued
 * UI-thread tasks, and send builds on both to return the newly added row.
 */
package org.evroren.twinme.ui.conversationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.AcceptInvitationActivity;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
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
import java.util.function.BooleanSupplier;

import app.iq.TwincodeOutboundImpl;
import app.model.Group;
import core.AvatarLoader;
import twincode.TwincodeOutbound;

/**
 * The conversation with a contact: my sent message and the peer's show as text items (symbols
 * only without a bubble); a long press opens the item's menu (other rows dimmed, a tap beside
 * closes it) and its options delete it or make the next message answer it; the menu's reset
 * empties the conversation; a contact the peer shares shows at once, as a card that opens its
 * invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    /**
     * Measures exactly 1000 by 2000 and lays out at the origin. Robolectric runs no layout pass by
     * itself, so without this a RecyclerView has no child views to find or click. It returns the
     * same view so that a call can be chained.
     */
    private static View layout(View view) {

        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 2000);
        return view;
    }

    private static void await(BooleanSupplier done, View view) throws InterruptedException {

        // Polls at most 100 times, 20 ms apart, so about two seconds. It returns silently on
        // timeout, which is why callers assert the condition again afterwards. Each pass runs the
        // posted UI-thread tasks and lays the view out again, so newly bound rows appear.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.runUiThreadTasks();
            layout(view);
        }
    }

    private static View send(ConversationActivity activity, RecyclerView listView, String text, int count) throws InterruptedException {

        ((EditText) activity.findViewById(R.id.conversation_activity_message_view)).setText(text);
        activity.findViewById(R.id.conversation_activity_send_view).performClick();
        // The new row is the last child only once the list holds exactly count rows; the
        // assertEquals that follows fails the test if the wait ran out first.
        await(() -> listView.getChildCount() == count, listView);
        assertEquals(count, listView.getChildCount());
        return listView.getChildAt(count - 1);
    }

    @Test
    public void sendsAMessageThatShowsAsAnItem() throws InterruptedException {

        Application application = RuntimeEnvironment.getApplication();
        AvatarLoader context = TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
        // createObject reports the stored contact through a callback, so it crosses over a
        // blocking queue; poll waits at most ten seconds and yields null on timeout.
        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        context.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> {
            contact.setName("Alice");
            contact.setTwincodeOutbound(new TwincodeOutbound(UUID.randomUUID(), new ArrayList<>(), false));
        }, (result, contact) -> stored.add(contact));
        Group contact = stored.poll(10, TimeUnit.SECONDS);
        // Pushed before the screen opens, so the list starts with one row, "Hi"; that is why the
        // first send expects 2 rows.
        context.getConversationService().pushMessage(1, context.getConversationService().getConversation(contact), UUID.randomUUID(), "Hi");

        Intent intent = new Intent(application, ConversationActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        RecyclerView listView = activity.findViewById(R.id.conversation_activity_list_view);
        TextView titleView = activity.findViewById(R.id.conversation_activity_title_view);
        // Waiting for the title to show the contact's name makes sure she has loaded before
        // anything is sent.
        await(() -> "Alice".contentEquals(titleView.getText()), listView);

        // Example: the rows are "Hi" and then "Hello Alice", so count 2 returns row 1, the sent
        // message, which shows a state icon while row 0 does not.
        View first = send(activity, listView, "Hello Alice", 2);
        assertEquals("Hello Alice", ((TextView) first.findViewById(R.id.text_item_text)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.text_item_state).getVisibility());
        assertEquals(View.GONE, listView.getChildAt(0).findViewById(R.id.text_item_state).getVisibility());
        // A text of symbols only: its row has no top padding, while the text bubble of the first
        // message has some.
        View second = send(activity, listView, "\u2600\u2601", 3);
        assertEquals(0, second.findViewById(R.id.text_item_text).getPaddingTop());
        assertTrue(first.findViewById(R.id.text_item_text).getPaddingTop() > 0);

        // A long press on row 1 opens its menu. Only the other rows get the visible overlay, and a
        // tap on row 2's container closes the menu.
        first.findViewById(R.id.text_item_text).performLongClick();
        layout(listView);
        assertEquals(View.GONE, listView.getChildAt(1).findViewById(R.id.text_item_overlay).getVisibility());
        assertEquals(View.VISIBLE, listView.getChildAt(2).findViewById(R.id.text_item_overlay).getVisibility());
        listView.getChildAt(2).findViewById(R.id.text_item_container).performClick();
        assertFalse(activity.isMenuOpen());

        // Options: reply, copy, delete.
        RecyclerView options = activity.findViewById(R.id.conversation_activity_options_view);
        // Row 0 is "Hi"; the option at index 2 is delete, and afterwards the adapter holds 2 items
        // and the options view is hidden.
        listView.getChildAt(0).findViewById(R.id.text_item_text).performLongClick();
        layout(options);
        options.getChildAt(2).performClick();
        await(() -> listView.getAdapter().getItemCount() == 2, listView);
        assertEquals(2, listView.getAdapter().getItemCount());
        assertEquals(View.GONE, options.getVisibility());

        listView.getChildAt(0).findViewById(R.id.text_item_text).performLongClick();
        layout(options);
        // Row 0 is now "Hello Alice", a message of mine, so the reply bar's title reads "Reply to
        // me". The answer "Yes" then quotes it, and sending hides the reply view.
        options.getChildAt(0).performClick();
        assertEquals("Reply to me", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        View answer = send(activity, listView, "Yes", 3);
        assertEquals("Hello Alice", ((TextView) answer.findViewById(R.id.text_item_description_text)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.conversation_activity_reply_view).getVisibility());

        activity.findViewById(R.id.conversation_activity_menu_button).performClick();
        View menuView = activity.findViewById(R.id.conversation_activity_menu_view);
        ((RecyclerView) layout(menuView.findViewById(R.id.conversation_menu_list_view))).getChildAt(0).performClick();
        await(() -> listView.getAdapter().getItemCount() == 0, listView);
        assertEquals(View.GONE, menuView.getVisibility());
        assertEquals(0, listView.getAdapter().getItemCount());

        UUID peer = UUID.randomUUID();
        // Feeds a twincode named "Bob" to the IQ manager of this conversation, with a random peer
        // id, as a contact shared by the peer; it must show as a card row right away.
        context.getConversationService().createIqManager(context.getConversationService().getConversation(contact), peer, null, null).onObjectChanged(
                new TwincodeOutboundImpl(new DescriptorRef(0, peer, 1), 1, 1, null, null, UUID.randomUUID(), UUID.randomUUID(), "Bob", true));
        await(() -> listView.getChildCount() == 1, listView);
        View card = listView.getChildAt(0);
        assertEquals("Bob", ((TextView) card.findViewById(R.id.profile_item_name)).getText().toString());
        card.findViewById(R.id.profile_item_content_view).performClick();
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(AcceptInvitationActivity.class.getName(), next.getComponent().getClassName());
        // The extra is the peer id followed by ":1", which matches the peer and the 1 given to the
        // DescriptorRef above.
        assertEquals(peer + ":1", next.getStringExtra("org.evroren.device.android.twinme.DescriptorId"));
    }
}
