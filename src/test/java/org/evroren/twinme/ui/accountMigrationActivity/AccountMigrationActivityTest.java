/*
 * Robolectric tests that move an account between in-process devices connected through a
 * ServerStandIn on port 7474, with this application's twinme context acting as device B. device()
 * builds each other ServiceImpl with its own files directory and records it for teardown.
 * observe() gives the peer an observer that answers and finishes the migration and logs its states
 * in peerStates. scanner() opens AccountMigrationScannerActivity from a row of AccountActivity,
 * and migration() starts the AccountMigrationService and AccountMigrationActivity that the scanner
 * launched. Every asynchronous result is awaited either through settle(), which pumps the main
 * looper until a condition holds, or through a latch.
 */
package org.evroren.twinme.ui.accountMigrationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.AccountService;
import org.evroren.evroren.ConversationService;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.RepositoryService;
import org.evroren.twinme.services.AccountMigrationService;
import org.evroren.twinme.ui.SplashScreenActivity;
import org.evroren.twinme.ui.accountActivity.AccountActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import org.evroren.twinme.ui.contacts.Devices;
import app.model.Group;
import app.model.Profile;
import app.model.Profile2;
import core.AvatarLoader;
import core.BaseApplication;
import core.ServiceImpl;
import server.ServerStandIn;
import tools.ToolConfig;

