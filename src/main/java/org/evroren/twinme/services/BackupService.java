/*
 * Runs each requested step as a task on one background thread, so steps run one at a time in the
 * order their intents arrive. The opened backup kept between START_RESTORE and CONFIRM_RESTORE
 * (pendingData) is read and written by that thread alone. Intent extras are read on the main
 * thread and handed to the task. Outcomes are reported by broadcast, not by return value:
 * terminate sends TERMINATED with a reason and an optional RestoreError, and message builds each
 * broadcast for this app's package only. CONFIRM_RESTORE does nothing unless an earlier non-verify
 * START_RESTORE stored data.
 */
package org.evroren.twinme.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteFullException;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.AEADBadTagException;

import org.evroren.evroren.EvrorenImpl;
import org.evroren.twinme.ui.backupActivity.SuccessBackupActivity;

import app.model.Group;
import app.model.Group2;
import app.model.Profile;
import core.AvatarLoader;
import core.BaseApplication;
import unnamed.BackupManager;
import unnamed.ContentDiff;
import unnamed.RestoreError;
import unnamed.RestoreReport;
import unnamed.RestoreState;
import unnamed.TerminateReason;
import unnamed.WordDictionary;

/**
 * Makes and restores backups, off the main thread. BACKUP seals the account's stored data with
 * twelve new dictionary words and opens SuccessBackupActivity with the file (backupFilePath) and
 * the words (passwordWords). RestoreActivity asks for CHECK_FILE_COMPATIBILITY with the file, then
 * START_RESTORE with the words: the backup is opened and its differences reported (verify mode
 * stops there); CONFIRM_RESTORE replaces the account's data with it, CANCEL_RESTORE drops it.
 * STOP ends the service. Each step is told by the BackupServiceMessage broadcast.
 */
public class BackupService extends Service {
    private static final String LOG_TAG = "BackupService";

    /**
     * Shared start of every action name and of the FILE_PATH and verify-mode extra keys; the
     * broadcast action uses it too.
     */
    private static final String PREFIX = "org.evroren.device.android.twinme.";
    private static final String FILE_PATH = PREFIX + "FILE_PATH";
    private static final String VERIFY_MODE = PREFIX + "BackupVerifyMode";
    /**
     * Name of the zip entry holding the backup time in milliseconds as decimal text; backup writes
     * it first and startRestore parses it back.
     */
    private static final String DATE_ENTRY = "date";

    /**
     * One thread means tasks never overlap, which is why pendingData needs no lock; it is shut
     * down in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * The opened backup that waits for CONFIRM_RESTORE; used on the executor only.
     */
    @Nullable
    private Map<String, byte[]> pendingData;

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        // A null intent, or one with no action, becomes the empty string, which matches no case,
        // so nothing runs.
        final String action = intent == null || intent.getAction() == null ? "" : intent.getAction();
        switch (action) {
            case PREFIX + "BACKUP":
                executor.execute(this::backup);
                break;

            case PREFIX + "CHECK_FILE_COMPATIBILITY":
                // Extras are read here on the main thread and captured by the task; a missing path
                // arrives as null, and both checkFile and startRestore turn that into
                // INVALID_FILE.
                final String path = intent.getStringExtra(FILE_PATH);
                executor.execute(() -> checkFile(path));
                break;

            case PREFIX + "START_RESTORE":
                final String file = intent.getStringExtra(FILE_PATH);
                final String words = intent.getStringExtra("passwordWords");
                final boolean verifyMode = intent.getBooleanExtra(VERIFY_MODE, false);
                executor.execute(() -> startRestore(file, words, verifyMode));
                break;

            case PREFIX + "CONFIRM_RESTORE":
                executor.execute(this::confirmRestore);
                break;

            case PREFIX + "CANCEL_RESTORE":
                // Clearing on the executor orders this after any START_RESTORE still running; the
                // screen then gets TERMINATED with CANCEL.
                executor.execute(() -> {
                    pendingData = null;
                    terminate(TerminateReason.CANCEL, null);
                });
                break;

            case PREFIX + "STOP":
                // Queued before stopSelf; shutdown in onDestroy still lets tasks already queued,
                // this one included, finish.
                executor.execute(() -> pendingData = null);
                stopSelf();
                break;
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        executor.shutdown();

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }

    //
    // Private methods
    //

