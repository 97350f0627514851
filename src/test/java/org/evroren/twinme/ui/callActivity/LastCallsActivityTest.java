/*
 * Two calls are put in the conversation with the paired contact, an audio one and then a video
 * one. LastCallsActivity is opened by contact id, and its tabs, swipe-to-delete and redial are
 * driven. The swipe is triggered by reading ItemTouchHelper's private callback through reflection
 * and calling onSwiped. The deletion is checked both on screen and in the conversation's stored
 * call descriptors. The redial goes through the ConfirmDialog added on top of the layout, and the
 * resulting CallActivity is built so that its offer reaches the peer.
 */
package org.evroren.twinme.ui.callActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.ConversationService;
import org.evroren.twinme.calls.CallStatus;
import org.evroren.twinme.ui.LastCallsActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.lang.reflect.Field;
import java.util.List;

import app.model.Group;
import dialogs.ConfirmDialog;

/**
 * The last calls with the peer, opened as the contact screen opens them: audio and video calls
 * under their tabs, one deleted by a swipe, and one called again after the confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class LastCallsActivityTest {

    @Test
    public void listsAudioAndVideoCallsDeletesOneAndRedials() throws Exception {

        ShadowChoreographer.setPaused(true);
        try (CallDevices devices = new CallDevices()) {
            Group contact = devices.contact;
            ConversationService conversations = devices.context.getConversationService();
            // The loop makes two calls, audio (false) then video (true), each started through
            // context.execute.
            for (boolean video : new boolean[] {false, true}) {
                devices.context.execute(() -> conversations.startCall(1, conversations.getConversation(contact).getId(),
                        contact.getPeerTwincodeOutboundId(), contact.getTwincodeOutboundId(), contact.getId(), video, false));
            }
            Intent intent = new Intent(devices.application, LastCallsActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", contact.getId().toString());
            LastCallsActivity activity = Robolectric.buildActivity(LastCallsActivity.class, intent).setup().get();
            RecyclerView list = activity.findViewById(R.id.last_calls_activity_recycler_view);
            // The audio tab lists only the audio call, hence a count of 1. The view-holder check
            // also waits for the list to lay out.
            devices.await("audio call", () -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
            // The tab must already be laid out, not left with a pending layout request while
            // frames are paused.
            assertFalse(activity.findViewById(R.id.last_calls_activity_audio_calls_radio_button).isLayoutRequested());

            // The video tab: its call is swiped away.
            activity.findViewById(R.id.last_calls_activity_video_calls_radio_button).performClick();
            devices.await("video call", () -> list.findViewHolderForAdapterPosition(0) != null);
            // mCallback is ItemTouchHelper's private field holding the swipe callback, so
            // reflection is needed to reach it.
            Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
            TextView emptyTitle = activity.findViewById(R.id.last_calls_activity_empty_title_view);
            devices.await("no video call", () -> list.getAdapter().getItemCount() == 0 && emptyTitle.getVisibility() == View.VISIBLE);
            assertEquals("No calls yet", emptyTitle.getText().toString());
            // The query asks for up to 10 call descriptors of any filter before Long.MAX_VALUE, so
            // all of them.
            List<ConversationService.Descriptor> stored = conversations.getDescriptors(conversations.getConversation(contact),
                    new ConversationService.Descriptor.Type[] {ConversationService.Descriptor.Type.CALL_DESCRIPTOR},
                    ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10);
            // Only the audio call is still stored, so the swipe removed the stored descriptor and
            // not just the row.
            assertEquals(1, stored.size());
            assertFalse(((ConversationService.CallDescriptor) stored.get(0)).isVideo());

            // The audio call again: confirmed over the list, it calls the peer.
            activity.findViewById(R.id.last_calls_activity_audio_calls_radio_button).performClick();
            devices.await("audio call", () -> list.findViewHolderForAdapterPosition(0) != null);
            // Clicking the row asks for confirmation instead of calling at once.
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            ViewGroup root = activity.findViewById(R.id.last_calls_activity_layout);
            // The confirm dialog is the last child added to the root layout.
            View dialog = root.getChildAt(root.getChildCount() - 1);
            assertTrue(dialog instanceof ConfirmDialog);
            // A height above zero means it has been laid out, and a top above the list's bottom
            // means it sits over the list.
            devices.await("dialog over the list", () -> dialog.getHeight() > 0 && dialog.getTop() < list.getBottom());
            assertTrue(Devices.findText(dialog, activity.getString(R.string.conversation_fragment_alert_call_on_cell_message)) != null);
            Devices.findText(dialog, activity.getString(android.R.string.ok)).performClick();
            devices.await("dialog gone", () -> dialog.getParent() == null);
            // The call screen is recorded on the application's shadow, not the activity's.
            Intent call = shadowOf(devices.application).getNextStartedActivity();
            assertEquals(CallStatus.OUTGOING_CALL, call.getSerializableExtra("org.evroren.device.android.twinme.CallMode"));
            // Building CallActivity from that intent starts the outgoing call, which offered()
            // then sees on the peer.
            Robolectric.buildActivity(CallActivity.class, call).setup();
            devices.await("call on the peer", () -> devices.offered() != null);
        } finally {
            ShadowChoreographer.setPaused(false);
        }
    }
}
