/*
 * Follows a running account migration through an AccountService observer that is registered only
 * while the screen is resumed: onResume adds it and onPause removes it, and each callback is moved
 * to the UI thread. Changes made while the screen was paused are missed, so onResume also applies
 * the state that AccountMigrationService already holds and asks for fresh counters. updateState
 * turns each migration state into the message, hides cancel at TERMINATE, finishes on CANCELED and
 * calls restartApplication on TERMINATED, which the restarting flag lets run once.
 */
package org.evroren.twinme.ui.accountMigrationActivity;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.AccountService;

import app.account.migration.MigrationCounters;
import app.style.DesignConstants;

import app.util2.ActivityHost;

import org.evroren.twinme.services.AccountMigrationService;
import org.evroren.twinme.ui.SplashScreenActivity;
import org.evroren.twinme.ui.TwinmeApplicationImpl;

/**
 * An account migration to or from another device, started with its id in the AccountMigrationId
 * extra: its state, how much of the account has moved and what the other device holds; it can
 * be canceled until the account has moved. Once the migration is committed the application
 * restarts through SplashScreenActivity, with the account that moved to this device, or without
 * the one that left it.
 */
public class AccountMigrationActivity extends ActivityHost {

    /**
     * Null when the extra is missing or is not a UUID; cancel then only closes the screen.
     */
    @Nullable
    private UUID migrationId;
    private TextView messageView;
    private TextView statsView;
    private View cancelView;
    /**
     * Set by the first restartApplication call, so a TERMINATED state that arrives again (from the
     * observer and from onResume) restarts only once.
     */
    private boolean restarting;

    private final AccountService.AccountServiceObserver observer = new AccountService.AccountServiceObserver() {

        @Override
        public void onStateChanged(@NonNull UUID migrationId, @NonNull AccountService.AccountStateInfo state) {

            // The migrationId argument is not checked: every state notification the observer gets
            // is shown.
            runOnUiThread(() -> updateState(state));
        }

        @Override
        public void onStatsUpdated(long requestId, @NonNull MigrationCounters mainCounters, @NonNull MigrationCounters transientCounters) {

            // Shows the second main counter and, as a byte size, the sum of the fourth and fifth;
            // the transient counters and the request id are not used.
            runOnUiThread(() -> statsView.setText(getString(R.string.account_migration_activity_stats, mainCounters.getCounter2(),
                    Formatter.formatFileSize(AccountMigrationActivity.this, mainCounters.getCounter4() + mainCounters.getCounter5()))));
        }
    };

    //
    // Private methods
    //

    private void setupViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.account_migration_activity);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        findViewById(R.id.account_migration_activity_layout).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        final TextView titleView = findViewById(R.id.account_migration_activity_title_view);
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        // Same key as EXTRA_MIGRATION_ID in AccountMigrationScannerActivity; the value is null
        // when the extra is absent.
        final Serializable migrationId = getIntent().getSerializableExtra("org.evroren.device.android.twinme.AccountMigrationId");
        this.migrationId = migrationId instanceof UUID ? (UUID) migrationId : null;
        messageView = findViewById(R.id.account_migration_activity_message_view);
        messageView.setText(R.string.account_migration_activity_starting);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        statsView = findViewById(R.id.account_migration_activity_stats_view);
        statsView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        cancelView = findViewById(R.id.account_migration_activity_close_view);
        // Cancel asks the service to stop the migration when its id is known, then finishes at
        // once without waiting for CANCELED.
        cancelView.setOnClickListener(v -> {
            if (this.migrationId != null) {
                getTwinmeContext().getAccountMigrationService().cancelMigration(this.migrationId);
            }
            finish();
        });
    }

    private void updateState(@NonNull AccountService.AccountStateInfo state) {

        switch (state.getState()) {
            case TRANSFER:
                // isSource picks sending or receiving, with the done and total amounts formatted
                // as sizes.
                messageView.setText(getString(state.isSource() ? R.string.account_migration_activity_sending : R.string.account_migration_activity_receiving,
                        Formatter.formatFileSize(this, state.getDone()), Formatter.formatFileSize(this, state.getTotal())));
                break;

            case TERMINATE:
                // From TERMINATE on, cancel is no longer offered.
                cancelView.setVisibility(View.GONE);
                messageView.setText(R.string.account_migration_activity_terminate);
                break;

            case TERMINATED:
                restartApplication();
                break;

            case CANCELED:
                finish();
                break;

            // Any other state shows the same starting message as setupViews.
            default:
                messageView.setText(R.string.account_migration_activity_starting);
                break;
        }
    }

    /**
     * Starts the splash screen in a cleared task and finishes this screen before the application
     * is restarted.
     */
    private void restartApplication() {

        if (restarting) {
            return;
        }
        restarting = true;
        // AccountMigrationService is stopped before the task is replaced and the application
        // restarted.
        stopService(new Intent(this, AccountMigrationService.class));

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK with CLEAR_TASK clears every activity of the task, so the splash screen starts
        // as the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.setClass(this, SplashScreenActivity.class);
        startActivity(intent);
        finish();

        // The observer is removed here because finish() does not stop callbacks; a later onPause
        // removes it again.
        getTwinmeContext().getAccountMigrationService().removeServiceObserver(observer);
        TwinmeApplicationImpl.getInstance(this).restart();
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }

    @Override
    protected void onResume() {

        super.onResume();

        // The observer is added before the current state is read, so a change arriving in between
        // is still delivered.
        getTwinmeContext().getAccountMigrationService().addServiceObserver(observer);
        final AccountMigrationService service = AccountMigrationService.getInstance();
        // The service instance is null when it is not running, and its state may be null before
        // the first one.
        if (service != null && service.getState() != null) {
            updateState(service.getState());
        }
        // The answer comes back through onStatsUpdated.
        getTwinmeContext().getAccountMigrationService().updateCounters(getTwinmeContext().newRequestId(), 0);
    }

    @Override
    protected void onPause() {

        // Removed before super.onPause so no update reaches a paused screen.
        getTwinmeContext().getAccountMigrationService().removeServiceObserver(observer);

        super.onPause();
    }
}
