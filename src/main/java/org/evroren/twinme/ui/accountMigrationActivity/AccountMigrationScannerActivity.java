/*
 * The MigrationFromCurrentDevice extra read in initViews picks the direction. Receiving, it asks
 * the context for a new account migration and showCode draws its outbound twincode as a QR code;
 * sending, a Camera2ManagerImpl passes frames to onFrame, which decodes them and hands any code to
 * onCodeRead on the UI thread, which binds to that migration once. In both directions the observer
 * added in initViews and removed in onDestroy waits for onMigrationStarted, and openMigration then
 * starts the service and the progress screen with the id and closes this screen. The camera starts
 * from either the texture becoming available or the camera permission being granted.
 */
package org.evroren.twinme.ui.accountMigrationActivity;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.AccountService;
import org.evroren.evroren.ParsedUri;

import app.camera.Camera2ManagerImpl;
import app.camera.CameraPreview;
import app.camera.PreviewController;
import app.model.Profile2;
import app.style.DesignConstants;

import org.evroren.twinme.services.AccountMigrationService;
import org.evroren.twinme.ui.TwinmeBaseActivity;

/**
 * The pairing of an account migration. Moving an account to this device (MigrationFromCurrentDevice
 * false), it shows the QR code of the account migration it makes; moving this device's account
 * (true), its camera reads the QR code that the other device shows and it pairs with it. Once the library's
 * account service started the migration, AccountMigrationService keeps it going and
 * AccountMigrationActivity shows it.
 */
