/*
 * Coordinates moving an account between devices by staging the incoming account beside the live
 * one and committing it later. startMigration (outgoing) and acceptMigration (incoming call)
 * create one shared MigrationTask under the object lock, and the other request methods check that
 * task and pass work to it or answer with an error. Staged data is a Migration directory under
 * filesDir, staged database files, and two preference blobs whose names start with "Migration".
 * performMigration turns that staging into the live account, and resetMigration discards it. The
 * notify methods pass task events to observers through the executor.
 */
package app.account.migration;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.util.AppUtils;
import app.util.Utf8Strings;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.AccountService;
import org.evroren.evroren.BaseService.BaseServiceConfiguration;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.BaseServiceImpl;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.MigrationListener;
import org.evroren.evroren.PeerConnectionService;
import org.evroren.evroren.PreferenceService;
import org.evroren.evroren.ProxyOwner;

import core.CallRecord;
import core.PreferenceKey;
import core.ProxyConnectionBase;
import database.Environment;

/**
 * Every public request method throws IllegalStateException until isServiceReady() is true, so
 * callers must wait for configuration.
 */
public class AccountMigrationService2 extends BaseServiceImpl<AccountService.AccountServiceObserver> implements AccountService {
    private static final String LOG_TAG = "AccountMigrationSer..";

    /**
     * Set from disk in onConfigured, and by startMigration and acceptMigration when they create a
     * task. resetMigration, cancelMigration and a successful performMigration set it back to null.
     */
    @Nullable
    private UUID migrationId;
    private final Environment environment;
    /**
     * Holds at most one task. Creation and cancel-clearing happen under synchronized(this), but
     * the field is volatile so the other methods can read it without the lock. notifyStateChanged
     * clears it without the lock once the task reports STOPPED.
     */
    @Nullable
    private volatile MigrationTask task;
    /**
     * Assigned only in onConfigured. The methods that call databaseDir.getParentFile() need
     * onConfigured to have run first.
     */
    private File databaseDir;

    public AccountMigrationService2(@NonNull ProxyOwner proxyOwner, @NonNull ProxyConnectionBase proxyConnection) {

        super(proxyOwner, proxyConnection);

        // Starts with a default configuration. onConfigStatusChanged installs a fresh one once a
        // configuration arrives.
        setServiceConfiguration(new AccountServiceConfiguration());
        // Makes the migration's messages known once, before any task is created.
        MigrationTask.initialize();
        environment = proxyOwner.getEnvironment();
    }

    /**
     * True when a marker file named "migration-done" exists in filesDir. performMigration deletes
     * this marker during a commit, so a commit that completed is not run again at the next
     * startup.
     */
    private static boolean hasPendingMigration(@NonNull File filesDir) {

        File f = new File(filesDir, "migration-done");
        return f.exists();
    }

    /**
     * Returns null with no side effects when filesDir is null or there is no Migration directory.
     * Every other failure wipes the staging through resetMigration before returning null: a
     * missing id file, content that is not a strict UUID, or any exception while reading. A broken
     * staging area is therefore never kept.
     */
    @Nullable
    private UUID readMigrationId(@Nullable File filesDir, @Nullable File databaseDir) {

        UUID migrationId = null;

        if (filesDir == null) {
            return null;
        }
        File migrationDirectory = new File(filesDir, "Migration");
        if (!migrationDirectory.exists()) {
            return null;
        }
        File idFile = new File(migrationDirectory, "migration-id");
        if (!idFile.exists()) {
            resetMigration(filesDir, databaseDir);
            return null;
        }
        // A single read call into a 256-byte buffer, and only the count that call returns is
        // decoded. The catch below also covers exceptions thrown while decoding or parsing.
        try (FileInputStream migrationIdFile = new FileInputStream(idFile)) {
            byte[] migrationIdBytes = new byte[256];
            int len = migrationIdFile.read(migrationIdBytes);
            String migrationIdString = Utf8Strings.toUtf8String(migrationIdBytes, len);
            migrationId = AppUtils.parseUuidStrict(migrationIdString);
            if (migrationId == null) {
                resetMigration(filesDir, databaseDir);
                return null;
            }

        } catch (Exception ex) {
            resetMigration(filesDir, databaseDir);
            return null;
        }

        return migrationId;
    }

