package app.account.migration;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipOutputStream;

import org.evroren.evroren.AccountService.AccountState;
import org.evroren.evroren.AccountService.AccountStateInfo;
import org.evroren.evroren.CallTerminateReason;
import org.evroren.evroren.EvrorenImpl;
import org.evroren.evroren.IqService.IqType;
import org.evroren.evroren.PreferenceService;
import org.evroren.evroren.ProxyOwner;

import app.util.AppUtils;
import app.util.BinaryPacketIQ;
import database.Environment;

/**
 * One account migration with the paired device, over the peer connection of
 * AccountMigrationService3. When the connection is up, each side tells the other its counters;
 * once both responded, the device the account leaves (the one that called, startMigration) sends
 * its stored data (EvrorenImpl.writeData) in chunks, each acknowledged before the next goes. The
 * device the account goes to stages it: the tables in the migration database, the files under
 * Migration/, the device id in the migration settings and configuration (TERMINATE). stopMigration commits: there, the marker that makes the
 * library take the staged account when it stops (checkMigrationAtStartup), then it tells the other
 * side, which drops its data. Everything the task does runs on its own thread.
 */
class MigrationTask extends AccountMigrationService3 {
    private static final String LOG_TAG = "MigrationTask";

    private static final int CHUNK_SIZE = 32 * 1024;
    // ByteChunkIQ modes: the size of the data to come, a piece of it, the end.
    private static final int MODE_SIZE = 0;
    private static final int MODE_DATA = 1;
    private static final int MODE_END = 2;

    private static final String MIGRATION_DIR = "Migration";
    private static final String DATA_FILE = "migration-data";
    private static final String SETTINGS_FILE = "migration-settings";

    // The migration's messages: a counters query and its answer, a side's response, the data's
    // chunks and their acknowledgement, and the commit of the device the account goes to.
    private static BinaryPacketIQ.BinaryPacketIQSerializer statsQuery;
    private static BinaryPacketIQ.BinaryPacketIQSerializer stats;
    private static BinaryPacketIQ.BinaryPacketIQSerializer response;
    private static BinaryPacketIQ.BinaryPacketIQSerializer chunk;
    private static BinaryPacketIQ.BinaryPacketIQSerializer chunkAck;
    private static BinaryPacketIQ.BinaryPacketIQSerializer committed;

    @NonNull
    private final AccountMigrationService2 service;
    @NonNull
    private final Environment environment;
    @NonNull
    private final UUID migrationId;
    @NonNull
    private final File filesDir;
    @NonNull
    private final File migrationDir;
    @NonNull
    private volatile AccountState state = AccountState.STARTING;
    // Set by the first of startMigration (this side sends the account) and acceptMigration.
    @Nullable
    private Boolean source;
    private boolean accepted;
    private boolean paused;
    private boolean peerAccepted;
    @Nullable
    private byte[] data;
    private long done;
    private long total;

    /**
     * Makes the migration's messages known; done once, before the first task.
     */
    static synchronized void initialize() {

        if (statsQuery == null) {
            statsQuery = CounterIQ.createFactory(UUID.fromString("6b0d1c52-3f0e-4e4b-9a47-1d5b6f7e2a01"), 1);
            stats = CounterStats.create(UUID.fromString("6b0d1c52-3f0e-4e4b-9a47-1d5b6f7e2a02"), 1);
            response = FlagIQ.createFactory(UUID.fromString("6b0d1c52-3f0e-4e4b-9a47-1d5b6f7e2a03"), 1);
            chunk = ByteChunkIQ.createFactory(UUID.fromString("6b0d1c52-3f0e-4e4b-9a47-1d5b6f7e2a04"), 1);
            chunkAck = CounterIQ.createFactory(UUID.fromString("6b0d1c52-3f0e-4e4b-9a47-1d5b6f7e2a05"), 1);
            committed = FlagIQ.createFactory(UUID.fromString("6b0d1c52-3f0e-4e4b-9a47-1d5b6f7e2a06"), 1);
        }
    }