public class AccountMigrationScannerActivity extends TwinmeBaseActivity implements PreviewController.PreviewCallback,
        TextureView.SurfaceTextureListener {

    /**
     * AccountMigrationActivity reads the same literal key.
     */
    private static final String EXTRA_MIGRATION_ID = "org.evroren.device.android.twinme.AccountMigrationId";

    private TextView messageView;
    private TextureView cameraView;
    @Nullable
    private CameraPreview cameraPreview;
    /**
     * Set on the first valid code so later frames showing the same code do not bind again; cleared
     * when binding fails so scanning can retry.
     */
    private boolean paired;

    private final AccountService.AccountServiceObserver observer = new AccountService.AccountServiceObserver() {

        @Override
        public void onMigrationStarted(long requestId, @NonNull UUID migrationId, boolean isAuthorized, boolean isNew) {

            // isAuthorized and isNew are not checked: any started migration opens the progress
            // screen.
            runOnUiThread(() -> openMigration(migrationId));
        }
    };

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

        messageView = findViewById(R.id.account_migration_scanner_activity_message_view);
        messageView.setText(fromCurrentDevice ? R.string.account_migration_scanner_activity_scan_message : R.string.account_migration_scanner_activity_show_message);
        messageView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        findViewById(R.id.account_migration_scanner_activity_close_view).setOnClickListener(v -> finish());

        // Registered before pairing begins so onMigrationStarted cannot be missed; it stays
        // registered while paused, until onDestroy.
        getTwinmeContext().getAccountMigrationService().addServiceObserver(observer);
        cameraView = findViewById(R.id.account_migration_scanner_activity_camera_view);
        if (fromCurrentDevice) {
            cameraView.setVisibility(View.VISIBLE);
            // cameraPreview is only set on the sending side; elsewhere it stays null, so
            // startCamera and onDestroy skip it.
            cameraPreview = new Camera2ManagerImpl(this, cameraView, this, PreviewController.CaptureMode.QRCODE);
            cameraView.setSurfaceTextureListener(this);
        } else {
            // The result code is ignored; showCode decides only from whether the migration and its
            // twincode are null.
            getTwinmeContext().createAccountMigration((result, accountMigration) -> runOnUiThread(() -> showCode(accountMigration)));
        }
    }

    @Override
    public void onRequestPermissionsResult(@NonNull ActionItem[] grantedItems) {

        // A granted camera permission retries startCamera, the second of its two triggers.
        for (ActionItem item : grantedItems) {
            if (item == ActionItem.CAMERA) {
                startCamera();
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (cameraPreview != null) {
            cameraPreview.close();
        }
        getTwinmeContext().getAccountMigrationService().removeServiceObserver(observer);

        super.onDestroy();
    }

    //
    // Implement PreviewController.PreviewCallback methods
    //

    @Override
    public void onReady() {
    }

    @Override
    public void notifyError(@NonNull PreviewController.CameraError error) {

        // A camera error only hides the preview; the message stays as it was.
        runOnUiThread(() -> cameraView.setVisibility(View.GONE));
    }

    @Override
    public void onFrame(@NonNull byte[] data, int rowStride, int height) {

        // Decoding runs in the callback's thread and returns null for a frame without a code; only
        // a found code is posted to the UI thread, where paired is read and written.
        final String code = CameraPreview.decodeQrCode(data, rowStride, height);
        if (code != null) {
            runOnUiThread(() -> onCodeRead(code));
        }
    }

    //
    // Implement TextureView.SurfaceTextureListener methods
    //

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {

        // The first trigger of startCamera; it still waits for the permission.
        startCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {

        // Returning true lets the TextureView release the surface itself once it is destroyed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    //
    // Private methods
    //

    /**
     * The back camera shows in the camera view once the view and the permission are there.
     */
    private void startCamera() {

        // When requestPermissions returns false the preview does not start here;
        // onRequestPermissionsResult calls this again once the camera is granted.
        if (cameraPreview != null && cameraView.isAvailable() && requestPermissions(new ActionItem[] {ActionItem.CAMERA})) {
            cameraPreview.startPreview(cameraView.getSurfaceTexture(), true);
        }
    }

    /**
     * The QR code of the account migration's twincode, which the other device reads.
     */
    private void showCode(@Nullable Profile2 accountMigration) {

        // Without a migration or its outbound twincode no QR code is drawn and the error message
        // is shown.
        if (accountMigration == null || accountMigration.getTwincodeOutboundId() == null) {
            messageView.setText(R.string.account_migration_scanner_activity_error);
            return;
        }
        // The code is an AccountMigration-kind URI of the outbound twincode id, the kind that
        // onCodeRead on the other device checks for.
        final String code = new ParsedUri(ParsedUri.Kind.AccountMigration, accountMigration.getTwincodeOutboundId()).toString();
        ((ImageView) findViewById(R.id.account_migration_scanner_activity_qrcode_view)).setImageBitmap(CameraPreview.encodeQrCode(code, 1));
    }

    /**
     * A code read from the other device's screen: an account migration's is paired with, once.
     */
    private void onCodeRead(@Nullable String text) {

        final ParsedUri uri = ParsedUri.parse(text);
        // Codes of other kinds, or unreadable ones, are ignored silently and scanning goes on.
        if (paired || uri == null || uri.getKind() != ParsedUri.Kind.AccountMigration) {
            return;
        }
        paired = true;
        // Success changes nothing here: the screen waits for onMigrationStarted through the
        // observer.
        getTwinmeContext().bindAccountMigration(uri.getTwincodeId(), (result, accountMigration) -> {
            if (accountMigration == null) {
                runOnUiThread(() -> {
                    // Cleared on the UI thread so a later frame can pair again.
                    paired = false;
                    messageView.setText(R.string.account_migration_scanner_activity_error);
                });
            }
        });
    }

    private void openMigration(@NonNull UUID migrationId) {

        // Guards against a second onMigrationStarted arriving after the screen was already closed,
        // which would start the service and screen twice.
        if (isFinishing()) {
            return;
        }
        // The service is started with the id first so it keeps the migration going while
        // AccountMigrationActivity shows it.
        startService(new Intent(this, AccountMigrationService.class).putExtra(EXTRA_MIGRATION_ID, migrationId));
        startActivity(new Intent(this, AccountMigrationActivity.class).putExtra(EXTRA_MIGRATION_ID, migrationId));
        finish();
    }
}
