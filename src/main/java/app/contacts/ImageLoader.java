package app.contacts;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.ResultCallback;

import app.model.Contact;
import app.model.ContactInfo;
import app.model.Group;
import app.model.Group2;
import app.model.PeerInfo;
import core.AvatarLoader;
import core.ConnectionStatus;
import model.CallReceiver;
import p8.Image2;
import twincode.TwincodeOutbound;

/**
 * Base of the screens' presenters: it runs their steps through the app's context once the
 * library is ready, keeps the operation of each pending request, and hands results to the screen
 * on its UI thread.
 * <p>
 * The step hooks follow each other (loadNext, processNextStep, onOperation), as do the error
 * hooks (onError, onOperationError) and the end hooks (onDestroy, dispose): a presenter overrides
 * the one it needs.
 */
public abstract class ImageLoader {

    /**
     * What every screen that shows a presenter's work does.
     */
    public interface Listener {

        default void showProgress() {
        }

        default void hideProgress() {
        }

        default void showErrorMessage(CopyResult errorCode) {
        }

        default void onContactInfoUpdated(@NonNull ContactInfo contactInfo) {
        }

        default void onContactInfoUpdated(@NonNull ContactInfo contactInfo, @Nullable Bitmap avatar) {

            onContactInfoUpdated(contactInfo);
        }

        default void onContactLoaded(@NonNull Group contact, @Nullable Bitmap avatar) {
        }

        default void onContactChanged(@NonNull Group contact, @Nullable Bitmap avatar) {
        }

        /**
         * The contact to show is not stored.
         */
        default void onUnavailable() {
        }

        default void onContactRemoved(@NonNull UUID contactId) {
        }
    }

    public interface LoaderListener extends Listener {
    }

    public interface ImageListener extends Listener {
    }

    public interface AvatarListener extends Listener {
    }

    public interface Observer extends Listener {
    }

    public interface ListView extends Listener {
    }

    public interface ErrorView extends Listener {
    }

    public interface ProgressView extends Listener {
    }

    /**
     * Observer of the context: errors of this presenter's requests, and the link coming back.
     */
    public class ImageObserver extends AvatarLoader.DefaultObserver {

        @Override
        public void onConnectionStatusChange(@NonNull ConnectionStatus status) {

            if (status == ConnectionStatus.CONNECTED) {
                restartOperations();
            }
        }

        @Override
        public void onError(long requestId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

            Integer operationId = finishRequest(requestId);
            if (operationId != null) {
                ImageLoader.this.onError(operationId, errorCode, errorParameter);
                loadNext();
            }
        }
    }

    @NonNull
    protected final String tag;
    @NonNull
    protected final Activity activity;
    @NonNull
    protected final AvatarLoader avatarLoader;
    @Nullable
    protected Listener listener;
    /**
     * The presenter's observer of the context, removed from it by dispose.
     */
    @Nullable
    protected AvatarLoader.Observer loaderObserver;
    private final Map<Long, Integer> requests = new HashMap<>();
    protected boolean offline;
    protected boolean started;
    private boolean finished;

    protected ImageLoader(@NonNull String tag, @NonNull Activity activity, @NonNull AvatarLoader avatarLoader, @NonNull Listener listener) {

        this.tag = tag;
        this.activity = activity;
        this.avatarLoader = avatarLoader;
        this.listener = listener;
    }

    /**
     * Starts the steps, or runs them again: they go on once the library is connected.
     */
    protected void load() {

        finished = false;
        if (!started) {
            started = true;
            onStart();
        }
        wakeUp();
    }

    protected void onStart() {
    }

    /**
     * Runs the next steps when the library is connected; otherwise the link is asked to connect.
     */
    protected void wakeUp() {

        if (avatarLoader.isConnected()) {
            offline = false;
            onEvrorenReady();
        } else {
            avatarLoader.connect();
        }
    }

