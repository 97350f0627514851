/*
 * Exercises ExportActivity against a running server and real stored conversations, then reads each
 * exported file back from disk. twincode creates named twincodes and waits for their callbacks.
 * start opens the screen with an optional id extra and clicks the footer action while the
 * context's executor is blocked. export takes the file path from the status text, and line builds
 * one expected message line. The single test seeds a contact and a group, exports each of them and
 * then the whole account. It then checks that a stopped export leaves the number of files in the
 * exports directory unchanged; the server is stopped in finally even when an assertion fails.
 */
package org.evroren.twinme.ui.exportActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.DescriptorService.DescriptorRef;
import org.evroren.twinme.ui.TwinmeApplicationImpl;
import org.evroren.twinme.ui.contacts.Devices;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import app.iq.ObjectDescriptorImpl;
import app.model.Group;
import app.model.Group2;
import core.AvatarLoader;
import core.ConnectionStatus;
import server.ServerStandIn;
import twincode.TwincodeOutbound;

/**
 * Export from the export screen, through the ExportExecutor: a contact's conversation has each
 * side's lines with their date and author, a group's has its member's, the whole account's has
 * both; stopping the export ends it with an error and leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {

    /**
     * The callback may run on another thread, so the twincode is passed over through a blocking
     * queue; the callback adds it whatever the result code.
     */
    private static TwincodeOutbound twincode(AvatarLoader context, String name) throws InterruptedException {

        LinkedBlockingQueue<TwincodeOutbound> created = new LinkedBlockingQueue<>();
        context.getTwincodeService().createTwincode(Collections.singletonList(new AttributeNameValue(TwincodeOutbound.NAME, name)),
                (result, twincode) -> created.add(twincode));
        return Devices.await(created);
    }

    /**
     * The footer's action once the scan is done; its second click, when given, stops the export
     * before it can end: the services' thread is held until both clicks are queued.
     */
    private static ExportActivity start(String extra, UUID id, boolean stop) throws Exception {

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class);
        // extra is the key's suffix, "ContactId" or "GroupId"; a null extra adds no id, which the
        // test uses for the whole-account export.
        if (extra != null) {
            intent.putExtra("org.evroren.device.android.twinme." + extra, id.toString());
        }
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class, intent).setup().get();
        View action = activity.findViewById(R.id.export_footer_item_action_view);
        // The class comment takes an alpha of 1.0 on the footer action to mean the scan is done;
        // the clicks are made only after that.
        Devices.waitFor(() -> action.getAlpha() == 1.0f);
        // The task handed to the context's execute blocks on held, so anything the clicks queue
        // behind it cannot start until countDown, which lets a second click land before the export
        // ends. If the wait is interrupted, the interrupted status is set again.
        CountDownLatch held = new CountDownLatch(1);
        TwinmeApplicationImpl.getInstance(RuntimeEnvironment.getApplication()).getTwinmeContext().execute(() -> {
            try {
                held.await();
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
        });
        action.performClick();
        if (stop) {
            action.performClick();
        }
        held.countDown();
        return activity;
    }

    private static String export(String extra, UUID id) throws Exception {

        TextView statusView = start(extra, id, false).findViewById(R.id.export_activity_status_view);
        Devices.waitFor(() -> statusView.getText().toString().startsWith("Exported to "));
        // "Exported to " is 12 characters, so the substring from 12 is the file path. The bytes
        // are decoded with the platform default charset.
        return new String(Files.readAllBytes(new File(statusView.getText().toString().substring("Exported to ".length())).toPath()));
    }

    /**
     * The expected line must match the export exactly: a default-locale date and time, a space,
     * the author, ": ", the text and a newline.
     */
    private static String line(long date, String author, String text) {

        return DateFormat.getDateTimeInstance().format(new Date(date)) + " " + author + ": " + text + "\n";
    }

    @Test
    public void exportsEachLineWithItsAuthorAndDate() throws Exception {

        ServerStandIn server = new ServerStandIn(7474);
        server.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            AvatarLoader context = TwinmeApplicationImpl.getInstance(application).getTwinmeContext();
            context.connect();
            // The twincodes are created only once the context reports CONNECTED.
            Devices.waitFor(() -> context.getConnectionStatus() == ConnectionStatus.CONNECTED);
            TwincodeOutbound me = twincode(context, "Bob");
            TwincodeOutbound member = twincode(context, "Carol");
            // No twincode is created for peer; the contact's peer TwincodeOutbound is built
            // locally with no attributes, yet its line is expected under the contact's name,
            // Alice.
            UUID peer = UUID.randomUUID();
            Group contact = Devices.store(context, Group.SCHEMA, object -> {
                object.setName("Alice");
                object.setTwincodeOutbound(me);
                object.setPeerTwincodeOutbound(new TwincodeOutbound(peer, new ArrayList<>(), false));
            });
            Group2 group = Devices.store(context, Group2.SCHEMA, object -> {
                object.setName("Team");
                object.setTwincodeId(UUID.randomUUID());
                object.setTwincodeOutbound(me);
                object.setOwnerTwincode(me);
            });
            ConversationService conversations = context.getConversationService();
            // pushMessage stamps the current time, so the expected timestamp is read back from the
            // returned descriptor rather than fixed.
            long sent = conversations.pushMessage(1, conversations.getConversation(contact), me.getId(), "Hello Alice").getCreatedTimestamp();
            // The peer's message comes in through an IQ manager with timestamp 1000L, which is one
            // second after the epoch and so earlier than sent.
            conversations.createIqManager(conversations.getConversation(contact), peer, null, null)
                    .onObjectChanged(new ObjectDescriptorImpl(new DescriptorRef(0, peer, 1), 1000L, 1, null, null, "Hi Bob", true));
            conversations.addMember(1, group, member.getId());
            conversations.createIqManager(conversations.getGroupConversation(group), member.getId(), null, null)
                    .onObjectChanged(new ObjectDescriptorImpl(new DescriptorRef(0, member.getId(), 1), 2000L, 1, null, null, "Hi team", true));

            // A conversation exports as "# " plus its name, then its lines in ascending time, then
            // a blank line; Alice's line at 1000 ms comes before Bob's at sent.
            assertEquals("# Alice\n" + line(1000L, "Alice", "Hi Bob") + line(sent, "Bob", "Hello Alice") + "\n", export("ContactId", contact.getId()));
            assertEquals("# Team\n" + line(2000L, "Carol", "Hi team") + "\n", export("GroupId", group.getId()));
            // Only containment is checked for the account export, because the order of its
            // conversations is not asserted; account is passed as the failure message.
            String account = export(null, null);
            assertTrue(account, account.contains(line(2000L, "Carol", "Hi team")) && account.contains(line(sent, "Bob", "Hello Alice")));

            File directory = new File(application.getFilesDir(), "exports");
            // The directory already exists here because the earlier exports wrote to it; the count
            // taken before the stopped export must equal the count after.
            int files = directory.list().length;
            TextView statusView = start(null, null, true).findViewById(R.id.export_activity_status_view);
            Devices.waitFor(() -> "The export failed.".contentEquals(statusView.getText()));
            assertEquals(files, directory.list().length);
        } finally {
            server.stop();
        }
    }
}
