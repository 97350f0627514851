/*
 * Opens the receiver screen on a receiver named "Desk", stored in the app's repository through
 * TransferCallActivityTest.receiver. It then drives the edit screen that this screen starts. The
 * show screen's controller is paused while the edit screen works and resumed afterwards. This
 * proves that resuming shows the name saved in the repository, and that after a confirmed delete
 * the screen finishes. Repository and UI results come back through callbacks, so every check is a
 * Devices.waitFor poll rather than a single assertion.
 */
package org.evroren.twinme.ui.externalCallActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.LinkedBlockingQueue;

import model.CallReceiver;

/**
 * The call receiver's screen shows a rename made on the edit screen as soon as it is back, and
 * closes once the edit screen deleted the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowExternalCallActivityTest {

    @Test
    public void showsARenameAndClosesAfterADelete() throws Exception {

        Application application = RuntimeEnvironment.getApplication();
        RepositoryService repository = TwinmeApplicationImpl.getInstance(application).getTwinmeContext().getRepositoryService();
        // Stores a fresh receiver named "Desk" and waits up to ten seconds for the stored copy,
        // whose id the screen is opened on.
        CallReceiver receiver = TransferCallActivityTest.receiver();
        Intent intent = new Intent(application, ShowExternalCallActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.CallReceiverId", receiver.getId().toString());
        ActivityController<ShowExternalCallActivity> show = Robolectric.buildActivity(ShowExternalCallActivity.class, intent).setup();
        TextView title = show.get().findViewById(R.id.show_external_call_activity_title);
        // The title is filled after an asynchronous lookup, so the test waits for "Desk" to be
        // sure the receiver was loaded before it starts editing.
        Devices.waitFor(() -> "Desk".contentEquals(title.getText()));

        // Renamed on the edit screen: shown when back.
        show.get().findViewById(R.id.show_external_call_activity_edit_click_view).performClick();
        // Robolectric only records the intent the click started; the edit activity is then built
        // from that recorded intent by hand.
        Intent editIntent = shadowOf(show.get()).getNextStartedActivity();
        // The show screen is paused while the edit screen is in front, so the later resume is what
        // should refresh it.
        show.pause();
        EditExternalCallActivity edit = Robolectric.buildActivity(EditExternalCallActivity.class, editIntent).setup().get();
        EditText name = edit.findViewById(R.id.edit_external_call_activity_name_view);
        // The hint carries the current name once the edit screen has loaded the receiver, so the
        // field is only changed after that load.
        Devices.waitFor(() -> "Desk".equals(String.valueOf(name.getHint())));
        name.setText("Front desk");
        edit.findViewById(R.id.edit_external_call_activity_save_clickable_view).performClick();
        LinkedBlockingQueue<String> names = new LinkedBlockingQueue<>();
        // Each round issues a new listObjects whose callback queues the first receiver's name.
        // poll returns null until an answer arrives, so the wait repeats until the stored name
        // reads "Front desk".
        Devices.waitFor(() -> {
            repository.listObjects(CallReceiver.SCHEMA, null, (result, list) -> names.add(list.get(0).getName()));
            return "Front desk".equals(names.poll());
        });
        show.resume();
        // After the resume, the title must switch from "Desk" to the saved name without reopening
        // the screen.
        Devices.waitFor(() -> "Front desk".contentEquals(title.getText()));

        // Deleted on the edit screen: both close.
        show.pause();
        edit.findViewById(R.id.edit_external_call_activity_remove_clickable_view).performClick();
        ViewGroup layout = edit.findViewById(R.id.edit_external_call_activity_layout);
        // The confirmation's OK button is found by the platform OK string anywhere under the edit
        // layout.
        Devices.findText(layout, edit.getString(android.R.string.ok)).performClick();
        Devices.waitFor(edit::isFinishing);
        show.resume();
        // The show screen only learns of the delete on resume, and it must then finish by itself.
        Devices.waitFor(show.get()::isFinishing);
    }
}