    /**
     * The link is back: requests lost while offline are made again.
     */
    protected void restartOperations() {

        if (started && !finished) {
            resetOfflineState();
            wakeUp();
        }
    }

    protected void resetOfflineState() {
    }

    protected void onEvrorenReady() {

        loadNext();
    }

    protected void loadNext() {

        processNextStep();
    }

    protected void processNextStep() {

        onOperation();
    }

    protected void onOperation() {
    }

    /**
     * Forgets the pending requests; their results are ignored.
     */
    protected void cancelLoads() {

        synchronized (requests) {
            requests.clear();
        }
    }

    /**
     * A new request id, kept with the operation it serves.
     */
    protected long newOperation(int operationId) {

        long requestId = avatarLoader.newRequestId();
        synchronized (requests) {
            requests.put(requestId, operationId);
        }
        return requestId;
    }

    /**
     * The operation of a pending request, or null.
     */
    @Nullable
    protected Integer getOperation(long requestId) {

        synchronized (requests) {
            return requests.get(requestId);
        }
    }

    /**
     * The request is answered: its operation, or null when it was not pending.
     */
    @Nullable
    protected Integer finishRequest(long requestId) {

        synchronized (requests) {
            return requests.remove(requestId);
        }
    }

    protected void onError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        onOperationError(operationId, errorCode, errorParameter);
    }

    /**
     * Offline waits for the link; other errors are shown by the screen.
     */
    protected void onOperationError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        if (errorCode == CopyResult.EVROREN_OFFLINE) {
            offline = true;
            return;
        }
        runOnUi(() -> {
            Listener listener = this.listener;
            if (listener != null) {
                listener.showErrorMessage(errorCode);
            }
        });
    }

    /**
     * The avatar of the contact when it is at hand, else null: loading it is a step of its own.
     */
    @Nullable
    protected Bitmap fetchAvatar(@NonNull Group contact) {

        return contact.getAvatarId() == null ? null : avatarLoader.getImageService().getImage(contact.getAvatarId(), ImageService.Kind.THUMBNAIL);
    }

    /**
     * The avatar of the space when it is at hand, else null.
     */
    @Nullable
    protected Bitmap fetchAvatar(@NonNull ContactInfo space) {

        return space.getAvatarId() == null ? null : avatarLoader.getImageService().getImage(space.getAvatarId(), ImageService.Kind.THUMBNAIL);
    }

    /**
     * The avatar I show the contact (the one of my twincode in the relation), or null, given on
     * the UI thread.
     */
    public void getIdentityImage(@NonNull Group contact, @NonNull AvatarLoader.AvatarCallback callback) {

        if (contact.getTwincode() == null || contact.getTwincode().getAvatarId() == null) {
            runOnUi(() -> callback.accept(null));
            return;
        }
        avatarLoader.getImageService().loadImage(contact.getTwincode().getAvatarId(), ImageService.Kind.THUMBNAIL,
                (result, image) -> runOnUi(() -> callback.accept(image)));
    }

    /**
     * The thumbnail of the image, or null when there is none, given on the UI thread.
     */
    public void loadImage(@Nullable Image2 imageId, @NonNull AvatarLoader.AvatarCallback callback) {

        if (imageId == null) {
            runOnUi(() -> callback.accept(null));
            return;
        }
        avatarLoader.getImageService().loadImage(imageId, ImageService.Kind.THUMBNAIL, (result, image) -> runOnUi(() -> callback.accept(image)));
    }

    /**
     * The avatar of a group member, or null, given on the UI thread.
     */
    public void loadPeerImage(@NonNull PeerInfo peerInfo, @NonNull AvatarLoader.AvatarCallback callback) {

        loadImage(peerInfo.getAvatarId(), callback);
    }

    /**
     * The avatar of a contact, group or call receiver, or null, given on the UI thread.
     */
    public void loadContactImage(@NonNull Contact contact, @NonNull AvatarLoader.AvatarCallback callback) {

        Image2 avatarId = null;
        if (contact instanceof Group) {
            avatarId = ((Group) contact).getAvatarId();
        } else if (contact instanceof Group2) {
            avatarId = ((Group2) contact).getAvatar();
        } else if (contact instanceof CallReceiver) {
            avatarId = ((CallReceiver) contact).getAvatarId();
        }
        loadImage(avatarId, callback);
    }

    /**
     * Reads the QR code at uri, on the services' thread: a link the camera read is taken as it is,
     * an image is decoded. The callback gets the link, or FILE_NOT_FOUND when the image cannot be
     * read and BAD_REQUEST when it holds no link.
     */
    protected void uploadQrCode(@NonNull Uri uri, @NonNull AvatarLoader.ImageCallback callback) {

        avatarLoader.execute(() -> {
            final ParsedUri link = ParsedUri.parse(uri.toString());
            if (link != null) {
                callback.onGet(CopyResult.SUCCESS, link);
                return;
            }
            Bitmap bitmap;
            try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
                bitmap = input == null ? null : BitmapFactory.decodeStream(input);
            } catch (IOException | SecurityException exception) {
                bitmap = null;
            }
            if (bitmap == null) {
                callback.onGet(CopyResult.FILE_NOT_FOUND, null);
                return;
            }

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            ParsedUri uriInfo;
            try {
                uriInfo = ParsedUri.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText());
            } catch (ReaderException exception) {
                uriInfo = null;
            }
            callback.onGet(uriInfo == null ? CopyResult.BAD_REQUEST : CopyResult.SUCCESS, uriInfo);
        });
    }

    /**
     * The link of the kind to the twincode, to show in a QR code.
     */
    protected void authenticate(@NonNull ParsedUri.Kind kind, @NonNull TwincodeOutbound twincode, @NonNull ResultCallback<String> handler) {

        handler.onResult(CopyResult.SUCCESS, new ParsedUri(kind, twincode.getId()).toString());
    }

    protected void notifyContact(@Nullable Listener listener, @NonNull Group contact, @Nullable Bitmap avatar) {

        runOnUi(() -> {
            if (listener != null) {
                listener.onContactLoaded(contact, avatar);
            }
        });
    }

    protected void notifyContactChanged(@Nullable Listener listener, @NonNull Group contact, @Nullable Bitmap avatar) {

        runOnUi(() -> {
            if (listener != null) {
                listener.onContactChanged(contact, avatar);
            }
        });
    }

    /**
     * My space, with its avatar: nothing is told when there is no space.
     */
    protected void notifyAvatarFetched(@Nullable Listener listener, @Nullable ContactInfo contactInfo, @Nullable Bitmap avatar) {

        runOnUi(() -> {
            if (listener != null && contactInfo != null) {
                listener.onContactInfoUpdated(contactInfo, avatar);
            }
        });
    }

    /**
     * A request goes out again: the screen shows that work is under way.
     */
    protected void notifyStateChange() {

        runOnUi(() -> {
            Listener listener = this.listener;
            if (listener != null) {
                listener.showProgress();
            }
        });
    }

    protected void notifyNotFound(@Nullable Listener listener) {

        runOnUi(() -> {
            if (listener != null) {
                listener.onUnavailable();
            }
        });
    }

    protected void notifyMissing(@Nullable Listener listener, @NonNull UUID contactId) {

        runOnUi(() -> {
            if (listener != null) {
                listener.onContactRemoved(contactId);
            }
        });
    }

    protected void runOnUi(@NonNull Runnable runnable) {

        activity.runOnUiThread(runnable);
    }

    protected void runOnMainThread(@NonNull Runnable runnable) {

        runOnUi(runnable);
    }

    /**
     * The steps are done.
     */
    protected void finish() {

        finished = true;
    }

    public void onDestroy() {

        dispose();
    }

    public void dispose() {

        cancelLoads();
        listener = null;
        if (loaderObserver != null) {
            avatarLoader.removeObserver(loaderObserver);
        }
    }
}
