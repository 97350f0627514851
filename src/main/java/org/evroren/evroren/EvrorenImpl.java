package org.evroren.evroren;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.evroren.evroren.job.JobServiceImpl;

import app.account.migration.AccountMigrationService2;
import app.util.AppUtils;
import core.ConnectionStatus;
import core.PreferenceKey;
import core.ProxyConnectionBase;
import database.Environment;
import scheduler.AlarmScheduler;

/**
 * The library's root: it opens the database, creates and holds the services, and keeps the link to
 * the server (through ProxyOwner, at the address of the ProxyConfig); its listeners hear each change
 * of the connection status. The services run on the observer thread of the base, in order with
 * the observers' events. It is the environment of the account that a migration moves: when it
 * stops, a migration committed meanwhile takes the place of the account's data.
 */
public class EvrorenImpl extends AbstractEvrorenService implements Environment {

    private static final String DEVICE_ID = "deviceId";
    private static final int DATABASE_VERSION = 1;
    // Entries of the account's data that writeData writes.
    private static final String TABLE_ENTRY = "tables/";
    private static final String FILE_ENTRY = "files/";
    private static final String PREFERENCES_ENTRY = "preferences";
    /**
     * The device id in the preferences of the app's library, which an account migration moves.
     */
    public static final PreferenceKey<String> DEVICE_ID_KEY = new PreferenceKey<>("evroren", DEVICE_ID, String.class);

    public interface Listener {

        void notifyConnectionChange(ConnectionStatus status);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    @NonNull
    private final Application application;
    @NonNull
    private final File databaseFile;
    @NonNull
    private final SQLiteDatabase database;
    private final boolean databaseUpgraded;
    @NonNull
    private final SharedPreferences preferences;
    @NonNull
    private final File filesDir;
    @NonNull
    private final ProxyOwner link;
    @NonNull
    private final RepositoryService repositoryService;
    @NonNull
    private final ImageService imageService;
    @NonNull
    private final PreferenceManager preferenceService;
    @NonNull
    private final JobServiceImpl jobService;
    @NonNull
    private final TwincodeOutboundService twincodeService;
    @NonNull
    private final TwincodeFactoryService twincodeFactoryService;
    @NonNull
    private final InvocationService invocationService;
    @NonNull
    private final ConversationService conversationService;
    @NonNull
    private final IqServiceImpl iqService;
    @NonNull
    private final PeerConnectionService peerConnectionService;
    private AccountMigrationService2 accountMigrationService;

    /**
     * The library of the device named name: its database, device id and images are kept under that name.
     */
    public EvrorenImpl(@NonNull Application application, @NonNull ProxyConfig config, @NonNull String name) {

        super(new ProxyServerSettings(null, new String[0]), null, config);

        this.application = application;
        databaseFile = application.getDatabasePath(name + ".db");
        databaseFile.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        int version = database.getVersion();
        databaseUpgraded = version != 0 && version < DATABASE_VERSION;
        database.setVersion(DATABASE_VERSION);

        preferences = application.getSharedPreferences(name, Application.MODE_PRIVATE);
        filesDir = application.getFilesDir();
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }

        link = new ProxyOwner(config, UUID.fromString(deviceId));
        link.getProxyManager().load(preferences);
        link.addServiceObserver(new ProxyOwner.ServiceObserver() {

            @Override
            public void onConnectionStatusChange(@NonNull ConnectionStatus status) {

                for (Listener listener : listeners) {
                    listener.notifyConnectionChange(status);
                }
                final AccountMigrationService2 accountMigrationService = EvrorenImpl.this.accountMigrationService;
                if (accountMigrationService != null && status == ConnectionStatus.CONNECTED) {
                    accountMigrationService.onResume();
                } else if (accountMigrationService != null) {
                    accountMigrationService.onPause();
                }
            }
        });
        repositoryService = new RepositoryService(database, executor);
        // "pictures", the folder that an account migration moves.
        imageService = new ImageService(new File(application.getFilesDir(), "pictures"), executor);
        preferenceService = new PreferenceManager(application);
        jobService = new AlarmScheduler(application);
        link.setServices(application.getFilesDir(), executor, repositoryService, imageService, preferenceService, jobService, new CryptoService());
        twincodeService = new TwincodeOutboundService(link, database, executor);
        twincodeFactoryService = new TwincodeFactoryService(twincodeService, database, executor);
        invocationService = new InvocationService(link, twincodeService, database, executor);
        conversationService = new ConversationService(database, application.getFilesDir());
        iqService = new IqServiceImpl(link, conversationService, executor);
        peerConnectionService = new PeerConnectionService(application, invocationService, twincodeService, executor);
        link.setEnvironment(this, peerConnectionService);
    }

