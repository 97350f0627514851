package org.evroren.twinme.ui.conversationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;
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

import app.iq.TwincodeOutboundImpl;
import app.model.Group;
import core.AvatarLoader;
import twincode.TwincodeOutbound;

/**
 * A message sent from the conversation with a contact shows as my text item, one under another
 * twincode as the peer's; a long press on it
 * opens its menu, which dims the other rows, and a tap beside the items closes it, or its delete
 * option removes it, or its reply option makes the next message answer it; a message of
 * symbols only is shown without a bubble; the menu's reset empties the conversation; a contact that
 * the peer shares shows as a card that opens its invitation.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationActivityTest {

    private RecyclerView listView;

    private View send(ConversationActivity activity, String text, int count) throws InterruptedException {

        ((EditText) activity.findViewById(R.id.conversation_activity_message_view)).setText(text);
        activity.findViewById(R.id.conversation_activity_send_view).performClick();
        for (int i = 0; i < 100 && listView.getChildCount() < count; i++) {
            Thread.sleep(20);
            ShadowLooper.runUiThreadTasks();
            listView.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            listView.layout(0, 0, 1000, 2000);
        }
        assertEquals(count, listView.getChildCount());
        return listView.getChildAt(count - 1);
    }

    @Test
    public void sendsAMessageThatShowsAsAnItem() throws InterruptedException {

        Application application = RuntimeEnvironment.getApplication();
        LinkedBlockingQueue<Group> stored = new LinkedBlockingQueue<>();
        TwinmeApplicationImpl.getInstance(application).getTwinmeContext().getRepositoryService().createObject(Group.SCHEMA,
                RepositoryService.AccessMode.PRIVATE, contact -> {
                    contact.setName("Alice");
                    contact.setTwincodeOutbound(new TwincodeOutbound(UUID.randomUUID(), new ArrayList<>(), false));
                }, (CopyResult result, Group contact) -> stored.add(contact));
        Group contact = stored.poll(10, TimeUnit.SECONDS);
        assertNotNull(contact);

        AvatarLoader context = TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
        context.getConversationService().pushMessage(1, context.getConversationService().getConversation(contact), UUID.randomUUID(), "Hi");

        Intent intent = new Intent(application, ConversationActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
        ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class, intent).setup().get();
        listView = activity.findViewById(R.id.conversation_activity_list_view);
        for (int i = 0; i < 100 && !"Alice".contentEquals(((TextView) activity.findViewById(R.id.conversation_activity_title_view)).getText()); i++) {
            Thread.sleep(20);
            ShadowLooper.runUiThreadTasks();
        }

        View first = send(activity, "Hello Alice", 2);
        assertEquals("Hello Alice", ((TextView) first.findViewById(R.id.text_item_text)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.text_item_state).getVisibility());
        assertEquals(View.GONE, listView.getChildAt(0).findViewById(R.id.text_item_state).getVisibility());
        View second = send(activity, "\u2600\u2601", 3);
        assertEquals(0, second.findViewById(R.id.text_item_text).getPaddingTop());
        assertTrue(first.findViewById(R.id.text_item_text).getPaddingTop() > 0);

        first.findViewById(R.id.text_item_text).performLongClick();
        ShadowLooper.runUiThreadTasks();
        listView.layout(0, 0, 1000, 2000);
        assertTrue(activity.isMenuOpen());
        assertEquals(View.GONE, listView.getChildAt(1).findViewById(R.id.text_item_overlay).getVisibility());
        assertEquals(View.VISIBLE, listView.getChildAt(2).findViewById(R.id.text_item_overlay).getVisibility());

        listView.getChildAt(2).findViewById(R.id.text_item_container).performClick();
        assertFalse(activity.isMenuOpen());

        listView.getChildAt(0).findViewById(R.id.text_item_text).performLongClick();
        RecyclerView options = activity.findViewById(R.id.conversation_activity_options_view);
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1000, 500);
        options.getChildAt(2).performClick();
        for (int i = 0; i < 100 && listView.getAdapter().getItemCount() > 2; i++) {
            Thread.sleep(20);
            ShadowLooper.runUiThreadTasks();
        }
        listView.layout(0, 0, 1000, 2000);
        assertEquals(2, listView.getAdapter().getItemCount());
        assertEquals(View.GONE, options.getVisibility());

        listView.getChildAt(0).findViewById(R.id.text_item_text).performLongClick();
        options.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 1000, 500);
        options.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.conversation_activity_reply_view).getVisibility());
        assertEquals("Reply to me", ((TextView) activity.findViewById(R.id.titleView)).getText().toString());
        View answer = send(activity, "Yes", 3);
        assertEquals("Hello Alice", ((TextView) answer.findViewById(R.id.text_item_description_text)).getText().toString());
        assertEquals(View.VISIBLE, answer.findViewById(R.id.text_item_description_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.conversation_activity_reply_view).getVisibility());

        activity.findViewById(R.id.conversation_activity_menu_button).performClick();
        View menuView = activity.findViewById(R.id.conversation_activity_menu_view);
        assertEquals(View.VISIBLE, menuView.getVisibility());
        RecyclerView menuList = menuView.findViewById(R.id.conversation_menu_list_view);
        menuList.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        menuList.layout(0, 0, 1000, 2000);
        menuList.getChildAt(0).performClick();
        for (int i = 0; i < 100 && listView.getChildCount() > 0; i++) {
            Thread.sleep(20);
            ShadowLooper.runUiThreadTasks();
            listView.layout(0, 0, 1000, 2000);
        }
        assertEquals(View.GONE, menuView.getVisibility());
        assertEquals(0, listView.getAdapter().getItemCount());

        UUID peer = UUID.randomUUID();
        context.getConversationService().createIqManager(context.getConversationService().getConversation(contact), null, null).onObjectChanged(
                new TwincodeOutboundImpl(new DescriptorRef(0, peer, 1), 1, 1, null, null, UUID.randomUUID(), UUID.randomUUID(), "Bob", true));
        send(activity, "Ok", 2);
        View card = listView.getChildAt(0);
        assertEquals("Bob", ((TextView) card.findViewById(R.id.profile_item_name)).getText().toString());
        card.findViewById(R.id.profile_item_content_view).performClick();
        Intent next = shadowOf(application).getNextStartedActivity();
        assertEquals(AcceptInvitationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(peer + ":1", next.getStringExtra("org.evroren.device.android.twinme.DescriptorId"));
    }
}
