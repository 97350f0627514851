/*
 * Covers the account list and the two-step deletion: DeleteAccountActivity starts the
 * DeleteAccountConfirmActivity sheet for a result. confirm taps the sheet's confirm button, types
 * a word and taps again. The sheet's result is then passed back to the delete screen by hand
 * through receiveResult, because each screen is built on its own here. The main test builds shared
 * state with a peer, then checks deletion by polling the peer's contacts, the rows of every table
 * in evroren.db, the notification tray, the server's twincode lookups, and the screen the launcher
 * opens.
 */
package org.evroren.twinme.ui.accountActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.twinme.ui.SplashScreenActivity;
import org.evroren.twinme.ui.contacts.Devices;
import org.evroren.twinme.ui.welcomeActivity.WelcomeActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.model.Group;
import app.model.Profile;
import core.ServiceImpl;

/**
 * The account screen lists its actions and opens the deletion; a deletion confirmed by typing OK
 * deletes the account here, at its peers and on the server, and ends on the deleted-account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    @Test
    public void accountRowsOpenTheirScreens() {

        // The list is measured and laid out by hand into a 1000 by 3000 box so that its view
        // holders exist; findViewHolderForAdapterPosition returns null for rows that are not laid
        // out.
        AccountActivity activity = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.account_activity_list_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 3000);
        // Eight rows; the last, at position 7, must open the deletion screen.
        assertEquals(8, list.getAdapter().getItemCount());

        list.findViewHolderForAdapterPosition(7).itemView.performClick();
        assertEquals(DeleteAccountActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Two profiles, each with a contact on the peer's device (one made by scanning the peer's code),
     * messages both ways and the peer's two in the tray: a wrong word on the confirm sheet keeps
     * everything; OK deletes each contact at the peer too, and nothing of the account stays on the
     * server, in the database or in the tray; the next start shows the welcome screen.
     */
    @Test
    public void deletingTheAccountLeavesNothingOfIt() throws Exception {

        Devices.withPeer((context, peer) -> {
            Application application = RuntimeEnvironment.getApplication();
            ((ServiceImpl) context).createProfile(context.newRequestId(), "Work", null);
            List<UUID> twincodes = new ArrayList<>();
            for (int i = 0; i < 200 && twincodes.size() < 2; i++) {
                Thread.sleep(50);
                LinkedBlockingQueue<List<Profile>> profiles = new LinkedBlockingQueue<>();
                context.getProfiles((status, list) -> profiles.add(list));
                twincodes.clear();
                Devices.await(profiles).forEach(profile -> twincodes.add(profile.getTwincodeOutboundId()));
            }
            LinkedBlockingQueue<Profile> current = new LinkedBlockingQueue<>();
            context.getCurrentProfile((status, profile) -> current.add(profile));
            // The current profile's twincode decides which profile the peer scans: the other one.
            UUID scanning = Devices.await(current).getTwincodeOutboundId();
            LinkedBlockingQueue<List<Profile>> peerProfiles = new LinkedBlockingQueue<>();
            peer.getProfiles((status, list) -> peerProfiles.add(list));
            // My current profile scans the peer's code, the peer scans my other profile's.
            Devices.invite((ServiceImpl) context, Devices.await(peerProfiles).get(0).getTwincodeOutboundId());
            // If the first listed twincode is the current profile's, index 1 is the other profile;
            // otherwise index 0 is.
            Devices.invite(peer, twincodes.get(twincodes.get(0).equals(scanning) ? 1 : 0));
            List<Group> contacts = Devices.paired(context, 2);
            // The contacts' own outbound twincodes join the profiles' twincodes in the list that
            // must all be gone from the server at the end.
            contacts.forEach(contact -> twincodes.add(contact.getTwincodeOutboundId()));
            // Messages are pushed on each side's own executor. The peer sends one per contact, so
            // the tray is polled for up to about 10 s for two notifications.
            context.execute(() -> context.getConversationService().pushMessage(1, context.getConversationService().getConversation(contacts.get(0)), contacts.get(0).getTwincodeOutboundId(), "hi"));
            for (Group contact : Devices.paired(peer, 2)) {
                peer.execute(() -> peer.getConversationService().pushMessage(1, peer.getConversationService().getConversation(contact), contact.getTwincodeOutboundId(), "hello"));
            }
            NotificationManager tray = application.getSystemService(NotificationManager.class);
            for (int i = 0; i < 200 && shadowOf(tray).size() < 2; i++) {
                Thread.sleep(50);
            }
            // With two profiles present, the splash still opens the welcome screen here; the same
            // screen is expected after deletion.
            assertEquals(WelcomeActivity.class.getName(), launch(application).getComponent().getClassName());

            DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
            // A word other than OK must leave the sheet open. Cancel then finishes the sheet, its
            // result code is passed back, and half a second later both sides still hold two
            // contacts.
            DeleteAccountConfirmActivity sheet = confirm(activity, "DELETE");
            assertFalse(sheet.isFinishing());
            sheet.findViewById(R.id.delete_account_confirm_activity_cancel_view).performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            shadowOf(activity).receiveResult(sheet.getIntent(), shadowOf(sheet).getResultCode(), new Intent());
            Thread.sleep(500);
            assertEquals(2, Devices.contacts(peer).size());
            assertEquals(2, Devices.contacts(context).size());

            // Lowercase ok is accepted, and the sheet reports RESULT_OK.
            sheet = confirm(activity, "ok");
            assertEquals(Activity.RESULT_OK, shadowOf(sheet).getResultCode());
            shadowOf(activity).receiveResult(sheet.getIntent(), Activity.RESULT_OK, new Intent());
            Intent next = null;
            // Polls up to 200 rounds of 50 ms until a screen has started, the peer has no contacts
            // left and the database tables are empty. The first started intent is kept, not
            // replaced by later ones.
            for (int i = 0; i < 200 && (next == null || !Devices.contacts(peer).isEmpty() || rows(application) > 0); i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                next = next != null ? next : shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(DeletedAccountActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(Devices.contacts(peer).isEmpty());
            assertEquals(0, rows(application));
            assertEquals(0, shadowOf(tray).size());
            // Every profile and contact twincode must now be unknown to the server, as asked
            // through the peer's twincode service.
            for (UUID twincode : twincodes) {
                LinkedBlockingQueue<CopyResult> found = new LinkedBlockingQueue<>();
                peer.getTwincodeService().getTwincode(twincode, 0, (status, outbound) -> found.add(status));
                assertEquals(CopyResult.ITEM_NOT_FOUND, Devices.await(found));
            }
            assertEquals(WelcomeActivity.class.getName(), launch(application).getComponent().getClassName());
        });
    }

    /**
     * Cancel tapped, then confirm with the word typed while the sheet slides out: the sheet
     * still reports cancelled, so the account is not deleted.
     */
    @Test
    public void confirmDuringTheSlideOutAfterCancelKeepsTheAccount() {

        // Confirm is tapped and ok typed, then cancel and confirm are tapped back to back before
        // the looper runs the slide-out. The later confirm must not turn the result into OK.
        DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class).setup().get();
        activity.findViewById(R.id.delete_account_activity_delete_view).performClick();
        DeleteAccountConfirmActivity sheet = Robolectric.buildActivity(DeleteAccountConfirmActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        sheet.findViewById(R.id.delete_account_confirm_activity_confirm_view).performClick();
        ((EditText) sheet.findViewById(R.id.delete_account_confirm_activity_edit_text)).setText("ok");
        sheet.findViewById(R.id.delete_account_confirm_activity_cancel_view).performClick();
        sheet.findViewById(R.id.delete_account_confirm_activity_confirm_view).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(sheet.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(sheet).getResultCode());
    }

    /**
     * The confirm sheet that the delete button opens, tapped, the word typed, tapped again.
     */
    private static DeleteAccountConfirmActivity confirm(DeleteAccountActivity activity, String word) {

        // Confirm is tapped once before the word is entered and once after. One second of looper
        // time then lets the sheet settle its result.
        activity.findViewById(R.id.delete_account_activity_delete_view).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        DeleteAccountConfirmActivity sheet = Robolectric.buildActivity(DeleteAccountConfirmActivity.class, intent).setup().get();
        sheet.findViewById(R.id.delete_account_confirm_activity_confirm_view).performClick();
        ((EditText) sheet.findViewById(R.id.delete_account_confirm_activity_edit_text)).setText(word);
        sheet.findViewById(R.id.delete_account_confirm_activity_confirm_view).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return sheet;
    }

    /**
     * The screen the launcher's splash opens.
     */
    private static Intent launch(Application application) throws InterruptedException {

        // Builds the splash from the launcher intent and polls up to 100 rounds of 50 ms for the
        // screen it starts; returns null if none starts within about 5 s.
        Robolectric.buildActivity(SplashScreenActivity.class, application.getPackageManager().getLaunchIntentForPackage(application.getPackageName())).setup();
        Intent next = null;
        for (int i = 0; i < 100 && next == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            next = shadowOf(application).getNextStartedActivity();
        }
        return next;
    }

    /**
     * The rows of the library's database tables.
     */
    private static int rows(Application application) {

        int rows = 0;
        // Opened read-only. The query lists user tables, leaving out SQLite's internal sqlite_
        // tables and Android's android_metadata, whose locale row would otherwise count.
        try (SQLiteDatabase database = SQLiteDatabase.openDatabase(application.getDatabasePath("evroren.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor tables = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite_%' AND name != 'android_metadata'", null)) {
            while (tables.moveToNext()) {
                // queryNumEntries counts one table's rows; the sum is 0 only when every listed
                // table is empty.
                rows += (int) DatabaseUtils.queryNumEntries(database, tables.getString(0));
            }
        }
        return rows;
    }
}
