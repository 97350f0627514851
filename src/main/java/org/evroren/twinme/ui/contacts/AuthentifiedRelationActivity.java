/*
 * Shows the contact's name, avatar and trust level, then fetches a link from ShowContactService
 * and draws it as a QR code. When scanning was asked for, a back-camera preview feeds frames to
 * onFrame off the UI thread. The first decoded code stops reading and goes to the service on the
 * UI thread, and onQrCodeRead either restarts reading or closes the camera and shows the success
 * view. The camera starts only once both the texture surface and the camera permission are there,
 * whichever comes last.
 */
package org.evroren.twinme.ui.contacts;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.twinme.ui.TwinmeBaseActivity;

import app.camera.Camera2ManagerImpl;
import app.camera.CameraPreview;
import app.camera.PreviewController;
import app.contacts.ShowContactService;
import app.model.Group;
import app.model.TrustLevel;
import app.style.DesignConstants;
import app.util.AppUtils;

/**
 * The authenticated relation with a contact (extra ContactId): the contact, how far its identity
 * is trusted and the QR code of my twincode in the relation, which the peer reads. With StartScan,
 * the camera reads the peer's code: the relation is authenticated and SuccessAuthentifiedRelationView
 * shows; another code is refused. With ShowOnboarding (an authenticated relation), what it means.
 */
