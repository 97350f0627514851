/*
 * Robolectric tests of backing up and restoring the single twinme context of the application.
 * makeAccount() stores profile Me and contact Bob with two messages, and backup() runs
 * BackupService and returns the SuccessBackupActivity intent, whose passwordWords and
 * backupFilePath extras the tests reuse. restore() opens RestoreActivity on that file with the
 * words pasted. settle() passes every started service intent to the one BackupService instance and
 * pumps the main looper, so service work requested by the screens only moves forward inside
 * settle(). tap() and find() locate text views by the exact text they show.
 */
package org.evroren.twinme.ui.backupActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.evroren.evroren.ConversationService;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.services.BackupService;
import org.evroren.twinme.ui.SplashScreenActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import app.model.Group;
import app.model.Profile;
import contacts.DeleteAccountService;
import core.AvatarLoader;
import core.BaseApplication;
import unnamed.BackupManager;
import unnamed.RestoreState;
import unnamed.WordDictionary;

/**
 * A backup made by BackupService shows its twelve words and is saved to a picked document; after
 * the account is deleted, the pasted words restore its profile, contact and messages; one wrong
 * word is refused and changes nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupActivitiesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Created once per test instance; settle() forwards every started service intent to it,
     * whatever its component.
     */
    private final ServiceController<BackupService> service = Robolectric.buildService(BackupService.class).create();

    @Test
    public void successScreenListsTheWordsAndSavesTheFile() throws Exception {

        makeAccount();
        Intent shown = backup();
        // The words are separated by spaces.
        String[] words = shown.getStringExtra("passwordWords").split(" ");
        assertEquals(12, words.length);

        SuccessBackupActivity activity = Robolectric.buildActivity(SuccessBackupActivity.class, shown).setup().get();
        // Idles the looper so the word list gets filled before it is searched.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Each word is shown with its position, for example "1. " followed by the first word.
        assertNotNull(find(activity, "1. " + words[0], false));
        assertNotNull(find(activity, "12. " + words[11], false));

        tap(activity, "Save");
        // Save opens a document-creation picker for a result.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri document = Uri.parse("content://documents/document/backup");
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // Registering an output stream for the document makes the screen's write go into saved.
        shadowOf(app.getContentResolver()).registerOutputStream(document, saved);
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document));

        byte[] backup = Files.readAllBytes(new File(shown.getStringExtra("backupFilePath")).toPath());
        // Waits until all the bytes have been written before comparing them with the backup file.
        settle(() -> saved.size() == backup.length);
        assertArrayEquals(backup, saved.toByteArray());
    }

    @Test
    public void recreatingTheSuccessScreenKeepsTheBackupFile() throws Exception {

        makeAccount();
        Intent shown = backup();
        // recreate destroys the screen and builds it again; the backup file must still exist
        // afterwards.
        Robolectric.buildActivity(SuccessBackupActivity.class, shown).setup().recreate();

        // The file is deleted on the background queue: once a later task has run, it is done.
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(ran::countDown);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        assertTrue(new File(shown.getStringExtra("backupFilePath")).exists());
    }

    @Test
    public void pastedWordsRestoreTheDeletedAccount() throws Exception {

        makeAccount();
        Intent shown = backup();
        CountDownLatch deleted = new CountDownLatch(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // onError does nothing, so a failed deletion shows up only as a settle timeout.
        new DeleteAccountService(host, context(), new DeleteAccountService.Observer() {
            @Override
            public void onDeleteAccount() {

                deleted.countDown();
            }

            @Override
            public void onError() {
            }
        }).deleteAccount();
        settle(() -> deleted.getCount() == 0);
        // A sum of 0 means neither a profile nor a contact is left.
        assertEquals(0, list(Profile.SCHEMA).size() + list(Group.SCHEMA).size());

        RestoreActivity activity = restore(shown, shown.getStringExtra("passwordWords"), false);
        // Waits for the WAIT_CONFIRM state and for a clickable Confirm button to be shown.
        settle(() -> activity.restoreState == RestoreState.WAIT_CONFIRM && find(activity, "Confirm", true) != null);
        tap(activity, "Confirm");
        settle(() -> activity.restoreState == RestoreState.TERMINATED);
        // Restart launches the splash screen.
        tap(activity, "Restart");

        assertEquals(SplashScreenActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Me", list(Profile.SCHEMA).get(0).getName());
        assertEquals("Bob", list(Group.SCHEMA).get(0).getName());
        // Both messages to Bob come back with the contact.
        assertEquals(2, messages(list(Group.SCHEMA).get(0)));
    }

    @Test
    public void oneWrongWordIsRefusedAndChangesNothing() throws Exception {

        makeAccount();
        Intent shown = backup();
        String[] words = shown.getStringExtra("passwordWords").split(" ");
        WordDictionary dictionary = new WordDictionary(app, 11);
        // Swaps the sixth word for dictionary entry 0, or for entry 1 when the word already is
        // entry 0, so the swapped word always differs from the real one.
        words[5] = words[5].equals(dictionary.get(0)) ? dictionary.get(1) : dictionary.get(0);
        // Carol is added after the backup; a restore would have dropped her, so still counting two
        // contacts shows that nothing changed.
        addContact("Carol");

        RestoreActivity activity = restore(shown, String.join(" ", words), false);
        settle(() -> find(activity, app.getString(org.evroren.device.android.twinme.R.string.backup_view_error_words), false) != null);

        // The restore ends in TERMINATED even when the words are refused.
        assertEquals(RestoreState.TERMINATED, activity.restoreState);
        assertEquals(2, list(Group.SCHEMA).size());
        assertEquals(2, messages(list(Group.SCHEMA).get(0)));
    }

    @Test
    public void verifyModeOnlyChecksTheBackup() throws Exception {

        makeAccount();
        Intent shown = backup();

        RestoreActivity activity = restore(shown, shown.getStringExtra("passwordWords"), true);
        settle(() -> find(activity, "The backup is up to date.", false) != null);
        // Verification leaves the single contact Bob in place.
        assertEquals(1, list(Group.SCHEMA).size());
    }

    //
    // Helpers
    //

    /**
     * RestoreActivity on the backup file, its words pasted and the restore (or verification) asked
     * for.
     */
    private RestoreActivity restore(Intent shown, String words, boolean verifyMode) {

        Intent intent = new Intent(app, RestoreActivity.class);
        intent.putExtra("backupFilePath", shown.getStringExtra("backupFilePath"));
        intent.putExtra("backupFileName", "backup");
        intent.putExtra("org.evroren.device.android.twinme.BackupVerifyMode", verifyMode);
        RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class, intent).setup().get();
        // Waits until the screen has judged the file compatible; only then are words pasted.
        settle(() -> activity.fileCompatible);

        // The words reach the screen only through the clipboard and its Paste button.
        activity.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("words", words));
        tap(activity, "Paste the words");
        // All twelve slots must be filled before Restore or Verify can be tapped.
        assertTrue(activity.allWordsFilled);
        tap(activity, verifyMode ? "Verify the backup" : "Restore");
        return activity;
    }

    private AvatarLoader context() {

        return BaseApplication.getTwinmeContext(app);
    }

    private void makeAccount() throws Exception {

        CountDownLatch stored = new CountDownLatch(1);
        context().getRepositoryService().createObject(Profile.SCHEMA, RepositoryService.AccessMode.PRIVATE, profile -> profile.setName("Me"), (r, p) -> stored.countDown());
        assertTrue(stored.await(5, TimeUnit.SECONDS));
        Group contact = addContact("Bob");
        ConversationService conversations = context().getConversationService();
        // Request ids 1 and 2; the two messages are what messages() later counts.
        conversations.pushMessage(1, conversations.getConversation(contact), contact.getId(), "hello");
        conversations.pushMessage(2, conversations.getConversation(contact), contact.getId(), "again");
    }

    private Group addContact(String name) throws Exception {

        List<Group> made = new ArrayList<>();
        CountDownLatch stored = new CountDownLatch(1);
        context().getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> contact.setName(name), (r, contact) -> {
            made.add(contact);
            stored.countDown();
        });
        assertTrue(stored.await(5, TimeUnit.SECONDS));
        return made.get(0);
    }

    /**
     * BackupService makes a backup: the intent of the SuccessBackupActivity it opens.
     */
    private Intent backup() {

        // Starts the backup directly through onStartCommand with the BACKUP action.
        service.get().onStartCommand(new Intent("org.evroren.device.android.twinme.BACKUP"), 0, 1);
        Intent[] shown = new Intent[1];
        // The first activity started after the backup must be the success screen.
        settle(() -> (shown[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(SuccessBackupActivity.class.getName(), shown[0].getComponent().getClassName());
        // What the success screen does once shown: the next backup may start.
        BackupManager.markBackupDone();
        return shown[0];
    }

    private <T extends RepositoryService.RepositoryObject> List<T> list(RepositoryService.Schema<T> schema) throws InterruptedException {

        List<T> found = new ArrayList<>();
        CountDownLatch listed = new CountDownLatch(1);
        context().getRepositoryService().listObjects(schema, null, (r, objects) -> {
            found.addAll(objects);
            listed.countDown();
        });
        assertTrue(listed.await(5, TimeUnit.SECONDS));
        return found;
    }

    private int messages(Group contact) {

        ConversationService conversations = context().getConversationService();
        return conversations.getDescriptors(conversations.getConversation(contact), new ConversationService.Descriptor.Type[] {
                ConversationService.Descriptor.Type.OBJECT_DESCRIPTOR }, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).size();
    }

    /**
     * Hands the services the screens started to BackupService and runs the main looper until
     * done holds.
     */
    private void settle(BooleanSupplier done) {

        // Each of up to 200 rounds forwards every pending service intent, idles 300 ms of looper
        // time, checks the condition and then sleeps 20 ms.
        for (int i = 0; i < 200; i++) {
            Intent started;
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service.get().onStartCommand(started, 0, 1);
            }
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        throw new AssertionError("not settled");
    }

    private void tap(Activity activity, String text) {

        TextView view = find(activity, text, true);
        assertNotNull(text, view);
        view.performClick();
        // A condition that always holds runs exactly one round: it forwards the services the click
        // started and idles the looper once.
        settle(() -> true);
    }

    private static TextView find(Activity activity, String text, boolean clickable) {

        View root = activity.getWindow().getDecorView();
        // Measures and lays out the whole window at 1000 by 3000, so isShown and the child lists
        // reflect what the screen shows.
        root.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1000, 3000);
        return find(root, text, clickable);
    }

    /**
     * Searches depth-first in child order and returns the first match: exact text, shown, and,
     * when clickable is asked for, having a click listener.
     */
    private static TextView find(View view, String text, boolean clickable) {

        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()
                && (!clickable || view.hasOnClickListeners())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text, clickable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
