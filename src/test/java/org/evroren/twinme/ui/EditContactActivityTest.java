/*
 * Drives the contact card and edit screens on two paired devices from Devices.withPeer. It polls
 * in 50 ms steps, up to 200 times, while running the main looper, until asynchronous loading,
 * clicks and peer deletion show up.
 */
package org.evroren.twinme.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorItem;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import app.model.Group;
import core.AvatarLoader;
import dialogs.ConfirmDialog;
import resources.ViewIds;

/**
 * Deleting a contact on its edit screen, opened from its card: the peer's device deletes it too,
 * the card closes and the contact's notifications go. A description cleared there is saved.
 */
@RunWith(RobolectricTestRunner.class)
public class EditContactActivityTest {

    /**
     * Lists the DescriptorItem objects in the context's repository and blocks in Devices.await
     * until the callback delivers the list.
     */
    private static List<DescriptorItem> notifications(AvatarLoader context) throws InterruptedException {

        LinkedBlockingQueue<List<DescriptorItem>> items = new LinkedBlockingQueue<>();
        context.getRepositoryService().listObjects(DescriptorItem.SCHEMA, null, (result, list) -> items.add(list));
        return Devices.await(items);
    }

    @Test
    public void deletingTheContactDeletesItAtThePeer() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            Devices.pair(context, peer, 1);
            Group bob = Devices.contacts(peer).get(0);
            // Runs on the peer's executor. The pushed message gives the context device a
            // notification to check later.
            peer.execute(() -> peer.getConversationService().pushMessage(1, peer.getConversationService().getConversation(bob), bob.getTwincodeOutboundId(), "hello"));
            // Waits up to 200 × 50 ms = 10 s for the notification to appear.
            for (int i = 0; i < 200 && notifications(context).isEmpty(); i++) {
                Thread.sleep(50);
            }
            assertFalse(notifications(context).isEmpty());

            Intent card = new Intent(application, ShowContactActivity.class);
            card.putExtra("org.evroren.device.android.twinme.ContactId", Devices.contacts(context).get(0).getId().toString());
            ShowContactActivity showContact = Robolectric.buildActivity(ShowContactActivity.class, card).setup().get();
            Intent intent = null;
            // The edit row is clicked again on each pass because the card may load after setup.
            // The loop ends once an activity start is recorded.
            for (int i = 0; i < 200 && intent == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                showContact.findViewById(ViewIds.editContactRow).performClick();
                intent = shadowOf(application).getNextStartedActivity();
            }
            EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
            ViewGroup container = activity.findViewById(R.id.containerView);
            ConfirmDialog dialog = null;
            for (int i = 0; i < 200 && dialog == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                // Delete is clicked repeatedly until a ConfirmDialog is the last child of the
                // container.
                activity.findViewById(R.id.deleteButtonView).performClick();
                View last = container.getChildAt(container.getChildCount() - 1);
                dialog = last instanceof ConfirmDialog ? (ConfirmDialog) last : null;
            }
            assertNotNull("no delete dialog", dialog);
            Devices.findText(dialog, application.getString(android.R.string.ok)).performClick();

            // Waits for both the card to finish and the peer's contact list to empty, because the
            // peer deletes asynchronously.
            for (int i = 0; i < 200 && !(showContact.isFinishing() && Devices.contacts(peer).isEmpty()); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertTrue(showContact.isFinishing());
            assertTrue(activity.isFinishing());
            assertTrue(Devices.contacts(context).isEmpty());
            assertTrue(Devices.contacts(peer).isEmpty());
            // Deleting the contact also removed the notification created by the peer's message.
            assertTrue(notifications(context).isEmpty());
        });
    }

    @Test
    public void aClearedDescriptionIsSaved() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            Devices.pair(context, peer, 1);
            Group alice = Devices.contacts(context).get(0);
            alice.setDescription("Met at work");
            LinkedBlockingQueue<Object> updated = new LinkedBlockingQueue<>();
            // The description is stored before the edit screen opens, and the update callback is
            // awaited.
            context.getRepositoryService().updateObject(alice, (status, contact) -> updated.add(status));
            Devices.await(updated);

            Intent intent = new Intent(application, EditContactActivity.class);
            intent.putExtra("org.evroren.device.android.twinme.ContactId", alice.getId().toString());
            EditContactActivity activity = Robolectric.buildActivity(EditContactActivity.class, intent).setup().get();
            EditText description = activity.findViewById(R.id.descInputView);
            // The field fills asynchronously. Clearing it earlier could be overwritten by the
            // loaded "Met at work".
            Devices.waitFor(() -> "Met at work".contentEquals(description.getText()));
            description.setText("");
            activity.findViewById(R.id.saveButtonView).performClick();

            Devices.waitFor(activity::isFinishing);
            // The cleared text is stored as a null description, and the name stays "Alice".
            Devices.waitFor(() -> Devices.contacts(context).get(0).getDescription() == null);
            assertEquals("Alice", Devices.contacts(context).get(0).getName());
        });
    }
}
