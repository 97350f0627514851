/*
 * Runs an Android camera2 device to show a live preview on a TextureView, and either captures JPEG
 * stills or hands YUV frames to the listener for QR scanning. openCamera picks a camera, its sizes
 * and an image reader through selectCamera, then opens the device. The device callback builds the
 * session in createPreviewSession, and the session callback starts the repeating preview request.
 * One shared request builder carries focus, exposure, flash, zoom and JPEG orientation settings,
 * and each change is rebuilt into previewRequest and resent. Capture results drive a small state
 * machine that refocuses and, for stills, waits on focus and exposure before capturing; state
 * checks are guarded by synchronizing on the instance.
 */
package app.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;
import android.util.Range;
import android.view.Surface;
import android.view.TextureView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.webrtc.Size;

import androidx.core.content.ContextCompat;
import util.ZoomUtils;

/**
 * The instance is its own ImageReader listener, registered with handler, so every image the reader
 * produces arrives in onImageAvailable on that handler's looper.
 */
public class Camera2ManagerImpl extends CameraPreview implements ImageReader.OnImageAvailableListener {
    private static final String TAG = "Camera2ManagerImpl";

    private final CameraManager cameraManager;

    /**
     * Stored by createPreviewSession once an opened device arrives, or by onError; while it is
     * null, stopPreview has no device to close and tells the thread directly.
     */
    private CameraDevice cameraDevice;
    private CameraCaptureSession captureSession;
    private String cameraId;

    /**
     * Sensor orientation in degrees of the last camera selectCamera examined; applyOrientation
     * adds or subtracts the device orientation from it.
     */
    private int sensorOrientation2;
    /**
     * Preview stream size, also copied into the inherited previewSize; createPreviewSession uses
     * it as the texture buffer size.
     */
    private Size previewSize2;

    /**
     * Supported AF and AE modes of the selected camera; either may be null, which containsMode
     * treats as supporting nothing.
     */
    private int[] afModes;
    private int[] aeModes;

    private Surface previewSurface;
    /**
     * Gets JPEG stills in photo mode or YUV frames in QR mode; it holds at most two images, so
     * each acquired image must be closed.
     */
    private ImageReader imageReader;
    /**
     * Single builder behind every request; triggerFocus, triggerPrecapture and onConfigured clear
     * the trigger they set right after building, so the trigger is not carried into later builds.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Last repeating request sent; captureAfterLock resends it to resume preview after a still
     * capture.
     */
    private CaptureRequest previewRequest;
    /**
     * Wall-clock millis of the last triggerFocus; the preview state refocuses only when at least 1
     * s has passed since it while focus is locked, or 5 s while scanning.
     */
    private long lastAfTriggerTime;
    private long lastImageTime;
    /**
     * Access failures seen by selectCamera: the first makes openCamera retry, the second ends the
     * retries; stopPreview resets it.
     */
    private int failureCount;
    private CaptureState captureState;

    /**
     * These come from the selected camera; activeArraySize and maxZoom may be null, in which case
     * applyZoom sets no crop.
     */
    private boolean hasFlash;
    private Rect activeArraySize;
    private Float maxZoom;

    /**
     * Target FPS range chosen in selectCamera; it is applied only to QR-mode requests.
     */
    private Range<Integer> fpsRange;

    /**
     * Steps of the capture flow run by captureCallback: preview keeps refocusing; the waiting
     * states hold the flow until focus and exposure settle; PICTURE_TAKEN stops further processing
     * until captureAfterLock returns the flow to preview.
     */
    enum CaptureState {
        STATE_PREVIEW,
        STATE_WAITING_LOCK,
        STATE_WAITING_PRECAPTURE,
        STATE_WAITING_NON_PRECAPTURE,
        STATE_PICTURE_TAKEN
    }