    private void backup() {

        final AvatarLoader twinmeContext = BaseApplication.getTwinmeContext(this);
        // Returns with no broadcast at all when there is no app context or startBackup returns
        // false.
        if (twinmeContext == null || !BackupManager.startBackup()) {
            return;
        }
        try {
            final String words = BackupManager.newWords(new WordDictionary(this, 11));
            final ByteArrayOutputStream data = new ByteArrayOutputStream();
            // The zip is closed before toByteArray is read below, since closing writes its final
            // records; the date entry comes first, then the account data.
            try (ZipOutputStream out = new ZipOutputStream(data)) {
                out.putNextEntry(new ZipEntry(DATE_ENTRY));
                out.write(Long.toString(System.currentTimeMillis()).getBytes(StandardCharsets.UTF_8));
                twinmeContext.getEvrorenImpl().writeData(out);
            }
            final File directory = new File(getCacheDir(), "backups");
            directory.mkdirs();
            // The name carries the local time to the second, formatted with Locale.US so the
            // digits are always ASCII.
            final File file = new File(directory, "backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".bak");
            // The same words are what startRestore later passes to BackupManager.open to read this
            // file.
            BackupManager.seal(file, words, data.toByteArray());

            // Success is reported by opening SuccessBackupActivity, not by broadcast; NEW_TASK is
            // needed to start an activity from a service.
            final Intent intent = new Intent(this, SuccessBackupActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("backupFilePath", file.getPath());
            intent.putExtra("passwordWords", words);
            startActivity(intent);

        } catch (IOException | GeneralSecurityException | SQLiteException exception) {
            Log.e(LOG_TAG, "backup failed", exception);
            // On failure markBackupDone ends what startBackup began, then the error goes out as
            // TERMINATED.
            BackupManager.markBackupDone();
            terminate(TerminateReason.ERROR, null);
        }
    }

    private void checkFile(@Nullable String path) {

        // A null path is mapped to -1 so it takes the same INVALID_FILE path as a negative version
        // from getVersion.
        final int version = path == null ? -1 : BackupManager.getVersion(new File(path));
        if (version < 0) {
            terminate(TerminateReason.ERROR, RestoreError.INVALID_FILE);
            return;
        }
        final Intent message = message(null);
        // Compatible means not newer than this build's format: with VERSION 3, a file of version 2
        // or 3 gives true and version 4 gives false. This broadcast has a null restoreState.
        message.putExtra("fileCompatible", version <= BackupManager.VERSION);
        sendBroadcast(message);
    }

    private void startRestore(@Nullable String path, @Nullable String words, boolean verifyMode) {

        // Data from an earlier START_RESTORE is dropped first, so any failure below leaves nothing
        // for CONFIRM_RESTORE to apply.
        pendingData = null;
        final AvatarLoader twinmeContext = BaseApplication.getTwinmeContext(this);
        if (path == null || words == null || twinmeContext == null) {
            terminate(TerminateReason.ERROR, RestoreError.INVALID_FILE);
            return;
        }
        sendBroadcast(message(RestoreState.STARTING));

        // A backup of a later format is not opened: the screen reports it at the confirm step.
        final int version = BackupManager.getVersion(new File(path));
        if (version > BackupManager.VERSION) {
            // The empty report goes out with WAIT_CONFIRM but pendingData stays null, so a
            // following CONFIRM_RESTORE returns without changing anything.
            sendBroadcast(message(RestoreState.WAIT_CONFIRM).putExtra("restoreReport", new RestoreReport()));
            return;
        }

        final Map<String, byte[]> entries;
        final long date;
        try {
            entries = EvrorenImpl.readData(BackupManager.open(new File(path), words));
            // A missing date entry makes entries.get return null and new String throw, which lands
            // in the RuntimeException branch as INVALID_FILE.
            date = Long.parseLong(new String(entries.get(DATE_ENTRY), StandardCharsets.UTF_8));

        } catch (AEADBadTagException exception) {
            terminate(TerminateReason.ERROR, RestoreError.INVALID_KEY);
            return;

        } catch (IOException | GeneralSecurityException | RuntimeException exception) {
            terminate(TerminateReason.ERROR, RestoreError.INVALID_FILE);
            return;
        }

        final EvrorenImpl evrorenImpl = twinmeContext.getEvrorenImpl();
        final RestoreReport report = new RestoreReport();
        try {
            // Verify mode only accepts a backup whose stored device id equals this device's owner
            // id; otherwise DIFFERENT_ACCOUNT.
            if (verifyMode && !evrorenImpl.getProxyOwner().getDeviceId().toString().equals(EvrorenImpl.readDeviceId(entries))) {
                terminate(TerminateReason.ERROR, RestoreError.DIFFERENT_ACCOUNT);
                return;
            }
            final List<ContentValues> backupRows = EvrorenImpl.readRows(entries, "repositoryObject");
            final List<ContentValues> deviceRows = evrorenImpl.getRows("repositoryObject");
            // Each of the three report diffs takes only the rows of one schema id from the same
            // backup and device lists.
            diff(report.profileDiff, Profile.SCHEMA.getId().toString(), backupRows, deviceRows);
            diff(report.contactsDiff, Group.SCHEMA.getId().toString(), backupRows, deviceRows);
            diff(report.groupsDiff, Group2.SCHEMA.getId().toString(), backupRows, deviceRows);
            // Starts true and stays true only if no device row was modified after the backup's
            // date; an empty device table leaves it true.
            report.moreRecentBackup = true;
            for (ContentValues row : deviceRows) {
                report.moreRecentBackup &= row.getAsLong("modificationDate") <= date;
            }

        } catch (IOException | RuntimeException exception) {
            terminate(TerminateReason.ERROR, RestoreError.INVALID_FILE);
            return;
        }

        // Verify mode ends here with SUCCESS after the report; otherwise the opened data waits for
        // CONFIRM_RESTORE or CANCEL_RESTORE.
        sendBroadcast(message(RestoreState.WAIT_CONFIRM).putExtra("restoreReport", report));
        if (verifyMode) {
            terminate(TerminateReason.SUCCESS, null);
        } else {
            pendingData = entries;
        }
    }

    private void confirmRestore() {

        // The data is taken and cleared up front, so a second CONFIRM_RESTORE finds null and
        // returns.
        final Map<String, byte[]> entries = pendingData;
        final AvatarLoader twinmeContext = BaseApplication.getTwinmeContext(this);
        pendingData = null;
        if (entries == null || twinmeContext == null) {
            return;
        }

        // Entry sizes are summed, e.g. entries of 3 MB and 2 MB need 5 MB usable in the files
        // directory; otherwise NO_SPACE_LEFT is sent before any data is replaced.
        long size = 0;
        for (byte[] entry : entries.values()) {
            size += entry.length;
        }
        if (getFilesDir().getUsableSpace() < size) {
            terminate(TerminateReason.ERROR, RestoreError.NO_SPACE_LEFT);
            return;
        }
        try {
            twinmeContext.getEvrorenImpl().replaceData(entries);

        } catch (SQLiteFullException exception) {
            terminate(TerminateReason.ERROR, RestoreError.NO_SPACE_LEFT);
            return;

        } catch (IOException | RuntimeException exception) {
            Log.e(LOG_TAG, "restore failed", exception);
            terminate(TerminateReason.ERROR, RestoreError.INVALID_FILE);
            return;
        }
        terminate(TerminateReason.SUCCESS, null);
    }

    /**
     * Counts the objects of a schema that the backup adds, changes (another modification date)
     * and removes (only on the device).
     */
    private static void diff(@NonNull ContentDiff diff, @NonNull String schemaId, @NonNull List<ContentValues> backupRows,
                             @NonNull List<ContentValues> deviceRows) {

        // Device rows of the schema are keyed by id, and each backup row removes its match, so
        // what is left exists only on the device. Example: device a(5), b(7), d(2) and backup
        // a(5), b(9), c(1) give count 3, added 1 (c), updated 1 (b), deleted 1 (d).
        final Map<String, Long> deviceDates = new HashMap<>();
        for (ContentValues row : deviceRows) {
            if (schemaId.equals(row.getAsString("schemaId"))) {
                deviceDates.put(row.getAsString("id"), row.getAsLong("modificationDate"));
            }
        }
        for (ContentValues row : backupRows) {
            if (schemaId.equals(row.getAsString("schemaId"))) {
                diff.count++;
                final Long deviceDate = deviceDates.remove(row.getAsString("id"));
                if (deviceDate == null) {
                    diff.addedCount++;
                } else if (!deviceDate.equals(row.getAsLong("modificationDate"))) {
                    diff.updatedCount++;
                }
            }
        }
        diff.deletedCount = deviceDates.size();
    }

    private void terminate(@NonNull TerminateReason terminateReason, @Nullable RestoreError restoreError) {

        // restoreError is put even when null, so receivers read a null extra for SUCCESS and
        // CANCEL.
        final Intent message = message(RestoreState.TERMINATED);
        message.putExtra("terminateReason", terminateReason);
        message.putExtra("restoreError", restoreError);
        sendBroadcast(message);
    }

    @NonNull
    private Intent message(@Nullable RestoreState restoreState) {

        final Intent message = new Intent(PREFIX + "BackupServiceMessage");
        // Limits delivery to receivers in this app's package.
        message.setPackage(getPackageName());
        message.putExtra("restoreState", restoreState);
        return message;
    }
}