public class AuthentifiedRelationActivity extends TwinmeBaseActivity implements ShowContactService.ShowContactListener,
        PreviewController.PreviewCallback, TextureView.SurfaceTextureListener {

    private ShowContactService presenter;
    private ImageView avatarView;
    private TextView nameView;
    private TextView trustLevelView;
    private ImageView qrCodeView;
    private TextureView cameraView;
    @Nullable
    private CameraPreview cameraPreview;
    private boolean showOnboarding;
    /**
     * A frame is read while no code read before is being checked.
     */
    private volatile boolean scanning;

    //
    // Implement ShowContactService.ShowContactListener methods
    //

    @Override
    public void onContactLoaded(@NonNull Group contact, @Nullable Bitmap avatar) {

        onContactChanged(contact, avatar);
        // In onboarding mode no link is asked for, so no QR code shows.
        if (!showOnboarding) {
            presenter.authenticate((status, link) -> {
                if (link != null) {
                    showQrCode(link);
                }
            });
        }
    }

    @Override
    public void onContactChanged(@NonNull Group contact, @Nullable Bitmap avatar) {

        nameView.setText(contact.getName());
        onAvatar(avatar);
        // Only an authenticated relation (LEVEL_4) is verified.
        trustLevelView.setText(contact.getTrustLevel() == TrustLevel.LEVEL_4 ? R.string.authenticateVerified : R.string.certifyNotDone);
    }

    @Override
    public void onAvatar(@Nullable Bitmap avatar) {

        avatarView.setImageBitmap(avatar != null ? avatar : getAppState().getDefaultAvatar());
    }

    @Override
    public void onUnavailable() {

        finish();
    }

    @Override
    public void onContactRemoved(@NonNull UUID contactId) {

        finish();
    }

    //
    // Implement PreviewController.PreviewCallback methods
    //

    @Override
    public void onReady() {
    }

    @Override
    public void notifyError(@NonNull PreviewController.CameraError error) {

        // The camera view is hidden on the UI thread, since view changes must be made there.
        runOnUiThread(() -> cameraView.setVisibility(View.GONE));
    }

    @Override
    public void onFrame(@NonNull byte[] data, int rowStride, int height) {

        if (!scanning) {
            return;
        }
        final String code = CameraPreview.decodeQrCode(data, rowStride, height);
        if (code != null) {
            // Reading stops before the code is handed on, so frames that arrive while it is
            // checked are skipped and one code is checked at a time. onQrCodeRead turns reading
            // back on when the code is refused.
            scanning = false;
            runOnUiThread(() -> presenter.createQrCode(Uri.parse(code), this::onQrCodeRead));
        }
    }

    //
    // Implement TextureView.SurfaceTextureListener methods
    //

    @Override
    public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {

        startCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {

        // Returning true lets the TextureView release the surface texture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
    }

    //
    // Override Activity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.authentified_relation_activity);
        setupDefaultToolbar(R.id.authentified_relation_activity_tool_bar);
        showToolBar(true);
        showBackButton(true);
        setTitle(getString(R.string.authentified_relation_activity_title));

        avatarView = findViewById(R.id.authentified_relation_activity_avatar_view);
        nameView = findViewById(R.id.authentified_relation_activity_name_view);
        nameView.setTextColor(DesignConstants.textColor);
        trustLevelView = findViewById(R.id.authentified_relation_activity_trust_level_view);
        trustLevelView.setTextColor(DesignConstants.textColor);
        qrCodeView = findViewById(R.id.authentified_relation_activity_qrcode_view);
        cameraView = findViewById(R.id.authentified_relation_activity_camera_view);

        // A missing or malformed ContactId ends the screen before the presenter is built.
        UUID contactId = AppUtils.parseUuidStrict(getIntent().getStringExtra("org.evroren.device.android.twinme.ContactId"));
        if (contactId == null) {
            finish();
            return;
        }

        showOnboarding = getIntent().getBooleanExtra("org.evroren.device.android.twinme.ShowOnboarding", false);
        TextView messageView = findViewById(R.id.authentified_relation_activity_message_view);
        messageView.setTextColor(DesignConstants.textColor);
        messageView.setText(showOnboarding ? R.string.certifyDetails : R.string.certifyDescription);
        if (getIntent().getBooleanExtra("org.evroren.device.android.twinme.StartScan", false)) {
            scanning = true;
            cameraView.setVisibility(View.VISIBLE);
            // A preview exists only with StartScan, so without it startCamera does nothing.
            cameraPreview = new Camera2ManagerImpl(this, cameraView, this, PreviewController.CaptureMode.QRCODE);
            cameraView.setSurfaceTextureListener(this);
        }

        presenter = new ShowContactService(this, getTwinmeContext(), this, contactId);
    }

    @Override
    public void onRequestPermissionsResult(@NonNull ActionItem[] grantedItems) {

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
        // The presenter can be null here when onCreate finished early on a bad ContactId.
        if (presenter != null) {
            presenter.onDestroy();
        }

        super.onDestroy();
    }

    //
    // Private methods
    //

    /**
     * The back camera shows in the camera view once the view and the permission are there.
     */
    private void startCamera() {

        // Called both when the surface appears and when the permission is granted.
        // requestPermissions is used as a test, so the preview starts on whichever call finds both
        // ready.
        if (cameraPreview != null && cameraView.isAvailable() && requestPermissions(new ActionItem[] {ActionItem.CAMERA})) {
            cameraPreview.startPreview(cameraView.getSurfaceTexture(), true);
        }
    }

    private void showQrCode(@NonNull String link) {

        // QRCodeWriter's default quiet zone, 4 modules.
        qrCodeView.setImageBitmap(CameraPreview.encodeQrCode(link, 4));
    }

    /**
     * The code read is the peer's: the camera stops and the success shows. Another is refused and
     * the camera reads on.
     */
    private void onQrCodeRead(@NonNull CopyResult status, @Nullable Object contact) {

        // A failed copy or a null contact both count as a wrong code.
        if (status != CopyResult.SUCCESS || contact == null) {
            Toast.makeText(this, R.string.authentified_relation_activity_wrong_code, Toast.LENGTH_SHORT).show();
            scanning = true;
            return;
        }

        if (cameraPreview != null) {
            cameraPreview.close();
            // Clearing the field keeps startCamera and onDestroy from using the closed preview.
            cameraPreview = null;
        }
        cameraView.setVisibility(View.GONE);
        ViewGroup container = findViewById(R.id.authentified_relation_activity_container);
        SuccessAuthentifiedRelationView successView = new SuccessAuthentifiedRelationView(this, null);
        container.addView(successView);
        successView.show();
    }
}
