package services;

import android.app.Activity;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.Collections;
import java.util.UUID;
import java.util.function.Consumer;

import org.evroren.evroren.BaseService.AttributeNameValue;
import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ImageService;
import org.evroren.twinme.ui.AppState;

import app.contacts.ImageLoader;
import app.model.CallCapabilities;
import app.model.ContactInfo;
import core.AvatarLoader;
import core.ServiceImpl;
import model.CallReceiver;
import p8.Image2;

/**
 * Presenter of a call receiver: loads it from the repository with its avatars, stores its
 * changes and tells the screen.
 */
public class ExternalCallService extends ImageLoader {

    /**
     * What the call receiver screens hear; each screen overrides the ones it uses.
     */
    public interface Observer extends ImageLoader.Listener {

        default void onExternalCallCreated(CallReceiver externalCall) {
        }

        /**
         * The call receiver asked with getExternalCall.
         */
        default void onExternalCallUpdated(CallReceiver externalCall) {
        }

        /**
         * The call receiver was stored with its changes.
         */
        default void onExternalCallChanged(CallReceiver externalCall) {
        }

        default void onExternalCallRemoved(CallReceiver externalCall) {
        }

        default void onExternalCallDeleted(UUID externalCallId) {
        }

        default void onCapabilitiesChanged() {
        }

        default void onProfileChanged(CopyResult errorStatus) {
        }

        /**
         * The large avatar asked with refreshImage.
         */
        default void onAvatarUpdated(Bitmap avatar) {
        }

        default void onAvatarChanged(Bitmap avatar) {
        }

        default void onTwincodeAction(ContactInfo contactInfo) {
        }

        default void onDeleteDone() {
        }

        /**
         * The call receiver could not be deleted.
         */
        default void onError(CopyResult errorCode) {
        }

        default void onTwincodeError(CopyResult errorCode) {
        }
    }

    private static final int GET_EXTERNAL_CALL = 1;
    private static final int UPDATE_EXTERNAL_CALL = 2;
    private static final int DELETE_EXTERNAL_CALL = 3;

    @Nullable
    private Observer observer;

    public ExternalCallService(@NonNull Activity activity, @NonNull AvatarLoader twinmeContext, @NonNull Observer observer) {

        super("ExternalCallService", activity, twinmeContext, observer);

        this.observer = observer;
    }

    /**
     * Loads the call receiver: the progress the screen shows ends, then onExternalCallUpdated, or
     * the error when it is not stored.
     */
    public void getExternalCall(@NonNull UUID externalCallId) {

        avatarLoader.getRepositoryService().listObjects(CallReceiver.SCHEMA, object -> externalCallId.equals(object.getId()), (result, externalCalls) -> {
            runOnUi(() -> {
                Observer observer = this.observer;
                if (observer != null) {
                    observer.hideProgress();
                }
            });
            if (result == CopyResult.SUCCESS && externalCalls != null && externalCalls.isEmpty()) {
                // Deleted meanwhile, by another screen.
                runOnUi(() -> {
                    Observer observer = this.observer;
                    if (observer != null) {
                        observer.onExternalCallDeleted(externalCallId);
                    }
                });
                return;
            }
            if (result != CopyResult.SUCCESS || externalCalls == null) {
                onOperationError(GET_EXTERNAL_CALL, result, externalCallId.toString());
                return;
            }
            CallReceiver externalCall = externalCalls.get(0);
            runOnUi(() -> {
                Observer observer = this.observer;
                if (observer != null) {
                    observer.onExternalCallUpdated(externalCall);
                }
            });
        });
    }

    /**
     * Stores the changes: a null value keeps what the call receiver has. Capabilities are put on
     * the twincode callers see, as well.
     */
    public void updateExternalCall(@NonNull CallReceiver externalCall, @Nullable String name, @Nullable String description,
                                   @Nullable String identityName, @Nullable String identityDescription,
                                   @Nullable Bitmap avatar, @Nullable File avatarFile, @Nullable CallCapabilities capabilities) {

        if (name != null) {
            externalCall.setName(name);
        }
        if (description != null) {
            externalCall.setDescription(description);
        }
        if (identityName != null) {
            externalCall.setIdentityName(identityName);
        }
        if (identityDescription != null) {
            externalCall.setIdentityDescription(identityDescription);
        }
        if (capabilities != null) {
            externalCall.setCapabilities(capabilities);
            publishCapabilities(externalCall, capabilities);
        }
        if (avatar == null) {
            storeExternalCall(externalCall);
            return;
        }
        avatarLoader.getImageService().uploadImage(avatarFile, avatar, (result, avatarId) -> {
            if (result != CopyResult.SUCCESS || avatarId == null) {
                onOperationError(UPDATE_EXTERNAL_CALL, result, null);
                return;
            }
            externalCall.setAvatarId(avatarId);
            storeExternalCall(externalCall);
        });
    }

