package org.evroren.evroren;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import core.ConnectionStatus;
import scheduler.AlarmScheduler;

/**
 * The library's root: it opens the database, creates and holds the services, and keeps the link to
 * the server (through ProxyOwner, at the address of the ProxyConfig); its listeners hear each change
 * of the connection status.
 */
public class EvrorenImpl {

    private static final String DEVICE_ID = "deviceId";
    private static final int DATABASE_VERSION = 1;

    public interface Listener {

        void notifyConnectionChange(ConnectionStatus status);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, "evroren-service"));
    @NonNull
    private final SQLiteDatabase database;
    private final boolean databaseUpgraded;
    @NonNull
    private final ProxyOwner link;
    @NonNull
    private final RepositoryService repositoryService;
    @NonNull
    private final ImageService imageService;
    @NonNull
    private final PreferenceManager preferenceService;
    @NonNull
    private final JobService jobService;
    @NonNull
    private final CryptoService cryptoService;
    @NonNull
    private final TwincodeOutboundService twincodeService;
    @NonNull
    private final TwincodeFactoryService twincodeFactoryService;
    @NonNull
    private final InvocationService invocationService;
    @NonNull
    private final ConversationService conversationService;
    @NonNull
    private final PeerConnectionService peerConnectionService;

    /**
     * The library of the device named name: its database, device id and images are kept under that name.
     */
    public EvrorenImpl(@NonNull Application application, @NonNull ProxyConfig config, @NonNull String name) {

        File databaseFile = application.getDatabasePath(name + ".db");
        databaseFile.getParentFile().mkdirs();
        database = SQLiteDatabase.openOrCreateDatabase(databaseFile, null);
        int version = database.getVersion();
        databaseUpgraded = version != 0 && version < DATABASE_VERSION;
        database.setVersion(DATABASE_VERSION);

        SharedPreferences preferences = application.getSharedPreferences(name, Application.MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }

        link = new ProxyOwner(config, UUID.fromString(deviceId));
        link.addServiceObserver(new ProxyOwner.ServiceObserver() {

            @Override
            public void onConnectionStatusChange(@NonNull ConnectionStatus status) {

                for (Listener listener : listeners) {
                    listener.notifyConnectionChange(status);
                }
            }
        });
        repositoryService = new RepositoryService(database, executor);
        imageService = new ImageService(new File(application.getFilesDir(), name + "-images"), executor);
        preferenceService = new PreferenceManager(application);
        jobService = new AlarmScheduler(application);
        cryptoService = new CryptoService();
        twincodeService = new TwincodeOutboundService(link, database, executor);
        twincodeFactoryService = new TwincodeFactoryService(twincodeService, database, executor);
        invocationService = new InvocationService(link, twincodeService, database, executor);
        conversationService = new ConversationService(database, application.getFilesDir());
        peerConnectionService = new PeerConnectionService(application, invocationService, twincodeService, executor);
    }

    /**
     * Opens the link to the server; the services' observers are registered before, so that no
     * invocation the server held for the device is missed.
     */
    public void start() {

        ProxyServerSettings settings = new ProxyServerSettings(null, new String[0]);
        link.configure(settings, link.createConnection(settings));
    }

    public void addListener(@NonNull Listener listener) {

        listeners.addIfAbsent(listener);
    }

    public void removeListener(@NonNull Listener listener) {

        listeners.remove(listener);
    }

    public boolean isConnected() {

        return link.isConnected();
    }

    public void connect() {

        link.connect();
    }

    /**
     * Closes the link and the database.
     */
    public void stop() {

        link.stop();
        executor.shutdown();
        database.close();
    }

    @NonNull
    public ConnectionStatus getConnectionStatus() {

        return link.getConnectionState();
    }

    /**
     * Runs the command on the services' thread, where their callbacks also run.
     */
    public void execute(@NonNull Runnable command) {

        executor.execute(command);
    }

    public void postDelayed(@NonNull Runnable runnable, long delay) {

        handler.postDelayed(runnable, delay);
    }

    public boolean isDatabaseUpgraded() {

        return databaseUpgraded;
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
    public CryptoService getCryptoService() {

        return cryptoService;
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
    public PeerConnectionService getPeerConnectionService() {

        return peerConnectionService;
    }
}
