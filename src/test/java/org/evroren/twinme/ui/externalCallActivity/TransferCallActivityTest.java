/*
 * Covers the transfer screen against the app's repository. The first test stores a receiver,
 * clicks the TRANSFER_CALL row of the main activity's side menu, and checks that the started
 * intent targets TransferCallActivity and carries that receiver's id as a string. The second test
 * opens TransferCallActivity on such an id and waits until the name shows. It then taps the
 * feature view, confirms with the OK button of the newest overlay, and polls the repository until
 * the stored receiver reports isTransfer. receiver() is package-visible and is reused by
 * ShowExternalCallActivityTest; confirmView is a depth-first search for a text view by its text.
 */
package org.evroren.twinme.ui.externalCallActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.mainActivity.MainActivity;
import org.evroren.twinme.ui.mainActivity.MainMenuItem;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import model.CallReceiver;

/**
 * The side menu's transfer entry opens the transfer screen with the account's call receiver; there,
 * confirming the tap-to-action makes it the receiver calls are transferred to.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferCallActivityTest {

    @Test
    public void sideMenuOpensTheScreenWithTheReceiver() throws Exception {

        // The receiver is stored before the main activity is built, so the menu action has an
        // account receiver to pass on.
        CallReceiver receiver = receiver();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView menu = main.findViewById(R.id.main_activity_menu_list_view);
        // Walks every menu row; getView with a null convertView inflates a new row, and
        // performClick on it runs the row's click handling. If no TRANSFER_CALL entry exists,
        // nothing is clicked.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MainMenuItem) menu.getAdapter().getItem(i)).getAction() == MainMenuItem.MenuItemAction.TRANSFER_CALL) {
                menu.getAdapter().getView(i, null, menu).performClick();
            }
        }

        // peekNextStartedActivity leaves the intent queued, so the getNextStartedActivity call
        // below can still take it.
        Devices.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TransferCallActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(receiver.getId().toString(), started.getStringExtra("org.evroren.device.android.twinme.CallReceiverId"));
    }

    @Test
    public void confirmingMakesTheReceiverTheTransferOne() throws InterruptedException {

        Application application = RuntimeEnvironment.getApplication();
        RepositoryService repository = TwinmeApplicationImpl.getInstance(application).getTwinmeContext().getRepositoryService();
        CallReceiver receiver = receiver();

        Intent intent = new Intent(application, TransferCallActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.CallReceiverId", receiver.getId().toString());
        TransferCallActivity activity = Robolectric.buildActivity(TransferCallActivity.class, intent).setup().get();
        TextView name = activity.findViewById(R.id.external_call_name_view);
        // Up to 100 rounds of 50 ms, about five seconds. Each round runs the tasks queued on the
        // UI thread, so the name can be set while the loop waits.
        for (int i = 0; i < 100 && !"Desk".equals(name.getText().toString()); i++) {
            Thread.sleep(50);
            ShadowLooper.runUiThreadTasks();
        }
        assertEquals("Desk", name.getText().toString());

        activity.findViewById(R.id.external_call_tap_to_feature_view).performClick();
        ViewGroup frame = activity.findViewById(R.id.external_call_screen_frame_layout);
        // The confirmation is taken to be the frame's last child, the view most recently added.
        // confirmView then finds its OK text view inside it; a null result would make performClick
        // throw.
        confirmView(frame.getChildAt(frame.getChildCount() - 1), activity.getString(android.R.string.ok)).performClick();

        // A one-element array lets the repository callback lambda store the list it receives.
        List<CallReceiver>[] found = new List[1];
        // Up to 100 rounds of 50 ms. The filter keeps only this receiver, so get(0) is the
        // receiver under test once any list has come back.
        for (int i = 0; i < 100 && (found[0] == null || !found[0].get(0).isTransfer()); i++) {
            Thread.sleep(50);
            repository.listObjects(CallReceiver.SCHEMA, object -> receiver.getId().equals(object.getId()), (result, list) -> found[0] = list);
        }
        // Fails if no answer marked the receiver as the transfer one within the rounds.
        assertTrue(found[0].get(0).isTransfer());
    }

    /**
     * Creates a private CallReceiver through createObject. The third argument sets the new
     * object's name to "Desk", and the fourth receives the stored copy. poll waits up to ten
     * seconds, and assertNotNull fails the test if nothing arrived.
     */
    static CallReceiver receiver() throws InterruptedException {

        RepositoryService repository = TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).getTwinmeContext().getRepositoryService();
        LinkedBlockingQueue<CallReceiver> stored = new LinkedBlockingQueue<>();
        repository.createObject(CallReceiver.SCHEMA, RepositoryService.AccessMode.PRIVATE, receiver -> receiver.setName("Desk"),
                (CopyResult result, CallReceiver receiver) -> stored.add(receiver));
        CallReceiver receiver = stored.poll(10, TimeUnit.SECONDS);
        assertNotNull(receiver);
        return receiver;
    }

    /**
     * Returns the view itself when it is a TextView whose text equals text. Otherwise it returns
     * the first match among its descendants in depth-first order, or null when there is none.
     */
    private static View confirmView(View view, String text) {

        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = confirmView(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
