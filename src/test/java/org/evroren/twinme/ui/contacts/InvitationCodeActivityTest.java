/*
 * Tests the invitations screen against the server on port 7474. createInvitation opens the screen
 * from the add-contact screen, taps the add row until a dialog appears, and clicks the dialog's
 * first child. stored reads the saved invitations from the repository. waitFor polls the list's
 * item count, then lays the list out so view holders can be looked up. The first test uses only
 * the app's context; the second uses Devices.withPeer so that a second context redeems the code.
 */
package org.evroren.twinme.ui.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.AddContactActivity;
import org.evroren.twinme.ui.AppState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import core.AvatarLoader;
import dialogs.ConfirmDialog;
import models.Invitation;
import server.ServerStandIn;
import twincode.TwincodeOutbound;

/**
 * The invitations screen opened from the add-contact screen: the add row makes an invitation whose
 * code the server stand-in issues; closing its dialog keeps it in the list; a swipe deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationCodeActivityTest {

    private static List<Invitation> stored(AvatarLoader context) throws InterruptedException {

        LinkedBlockingQueue<List<Invitation>> invitations = new LinkedBlockingQueue<>();
        context.getRepositoryService().listObjects(Invitation.SCHEMA, null, (result, list) -> invitations.add(list));
        // poll yields null after 10 seconds without a reply, unlike Devices.await, which asserts
        // the value is not null.
        return invitations.poll(10, TimeUnit.SECONDS);
    }

    private static void waitFor(RecyclerView list, int count) throws InterruptedException {

        // Up to 400 rounds of 50 ms; the fixed 480 by 800 layout follows only once the count is
        // asserted, so holders exist for the rows checked.
        for (int i = 0; i < 400 && list.getAdapter().getItemCount() != count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(count, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void createsListsAndDeletesAnInvitation() throws Exception {

        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            AvatarLoader context = Devices.app("Bob");
            RecyclerView list = createInvitation(RuntimeEnvironment.getApplication());

            // Making one invitation takes the list from 1 to 3 items, and the invitation's code
            // shows in the row at position 2.
            waitFor(list, 3);
            List<Invitation> invitations = stored(context);
            assertEquals(1, invitations.size());
            String code = invitations.get(0).getInvitationCode().getCode();
            assertEquals(code, ((TextView) list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.invitation_item_view_code)).getText().toString());

            // The swipe is simulated through reflection: the ItemTouchHelper's private mCallback
            // field gives its callback, and onSwiped is called with a left swipe on the invitation
            // row. This requires the helper to be the list's item decoration 0.
            Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0))).onSwiped(list.findViewHolderForAdapterPosition(2), ItemTouchHelper.LEFT);
            // Deleting takes the list back to its single add row and leaves no invitation in the
            // repository.
            waitFor(list, 1);
            assertTrue(stored(context).isEmpty());
        } finally {
            server.stop();
        }
    }

    /**
     * A peer's device that uses the code of my invitation makes the contact, and so does mine.
     */
    @Test
    public void theCodeMakesTheContactOnBothSides() throws Exception {

        Devices.withPeer((context, peer) -> {
            createInvitation(RuntimeEnvironment.getApplication());
            String code = stored(context).get(0).getInvitationCode().getCode();

            LinkedBlockingQueue<TwincodeOutbound> twincodes = new LinkedBlockingQueue<>();
            // The peer looks the code up on the server; found.first is the twincode it resolves
            // to, and its id is used as a scanned invitation would be.
            peer.getTwincodeService().getInvitationCode(code, (status, found) -> twincodes.add(found.first));
            Devices.invite(peer, Devices.await(twincodes).getId());
            // paired polls each side until its first contact has its peer, so the assertions don't
            // depend on which side finishes first.
            assertTrue(Devices.paired(peer, 1).get(0).hasPeer());
            assertTrue(Devices.paired(context, 1).get(0).hasPeer());
            assertEquals("Alice", Devices.contacts(context).get(0).getName());
        });
    }

    /**
     * Opens the invitations screen from the add-contact screen and makes an invitation with its
     * add row, up to the dialog that shows it.
     */
    private static RecyclerView createInvitation(Application application) throws InterruptedException {

        AddContactActivity addContact = Robolectric.buildActivity(AddContactActivity.class, new Intent(application, AddContactActivity.class)).setup().get();
        addContact.getAppState().setSectionEnabled(AppState.Section.MINI_CODE, false);
        addContact.findViewById(R.id.add_contact_activity_invitations_view).performClick();
        Intent intent = shadowOf(application).getNextStartedActivity();
        InvitationCodeActivity activity = Robolectric.buildActivity(InvitationCodeActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.invitation_code_activity_invitations_list);
        // Before any invitation exists, the list holds one item, the add row tapped below.
        waitFor(list, 1);

        ViewGroup layout = activity.findViewById(R.id.invitation_code_activity_layout);
        ConfirmDialog dialog = null;
        // The outer loop taps the add row again after every 20 rounds of 50 ms (about a second),
        // up to 100 times, so a tap that produced no dialog is repeated; the dialog is found as
        // the layout's last child.
        for (int i = 0; i < 100 && dialog == null; i++) {
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            for (int j = 0; j < 20 && dialog == null; j++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                View last = layout.getChildAt(layout.getChildCount() - 1);
                dialog = last instanceof ConfirmDialog ? (ConfirmDialog) last : null;
            }
        }
        assertNotNull("no invitation dialog", dialog);
        // The dialog's first child is clicked without checking which control it is; callers then
        // expect the list to grow to 3 items.
        dialog.getChildAt(0).performClick();
        return list;
    }
}