    /**
     * Device lifecycle callbacks, delivered on handler because openCamera passes it to the camera
     * manager.
     */
    private final CameraDevice.StateCallback deviceCallback = new CameraDevice.StateCallback() {

        @Override
        public void onOpened(CameraDevice device) {
            checkThread();
            // The session is built only here, so a device is never used before it has opened.
            createPreviewSession(device);
        }

        @Override
        public void onDisconnected(CameraDevice device) {
            checkThread();
            // Comparing with the stored device ignores disconnects of a device that has already
            // been replaced or closed.
            if (cameraDevice == device) {
                state = PreviewController.PreviewState.ERROR;
                listener.notifyError(PreviewController.CameraError.NO_CAMERA);
            }
        }

        @Override
        public void onClosed(CameraDevice device) {
            checkThread();
            // Only closes outside STARTING reach thread.onCameraClosed; stopPreview counts on this
            // path when it closes a device, and reports directly when it has none.
            if (state != PreviewController.PreviewState.STARTING) {
                thread.onCameraClosed();
            }
        }

        @Override
        public void onError(CameraDevice device, int error) {
            checkThread();
            Log.e(TAG, "Camera error " + describeError(error));
            synchronized (Camera2ManagerImpl.this) {
                // While stopping, an error is not reported; the failed device is closed at once,
                // and the close is then reported through onClosed.
                if (state == PreviewController.PreviewState.STOPPING) {
                    device.close();
                    return;
                }
                state = PreviewController.PreviewState.ERROR;
                // Closed by stopPreview: closing it here would end the camera thread before the
                // stop that releases the reader and the surface.
                cameraDevice = device;
            }
            listener.notifyError(PreviewController.CameraError.CAMERA_ERROR);
        }
    };

    /**
     * Session setup results; sessionCallback gets no handler, so createCaptureSession delivers it
     * on the looper of the thread that called it.
     */
    private final CameraCaptureSession.StateCallback sessionCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            // A null device means stopPreview ran while the session was being configured, so the
            // new session is not used.
            if (cameraDevice == null) {
                return;
            }

            captureSession = session;