    /**
     * The settings staged with a migration, or null when there are none or they cannot be read.
     */
    @Nullable
    static Map<String, String> readMigrationMap(@NonNull File migrationDir) {

        final Properties properties = new Properties();
        try (InputStream in = new FileInputStream(new File(migrationDir, SETTINGS_FILE))) {
            properties.load(in);
        } catch (IOException exception) {
            return null;
        }
        final Map<String, String> settings = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            settings.put(name, properties.getProperty(name));
        }
        return settings;
    }

    MigrationTask(@NonNull ProxyOwner proxyOwner, @NonNull AccountMigrationService2 service, @NonNull Environment environment,
                  @NonNull UUID migrationId, @NonNull String key, @NonNull File filesDir) {

        super(proxyOwner, key);

        this.service = service;
        this.environment = environment;
        this.migrationId = migrationId;
        this.filesDir = filesDir;
        this.migrationDir = new File(filesDir, MIGRATION_DIR);

        registerHandler(statsQuery, iq -> applyStats(iq.getRequestId(), 0));
        registerHandler(stats, iq -> service.notifyStatsUpdated(iq.getRequestId(), ((CounterStats) iq).counters, getCounters()));
        registerHandler(response, iq -> post(() -> onPeerResponse(((FlagIQ) iq).flag)));
        registerHandler(chunk, iq -> post(() -> onChunk((ByteChunkIQ) iq)));
        registerHandler(chunkAck, iq -> post(() -> sendChunk(((CounterIQ) iq).counter)));
        registerHandler(committed, iq -> post(() -> setState(AccountState.TERMINATE)));
    }

    @NonNull
    UUID getMigrationId() {

        return migrationId;
    }

    @NonNull
    AccountState getState() {

        return state;
    }

    @Override
    void sendMigrationRequest() {

        if (source == null) {
            source = true;
        }
        super.sendMigrationRequest();
    }

    @Override
    void beginMigration(@NonNull UUID primaryId) {

        if (source == null) {
            source = false;
        }
        super.beginMigration(primaryId);
    }

    /**
     * This side's answer: the data goes once both sides accepted and neither paused.
     */
    void respond(long requestId, boolean accept, boolean paused) {

        post(() -> {
            this.accepted = accept;
            this.paused = paused;
            sendToPeer(IqType.IQ_SET_PUSH_OBJECT, new FlagIQ(response, requestId, accept && !paused));
            startTransfer();
        });
    }

    void requestStats(long requestId, long statsIndex) {

        sendToPeer(IqType.IQ_SET_PUSH_OBJECT, new CounterIQ(statsQuery, requestId, statsIndex));
    }

    /**
     * Tells the peer this device's counters.
     */
    void applyStats(long requestId, long statsIndex) {

        post(() -> sendToPeer(IqType.IQ_SET_PUSH_OBJECT, new CounterStats(stats, new BinaryPacketIQ(stats, requestId), getCounters())));
    }

    /**
     * On the device the account goes to: the marker that makes the library take the staged account,
     * then the other side is told. On the device the account left, once the other committed: its
     * data is dropped and the connection ends.
     */
    void commit(long requestId) {

        post(() -> {
            try {
                if (Boolean.TRUE.equals(source)) {
                    environment.replaceData(Collections.emptyMap());
                    scheduleSuccessNotice();
                } else {
                    Files.write(new File(filesDir, "migration-done").toPath(), new byte[0]);
                    sendToPeer(IqType.IQ_SET_PUSH_OBJECT, new FlagIQ(committed, requestId, true));
                }
            } catch (IOException exception) {
                Log.e(LOG_TAG, "commit failed", exception);
                service.cancelMigration(migrationId);
                return;
            }
            setState(AccountState.TERMINATED);
        });
    }

    void cancel() {

        release();
        setState(AccountState.CANCELED);
    }

    //
    // AccountMigrationService3
    //

    @Override
    protected void onMigrationStarted() {

        post(() -> {
            if (state == AccountState.STARTING) {
                setState(AccountState.NEGOTIATE);
                service.notifyMigrationStarted(0, migrationId, true, !Boolean.TRUE.equals(source));
                sendToPeer(IqType.IQ_SET_PUSH_OBJECT, new CounterStats(stats, new BinaryPacketIQ(stats, 0), getCounters()));
            } else if (state == AccountState.TRANSFER && Boolean.TRUE.equals(source)) {
                // Connected again: the data goes on from what the peer acknowledged.
                sendChunk(done);
            }
        });
    }

    @Override
    protected void onMigrationFailed(CallTerminateReason reason) {

        post(() -> {
            if (state == AccountState.TERMINATED) {
                release();
                setState(AccountState.STOPPED);
            } else if (reason == CallTerminateReason.CANCEL || reason == CallTerminateReason.DECLINE || reason == CallTerminateReason.BUSY
                    || reason == CallTerminateReason.NOT_AUTHORIZED || reason == CallTerminateReason.REVOKED) {
                service.cancelMigration(migrationId);
            }
        });
    }

    @Override
    protected void onMigrationAborted() {

        post(() -> setState(state));
    }

    //
    // Private methods
    //

    private void post(@NonNull Runnable runnable) {

        try {
            executor.execute(runnable);
        } catch (RejectedExecutionException exception) {
            // The task was released: what comes late is dropped.
        }
    }

    private void setState(@NonNull AccountState state) {

        this.state = state;
        service.notifyStateChanged(migrationId, new AccountStateInfo(state, Boolean.TRUE.equals(source), done, total));
    }

    private void onPeerResponse(boolean accept) {

        peerAccepted = accept;
        startTransfer();
    }

    /**
     * Once both sides accepted, the device the account leaves writes its data and sends its size,
     * the other waits for it.
     */
    private void startTransfer() {

        if (state != AccountState.NEGOTIATE || !accepted || paused || !peerAccepted) {
            return;
        }
        if (Boolean.TRUE.equals(source)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                environment.writeData(zip);
            } catch (IOException exception) {
                Log.e(LOG_TAG, "cannot read the account", exception);
                service.cancelMigration(migrationId);
                return;
            }
            data = out.toByteArray();
            total = data.length;
            sendToPeer(IqType.IQ_SET_PUSH_FILE, new ByteChunkIQ(chunk, 0, MODE_SIZE, null, 0, total, 0, null));
        }
        setState(AccountState.TRANSFER);
    }

    /**
     * The device the account leaves: the chunk at offset, or the end once all was acknowledged.
     */
    private void sendChunk(long offset) {

        final byte[] data = this.data;
        if (data == null || state != AccountState.TRANSFER) {
            return;
        }
        done = offset;
        if (offset < data.length) {
            final int length = (int) Math.min(CHUNK_SIZE, data.length - offset);
            sendToPeer(IqType.IQ_SET_PUSH_FILE, new ByteChunkIQ(chunk, 0, MODE_DATA, data, (int) offset, offset, length, null));
        } else {
            sendToPeer(IqType.IQ_SET_PUSH_FILE, new ByteChunkIQ(chunk, 0, MODE_END, null, 0, offset, 0, null));
        }
        setState(AccountState.TRANSFER);
    }

    /**
     * The device the account goes to: a chunk that follows what it has is appended to the staged
     * data and acknowledged; the end stages the account.
     */
    private void onChunk(@NonNull ByteChunkIQ iq) {

        if (state != AccountState.TRANSFER || Boolean.TRUE.equals(source)) {
            return;
        }
        try {
            if (iq.mode == MODE_SIZE) {
                total = iq.sequence;
                done = 0;
                migrationDir.mkdirs();
                Files.write(new File(migrationDir, "migration-id").toPath(), migrationId.toString().getBytes(StandardCharsets.UTF_8));
                Files.write(new File(migrationDir, DATA_FILE).toPath(), new byte[0]);
            } else if (iq.mode == MODE_DATA && iq.sequence == done && iq.data != null) {
                try (OutputStream out = new FileOutputStream(new File(migrationDir, DATA_FILE), true)) {
                    out.write(iq.data);
                }
                done += iq.data.length;
            } else if (iq.mode == MODE_END && iq.sequence == done && done == total) {
                stage();
                setState(AccountState.TERMINATE);
                return;
            }
        } catch (IOException exception) {
            Log.e(LOG_TAG, "cannot stage the account", exception);
            service.cancelMigration(migrationId);
            return;
        }
        sendToPeer(IqType.IQ_SET_PUSH_FILE, new CounterIQ(chunkAck, iq.getRequestId(), done));
        setState(AccountState.TRANSFER);
    }

    /**
     * The received data, staged beside the live account: its tables in the migration database, its
     * files under Migration/, the device id in the settings and in the migration configuration.
     */
    private void stage() throws IOException {

        final File dataFile = new File(migrationDir, DATA_FILE);
        final Map<String, byte[]> entries = EvrorenImpl.readData(Files.readAllBytes(dataFile.toPath()));
        AppUtils.deleteFile(LOG_TAG, dataFile);
        environment.stageData(entries, new File(new File(environment.getDatabaseDir()).getParentFile(), "migration.db"), migrationDir);

        final Properties settings = new Properties();
        final String deviceId = EvrorenImpl.readDeviceId(entries);
        if (deviceId != null) {
            settings.setProperty(EvrorenImpl.DEVICE_ID_KEY.getKey(), deviceId);
        }
        try (OutputStream out = new FileOutputStream(new File(migrationDir, SETTINGS_FILE))) {
            settings.store(out, null);
        }

        // Without a device id the data is no account: the commit refuses an empty configuration.
        final PreferenceService configStore = evroren.getPreferenceService();
        final PreferenceService.Blob coreConfig = configStore.readBlob("MigrationEvrorenSecuredConfiguration");
        coreConfig.setData(deviceId == null ? null : deviceId.getBytes(StandardCharsets.UTF_8));
        configStore.writeBlob(coreConfig);
        final PreferenceService.Blob accountConfig = configStore.readBlob("MigrationAccountServiceSecuredConfiguration");
        accountConfig.setData(migrationId.toString().getBytes(StandardCharsets.UTF_8));
        configStore.writeBlob(accountConfig);
    }

    /**
     * directories, files, largest file and bytes of the files (the staging left out), bytes of
     * the database, bytes free for files and for the database.
     */
    @NonNull
    private MigrationCounters getCounters() {

        final long[] files = new long[4];
        count(filesDir, files);
        final File database = new File(environment.getDatabaseDir());
        return new MigrationCounters(files[0], files[1], files[2], files[3], database.length(), filesDir.getUsableSpace(),
                database.getParentFile().getUsableSpace());
    }

    private void count(@NonNull File directory, @NonNull long[] counters) {

        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (!file.equals(migrationDir)) {
                    counters[0]++;
                    count(file, counters);
                }
            } else {
                counters[1]++;
                counters[2] = Math.max(counters[2], file.length());
                counters[3] += file.length();
            }
        }
    }
}