    /**
     * Removes staging in this order: the Migration directory, then the three staged database files
     * (only when databaseDir is given), then the two migration blobs, cleared by writing them back
     * with null data. Finally it forgets migrationId. The live configuration blobs and live
     * databases are not touched.
     */
    void resetMigration(@NonNull File filesDir, @Nullable File databaseDir) {

        // First, remove the files.
        File migrationFileDir = new File(filesDir, "Migration");
        AppUtils.deleteRecursively(migrationFileDir);

        if (databaseDir != null) {
            AppUtils.deleteFile(LOG_TAG,
                    new File(databaseDir, "migration-4.sqlcipher"));
            AppUtils.deleteFile(LOG_TAG,
                    new File(databaseDir, "migration-3.sqlcipher"));
            AppUtils.deleteFile(LOG_TAG,
                    new File(databaseDir, "migration.db"));
        }

        // Then reset the migration configuration.
        PreferenceService configStore = this.proxyOwner.getPreferenceService();
        PreferenceService.Blob migrationCoreConfig = configStore.readBlob("MigrationEvrorenSecuredConfiguration");
        PreferenceService.Blob migrationAccountConfig = configStore.readBlob("MigrationAccountServiceSecuredConfiguration");
        migrationCoreConfig.setData(null);
        migrationAccountConfig.setData(null);
        configStore.writeBlob(migrationCoreConfig);
        configStore.writeBlob(migrationAccountConfig);
        this.migrationId = null;
    }

