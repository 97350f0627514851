/*
 * Shows the account settings screen as a vertical list whose rows come from AccountAdapter. The
 * adapter's rows call back into the public open methods here, which start the migration scanner,
 * export, clean-up or account deletion screens. onCreate runs setupViews once, and the progress
 * bar field is taken from the inflated layout.
 */
package org.evroren.twinme.ui.accountActivity;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.accountMigrationActivity.AccountMigrationScannerActivity;
import org.evroren.twinme.ui.cleanupActivity.TypeCleanUpActivity;
import org.evroren.twinme.ui.exportActivity.ExportActivity;

public class AccountActivity extends TwinmeBaseActivity {

    /**
     * The layout must be set before the toolbar, insets and findViewById calls below, because each
     * of them looks up views inside it.
     */
    private void setupViews() {
        DesignConstants.setupColors(this, getTwinmeApplication());

        setContentView(PrimaryResourceIds.account_activity);
        restoreBarColors();
        setupDefaultToolbar(ResourceIds.account_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        setTitle(getString(ResourceIds2.account_activity_title));

        applyWindowInsets(ResourceIds.account_activity_layout, ResourceIds.account_activity_tool_bar, ResourceIds.account_activity_list_view, DesignConstants.TOOLBAR_COLOR, false);

        AccountAdapter adapter = new AccountAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);

        final RecyclerView recyclerView = findViewById(ResourceIds.account_activity_list_view);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        // With no item animator, rebinding a row redraws it in place and plays no change
        // animation.
        recyclerView.setItemAnimator(null);

        progressBar = findViewById(ResourceIds.account_activity_progress_bar);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    //
    // Public methods
    //

    public void openMigrationScanner(boolean fromCurrentDevice) {
        Intent intent = new Intent(this, AccountMigrationScannerActivity.class);
        intent.putExtra("org.evroren.device.android.twinme.MigrationFromCurrentDevice", fromCurrentDevice);

        startActivity(intent);
    }

    /**
     * Like openCleanUp and openDeleteAccount, this starts its screen through the base class helper
     * without any extras.
     */
    public void openExport() {
        startActivityClass(ExportActivity.class);
    }

    public void openCleanUp() {
        startActivityClass(TypeCleanUpActivity.class);
    }

    public void openDeleteAccount() {
        startActivityClass(DeleteAccountActivity.class);
    }
}
