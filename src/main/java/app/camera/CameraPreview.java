/*
 * Runs a camera preview in a TextureView and provides static helpers that choose preview and
 * capture sizes and read and draw QR codes. startPreview and close only change the shared state
 * under the object lock, then post openCamera or stopPreview to the handler of the shared
 * WorkerThread, where subclasses do the camera work. Flash changes and device rotation are posted
 * to that same handler. updateTransform must run on that thread; it scales the view so the preview
 * covers it, then hands the matrix to the UI thread.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.view.Display;
import android.view.OrientationEventListener;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.webrtc.Size;

public abstract class CameraPreview implements PreviewController {
    protected final Activity activity;
    protected final Handler handler;
    protected final WorkerThread thread;
    protected final TextureView textureView;
    protected final Point displaySize;
    protected final PreviewController.PreviewCallback listener;
    protected final PreviewController.CaptureMode captureMode;
    /**
     * Guarded by the object lock. startPreview moves it to STARTING and close moves it to
     * STOPPING, and isActive counts READY and WAITING_PICTURE as active.
     */
    protected PreviewController.PreviewState state = PreviewController.PreviewState.UNINITIALIZED;
    protected PreviewController.FlashMode flashMode;
    protected int zoom;
    protected boolean mirror;
    protected SurfaceTexture surfaceTexture;
    protected Size previewSize;
    protected Size pictureSize;
    protected int sensorOrientation;
    /**
     * Read by updateTransform, where 90 or 270 swaps the preview's width and height.
     */
    protected int orientation;
    protected boolean configured;
    protected final OrientationListener orientationListener;

    protected CameraPreview(Activity activity, TextureView textureView,
                            PreviewController.PreviewCallback listener, PreviewController.CaptureMode captureMode) {
        this.thread = WorkerThread.getInstance();
        this.activity = activity;
        this.textureView = textureView;
        this.listener = listener;
        this.captureMode = captureMode;
        this.flashMode = PreviewController.FlashMode.OFF;
        this.zoom = 0;
        // The default display's size in pixels; chooseCaptureSize uses its y/x ratio to match
        // sensor sizes in QRCODE mode.
        Point size = new Point();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        this.displaySize = size;
        // Every posted task runs on this handler's thread, and checkThread requires exactly that
        // thread.
        this.handler = this.thread.getHandler();
        this.orientationListener = new CameraPreview.OrientationListener(activity);
    }

    /**
     * Keeps choices that fit within maxWidth by maxHeight and match the aspect ratio. It returns
     * the smallest of those that reach width by height, or failing that the largest of the rest,
     * or failing both choices[0]. Example: aspect 16x9 and request 1280x720 with choices
     * 1920x1080, 1280x720 and 640x480 gives 1280x720, since 640x480 fails the ratio. choices must
     * not be empty and aspectRatio.width must not be zero.
     */
    protected static Size chooseOptimalSize(Size[] choices, int width, int height, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<>();
        List<Size> notBigEnough = new ArrayList<>();
        int w = aspectRatio.width;
        int h = aspectRatio.height;
        for (Size choice : choices) {
            // The product is taken before the integer division, so 1920*9/16 = 1080 matches
            // exactly, but sizes whose height is not a whole result are dropped.
            if (choice.width <= maxWidth && choice.height <= maxHeight && choice.height == choice.width * h / w) {
                if (choice.width >= width && choice.height >= height) {
                    bigEnough.add(choice);
                } else {
                    notBigEnough.add(choice);
                }
            }
        }
        if (!bigEnough.isEmpty()) {
            return Collections.min(bigEnough, new SizeComparator());
        } else if (!notBigEnough.isEmpty()) {
            return Collections.max(notBigEnough, new SizeComparator());
        } else {
            return choices[0];
        }
    }

    // Pixel budget for the given size, scaled up to a width of at least 1024.
    protected static int computeMaxPixels(int width, int height) {
        // A zero width means no size was requested and gives the default of 786432 pixels.
        if (width == 0) {
            return 1024 * 768;
        } else {
            // Example: 640x480 becomes 1024x768, since 480*1024/640 = 768, so the budget is
            // 786432. Widths of 1024 or more are used unchanged.
            if (width < 1024) {
                height = height * 1024 / width;
                width = 1024;
            }

            return width * height;
        }
    }

    /**
     * The text of the QR code in a QRCODE frame (as PreviewCallback.onFrame gives it), or null when
     * none can be read.
     */
    @Nullable
    public static String decodeQrCode(@NonNull byte[] data, int rowStride, int height) {

        try {
            // Treats data as a luminance plane of rowStride by height and scans the whole frame
            // uncropped. ReaderException covers no code found and unreadable codes, and
            // IllegalArgumentException is thrown when the given size does not fit the source.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, rowStride, height, 0, 0, rowStride, height, false)))).getText();
        } catch (ReaderException | IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * The text as a 295x295 QR code, black on white, with a quiet zone of margin modules, or null
     * when it cannot be encoded.
     */
    @Nullable
    public static Bitmap encodeQrCode(@NonNull String text, int margin) {

        final BitMatrix matrix;
        try {
            final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, margin);
            // MARGIN sets the quiet zone in modules, and the writer scales the modules to fit the
            // requested 295 pixels.
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 295, 295, hints);
        } catch (WriterException exception) {
            return null;
        }
        // Read back from the matrix, because the writer returns a larger matrix when the code and
        // margin need more than 295 pixels.
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        final int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index, which matches the stride of width passed to setPixels.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    @Override
    public final int getOrientation() {
        return this.orientation;
    }

    protected abstract void applyFlashMode();

    protected abstract void applyOrientation(int orientation);

    protected abstract void openCamera();

    @Override
    public void startPreview(SurfaceTexture surfaceTexture, boolean mirror) {
        synchronized (this) {
            // A start or stop is already pending, so this call is dropped rather than queued.
            if (this.state == PreviewController.PreviewState.STOPPING || this.state == PreviewController.PreviewState.STARTING) {
                return;
            }

            // Once started, only a change of mirror reopens the camera; the same mirror again is
            // ignored.
            if (this.state != PreviewController.PreviewState.UNINITIALIZED && mirror == this.mirror) {
                return;
            }

            // Set before leaving the lock so a second call made before openCamera runs sees
            // STARTING and returns.
            this.state = PreviewController.PreviewState.STARTING;
            this.mirror = mirror;
            this.surfaceTexture = surfaceTexture;
        }

        // Runs outside the lock on the worker thread, using the surfaceTexture and mirror stored
        // above.
        this.handler.post(this::openCamera);
    }

    @Override
    public final synchronized boolean isActive() {
        return this.state == PreviewController.PreviewState.READY || this.state == PreviewController.PreviewState.WAITING_PICTURE;
    }

    @Override
    public void close() {
        // Runs on the caller's thread before any state check, so it happens on every call,
        // including repeat calls while already stopping.
        this.releaseCamera();

        synchronized (this) {
            if (this.state == PreviewController.PreviewState.STOPPING) {
                return;
            }

            this.state = PreviewController.PreviewState.STOPPING;
        }

        // Posted once per stop; later close calls return at the STOPPING check after releasing.
        this.handler.post(this::stopPreview);
    }

    @Override
    public synchronized void setFlashMode(PreviewController.FlashMode flashMode) {
        // The new mode is always stored, but it is only posted for applying while the preview is
        // active.
        if (this.flashMode != flashMode) {
            this.flashMode = flashMode;
            if (this.isActive()) {
                this.handler.post(this::applyFlashMode);
            }
        }
    }

    @Override
    public final Size getPreviewSize() {
        return this.previewSize;
    }

    @Override
    public final boolean isConfigured() {
        return this.configured;
    }

    protected void checkThread() {
        // Compares against the WorkerThread instance itself, so any method calling this must run
        // from a task posted to handler.
        if (Thread.currentThread() != this.thread) {
            throw new IllegalStateException("Wrong thread");
        }
    }

    /**
     * Picks a capture size. In QRCODE mode each choice's long/short ratio is compared with the
     * display's y/x ratio. The largest choice overall is kept as a fallback, choices more than
     * 0.24 off are skipped, and one whose long and short sides equal the display's height and
     * width is returned at once. In every mode the largest remaining choice wins, capped at
     * computeMaxPixels of the request except in PHOTO mode. Example: a 1080x1920 display gives a
     * ratio of 1.778, so a 1920x1080 choice is returned immediately.
     */
    protected Size chooseCaptureSize(Size[] choices, int requestedWidth, int requestedHeight, Size previewSize) {
        double displayRatio = (double) this.displaySize.y / (double) this.displaySize.x;
        int maxPreviewPixels = computeMaxPixels(requestedWidth, requestedHeight);
        int maxPixels = previewSize != null ? previewSize.width * previewSize.height : 0;
        Size pictureSize = null;
        int picturePixels = 0;
        Size result = previewSize;
        // Choices under 153600 pixels are never considered.
        int minPixels = 480 * 320;

        for (Size choice : choices) {
            int width = choice.width;
            int height = choice.height;
            int pixels = width * height;
            if (pixels >= minPixels) {
                double landscapeDiff;
                if (this.captureMode == PreviewController.CaptureMode.QRCODE) {
                    boolean portrait = width < height;
                    double sensorRatio = portrait ? (double) height / (double) width : (double) width / (double) height;
                    int wp = portrait ? height : width;
                    int hp = portrait ? width : height;
                    landscapeDiff = Math.abs(sensorRatio - displayRatio);
                    // Tracked before the ratio check, so the largest choice wins even with the
                    // wrong shape when no choice passes below.
                    if (maxPixels < pixels) {
                        maxPixels = pixels;
                        result = choice;
                    }

                    if (landscapeDiff > 0.24) {
                        continue;
                    }

                    if (wp == this.displaySize.y && hp == this.displaySize.x) {
                        return new Size(width, height);
                    }
                }

                // Example outside PHOTO mode: a 640x480 request caps at 786432, so 1024x768 beats
                // 800x600 and 1280x720 is skipped.
                if (pixels > picturePixels && (this.captureMode == PreviewController.CaptureMode.PHOTO || pixels <= maxPreviewPixels)) {
                    pictureSize = choice;
                    picturePixels = pixels;
                }
            }
        }

        // Otherwise the result is the largest QRCODE choice or, failing that, the given
        // previewSize.
        if (pictureSize != null) {
            result = pictureSize;
        }

        return new Size(result.width, result.height);
    }

    protected synchronized boolean isReady() {
        return this.state == PreviewController.PreviewState.READY;
    }

    protected abstract void stopPreview();

    protected abstract void releaseCamera();

    protected void updateTransform() {
        this.checkThread();
        Size previewSize = this.previewSize;
        if (previewSize == null) {
            return;
        }

        int width = previewSize.width;
        int height = previewSize.height;
        // At 90 or 270 degrees the buffer appears rotated, so the dimensions are swapped to match
        // what is shown.
        if (this.orientation == 90 || this.orientation == 270) {
            width = previewSize.height;
            height = previewSize.width;
        }

        double ratio = (double) height / (double) width;
        int pw = this.textureView.getWidth();
        int ph = this.textureView.getHeight();
        int ih = (int) ((double) pw * ratio);
        int iw = pw;
        // Scales to cover the view: it first fits the width, and if that leaves the height short
        // it fits the height and lets the width overflow. Example: a 1080x2340 view and a
        // 1920x1080 preview at 90 degrees give ratio 1.778 and ih 1920. Since that is below 2340,
        // iw = 1316 and ih = 2340, so dx = -118 crops evenly on both sides.
        if (ph > (int) ((double) pw * ratio)) {
            iw = (int) ((double) ph / ratio);
            ih = ph;
        }

        int dx = (pw - iw) / 2;
        int dy = (ph - ih) / 2;
        final Matrix matrix = new Matrix();
        this.textureView.getTransform(matrix);
        // The texture is stretched to the view by default, so scaling by iw/pw and ih/ph yields a
        // displayed size of iw by ih; setScale replaces whatever getTransform loaded.
        matrix.setScale((float) iw / (float) pw, (float) ih / (float) ph);
        matrix.postTranslate(dx, dy);
        // View transforms are set on the UI thread, and the matrix is a new local that is not
        // touched again after posting.
        this.activity.runOnUiThread(() -> {
            this.textureView.setTransform(matrix);
        });
    }

    /**
     * Orders sizes by area, using long products so large sizes cannot overflow int; sizes of equal
     * area compare as equal.
     */
    protected static class SizeComparator implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            return Long.signum((long) lhs.width * (long)lhs.height - (long) rhs.width * (long)rhs.height);
        }
    }

    /**
     * Rounds the device angle to the nearest quarter turn. For example, 100 gives 90, 300 gives
     * 270, and 330 gives 0; -1, the unknown angle, also gives 0.
     */
    protected class OrientationListener extends OrientationEventListener {
        private int orientation = 0;

        OrientationListener(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int angle) {
            int newOrientation = 0;
            if (angle > 45) {
                if (angle <= 135) {
                    newOrientation = 90;
                } else if (angle <= 225) {
                    newOrientation = 180;
                } else if (angle <= 315) {
                    newOrientation = 270;
                }
            }

            // Posts only when the rounded value changes, so small tilts do not call
            // applyOrientation. The field starts at 0, so an initial reading near 0 posts nothing.
            if (this.orientation != newOrientation) {
                this.orientation = newOrientation;
                final int value = newOrientation;
                // applyOrientation runs on the worker thread like the other camera tasks.
                CameraPreview.this.handler.post(() -> {
                    CameraPreview.this.applyOrientation(value);
                });
            }

        }
    }
}