    /**
     * Commits a staged migration and returns true. It returns false and changes nothing if either
     * staged blob has no data, no staged database file exists, or the migration map cannot be
     * read. After those checks there is no rollback. Live configuration is overwritten, databases
     * and folders are swapped, preferences are applied, and then the staging is cleared.
     */
    boolean performMigration(@NonNull Context context, @NonNull File filesDir, @Nullable MigrationListener migrationListener) {

        PreferenceService configStore = proxyOwner.getPreferenceService();
        PreferenceService.Blob migrationCoreConfig = configStore.readBlob("MigrationEvrorenSecuredConfiguration");
        PreferenceService.Blob coreConfig = configStore.readBlob("EvrorenSecuredConfiguration");
        byte[] migrationCoreContent = migrationCoreConfig.getData();
        if (migrationCoreContent == null) {

            return false;
        }

        PreferenceService.Blob migrationAccountConfig = configStore.readBlob("MigrationAccountServiceSecuredConfiguration");
        PreferenceService.Blob accountConfig = configStore.readBlob("AccountServiceSecuredConfiguration");
        byte[] migrationAccountContent = migrationAccountConfig.getData();
        if (migrationAccountContent == null) {

            return false;
        }

        File databaseFile = context.getDatabasePath("migration.db");
        File databaseFile3 = context.getDatabasePath("migration-3.sqlcipher");
        File databaseFile4 = context.getDatabasePath("migration-4.sqlcipher");
        // Any one of the three staged formats is enough. The rename step below picks one of them.
        if (!databaseFile4.exists() && !databaseFile3.exists() && !databaseFile.exists()) {

            return false;
        }
        File migrationFileDir = new File(filesDir, "Migration");
        // Key/value strings read from the Migration directory. A null map aborts here, before any
        // live data has been changed.
        Map<String, String> properties = MigrationTask.readMigrationMap(migrationFileDir);
        if (properties == null) {

            return false;
        }

        // oldConversations is scratch space for the current conversations. It is emptied first so
        // the rename below has a free target.
        File oldConversationsDir = new File(filesDir, "oldConversations");
        if (oldConversationsDir.exists()) {
            AppUtils.deleteRecursively(oldConversationsDir);
        }

        if (migrationListener != null) {
            // Called only after every precondition has passed, right before the first change to
            // live data.
            migrationListener.onBeforeCommit();
        }

        // The staged blobs become the live core and account configuration.
        coreConfig.setData(migrationCoreContent);
        accountConfig.setData(migrationAccountContent);
        configStore.writeBlob(coreConfig);
        configStore.writeBlob(accountConfig);

        // All three live database names are deleted whatever the staged format, so only the
        // migrated database is left. Example: with only migration-3.sqlcipher staged,
        // evroren-4.cipher and evroren.db disappear and evroren.cipher becomes the migrated file.
        AppUtils.deleteFile(LOG_TAG, context.getDatabasePath("evroren-4.cipher"));
        AppUtils.deleteFile(LOG_TAG, context.getDatabasePath("evroren.cipher"));
        AppUtils.deleteFile(LOG_TAG, context.getDatabasePath("evroren.db"));

        // Each migration file takes the live name of its own format: migration-4.sqlcipher to
        // evroren-4.cipher, migration-3.sqlcipher to evroren.cipher, migration.db to
        // evroren.db.
        if (databaseFile4.exists()) {
            // When more than one staged file exists, only the first in the order 4, 3, plain is
            // renamed. The others stay where they are.
            databaseFile4.renameTo(context.getDatabasePath("evroren-4.cipher"));

        } else if (databaseFile3.exists()) {
            databaseFile3.renameTo(context.getDatabasePath("evroren.cipher"));

        } else {
            databaseFile.renameTo(context.getDatabasePath("evroren.db"));
        }

        File oldConversationDir = new File(filesDir, "conversations");
        // Moves the current conversations aside so the staged ones can take the name
        // "conversations". If that rename fails, the current ones are deleted instead.
        if (!oldConversationDir.renameTo(oldConversationsDir))
        {
            // Try to delete the old conversations.
            AppUtils.deleteRecursively(oldConversationDir);
        }
        File newConversationDir = new File(migrationFileDir, "conversations");
        newConversationDir.renameTo(oldConversationDir);

        // Only properties whose key matches a known PreferenceKey are applied; unknown keys are
        // skipped. One editor is opened per preferences store name and reused, so two keys in the
        // same store share one editor and one commit.
        Map<String, PreferenceKey<?>> preferenceKeys = PreferenceKey.all();
        Map<String, PreferenceService.Preferences> editors = new HashMap<>();
        for (Map.Entry<String, String> deviceProperty : properties.entrySet()) {
            PreferenceKey<?> preferenceKey = preferenceKeys.get(deviceProperty.getKey());
            if (preferenceKey == null) {
                continue;
            }

            String storeName = preferenceKey.getPreferencesName();
            Class<?> type = preferenceKey.getType();
            String value = deviceProperty.getValue();
            PreferenceService.Preferences editor = editors.get(storeName);
            if (editor == null) {
                editor = configStore.getPreferencesForKey(preferenceKey);
                editors.put(storeName, editor);
            }

            // Only "true"/"1" and "false"/"0" are recognized. Any other text, for example "yes",
            // leaves the preference unchanged.
            if (type == Boolean.class) {
                if ("true".equals(value) || "1".equals(value)) {
                    editor.putBoolean(preferenceKey.getKey(), true);

                } else if ("false".equals(value) || "0".equals(value)) {
                    editor.putBoolean(preferenceKey.getKey(), false);
                }
            } else if (type == Long.class) {
                try {
                    editor.putLongForKey(preferenceKey, Long.parseLong(value));
                } catch (NumberFormatException ex) {
                    // Ignore the setting that is invalid.
                }
            } else if (type == Integer.class) {
                try {
                    editor.putInt(preferenceKey.getKey(), Integer.parseInt(value));
                } catch (NumberFormatException ex) {
                    // Ignore the setting that is invalid.
                }
            } else if (type == Float.class) {
                try {
                    editor.putFloatForKey(preferenceKey, Float.parseFloat(value));
                } catch (NumberFormatException ex) {
                    // Ignore the setting that is invalid.
                }
            } else {
                editor.putStringForKey(preferenceKey, value);
            }
        }
        // Editors are committed only after every property has been written to them.
        for (PreferenceService.Preferences editor : editors.values()) {
            editor.commit();
        }

        File oldPicturesDir = new File(filesDir, "pictures");
        // Existing pictures are removed whenever they exist, but are replaced only if staged
        // pictures exist. A migration without pictures therefore leaves no pictures folder.
        if (oldPicturesDir.exists()) {
            AppUtils.deleteRecursively(oldPicturesDir);
        }

        File newPicturesDir = new File(migrationFileDir, "pictures");
        if (newPicturesDir.exists()) {
            newPicturesDir.renameTo(oldPicturesDir);
        }

        File migrationDone = new File(filesDir, "migration-done");
        // Deleting the marker stops checkMigrationAtStartup from running this commit again.
        AppUtils.deleteFile(LOG_TAG, migrationDone);

        // Staging is cleared only after the live data is in place: the migration blobs, the
        // scratch conversations, and the Migration directory.
        migrationCoreConfig.setData(null);
        migrationAccountConfig.setData(null);
        configStore.writeBlob(migrationCoreConfig);
        configStore.writeBlob(migrationAccountConfig);
        if (oldConversationsDir.exists()) {
            AppUtils.deleteRecursively(oldConversationsDir);
        }
        AppUtils.deleteRecursively(migrationFileDir);
        this.migrationId = null;

        return true;
    }

    /**
     * Does nothing unless filesDir is known and the marker exists. If the commit reports false,
     * the staging is discarded so it is not tried again.
     */
    public void checkMigrationAtStartup(@NonNull Context context) {

        File filesDir = this.proxyOwner.getFilesDir();
        if (filesDir == null || !hasPendingMigration(filesDir)) {
            return;
        }

        if (performMigration(context, filesDir, null)) {
            Log.w(LOG_TAG, "Account migrated during startup");

        } else {
            resetMigration(filesDir, databaseDir.getParentFile());
            Log.w(LOG_TAG, "Account migration canceled due to commit error");
        }
    }

