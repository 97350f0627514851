/*
 * Loads a contact's name and thumbnail avatar for a twincode id and reports them through an
 * optional listener, with a 10000 ms lifetime. doExecute is entered again from activation,
 * connection checks and the lookup callback, and the state bits stop any request from being sent
 * twice. The twincode lookup runs first; once it answers, the thumbnail is fetched if the contact
 * has an avatar. The task removes itself from the loader's queue when done or on failure.
 */
package app.task.queue;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import twincode.TwincodeOutbound;
import p8.Image2;
import core.AvatarLoader;

import java.util.UUID;

import org.evroren.evroren.BaseService;
import org.evroren.evroren.ImageService;

public class ImageLoadTask extends AsyncTask {


    public interface Listener {

        void onResult(@NonNull BaseService.CopyResult result, @Nullable String name, @Nullable Bitmap avatar);
    }

    private Listener listener;
    private final UUID twincodeId;
    private String imageName;
    private Image2 image;
    private int state = 0;
    private final long startTime = now();

    public ImageLoadTask(@NonNull AvatarLoader loader, @NonNull UUID twincodeId) {

        super(loader,10000);

        this.twincodeId = twincodeId;
    }


    @Override
    public void checkConnection() {
        doExecute();
    }

    @Override
    protected void onFailure(@NonNull BaseService.CopyResult result) {

        if (this.listener != null) {

            this.listener.onResult(result, null, null);
        }

        removeFromQueue();
    }

    @Override
    protected void doExecute() {

        // State bits: 1 contact requested, 2 contact received, 16 bitmap requested, 32 bitmap received.
        if ((this.state & 1) == 0) {

            this.state |= 1;

            this.loader.getTwincodeService().getTwincode(this.twincodeId, 3600000L, (result, contact) -> onImageResult(result, contact));
        }

        // Reached only after the lookup has answered; without an avatar the task is finished and
        // removed directly.
        if ((this.state & 2) != 0) {

            if (this.image != null) {

                if ((this.state & 16) == 0) {
                    this.state |= 16;
                    // The thumbnail is fetched synchronously, so onBitmapReady has set bit 32
                    // before the check below, and control falls through to removeFromQueue.
                    onBitmapReady(this.loader.getImageService().getImage(this.image, ImageService.Kind.THUMBNAIL));
                }

                if ((this.state & 32) == 0) {
                    return;
                }
            }

            removeFromQueue();
        }
    }

    protected void onBitmapReady(@Nullable Bitmap avatar) {

        this.state |= 32;

        if (this.listener != null) {

            this.listener.onResult(BaseService.CopyResult.SUCCESS, this.imageName, avatar);
        }

        removeFromQueue();
    }

    protected void onImageResult(@NonNull BaseService.CopyResult result, @Nullable TwincodeOutbound contact) {

        // Bit 2 is set before the failure check, so a later doExecute treats the lookup as
        // answered.
        this.state |= 2;

        if (result != BaseService.CopyResult.SUCCESS || contact == null) {

            onFailure(result);
            return;
        }

        this.imageName = contact.getName();
        this.image = contact.getAvatarId();

        // With no avatar the listener gets its only result here, a success with the name and a
        // null bitmap; with an avatar it is told later, from onBitmapReady.
        if (this.listener != null && this.image == null) {

            this.listener.onResult(result, this.imageName, null);
        }

        doExecute();
    }

    /**
     * Returns this for chaining; results that arrive before a listener is set are not delivered.
     */
    public ImageLoadTask setListener(Listener listener) {

        this.listener = listener;
        return this;
    }
}