/**
 * Device A (a profile, a contact on another device and one kept here, their messages) moves its
 * account to this device (B), which shows the pairing code from the account screen: B then has
 * A's profile, contacts and messages under A's device id and writes to the contact, and A has
 * none. This device's camera reads the code of another: the migration canceled on this side
 * leaves both devices as they were.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountMigrationActivityTest {

    /**
     * The Robolectric application; its twinme context, reached through context(), is this device.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Started before each test and stopped after it, once the service and every device have been
     * stopped.
     */
    private final ServerStandIn server = new ServerStandIn(7474);
    /**
     * Every ServiceImpl made by device(), so that each one can be stopped after the test.
     */
    private final List<ServiceImpl> devices = new ArrayList<>();
    /**
     * States reported by the peer's observer, in the order they arrive; settle conditions look for
     * TERMINATED or CANCELED in it, and the timeout message prints it.
     */
    private final List<AccountService.AccountState> peerStates = new ArrayList<>();
    /**
     * When false, the peer ignores onMigrationStarted and the migration stays waiting; the cancel
     * test clears it before calling observe().
     */
    private boolean peerAnswers = true;
    /**
     * Set by migration(); it stays null in a test that never gets that far, which is why teardown
     * checks it.
     */
    private ServiceController<AccountMigrationService> service;

    @Before
    public void startServer() throws Exception {

        server.start();
    }

    @After
    public void stopDevices() throws Exception {

        if (service != null) {
            service.destroy();
        }
        for (ServiceImpl device : devices) {
            device.stop();
        }
        server.stop();
    }

    @Test
    public void accountMovesToThisDevice() throws Exception {

        // Carol stays on her own device; Alice is device A, and both get a profile of that name.
        ServiceImpl carol = device("carol", "Carol");
        ServiceImpl alice = device("alice", "Alice");
        // Kept so the test can check later that this device runs under A's device id.
        UUID aliceDevice = alice.getEvrorenImpl().getProxyOwner().getDeviceId();
        // Carol invites Alice's profile twincode; the settle waits until the resulting contact
        // exists on both devices and has a peer on each side.
        Devices.invite(carol, list(alice, Profile.SCHEMA).get(0).getTwincodeOutboundId());
        settle(() -> !list(alice, Group.SCHEMA).isEmpty() && list(alice, Group.SCHEMA).get(0).hasPeer() && list(carol, Group.SCHEMA).get(0).hasPeer());
        CountDownLatch stored = new CountDownLatch(1);
        // Bob is a contact without a peer, kept only on A, so A ends up with two contacts; the
        // latch waits for the repository callback.
        alice.getRepositoryService().createObject(Group.SCHEMA, RepositoryService.AccessMode.PRIVATE, contact -> contact.setName("Bob"), (r, c) -> stored.countDown());
        assertTrue(stored.await(5, TimeUnit.SECONDS));
        // One message each way, so the count for Carol's conversation on A reaches 2 once both
        // have arrived.
        write(alice, "hello Carol");
        write(carol, "hello Alice");
        settle(() -> messages(alice, "Carol") == 2);

        // This device shows its code from the account screen; A reads it from the screen.
        AvatarLoader before = context();
        connect();
        observe(alice);
        // Row 2 of the account list opens the scanner screen that shows this device's code.
        AccountMigrationScannerActivity scanner = scanner(2);
        // The text encoded in the shown code; its twincode id is what A binds to, as if A's camera
        // had read it.
        String text = Devices.shown(scanner.findViewById(R.id.account_migration_scanner_activity_qrcode_view));
        alice.bindAccountMigration(ParsedUri.parse(text).getTwincodeId(), (result, accountMigration) -> assertNotNull(accountMigration));
        AccountMigrationActivity migration = migration(scanner);
        // Waits until the peer has reached TERMINATED (observe() stops its migration at TERMINATE)
        // and B has a new context.
        settle(() -> peerStates.contains(AccountService.AccountState.TERMINATED) && context() != before);

        // B restarted through the splash screen with the account of A, under A's device id.
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(migration).getNextStartedActivity().getComponent().getClassName());
        // The migration service has been stopped.
        assertEquals(AccountMigrationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(aliceDevice, context().getEvrorenImpl().getProxyOwner().getDeviceId());
        assertEquals("Alice", list(context(), Profile.SCHEMA).get(0).getName());
        assertEquals(2, list(context(), Group.SCHEMA).size());
        assertEquals(2, messages(context(), "Carol"));
        // A keeps no profile once the account has moved.
        assertTrue(list(alice, Profile.SCHEMA).isEmpty());

        // Goes to the first contact with a peer, which is Carol; she then has three messages: the
        // two from earlier plus this one.
        write(context(), "from the new device");
        settle(() -> messages(carol, "Alice") == 3);
    }

    @Test
    public void canceledOnTheLeavingDeviceLeavesBothAsTheyWere() throws Exception {

        // Bob has no profile, so he is the one whose code is shown; this device gets the profile
        // "Me".
        ServiceImpl bob = device("bob", null);
        connect();
        context().createProfile(context().newRequestId(), "Me", null);
        settle(() -> list(context(), Profile.SCHEMA).size() == 1);
        // The peer will not answer, so the migration is still waiting when the close button is
        // clicked.
        peerAnswers = false;
        observe(bob);
        List<Profile2> shown = new ArrayList<>();
        // Bob's migration object carries the twincode that his code shows.
        bob.createAccountMigration((result, accountMigration) -> shown.add(accountMigration));
        settle(() -> !shown.isEmpty());

        // This device's camera reads the code that B shows.
        AccountMigrationScannerActivity scanner = scanner(1);
        // Draws a 300 by 300 picture of the AccountMigration URI for Bob's twincode and hands it
        // to the scanner as a camera frame.
        scanner.onFrame(Devices.picture(new ParsedUri(ParsedUri.Kind.AccountMigration, shown.get(0).getTwincodeOutboundId()).toString(), 300), 300, 300);
        AccountMigrationActivity migration = migration(scanner);
        // Closing the migration screen cancels the migration from this side.
        migration.findViewById(R.id.account_migration_activity_close_view).performClick();
        // Waits until the peer reports CANCELED, neither device holds a Profile2, and the service
        // has stopped itself.
        settle(() -> peerStates.contains(AccountService.AccountState.CANCELED) && list(bob, Profile2.SCHEMA).isEmpty()
                && list(context(), Profile2.SCHEMA).isEmpty() && shadowOf(service.get()).isStoppedBySelf());

        assertTrue(migration.isFinishing());
        assertEquals("Me", list(context(), Profile.SCHEMA).get(0).getName());
        assertTrue(list(bob, Profile.SCHEMA).isEmpty());
        // No migration id remains, and Bob's Migration directory is gone.
        assertNull(context().getAccountMigrationService().getMigrationId());
        assertFalse(new File(bob.getFilesDir(), "Migration").exists());
    }

    //
    // Helpers
    //

    private void connect() {

        // Connects this device's context and waits until the connection is reported.
        context().connect();
        settle(() -> context().isConnected());
    }

    /**
     * The peer's side of the migration, as its application does: it answers (unless peerAnswers
     * is off: it then leaves the migration waiting) and commits; its states are kept.
     */
    private void observe(ServiceImpl peer) {

        peer.getAccountMigrationService().addServiceObserver(new AccountService.AccountServiceObserver() {
            @Override
            public void onMigrationStarted(long requestId, UUID migrationId, boolean isAuthorized, boolean isNew) {
                if (peerAnswers) {
                    // Answers the started migration for the peer, as its own application would.
                    peer.getAccountMigrationService().respondToMigration(peer.newRequestId(), true, false);
                }
            }

            @Override
            public void onStateChanged(UUID migrationId, AccountService.AccountStateInfo state) {
                // Every state is recorded, including the ones the tests never check.
                peerStates.add(state.getState());
                // The first test waits for TERMINATED after the peer stops its migration here.
                if (state.getState() == AccountService.AccountState.TERMINATE) {
                    peer.getAccountMigrationService().stopMigration(peer.newRequestId());
                }
            }
        });
    }

    /**
     * The scanner that the account screen's row opens.
     */
    private AccountMigrationScannerActivity scanner(int row) {

        // Full lifecycle (create, start, resume), so the account list is populated.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        RecyclerView rows = account.findViewById(R.id.account_activity_list_view);
        // A RecyclerView has no view holders until it is laid out; without the 1000 by 3000
        // layout, findViewHolderForAdapterPosition would return null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 3000);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Built from the intent that the row click started.
        return Robolectric.buildActivity(AccountMigrationScannerActivity.class, shadowOf(account).getNextStartedActivity()).setup().get();
    }

    /**
     * The migration's service and screen that the scanner starts once the migration started.
     */
    private AccountMigrationActivity migration(AccountMigrationScannerActivity scanner) {

        // A one-element array, so the lambda can store the intent it polls.
        Intent[] started = new Intent[1];
        // getNextStartedService consumes each intent it returns, so the first non-null one is the
        // service the scanner started.
        settle(() -> (started[0] = shadowOf(app).getNextStartedService()) != null);
        // Created and started with startId 1, the way the system would start it.
        service = Robolectric.buildService(AccountMigrationService.class, started[0]).create().startCommand(0, 1);
        Intent shown = shadowOf(scanner).getNextStartedActivity();
        assertEquals(AccountMigrationActivity.class.getName(), shown.getComponent().getClassName());
        // The scanner finishes as soon as it hands over to the migration screen.
        assertTrue(scanner.isFinishing());
        return Robolectric.buildActivity(AccountMigrationActivity.class, shown).setup().get();
    }

    /**
     * Fetched on every call, because the context changes when this device restarts with a migrated
     * account.
     */
    private AvatarLoader context() {

        return BaseApplication.getTwinmeContext(app);
    }

    /**
     * Another device on the stand-in, with files of its own and the profile when there is one.
     */
    private ServiceImpl device(String name, String profile) throws Exception {

        // A directory next to the application's own files directory, named after the device, so
        // each device keeps separate data.
        File filesDir = new File(app.getFilesDir().getParentFile(), name + "-files");
        Application device = new Application() {
            {
                // Everything except getFilesDir delegates to the Robolectric application.
                attachBaseContext(app);
            }

            @Override
            public File getFilesDir() {

                // Creates the directory on each call so that it exists whenever it is asked for.
                filesDir.mkdirs();
                return filesDir;
            }
        };
        // The proxy configuration comes from the raw resource tool.
        ToolConfig toolConfig = new ToolConfig();
        try (InputStream inputStream = app.getResources().openRawResource(R.raw.tool)) {
            toolConfig.load(inputStream);
        }
        ServiceImpl context = new ServiceImpl(device, toolConfig.getProxyConfig(), name);
        devices.add(context);
        settle(context::isConnected);
        if (profile != null) {
            context.createProfile(context.newRequestId(), profile, null);
            // Also waits for the profile's twincode outbound id, which the invitation needs.
            settle(() -> list(context, Profile.SCHEMA).size() == 1 && list(context, Profile.SCHEMA).get(0).getTwincodeOutboundId() != null);
        }
        return context;
    }

    /**
     * Makes the asynchronous listObjects synchronous: it waits up to 5 seconds for the callback
     * and turns an interruption into an AssertionError.
     */
    private static <T extends RepositoryService.RepositoryObject> List<T> list(AvatarLoader context, RepositoryService.Schema<T> schema) {

        List<T> found = new ArrayList<>();
        CountDownLatch listed = new CountDownLatch(1);
        context.getRepositoryService().listObjects(schema, null, (r, objects) -> {
            found.addAll(objects);
            listed.countDown();
        });
        try {
            assertTrue(listed.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException exception) {
            throw new AssertionError(exception);
        }
        return found;
    }

    /**
     * A message to the first contact that has a peer, as the conversation screen writes it.
     */
    private static void write(AvatarLoader context, String text) {

        // Only the first contact with a peer gets the message; if no contact has a peer, nothing
        // is sent.
        for (Group contact : list(context, Group.SCHEMA)) {
            if (contact.hasPeer()) {
                ConversationService conversations = context.getConversationService();
                // pushMessage goes through context.execute instead of being called from the test
                // thread.
                context.execute(() -> conversations.pushMessage(context.newRequestId(), conversations.getConversation(contact),
                        contact.getTwincodeOutboundId(), text));
                return;
            }
        }
    }

    private static int messages(AvatarLoader context, String name) {

        // Returns 0 when no contact has that name; otherwise it counts the object descriptors in
        // that contact's conversation under the ALL filter.
        for (Group contact : list(context, Group.SCHEMA)) {
            if (name.equals(contact.getName())) {
                ConversationService conversations = context.getConversationService();
                return conversations.getDescriptors(conversations.getConversation(contact), new ConversationService.Descriptor.Type[] {
                        ConversationService.Descriptor.Type.OBJECT_DESCRIPTOR }, ConversationService.DescriptorFilter.ALL, Long.MAX_VALUE, 10).size();
            }
        }
        return 0;
    }

    /**
     * Runs the main looper until done holds.
     */
    private void settle(BooleanSupplier done) {

        // Each of up to 600 rounds idles 100 ms of looper time, checks the condition and then
        // sleeps 50 ms, so the condition is checked only after at least one idle.
        for (int i = 0; i < 600; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException exception) {
                throw new AssertionError(exception);
            }
        }
        // Includes peerStates, so a stuck migration shows how far the peer got.
        throw new AssertionError("not settled; the peer's states: " + peerStates);
    }
}