    /**
     * Makes the call receiver the one calls are transferred to: onExternalCallChanged, or onError.
     */
    public void transferCall(@NonNull CallReceiver externalCall) {

        externalCall.setTransfer(true);
        storeExternalCall(externalCall);
    }

    /**
     * Deletes the call receiver with its avatar and its twincode: onExternalCallDeleted, or onError.
     */
    public void deleteCall(@NonNull CallReceiver externalCall) {

        ((ServiceImpl) avatarLoader).deleteCallReceiver(externalCall, result -> {
            runOnUi(() -> {
                Observer observer = this.observer;
                if (observer == null) {
                    return;
                }
                if (result == CopyResult.SUCCESS) {
                    observer.onExternalCallDeleted(externalCall.getId());
                } else {
                    observer.onError(result);
                }
            });
        });
    }

    /**
     * The thumbnail of the call receiver's avatar, or null when it has none.
     */
    public void getAvatar(@NonNull CallReceiver externalCall, @NonNull Consumer<Bitmap> callback) {

        loadImage(externalCall.getAvatarId(), ImageService.Kind.THUMBNAIL, callback);
    }

    /**
     * The avatar of the identity shown to the callers, or the default avatar when it has none.
     */
    public void getIdentityAvatar(@NonNull CallReceiver externalCall, @NonNull Consumer<Bitmap> callback) {

        loadImage(externalCall.getIdentityAvatarId(), ImageService.Kind.THUMBNAIL, bitmap -> {
            if (bitmap == null && activity.getApplication() instanceof AppState) {
                bitmap = ((AppState) activity.getApplication()).getDefaultAvatar();
            }
            callback.accept(bitmap);
        });
    }

    /**
     * Loads the large avatar: onAvatarUpdated.
     */
    public void refreshImage(@NonNull Image2 avatarId) {

        loadImage(avatarId, ImageService.Kind.LARGE, bitmap -> {
            Observer observer = this.observer;
            if (observer != null && bitmap != null) {
                observer.onAvatarUpdated(bitmap);
            }
        });
    }

    @Override
    public void dispose() {

        observer = null;
        super.dispose();
    }

    //
    // Private methods
    //

    private void storeExternalCall(@NonNull CallReceiver externalCall) {

        avatarLoader.getRepositoryService().updateObject(externalCall, (result, stored) -> {
            if (result != CopyResult.SUCCESS || stored == null) {
                onOperationError(UPDATE_EXTERNAL_CALL, result, externalCall.getId().toString());
                return;
            }
            runOnUi(() -> {
                Observer observer = this.observer;
                if (observer != null) {
                    observer.onExternalCallChanged(stored);
                }
            });
        });
    }

    private void publishCapabilities(@NonNull CallReceiver externalCall, @NonNull CallCapabilities capabilities) {

        if (externalCall.getTwincodeOutboundId() == null) {
            return;
        }
        avatarLoader.getTwincodeService().getTwincode(externalCall.getTwincodeOutboundId(), 0, (result, twincode) -> {
            if (twincode == null) {
                onOperationError(UPDATE_EXTERNAL_CALL, result, externalCall.getId().toString());
                return;
            }
            avatarLoader.getTwincodeService().updateTwincode(twincode,
                    Collections.singletonList(new AttributeNameValue(CallCapabilities.ATTRIBUTE, capabilities.toString())), null, (status, updated) -> {
                        if (status != CopyResult.SUCCESS) {
                            onOperationError(UPDATE_EXTERNAL_CALL, status, externalCall.getId().toString());
                        }
                    });
        });
    }

    /**
     * The image on the UI thread, null when there is none.
     */
    private void loadImage(@Nullable Image2 imageId, @NonNull ImageService.Kind kind, @NonNull Consumer<Bitmap> callback) {

        if (imageId == null) {
            deliver(null, callback);
            return;
        }
        avatarLoader.getImageService().loadImage(imageId, kind, (result, bitmap) -> deliver(bitmap, callback));
    }

    /**
     * Hands the image over on the UI thread, unless the screen is gone.
     */
    private void deliver(@Nullable Bitmap bitmap, @NonNull Consumer<Bitmap> callback) {

        runOnUi(() -> {
            if (observer != null) {
                callback.accept(bitmap);
            }
        });
    }
}
