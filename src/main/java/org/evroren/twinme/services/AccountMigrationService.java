package org.evroren.twinme.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.UUID;

/**
 * Keeps an account migration to or from another device going while its screen is not shown:
 * started with the migration's id in the AccountMigrationId extra (the extra that
 * AccountMigrationActivity reads), it runs until it is stopped. While it runs, the screens that
 * open hand over to AccountMigrationActivity.
 */
public class AccountMigrationService extends Service {

    private static final String EXTRA_MIGRATION_ID = "org.evroren.device.android.twinme.AccountMigrationId";

    /**
     * Read without locking by isMigrating; set in onCreate and cleared in onDestroy.
     */
    private static volatile AccountMigrationService sInstance = null;

    @Nullable
    private volatile UUID migrationId;

    /**
     * A migration runs when the service is up with a migration id.
     */
    public static boolean isMigrating() {

        AccountMigrationService service = sInstance;
        return service != null && service.migrationId != null;
    }

    /**
     * The running service, or null when none runs.
     */
    @Nullable
    public static AccountMigrationService getInstance() {

        return sInstance;
    }

    /**
     * The id of the migration this service follows, or null.
     */
    @Nullable
    public UUID getMigrationId() {

        return migrationId;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        sInstance = this;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        Serializable migrationId = intent == null ? null : intent.getSerializableExtra(EXTRA_MIGRATION_ID);
        if (migrationId instanceof UUID) {
            this.migrationId = (UUID) migrationId;

        } else if (this.migrationId == null) {
            // Without a migration to follow, there is nothing to keep going.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        migrationId = null;
        sInstance = null;

        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {

        return null;
    }
}
