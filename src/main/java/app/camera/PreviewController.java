package app.camera;

import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

import org.webrtc.Size;

/**
 * A camera preview shown in a view: it starts on a surface, reports to its callback when it is
 * ready, fails or, in QRCODE mode, has a frame to read, and is closed once.
 */
public interface PreviewController {

    /**
     * What the preview is for: QRCODE hands each frame to the callback, PHOTO takes still pictures.
     */
    enum CaptureMode {
        PHOTO,
        QRCODE
    }

    enum PreviewState {
        UNINITIALIZED,
        STARTING,
        READY,
        WAITING_PICTURE,
        STOPPING,
        ERROR
    }

    enum FlashMode {
        OFF,
        ON,
        SINGLE
    }

    enum CameraError {
        NO_CAMERA,
        NO_PERMISSION,
        CAMERA_IN_USE,
        CAMERA_ERROR
    }

    /**
     * Told on the camera's thread.
     */
    interface PreviewCallback {

        void onReady();

        void notifyError(@NonNull CameraError error);

        /**
         * A frame in QRCODE mode: its luminance, rowStride bytes a row, height rows.
         */
        void onFrame(@NonNull byte[] data, int rowStride, int height);
    }

    /**
     * mirror true shows the back camera, false the front one.
     */
    void startPreview(@NonNull SurfaceTexture surfaceTexture, boolean mirror);

    boolean isActive();

    void close();

    void setFlashMode(@NonNull FlashMode flashMode);

    /**
     * The rotation of the pictures, in degrees.
     */
    int getOrientation();

    Size getPreviewSize();

    /**
     * The front camera is shown.
     */
    boolean isConfigured();
}