    /**
     * Opens the link to the server; the services' observers are registered before, so that no
     * invocation the server held for the device is missed. The link is configured here, so the
     * base's initialization finds it ready and only registers its listeners and observers.
     */
    public void start() {

        final ProxyConnectionBase connection = link.createConnection(configuration);
        link.configure(configuration, connection);
        accountMigrationService = new AccountMigrationService2(link, connection);
        accountMigrationService.onConfigStatusChanged(new AccountService.AccountServiceConfiguration());
        setServiceImpl(link);
    }

    public void addListener(@NonNull Listener listener) {

        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull Listener listener) {

        listeners.remove(listener);
    }

    /**
     * Closes the link and the database.
     */
    public void stop() {

        stopService();
        executor.shutdown();
        database.close();
        // Nothing of the account is open now: a migration committed to this device takes its place.
        if (accountMigrationService != null) {
            accountMigrationService.checkMigrationAtStartup(application);
        }
    }

    public void postDelayed(@NonNull Runnable runnable, long delay) {

        handler.postDelayed(runnable, delay);
    }

    public boolean isDatabaseUpgraded() {

        return databaseUpgraded;
    }

    public AccountMigrationService2 getAccountMigrationService() {

        return accountMigrationService;
    }

    @NonNull
    public ProxyOwner getProxyOwner() {

        return link;
    }

    @NonNull
    public RepositoryService getRepositoryService() {

        return repositoryService;
    }

    @NonNull
    public ImageService getImageService() {

        return imageService;
    }

    @NonNull
    public PreferenceService getPreferenceService() {

        return preferenceService;
    }

    @NonNull
    public JobService getJobService() {

        return jobService;
    }

    @NonNull
    public TwincodeOutboundService getTwincodeService() {

        return twincodeService;
    }

    @NonNull
    public TwincodeFactoryService getTwincodeFactoryService() {

        return twincodeFactoryService;
    }

    @NonNull
    public InvocationService getInvocationService() {

        return invocationService;
    }

    @NonNull
    public ConversationService getConversationService() {

        return conversationService;
    }

    @NonNull
    public IqServiceImpl getIqService() {

        return iqService;
    }

    @NonNull
    public PeerConnectionService getPeerConnectionService() {

        return peerConnectionService;
    }

    //
    // The account's stored data
    //

    /**
     * Writes the account's stored data as entries of out: the rows of each table of the database,
     * the device's preferences (its id, its proxies) and every file under the files dir. replaceData
     * puts it back, here or on another device.
     */
    public void writeData(@NonNull ZipOutputStream out) throws IOException {

        // The tables are read in one transaction, which is rolled back: they agree with each other.
        database.beginTransaction();
        try {
            for (String table : getTables()) {
                out.putNextEntry(new ZipEntry(TABLE_ENTRY + table));
                final DataOutputStream rowsOut = new DataOutputStream(out);
                for (ContentValues row : getRows(table)) {
                    rowsOut.writeInt(row.size());
                    for (String column : row.keySet()) {
                        rowsOut.writeUTF(column);
                        writeValue(rowsOut, row.get(column));
                    }
                }
                rowsOut.writeInt(-1);
                rowsOut.flush();
            }
        } finally {
            database.endTransaction();
        }

        // Each value is kept with the first letter of its type: S, B(oolean), I(nteger), L(ong), F(loat).
        final Properties properties = new Properties();
        for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            if (!(entry.getValue() instanceof Set)) {
                properties.setProperty(entry.getKey(), entry.getValue().getClass().getSimpleName().charAt(0) + String.valueOf(entry.getValue()));
            }
        }
        out.putNextEntry(new ZipEntry(PREFERENCES_ENTRY));
        properties.store(out, null);