    /**
     * Any AccountServiceConfiguration marks the service configured and records its id, but a fresh
     * configuration object is installed rather than the one received. Any other type marks the
     * service unconfigured.
     */
    public void onConfigStatusChanged(@NonNull BaseServiceConfiguration baseServiceConfiguration) {

        if (baseServiceConfiguration instanceof AccountServiceConfiguration) {
            AccountServiceConfiguration migrationServiceConfiguration = new AccountServiceConfiguration();
            setServiceConfiguration(migrationServiceConfiguration);
            setConfigurationId(baseServiceConfiguration.id);
            setServiceConfigured(true);
            return;
        }

        setServiceConfigured(false);
    }

    @Override
    @Nullable
    public UUID getMigrationId() {

        return migrationId;
    }

    /**
     * Besides loading the id, readMigrationId may reset a broken staging area as a side effect.
     * The parent of the environment's database directory is used as the location of the staged
     * database files.
     */
    @Override
    protected void onConfigured() {

        File filesDir = this.proxyOwner.getFilesDir();
        this.databaseDir = new File(environment.getDatabaseDir());
        migrationId = readMigrationId(filesDir, databaseDir.getParentFile());
    }

    @Override
    public void onResume() {

        super.onResume();


        // The volatile field is read once, so the null check and the call see the same task even
        // if another thread clears it in between.
        MigrationTask lTask = task;
        if (lTask != null) {
            lTask.start();
        }
    }

    @Override
    public void onPause() {

        super.onPause();

        MigrationTask lTask = task;
        if (lTask != null) {
            lTask.pause();
        }
    }

    /**
     * Under the lock it returns false, and leaves everything as it is, when the current task has a
     * different id or is in TERMINATE or TERMINATED. Otherwise it drops the task and id, cancels
     * the task outside the lock, and resets the staging. It also returns true when no task exists.
     */
    @Override
    public boolean cancelMigration(@NonNull UUID appId) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        MigrationTask currentTask;
        synchronized (this) {
            currentTask = task;
            if (currentTask != null) {

                // Cannot abort an already running migration.
                if (!appId.equals(currentTask.getMigrationId())) {

                    return false;
                }
                AccountState state = currentTask.getState();
                if (state == AccountState.TERMINATE || state ==  AccountState.TERMINATED) {

                    return false;
                }
            }
            task = null;
            migrationId = null;
        }

        // Cancel operation
        if (currentTask != null) {
            currentTask.cancel();
        }

        File filesDir = this.proxyOwner.getFilesDir();
        if (filesDir != null) {
            resetMigration(filesDir, databaseDir.getParentFile());
        }

