package org.evroren.twinme.ui.accountMigrationActivity;

import android.widget.TextView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

/**
 * The migration scan: moving the account from this device (MigrationFromCurrentDevice true) or to
 * it, with what to do on the other device and a close button.
 */
public class AccountMigrationScannerActivity extends TwinmeBaseActivity {

    //
    // Override TwinmeBaseActivity methods
    //

    @Override
    protected void initViews() {

        DesignConstants.setupColors(this, getTwinmeApplication());
        setContentView(R.layout.account_migration_scanner_activity);
        setStatusBarColor(DesignConstants.BACKGROUND_COLOR);

        findViewById(R.id.account_migration_scanner_activity_layout).setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        final boolean fromCurrentDevice = getIntent().getBooleanExtra("org.evroren.device.android.twinme.MigrationFromCurrentDevice", false);
        final TextView titleView = findViewById(R.id.account_migration_scanner_activity_title_view);
        titleView.setText(fromCurrentDevice ? R.string.account_activity_migration_from_current_device : R.string.account_activity_migration_to_current_device);
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        final TextView messageView = findViewById(R.id.account_migration_scanner_activity_message_view);
        messageView.setText(fromCurrentDevice ? R.string.account_migration_scanner_activity_show_message : R.string.account_migration_scanner_activity_scan_message);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        findViewById(R.id.account_migration_scanner_activity_close_view).setOnClickListener(v -> finish());
    }
}