        writeFiles(out, filesDir, FILE_ENTRY);
    }

    /**
     * The entries of data that writeData wrote (with the caller's own ones), by name.
     */
    @NonNull
    public static Map<String, byte[]> readData(@NonNull byte[] data) throws IOException {

        final Map<String, byte[]> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(data))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[64 * 1024];
                    for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
                        bytes.write(buffer, 0, count);
                    }
                    entries.put(entry.getName(), bytes.toByteArray());
                }
            }
        }
        if (!entries.containsKey(PREFERENCES_ENTRY)) {
            throw new IOException("no account data");
        }
        return entries;
    }

    /**
     * The rows of table in the entries of readData.
     */
    @NonNull
    public static List<ContentValues> readRows(@NonNull Map<String, byte[]> entries, @NonNull String table) throws IOException {

        final List<ContentValues> rows = new ArrayList<>();
        final byte[] data = entries.get(TABLE_ENTRY + table);
        if (data == null) {
            return rows;
        }
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        for (int size = in.readInt(); size >= 0; size = in.readInt()) {
            final ContentValues row = new ContentValues();
            for (int i = 0; i < size; i++) {
                final String column = in.readUTF();
                switch (in.readByte()) {
                    case Cursor.FIELD_TYPE_INTEGER:
                        row.put(column, in.readLong());
                        break;
                    case Cursor.FIELD_TYPE_FLOAT:
                        row.put(column, in.readDouble());
                        break;
                    case Cursor.FIELD_TYPE_STRING:
                        row.put(column, new String(readBytes(in), StandardCharsets.UTF_8));
                        break;
                    case Cursor.FIELD_TYPE_BLOB:
                        row.put(column, readBytes(in));
                        break;
                    default:
                        row.putNull(column);
                        break;
                }
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The id of the device whose data the entries of readData are.
     */
    @Nullable
    public static String readDeviceId(@NonNull Map<String, byte[]> entries) throws IOException {

        final Properties properties = new Properties();
        properties.load(new ByteArrayInputStream(entries.get(PREFERENCES_ENTRY)));
        final String deviceId = properties.getProperty(DEVICE_ID);
        return deviceId == null ? null : deviceId.substring(1);
    }

    /**
     * The rows of a table of the database, as they are now.
     */
    @NonNull
    public List<ContentValues> getRows(@NonNull String table) {

        final List<ContentValues> rows = new ArrayList<>();
        try (Cursor cursor = database.query(table, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                final ContentValues row = new ContentValues();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    switch (cursor.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER:
                            row.put(cursor.getColumnName(i), cursor.getLong(i));
                            break;
                        case Cursor.FIELD_TYPE_FLOAT:
                            row.put(cursor.getColumnName(i), cursor.getDouble(i));
                            break;
                        case Cursor.FIELD_TYPE_STRING:
                            row.put(cursor.getColumnName(i), cursor.getString(i));
                            break;
                        case Cursor.FIELD_TYPE_BLOB:
                            row.put(cursor.getColumnName(i), cursor.getBlob(i));
                            break;
                        default:
                            row.putNull(cursor.getColumnName(i));
                            break;
                    }
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Replaces the account's stored data with the entries of readData: the tables' rows in one
     * transaction, then the device's preferences and the files; no entries leave no account. The services read the new data
     * once they are made again (BaseApplication.restart).
     */
    @Override
    public void replaceData(@NonNull Map<String, byte[]> entries) throws IOException {

        replaceRows(database, entries);

        final Properties properties = new Properties();
        if (entries.containsKey(PREFERENCES_ENTRY)) {
            properties.load(new ByteArrayInputStream(entries.get(PREFERENCES_ENTRY)));
        }
        final SharedPreferences.Editor editor = preferences.edit().clear();
        for (String key : properties.stringPropertyNames()) {
            final String value = properties.getProperty(key).substring(1);
            switch (properties.getProperty(key).charAt(0)) {
                case 'B':
                    editor.putBoolean(key, Boolean.parseBoolean(value));
                    break;
                case 'I':
                    editor.putInt(key, Integer.parseInt(value));
                    break;
                case 'L':
                    editor.putLong(key, Long.parseLong(value));
                    break;
                case 'F':
                    editor.putFloat(key, Float.parseFloat(value));
                    break;
                default:
                    editor.putString(key, value);
                    break;
            }
        }
        editor.commit();

        // The folder itself stays, as the services keep its path.
        AppUtils.deleteRecursively(filesDir);
        filesDir.mkdirs();
        extractFiles(entries, filesDir);
    }

    /**
     * The path of the database file.
     */
    @NonNull
    @Override
    public String getDatabaseDir() {

        return databaseFile.getPath();
    }

    @Override
    public void prepare() {

        databaseFile.getParentFile().mkdirs();
    }

    /**
     * The entries of readData as another account beside this one: a database file with this
     * database's tables holding their rows, and their files under directory.
     */
    @Override
    public void stageData(@NonNull Map<String, byte[]> entries, @NonNull File databaseFile, @NonNull File directory) throws IOException {

        SQLiteDatabase.deleteDatabase(databaseFile);
        final SQLiteDatabase staged = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        try {
            try (Cursor cursor = database.rawQuery("SELECT sql FROM sqlite_master WHERE sql IS NOT NULL"
                    + " AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata'", null)) {
                while (cursor.moveToNext()) {
                    staged.execSQL(cursor.getString(0));
                }
            }
            staged.setVersion(DATABASE_VERSION);
            replaceRows(staged, entries);
        } finally {
            staged.close();
        }
        extractFiles(entries, directory);
    }

    /**
     * The rows of the entries in the tables of target, in one transaction.
     */
    private void replaceRows(@NonNull SQLiteDatabase target, @NonNull Map<String, byte[]> entries) throws IOException {

        target.beginTransaction();
        try {
            for (String table : getTables()) {
                target.delete(table, null, null);
                for (ContentValues row : readRows(entries, table)) {
                    target.insertOrThrow(table, null, row);
                }
            }
            target.setTransactionSuccessful();
        } finally {
            target.endTransaction();
        }
    }

    private static void extractFiles(@NonNull Map<String, byte[]> entries, @NonNull File directory) throws IOException {

        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            if (entry.getKey().startsWith(FILE_ENTRY)) {
                final File file = new File(directory, entry.getKey().substring(FILE_ENTRY.length()));
                if (!file.getCanonicalPath().startsWith(directory.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid file entry");
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    out.write(entry.getValue());
                }
            }
        }
    }

    @NonNull
    private List<String> getTables() {

        final List<String> tables = new ArrayList<>();
        try (Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'"
                + " AND name NOT LIKE 'sqlite%' AND name <> 'android_metadata' ORDER BY name", null)) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        return tables;
    }

    private static void writeValue(@NonNull DataOutputStream out, @Nullable Object value) throws IOException {

        if (value instanceof Long || value instanceof Integer) {
            out.writeByte(Cursor.FIELD_TYPE_INTEGER);
            out.writeLong(((Number) value).longValue());
        } else if (value instanceof Double) {
            out.writeByte(Cursor.FIELD_TYPE_FLOAT);
            out.writeDouble((Double) value);
        } else if (value instanceof String) {
            final byte[] bytes = ((String) value).getBytes(StandardCharsets.UTF_8);
            out.writeByte(Cursor.FIELD_TYPE_STRING);
            out.writeInt(bytes.length);
            out.write(bytes);
        } else if (value instanceof byte[]) {
            out.writeByte(Cursor.FIELD_TYPE_BLOB);
            out.writeInt(((byte[]) value).length);
            out.write((byte[]) value);
        } else {
            out.writeByte(Cursor.FIELD_TYPE_NULL);
        }
    }

    @NonNull
    private static byte[] readBytes(@NonNull DataInputStream in) throws IOException {

        final byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    private static void writeFiles(@NonNull ZipOutputStream out, @NonNull File directory, @NonNull String prefix) throws IOException {

        final File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                writeFiles(out, file, prefix + file.getName() + "/");
            } else {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                Files.copy(file.toPath(), out);
            }
        }
    }
}