        return true;
    }

    /**
     * filesDir must be known and no task may exist, whatever its id; otherwise the request gets
     * BAD_REQUEST. The key is derived from migrationKey and sourceTwincodeId before the lock is
     * taken, and the request is sent outside the lock.
     */
    @Override
    public void startMigration(long requestId, @NonNull UUID migrationId, @NonNull UUID migrationKey,
                               @NonNull UUID sourceTwincodeId) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        File filesDir = this.proxyOwner.getFilesDir();
        if (filesDir == null) {
            sendErrorResult(requestId, CopyResult.BAD_REQUEST, null);
            return;
        }
        environment.prepare();

        MigrationTask currentTask = null;
        String key = this.proxyOwner.getCryptoService().deriveAccountKey(migrationKey, sourceTwincodeId);
        synchronized (this) {
            if (task == null) {
                currentTask = task = new MigrationTask(this.proxyOwner, this, environment, migrationId, key,
                        filesDir);
                this.migrationId = migrationId;
            }
        }
        if (currentTask == null) {
            sendErrorResult(requestId, CopyResult.BAD_REQUEST, null);
            return;
        }

        currentTask.sendMigrationRequest();
    }

    /**
     * The call must have a CallRecord marked authorized, or it is ended with NOT_AUTHORIZED. A
     * task with the same migration id is reused, none creates one, and a different id ends the
     * call with BUSY.
     */
    @Override
    public void acceptMigration(@NonNull UUID callId, @NonNull UUID migrationId, @NonNull UUID migrationKey,
                                @NonNull UUID targetPublicKey) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        PeerConnectionService callManager = this.proxyOwner.getConnectionManager();
        CallRecord callRecord = callManager.getCallRecord(callId);
        File filesDir = this.proxyOwner.getFilesDir();
        if (callRecord == null || !callRecord.authorized || filesDir == null || migrationKey == null) {
            callManager.terminatePeerConnection(callId, CallTerminateReason.NOT_AUTHORIZED);
            return;
        }
        environment.prepare();

        MigrationTask currentTask;
        String key = this.proxyOwner.getCryptoService().deriveAccountKey(migrationKey, targetPublicKey);
        synchronized (this) {
            currentTask = task;
            if (currentTask == null) {
                currentTask = task = new MigrationTask(this.proxyOwner, this, environment, migrationId, key,
                        filesDir);
                this.migrationId = migrationId;

            } else if (!migrationId.equals(currentTask.getMigrationId())) {
                currentTask = null;
            }
        }

        // Terminate the call if another migration is running
        if (currentTask == null) {
            callManager.terminatePeerConnection(callId, CallTerminateReason.BUSY);
            return;
        }

        currentTask.beginMigration(callId);
    }

    /**
     * A request with no task gets ITEM_NOT_FOUND. A refusal cancels the task first. After that, a
     * task that is not accepted gets EVROREN_OFFLINE, and otherwise the answer is passed on to
     * respond.
     */
    @Override
    public void respondToMigration(long requestId, boolean accept, boolean paused) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        MigrationTask currentTask = task;
        if (currentTask == null) {
            sendErrorResult(requestId, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        if (!accept) {
            currentTask.cancel();
        }
        if (!currentTask.isAccepted()) {
            sendErrorResult(requestId, CopyResult.EVROREN_OFFLINE, null);
            return;
        }
        currentTask.respond(requestId, accept, paused);
    }

    @Override
    public void stopMigration(long requestId) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        MigrationTask currentTask = task;
        if (currentTask == null) {
            sendErrorResult(requestId, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        // Stopping is allowed only while the task is in TERMINATE; any other state gets
        // BAD_REQUEST.
        if (currentTask.getState() != AccountState.TERMINATE) {
            sendErrorResult(requestId, CopyResult.BAD_REQUEST, null);
            return;
        }
        if (!currentTask.isAccepted()) {
            sendErrorResult(requestId, CopyResult.EVROREN_OFFLINE, null);
            return;
        }

        this.proxyOwner.getManagementService().updateProfile("", "");
        currentTask.commit(requestId);
    }

    /**
     * Uses the same guards as updateStats, then asks the task for stats at statsIndex.
     */
    @Override
    public void updateCounters(long requestId, long statsIndex) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        MigrationTask currentTask = task;
        if (currentTask == null) {
            sendErrorResult(requestId, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        if (!currentTask.isAccepted()) {
            sendErrorResult(requestId, CopyResult.EVROREN_OFFLINE, null);
            return;
        }
        currentTask.requestStats(requestId, statsIndex);
    }

    /**
     * Uses the same guards as updateCounters, then hands statsIndex to the task's applyStats.
     */
    @Override
    public void updateStats(long requestId, long statsIndex) {

        if (!this.isServiceReady()) {
            throw new IllegalStateException("service is not configured");
        }

        MigrationTask currentTask = task;
        if (currentTask == null) {
            sendErrorResult(requestId, CopyResult.ITEM_NOT_FOUND, null);
            return;
        }
        if (!currentTask.isAccepted()) {
            sendErrorResult(requestId, CopyResult.EVROREN_OFFLINE, null);
            return;
        }
        currentTask.applyStats(requestId, statsIndex);
    }

    /**
     * Each observer call is queued on the executor, so observers run later and not on the caller's
     * thread. The observer list is read when this method is called.
     */
    void notifyMigrationStarted(long requestId, @NonNull UUID peerUuid, boolean isAuthorized, boolean isNew) {

        for (AccountServiceObserver observer : getServiceObservers()) {

            executor.execute(() -> observer.onMigrationStarted(requestId, peerUuid, isAuthorized, isNew));
        }
    }

    void notifyStateChanged(@NonNull UUID appId, @NonNull AccountStateInfo state) {

        for (AccountServiceObserver observer : getServiceObservers()) {

            executor.execute(() -> observer.onStateChanged(appId, state));
        }
        // Clearing the task on STOPPED lets a later start or accept create a new one. Observer
        // calls are queued before the field is cleared.
        if (state.getState() == AccountState.STOPPED) {

            task = null;
        }
    }

    void notifyStatsUpdated(long requestId, @NonNull MigrationCounters mainCounters,
                            @NonNull MigrationCounters transientCounters) {

        for (AccountServiceObserver observer : getServiceObservers()) {

            executor.execute(() -> observer.onStatsUpdated(requestId, mainCounters, transientCounters));
        }
    }
}