            try {
                // AUTO focus is set only when the camera lists it, because requesting an
                // unsupported mode would make the request fail.
                if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                    requestBuilder.set(
                            CaptureRequest.CONTROL_AF_MODE,
                            CaptureRequest.CONTROL_AF_MODE_AUTO);
                }
                requestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);

                if (captureMode != PreviewController.CaptureMode.QRCODE) {
                    applyAutoFlash(requestBuilder);
                } else {
                    // The focus start trigger goes out in one request only, not in the repeating one.
                    session.capture(requestBuilder.build(), captureCallback, handler);
                    // The builder set up in createPreviewSession carries the START trigger in QR
                    // mode; clearing it before previewRequest is built keeps the trigger out of
                    // every repeated frame.
                    requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);
                }

                previewRequest = requestBuilder.build();

                session.setRepeatingRequest(previewRequest, captureCallback, handler);
            } catch (CameraAccessException e) {
                Log.e(TAG, "Camera configured error", e);
            } catch (RuntimeException e) {
                // RuntimeException covers calls made on a session that closed in the meantime.
                Log.d(TAG, "exception", e);
            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e(TAG, "onConfigureFailed");
            // Without a device the session was abandoned by a stop, so the failure is not
            // reported.
            if (cameraDevice == null) {
                return;
            }
            synchronized (Camera2ManagerImpl.this) {
                if (state == PreviewController.PreviewState.STOPPING) {
                    return;
                }
                state = PreviewController.PreviewState.ERROR;
            }
            listener.notifyError(PreviewController.CameraError.CAMERA_ERROR);
        }
    };

    /**
     * Reads every full and partial capture result and moves captureState forward.
     */
    private final CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private void process(CaptureResult result) {
            Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer awbState = result.get(CaptureResult.CONTROL_AWB_STATE);

            // For a null captureState the switch throws, and no case handles PICTURE_TAKEN, so
            // results are ignored after a still until captureAfterLock resets the state.
            switch (captureState) {
                case STATE_PREVIEW: {
                    // Once focus locks in preview, a fresh hard trigger goes out if at least 1 s
                    // has passed since the last one; for example a lock reported 1200 ms after a
                    // trigger starts a new one, while a lock reported after 800 ms does not.
                    if (afState != null &&
                            (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                                    afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED)) {
                        long now = System.currentTimeMillis();
                        if (now - lastAfTriggerTime > 1000) {
                            triggerFocus(true);
                        }
                    } else if (captureMode == PreviewController.CaptureMode.QRCODE) {
                        // keep refocusing periodically while scanning
                        long now = System.currentTimeMillis();
                        if (now - lastAfTriggerTime > 5000) {
                            triggerFocus(true);
                        }
                    }
                    break;
                }

                case STATE_WAITING_LOCK: {
                    // A null AF state means the device reports no autofocus, so nothing is waited
                    // for.
                    if (afState == null) {
                        captureStillImage();
                    } else if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState ||
                            CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                        // A converged or unreported exposure allows the still right away; any
                        // other exposure state first runs a precapture metering sequence.
                        if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                            captureState = CaptureState.STATE_PICTURE_TAKEN;
                            captureStillImage();
                        } else {
                            triggerPrecapture();
                        }
                    }
                    break;
                }

                case STATE_WAITING_PRECAPTURE: {
                    // Waits until AE shows the precapture sequence has started or that flash is
                    // needed, before waiting for it to end.
                    if (aeState == null ||
                            aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        captureState = CaptureState.STATE_WAITING_NON_PRECAPTURE;
                    }
                    break;
                }

                case STATE_WAITING_NON_PRECAPTURE: {
                    // Precapture is over once the AE state leaves PRECAPTURE, so the still is
                    // taken with the new exposure.
                    if (aeState == null ||
                            aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        captureState = CaptureState.STATE_PICTURE_TAKEN;
                        captureStillImage();
                    }
                    break;
                }
            }
        }

        @Override
        public void onCaptureCompleted(
                CameraCaptureSession session,
                CaptureRequest request,
                TotalCaptureResult result) {
            process(result);
        }

        @Override
        public void onCaptureProgressed(
                CameraCaptureSession session,
                CaptureRequest request,
                CaptureResult partialResult) {
            // Partial results are processed as well, so focus and exposure changes can be seen
            // before a frame completes.
            process(partialResult);
        }

        @Override
        public void onCaptureFailed(
                CameraCaptureSession session,
                CaptureRequest request,
                CaptureFailure failure) {
        }
    };

    /**
     * Only the camera service is fetched here; selecting and opening the camera happen later in
     * openCamera.
     */
    public Camera2ManagerImpl(
            Activity activity,
            TextureView textureView,
            PreviewController.PreviewCallback options,
            PreviewController.CaptureMode mode) {
        super(activity, textureView, options, mode);
        cameraManager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * Picks a camera with the given lens facing and sets up sizes and the image reader.
     * Returns false when the selection should be retried later.
     */
    private boolean selectCamera(int width, int height, int facing) {
        // A camera is chosen on the first pass through the loop that gets past every continue, so
        // the fields set inside the loop belong to that camera.
        try {
            for (String cameraId : cameraManager.getCameraIdList()) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
                // A camera that does not report its lens facing is still accepted.
                if (lensFacing != null) {
                    if (lensFacing != facing) {
                        continue;
                    }
                }

                // prefer the range with the lowest lower bound, then the lowest upper bound
                Range<Integer>[] fpsRanges = characteristics.get(
                        CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                // fpsRange is overwritten for each camera that passes the facing check, so it ends
                // up holding the value of the last camera examined; for ranges [15,30], [7,30],
                // [7,15] and [30,30] the choice is [7,15].
                if (fpsRanges != null) {
                    fpsRange = null;
                    for (Range<Integer> range : fpsRanges) {
                        if (fpsRange == null ||
                                range.getLower() < fpsRange.getLower() ||
                                (range.getLower().equals(fpsRange.getLower()) &&
                                        range.getUpper() < fpsRange.getUpper())) {
                            fpsRange = range;
                        }
                    }
                }

                StreamConfigurationMap map = characteristics.get(
                        CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) {
                    continue;
                }

                // QR scanning needs raw YUV frames for decoding, while photo mode stores
                // compressed JPEG stills.
                int format = (captureMode == PreviewController.CaptureMode.QRCODE) ? ImageFormat.YUV_420_888 : ImageFormat.JPEG;
                Size[] sizes = getSizes(map, format);
                // A camera with no output sizes in the chosen format is skipped; convertSizes
                // turns a null list into an empty one.
                if (sizes.length == 0) {
                    continue;
                }

                int displayRotation = activity.getWindowManager().getDefaultDisplay()
                        .getRotation();
                Integer sensorOrientationValue = characteristics.get(
                        CameraCharacteristics.SENSOR_ORIENTATION);
                int sensorOrientation = sensorOrientationValue == null ? 0 : sensorOrientationValue;
                sensorOrientation2 = sensorOrientation;
                orientation = sensorOrientation;

                final int MAX_PREVIEW_WIDTH = 1920;
                final int MAX_PREVIEW_HEIGHT = 1080;

                boolean swappedDimensions = false;
                // The preview bounds are swapped when sensor and display axes differ; with
                // ROTATION_0 and a sensor at 90, a 1080x2340 display gives a 2340x1080 bound, and
                // the width is then capped at 1920.
                switch (displayRotation) {
                    case Surface.ROTATION_0:
                    case Surface.ROTATION_180:
                        swappedDimensions = (sensorOrientation == 90 || sensorOrientation == 270);
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        swappedDimensions = (sensorOrientation == 0 || sensorOrientation == 180);
                        break;
                    default: {
                        Log.e(TAG, "Display rotation is invalid: " + displayRotation);
                    }
                }
                Point displaySize = this.displaySize;
                int rotatedPreviewWidth = displaySize.x;
                int rotatedPreviewHeight = displaySize.y;
                int maxPreviewWidth = width;
                int maxPreviewHeight = height;

                if (swappedDimensions) {
                    rotatedPreviewWidth = displaySize.y;
                    rotatedPreviewHeight = displaySize.x;
                    maxPreviewWidth = height;
                    maxPreviewHeight = width;
                }

                if (rotatedPreviewWidth > MAX_PREVIEW_WIDTH) {
                    rotatedPreviewWidth = MAX_PREVIEW_WIDTH;
                }

                if (rotatedPreviewHeight > MAX_PREVIEW_HEIGHT) {
                    rotatedPreviewHeight = MAX_PREVIEW_HEIGHT;
                }

                Size preferredSize = chooseCaptureSize(sizes, width, height, null);

                // In QR mode the reader takes the chosen preview size, so scanned frames match the
                // preview; in photo mode the reader keeps the capture size picked by
                // chooseCaptureSize.
                if (captureMode == PreviewController.CaptureMode.QRCODE) {
                    preferredSize = CameraPreview.chooseOptimalSize(convertSizes(
                            map.getOutputSizes(SurfaceTexture.class)),
                            maxPreviewWidth, maxPreviewHeight, rotatedPreviewWidth, rotatedPreviewHeight, preferredSize);
                    previewSize2 = preferredSize;
                } else {
                    previewSize2 = CameraPreview.chooseOptimalSize(convertSizes(
                            map.getOutputSizes(SurfaceTexture.class)),
                            maxPreviewWidth, maxPreviewHeight, rotatedPreviewWidth, rotatedPreviewHeight, preferredSize);
                }

                imageReader = ImageReader.newInstance(
                        preferredSize.width, preferredSize.height, format, 2);
                imageReader.setOnImageAvailableListener(this, handler);

                // configured is true only for a front-facing camera; applyOrientation uses it to
                // choose how orientation is combined with the sensor angle.
                configured = (lensFacing != null) && (lensFacing == CameraCharacteristics.LENS_FACING_FRONT);

                previewSize = new Size(previewSize2.width, previewSize2.height);

                Boolean available = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                hasFlash = available != null && available;
                activeArraySize = characteristics.get(
                        CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
                maxZoom = characteristics.get(
                        CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);

                afModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

                this.cameraId = cameraId;
                return true;
            }

            // No matching camera still counts as a finished selection: openCamera then reports
            // NO_CAMERA.
            this.cameraId = null;
            return true;
        } catch (CameraAccessException | IllegalArgumentException e) {
            // The first access failure returns false so openCamera tries again after 250 ms; the
            // second returns true with no camera, which ends in NO_CAMERA.
            cameraId = null;
            failureCount++;
            return (failureCount >= 2);
        } catch (NullPointerException e) {
            cameraId = null;
            return true;
        }
    }

    private static Size[] getSizes(StreamConfigurationMap map, int format) {
        return convertSizes(map.getOutputSizes(format));
    }

    /**
     * Converts platform sizes into the Size type used by the preview helpers, one element for each
     * input size.
     */
    private static Size[] convertSizes(android.util.Size[] sizes) {
        if (sizes == null) {
            return new Size[0];
        }

        Size[] result = new Size[sizes.length];

        for (int i = 0; i < result.length; i++) {
            result[i] = new Size(sizes[i].getWidth(), sizes[i].getHeight());
        }

        return result;
    }

    /**
     * Linear search; a null array means the camera did not report the list, and the result is
     * false.
     */
    private boolean containsMode(int[] values, int value) {
        if (values != null) {
            for (int test : values) {
                if (value == test) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected void openCamera() {
        checkThread();

        // Any device and reader left from an earlier attempt are closed first, so a retry never
        // keeps two of them open.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        // The release above still runs while stopping, but no new camera is selected or opened.
        if (state == PreviewController.PreviewState.STOPPING) {
            return;
        }

        // mirror selects the back lens and no mirror selects the front lens; the result is passed
        // to selectCamera unchanged.
        int facing = mirror ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT;

        boolean ok = selectCamera(textureView.getWidth(), textureView.getHeight(), facing);
        if (!ok) {
            // A failed selection is retried on handler every 250 ms, and failureCount limits this
            // to one retry.
            handler.postDelayed(this::openCamera, 250);
            return;
        }

        if (cameraId == null) {
            state = PreviewController.PreviewState.ERROR;
            listener.notifyError(PreviewController.CameraError.NO_CAMERA);
            return;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            state = PreviewController.PreviewState.ERROR;
            listener.notifyError(PreviewController.CameraError.NO_PERMISSION);
            return;
        }

        // Starts each opened device in the preview step of the capture flow.
        captureState = CaptureState.STATE_PREVIEW;

        try {
            cameraManager.openCamera(cameraId, deviceCallback, handler);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (SecurityException e) {
            state = PreviewController.PreviewState.ERROR;
            listener.notifyError(PreviewController.CameraError.NO_PERMISSION);
        } catch (Exception e) {
            state = PreviewController.PreviewState.ERROR;
            listener.notifyError(PreviewController.CameraError.CAMERA_IN_USE);
        }
    }

    /**
     * Stops capture traffic but leaves the session, device and reader open for stopPreview to
     * release.
     */
    @Override
    protected void releaseCamera() {
        CameraCaptureSession session = captureSession;
        if (session != null) {
            try {
                session.abortCaptures();
                session.stopRepeating();
            } catch (CameraAccessException e) {
                handleCameraError(e);
            } catch (IllegalStateException e) {
            }
        }
    }

    @Override
    protected void stopPreview() {
        // Teardown runs in a fixed order: the session closes before the surface it writes to is
        // released, and the device closes before the reader that was one of its targets.
        checkThread();

        orientationListener.disable();

        CameraCaptureSession session = captureSession;
        if (session != null) {
            try {
                session.close();
            } catch (Exception e) {
                Log.d(TAG, "exception", e);
            }
            captureSession = null;
        }

        Surface surface = previewSurface;
        if (surface != null) {
            surface.release();
            previewSurface = null;
        }

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        } else {
            // With no device there will be no onClosed callback, so the thread is told here that
            // the camera is closed.
            thread.onCameraClosed();
        }

        if (imageReader != null) {
            imageReader.close();
            imageReader = null;
        }

        failureCount = 0;

        // Clearing the texture lets a createPreviewSession that arrives later see that the preview
        // has stopped.
        surfaceTexture = null;
    }

    private void createPreviewSession(CameraDevice camera) {
        synchronized (this) {
            if (surfaceTexture == null) {
                // stopped already
                return;
            }
            // The device is stored before the STARTING check, so stopPreview can close it even
            // when no session gets built.
            cameraDevice = camera;

            if (state != PreviewController.PreviewState.STARTING) {
                return;
            }
        }

        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            if (texture == null) {
                return;
            }

            Size size = previewSize2;
            if (size == null) {
                return;
            }

            if (imageReader == null) {
                return;
            }

            // The texture buffer is set to the chosen preview size, so the camera output is not
            // scaled to the view's default buffer size.
            texture.setDefaultBufferSize(size.width, size.height);

            previewSurface = new Surface(texture);

            updateTransform();

            // Device orientation is tracked only in photo mode, where it sets the JPEG
            // orientation.
            if (captureMode == PreviewController.CaptureMode.PHOTO) {
                orientationListener.enable();
            }

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            // In QR mode the reader is a target of the repeating request, so every preview frame
            // also reaches onImageAvailable; the view is zoomed by 1.5 and a focus trigger is set
            // for onConfigured to send once.
            if (captureMode == PreviewController.CaptureMode.QRCODE) {
                requestBuilder.addTarget(imageReader.getSurface());
                applyZoom(requestBuilder, 1.5f);
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_START);
                if (fpsRange != null) {
                    requestBuilder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, fpsRange);
                }
            }

            if (hasFlash) {
                // Flash starts off; in photo mode auto flash is set only if the camera lists that
                // AE mode.
                requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_OFF);

                if (captureMode != PreviewController.CaptureMode.QRCODE) {
                    if (containsMode(aeModes, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
                        requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                    }
                }
            }

            // Both surfaces are registered with the session, so a still capture can target the
            // reader without rebuilding the session.
            List<Surface> surfaces = new ArrayList<>();
            surfaces.add(previewSurface);
            surfaces.add(imageReader.getSurface());

            camera.createCaptureSession(surfaces, sessionCallback, null);

            synchronized (this) {
                if (state == PreviewController.PreviewState.STOPPING) {
                    return;
                }

                // READY is set as soon as the session is requested, before onConfigured runs; a
                // stop that began in the meantime keeps its STOPPING state.
                state = PreviewController.PreviewState.READY;
            }

            listener.onReady();
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (RuntimeException e) {
            Log.d(TAG, "exception", e);
        }
    }

    /**
     * Applies flashMode to the repeating request, only while a device, a session and a flash unit
     * are all present.
     */
    @Override
    protected void applyFlashMode() {
        checkThread();

        CameraCaptureSession session = captureSession;
        if (cameraDevice != null &&
                isActive() &&
                session != null &&
                hasFlash) {
            try {
                switch (flashMode) {
                    case ON:
                        // camera2 obeys FLASH_MODE only when the AE mode is ON or OFF, so torch
                        // mode also switches AE to plain ON.
                        requestBuilder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_TORCH);
                        if (containsMode(aeModes, CaptureRequest.CONTROL_AE_MODE_ON)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON);
                        }
                        break;
                    case OFF:
                        requestBuilder.set(CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_OFF);
                        if (containsMode(aeModes, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        }
                        break;
                    case SINGLE:
                        requestBuilder.set(
                                CaptureRequest.FLASH_MODE,
                                CaptureRequest.FLASH_MODE_SINGLE);
                        if (containsMode(aeModes, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE)) {
                            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH_REDEYE);
                        }
                        break;
                }

                // Rebuilding previewRequest keeps the flash setting when captureAfterLock later
                // resumes the preview.
                previewRequest = requestBuilder.build();
                session.setRepeatingRequest(previewRequest, captureCallback, handler);
            } catch (CameraAccessException e) {
                handleCameraError(e);
            } catch (RuntimeException e) {
                Log.d(TAG, "exception", e);
            }
        }
    }

    /**
     * Sets ERROR and maps the failure reason to a listener error; during a stop it does neither,
     * and a reason not listed leaves the ERROR state without any notification.
     */
    private void handleCameraError(CameraAccessException e) {
        synchronized (this) {
            if (state == PreviewController.PreviewState.STOPPING) {
                return;
            }
            state = PreviewController.PreviewState.ERROR;
        }

        switch (e.getReason()) {
            case CameraAccessException.CAMERA_DISABLED:
            case CameraAccessException.CAMERA_DISCONNECTED:
            case CameraAccessException.MAX_CAMERAS_IN_USE: {
                listener.notifyError(PreviewController.CameraError.NO_CAMERA);
            }
            break;

            case CameraAccessException.CAMERA_ERROR: {
                listener.notifyError(PreviewController.CameraError.CAMERA_ERROR);
            }
            break;

            case CameraAccessException.CAMERA_IN_USE: {
                listener.notifyError(PreviewController.CameraError.CAMERA_IN_USE);
            }
            break;
        }
    }

    /**
     * Runs after a still completes: it ends any focus lock with a one-off CANCEL trigger, puts
     * auto flash back, and restarts the stored preview request.
     */
    private void captureAfterLock() {
        checkThread();

        CameraCaptureSession session;
        synchronized (this) {
            if (cameraDevice == null ||
                    state == PreviewController.PreviewState.STOPPING ||
                    captureSession == null) {
                return;
            }
            session = captureSession;
            // Only WAITING_PICTURE goes back to READY; any other state is kept.
            if (state == PreviewController.PreviewState.WAITING_PICTURE) {
                state = PreviewController.PreviewState.READY;
            }
        }

        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            applyAutoFlash(requestBuilder);
            session.capture(requestBuilder.build(), captureCallback, handler);

            // The capture state returns to preview before the repeating request restarts, so its
            // first results are handled as preview frames.
            captureState = CaptureState.STATE_PREVIEW;
            session.setRepeatingRequest(previewRequest, captureCallback, handler);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (RuntimeException e) {
            Log.d(TAG, "exception", e);
        }
    }

    private void captureStillImage() {
        checkThread();

        CameraCaptureSession session;
        CameraDevice device;
        synchronized (this) {
            device = cameraDevice;
            if (device == null ||
                    state == PreviewController.PreviewState.STOPPING ||
                    captureSession == null) {
                return;
            }
            session = captureSession;
        }

        try {
            CaptureRequest.Builder captureBuilder =
                    device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);

            // Only the reader is a target, so the still goes to onImageAvailable and not to the
            // preview.
            captureBuilder.addTarget(imageReader.getSurface());

            if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            } else if (containsMode(afModes, CaptureRequest.CONTROL_AF_MODE_AUTO)) {
                captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_AUTO);
            }

            applyAutoFlash(captureBuilder);

            // JPEG_ORIENTATION uses orientation as last set by selectCamera or applyOrientation.
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, orientation);

            CameraCaptureSession.CaptureCallback callback = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureCompleted(
                        CameraCaptureSession session,
                        CaptureRequest request,
                        TotalCaptureResult result) {
                    captureAfterLock();
                }
            };

            // The repeating request is stopped and queued captures are aborted, so the still is
            // not held behind pending preview frames; the callback above resumes preview when the
            // still completes.
            session.stopRepeating();
            session.abortCaptures();
            session.capture(captureBuilder.build(), callback, handler);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (Exception e) {
            Log.e(TAG, "Error: " + e);
        }
    }

    /**
     * hardFocus first sends a CANCEL trigger to reset any lock, then a one-off START trigger; the
     * time is stored before sending so the refocus intervals start from this call.
     */
    protected void triggerFocus(boolean hardFocus) {
        checkThread();

        synchronized (this) {
            if (captureSession == null || state == PreviewController.PreviewState.STOPPING) {
                return;
            }
        }

        try {
            lastAfTriggerTime = System.currentTimeMillis();

            if (hardFocus) {
                requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                        CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
                captureSession.capture(requestBuilder.build(), captureCallback, handler);
            }

            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                    CaptureRequest.CONTROL_AF_TRIGGER_START);

            CaptureRequest request = requestBuilder.build();

            // The trigger is cleared on the builder after the START request is built, so later
            // builds do not repeat it.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, null);

            captureSession.capture(request, captureCallback, handler);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (RuntimeException e) {
            Log.d(TAG, "exception", e);
        }
    }

    private void triggerPrecapture() {
        checkThread();

        synchronized (this) {
            if (cameraDevice == null ||
                    state == PreviewController.PreviewState.STOPPING ||
                    captureSession == null) {
                return;
            }
        }

        try {
            requestBuilder.set(
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);

            CaptureRequest request = requestBuilder.build();

            requestBuilder.set(
                    CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                    null);

            // The state changes before the request goes out, so results for this request are read
            // as the precapture wait.
            captureState = CaptureState.STATE_WAITING_PRECAPTURE;
            captureSession.capture(request, captureCallback, handler);
        } catch (CameraAccessException e) {
            handleCameraError(e);
        } catch (RuntimeException e) {
            Log.d(TAG, "exception", e);
        }
    }

    /**
     * Sets auto-flash exposure only; FLASH_MODE on the builder stays as it was.
     */
    private void applyAutoFlash(CaptureRequest.Builder builder) {
        if (hasFlash) {
            builder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
        }
    }

    /**
     * Crops a centred region of the sensor to zoom; for a 4000x3000 active area and a computed
     * zoom of 2.0, the crop is from (1000, 750) to (3000, 2250).
     */
    private void applyZoom(CaptureRequest.Builder builder, float multiplier) {
        if (maxZoom != null && activeArraySize != null) {
            float zoom = ZoomUtils.computeZoom(multiplier, 1.0f, maxZoom);
            int centerX = activeArraySize.width() / 2;
            int centerY = activeArraySize.height() / 2;
            int deltaX = (int) (activeArraySize.width() / zoom) / 2;
            int deltaY = (int) (activeArraySize.height() / zoom) / 2;
            Rect area = new Rect(
                    centerX - deltaX,
                    centerY - deltaY,
                    centerX + deltaX,
                    centerY + deltaY);
            builder.set(CaptureRequest.SCALER_CROP_REGION, area);
        }
    }

    /**
     * Recomputes the JPEG rotation from the device orientation and resends the repeating request;
     * it does nothing until a camera, the sizes and a session all exist.
     */
    @Override
    protected void applyOrientation(int orientation) {
        if (cameraId != null &&
                previewSize != null &&
                previewSize2 != null &&
                captureSession != null) {
            int sensorRotation;
            // Front camera: sensor 270 and device 90 give (270 + 90) % 360 = 0, so orientation
            // becomes 0; device 0 gives 270, so orientation becomes 90.
            if (configured) {
                sensorRotation =
                        (sensorOrientation2 + orientation) % 360;
                this.orientation = (360 - sensorRotation) % 360;
            } else {
                // Other cameras: sensor 90 and device 90 give (90 - 90 + 360) % 360 = 0; adding
                // 360 keeps the value from going negative before the modulo.
                sensorRotation =
                        (sensorOrientation2 - orientation + 360) % 360;
                this.orientation = sensorRotation;
                Log.e(TAG, "onOrientation " + orientation +
                        " sensor=" + sensorOrientation2 +
                        " orient=" + this.orientation);
            }

            try {
                requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, sensorRotation);

                previewRequest = requestBuilder.build();
                captureSession.setRepeatingRequest(previewRequest, captureCallback, handler);
            } catch (CameraAccessException e) {
                handleCameraError(e);
            } catch (RuntimeException e) {
                Log.d(TAG, "exception", e);
            }
        }
    }

    /**
     * Text for the error log only; any other code falls through to the generic message with the
     * raw number.
     */
    private static String describeError(int error) {
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "Camera device has encountered a fatal error.";

            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "Camera device could not be opened due to a device policy.";

            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "Camera device is in use already.";

            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "Camera service has encountered a fatal error.";

            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "Camera device could not be opened because there are too many other open camera devices.";
        }

        return "Unknown camera error: " + error;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        try {
            // acquireLatestImage returns the newest image and drops older ones in the queue, so a
            // slow listener sees current frames instead of a backlog.
            Image image = reader.acquireLatestImage();
            if (image == null) {
                return;
            }

            try {
                long now = System.currentTimeMillis();
                // Frames are forwarded only if at least 250 ms have passed since the last one
                // forwarded, so no more than about four per second reach the listener; the rest
                // are only closed.
                if (now - lastImageTime >= 250) {
                    lastImageTime = now;
                    Image.Plane[] planes = image.getPlanes();
                    int imageRowStride = image.getWidth();
                    int imageColumnStride = image.getHeight();
                    // Three planes mean YUV: only the luminance plane is copied, passed with its
                    // row stride and the image height. One plane means JPEG: the compressed bytes
                    // are passed with the image width and height.
                    if (planes.length == 3) {
                        ByteBuffer buffer = planes[0].getBuffer();
                        imageRowStride = planes[0].getRowStride();
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data, 0, data.length);
                        listener.onFrame(data, imageRowStride, imageColumnStride);
                    } else if (planes.length == 1) {
                        ByteBuffer buffer = planes[0].getBuffer();
                        byte[] data = new byte[buffer.remaining()];
                        buffer.get(data);
                        listener.onFrame(data, imageRowStride, imageColumnStride);
                    }
                }
            } finally {
                // Closing in finally frees the reader slot even if the copy or the listener
                // throws, since the reader holds only two images.
                image.close();
            }
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "Not enough memory: " + e);
        }
    }
}
