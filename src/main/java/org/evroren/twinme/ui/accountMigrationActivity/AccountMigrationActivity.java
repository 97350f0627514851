package org.evroren.twinme.ui.accountMigrationActivity;

import android.os.Bundle;
import android.widget.TextView;

import java.io.Serializable;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

import app.util2.ActivityHost;

/**
 * Shown while the account moves to another device: the migration in progress, started with its
 * id in the AccountMigrationId extra.
 */
public class AccountMigrationActivity extends ActivityHost {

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

        // A missing id shows as an empty name.
        final Serializable migrationId = getIntent().getSerializableExtra("org.evroren.device.android.twinme.AccountMigrationId");
        final TextView messageView = findViewById(R.id.account_migration_activity_message_view);
        messageView.setText(getString(R.string.account_migration_activity_message, migrationId == null ? "" : migrationId.toString()));
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        findViewById(R.id.account_migration_activity_close_view).setOnClickListener(v -> finish());
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();
    }
}
