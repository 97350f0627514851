package org.evroren.twinme.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.UUID;

import org.evroren.evroren.AccountService;

import app.account.migration.AccountMigrationService2;
import core.AvatarLoader;
import core.BaseApplication;

/**
 * Keeps an account migration to or from another device going while its screen is not shown:
 * started with the migration's id in the AccountMigrationId extra (the extra that
 * AccountMigrationActivity reads) once the library's account service started it, it answers the
 * peer for this device (the user chose the migration on the scanner screen), commits the account
 * once it is moved (TERMINATE) and keeps the last state for the screen. A migration that is
 * canceled is deleted with its pairing. While it runs, the screens that open hand over to
 * AccountMigrationActivity.
 */
public class AccountMigrationService extends Service {

    private static final String EXTRA_MIGRATION_ID = "org.evroren.device.android.twinme.AccountMigrationId";

    /**
     * Read without locking by isMigrating; set in onCreate and cleared in onDestroy.
     */
    private static volatile AccountMigrationService sInstance = null;

    @Nullable
    private volatile UUID migrationId;
    @Nullable
    private volatile AccountService.AccountStateInfo state;
    @Nullable
    private AccountMigrationService2 accountService;

    private final AccountService.AccountServiceObserver observer = new AccountService.AccountServiceObserver() {

        @Override
        public void onStateChanged(@NonNull UUID migrationId, @NonNull AccountService.AccountStateInfo state) {

            AccountMigrationService.this.state = state;
            final AvatarLoader twinmeContext = BaseApplication.getTwinmeContext(AccountMigrationService.this);
            switch (state.getState()) {
                case TERMINATE:
                    if (twinmeContext != null) {
                        twinmeContext.getAccountMigrationService().stopMigration(twinmeContext.newRequestId());
                    }
                    break;

                case CANCELED:
                    if (twinmeContext != null) {
                        twinmeContext.deleteAccountMigration(migrationId, (result, id) -> {
                        });
                    }
                    stopSelf();
                    break;

                case STOPPED:
                    stopSelf();
                    break;

                default:
                    break;
            }
        }
    };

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
     * The last state the migration told, or null before the first.
     */
    @Nullable
    public AccountService.AccountStateInfo getState() {

        return state;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        sInstance = this;
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {

        Serializable migrationId = intent == null ? null : intent.getSerializableExtra(EXTRA_MIGRATION_ID);
        final AvatarLoader twinmeContext = BaseApplication.getTwinmeContext(this);
        if (migrationId instanceof UUID && this.migrationId == null && twinmeContext != null) {
            this.migrationId = (UUID) migrationId;
            accountService = twinmeContext.getAccountMigrationService();
            accountService.addServiceObserver(observer);
            accountService.respondToMigration(twinmeContext.newRequestId(), true, false);

        } else if (this.migrationId == null) {
            // Without a migration to follow, there is nothing to keep going.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {

        if (accountService != null) {
            accountService.removeServiceObserver(observer);
        }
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
