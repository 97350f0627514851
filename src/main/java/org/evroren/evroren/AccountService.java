package org.evroren.evroren;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import app.account.migration.MigrationCounters;

/**
 * The account of the device, and its migration to or from another device.
 */
public interface AccountService extends BaseService {

    /**
     * Why an account operation, such as a migration to another device, failed.
     */
    enum ErrorCode {
        INTERNAL_ERROR,
        NO_SPACE_LEFT,
        IO_ERROR,
        REVOKED,
        BAD_PEER_VERSION,
        BAD_DATABASE,
        SECURE_STORE_ERROR
    }

    /**
     * Where a migration stands: STARTING until the peer answers, NEGOTIATE until both sides
     * accepted, TRANSFER while the account's data goes to the device it moves to, TERMINATE once it
     * is there (stopMigration then commits it), TERMINATED once committed, STOPPED when the task
     * is gone; CANCELED when a side gave up.
     */
    enum AccountState {
        STARTING,
        NEGOTIATE,
        TRANSFER,
        TERMINATE,
        TERMINATED,
        STOPPED,
        CANCELED
    }

    class AccountServiceConfiguration extends BaseServiceConfiguration {

        public AccountServiceConfiguration() {

            super(ServiceId.ACCOUNT_SERVICE_ID, "2.1.0", true);
        }
    }

    /**
     * The state of a migration with what was moved: bytes sent or received of the total.
     */
    class AccountStateInfo {

        @NonNull
        private final AccountState state;
        private final boolean source;
        private final long done;
        private final long total;

        public AccountStateInfo(@NonNull AccountState state, boolean source, long done, long total) {

            this.state = state;
            this.source = source;
            this.done = done;
            this.total = total;
        }

        @NonNull
        public AccountState getState() {

            return state;
        }

        /**
         * Whether the account moves away from this device.
         */
        public boolean isSource() {

            return source;
        }

        public long getDone() {

            return done;
        }

        public long getTotal() {

            return total;
        }
    }

    /**
     * What the service reports; each callback does nothing unless overridden.
     */
    abstract class AccountServiceObserver extends BaseServiceImpl {

        /**
         * The migration is connected to the peer: isAuthorized when it is the paired device, isNew
         * when the account moves to this device.
         */
        public void onMigrationStarted(long requestId, @NonNull UUID migrationId, boolean isAuthorized, boolean isNew) {
        }

        public void onStateChanged(@NonNull UUID migrationId, @NonNull AccountStateInfo state) {
        }

        /**
         * The counters of the peer (main) and of this device (transient).
         */
        public void onStatsUpdated(long requestId, @NonNull MigrationCounters mainCounters, @NonNull MigrationCounters transientCounters) {
        }
    }

    @Nullable
    UUID getMigrationId();

    /**
     * Calls the peer's twincode migrationKey from my twincode sourceTwincodeId.
     */
    void startMigration(long requestId, @NonNull UUID migrationId, @NonNull UUID migrationKey, @NonNull UUID sourceTwincodeId);

    /**
     * Takes the call callId that the peer's twincode migrationKey made to my twincode targetPublicKey.
     */
    void acceptMigration(@NonNull UUID callId, @NonNull UUID migrationId, @NonNull UUID migrationKey, @NonNull UUID targetPublicKey);

    boolean cancelMigration(@NonNull UUID appId);

    void respondToMigration(long requestId, boolean accept, boolean paused);

    void stopMigration(long requestId);

    void updateCounters(long requestId, long statsIndex);

    void updateStats(long requestId, long statsIndex);
}
