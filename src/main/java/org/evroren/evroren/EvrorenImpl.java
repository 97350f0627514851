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

import org.evroren.evroren.job.JobServiceImpl;

import core.ConnectionStatus;
import scheduler.AlarmScheduler;

/**
 * The library's root: it opens the database, creates and holds the services, and keeps the link to
 * the server (through ProxyOwner, at the address of the ProxyConfig); its listeners hear each change
 * of the connection status. The services run on the observer thread of the base, in order with
 * the observers' events.
 */
public class EvrorenImpl extends AbstractEvrorenService {

    private static final String DEVICE_ID = "deviceId";
    private static final int DATABASE_VERSION = 1;

    public interface Listener {

        void notifyConnectionChange(ConnectionStatus status);
    }

    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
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

    /**
     * The library of the device named name: its database, device id and images are kept under that name.
     */
    public EvrorenImpl(@NonNull Application application, @NonNull ProxyConfig config, @NonNull String name) {

        super(new ProxyServerSettings(null, new String[0]), null, config);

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
        link.getProxyManager().load(preferences);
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
        link.setServices(application.getFilesDir(), executor, repositoryService, imageService, preferenceService, jobService, new CryptoService());
        twincodeService = new TwincodeOutboundService(link, database, executor);
        twincodeFactoryService = new TwincodeFactoryService(twincodeService, database, executor);
        invocationService = new InvocationService(link, twincodeService, database, executor);
        conversationService = new ConversationService(database, application.getFilesDir());
        iqService = new IqServiceImpl(link, conversationService, executor);
        peerConnectionService = new PeerConnectionService(application, invocationService, twincodeService, executor);
    }

    /**
     * Opens the link to the server; the services' observers are registered before, so that no
     * invocation the server held for the device is missed. The link is configured here, so the
     * base's initialization finds it ready and only registers its listeners and observers.
     */
    public void start() {

        link.configure(configuration, link.createConnection(configuration));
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
}
