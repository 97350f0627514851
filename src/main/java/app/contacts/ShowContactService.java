/*
 * Loads one contact by a fixed id and then its avatar, first as a thumbnail when no bitmap is
 * cached and then at full size, optionally refetching the contact afterwards, and reports each
 * result to a listener. loadNext advances through these steps in order, each guarded by a request
 * bit and a done bit in loadFlags, and is re-entered from every completion. pendingFlags holds
 * extra work, FETCH, asked for through setContact, which must complete before finish(). The
 * observer starts loading when the services become ready and feeds updates and deletions of this
 * contact back into the same flags. It also turns a scanned QR code into a new contact and
 * requests authentication for the current contact's twincode.
 */
package app.contacts;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.evroren.BaseService.CopyResult;
import org.evroren.evroren.ImageService;
import org.evroren.evroren.ParsedUri;
import org.evroren.evroren.ResultCallback;
import app.util2.ActivityHost;

import core.AvatarLoader;
import p8.ConnectionMethod;
import p8.Image2;
import app.model.Group;

public class ShowContactService extends ImageLoader {

    // Load flags.
    private static final int GET_CONTACT = 1;
    /**
     * Bits come in request/done pairs: the lower bit means the step was issued, the higher bit
     * that its callback arrived.
     */
    private static final int GET_CONTACT_DONE = 2;
    private static final int THUMBNAIL = 4;
    private static final int THUMBNAIL_DONE = 8;
    private static final int IMAGE = 16;
    private static final int IMAGE_DONE = 32;
    private static final int FETCH = 64;
    private static final int FETCH_DONE = 128;

    // Operation ids.
    private static final int ITEM_CONTACT = 1;
    /**
     * Operation id registered through newOperation for the refetch; onError treats its failures
     * separately.
     */
    private static final int FETCH_CONTACT = 64;

    @SuppressWarnings("WeakerAccess")
    protected final UUID contactId;
    protected Group contact;
    protected Image2 avatarId;
    protected Bitmap avatar;
    /**
     * True when the contact has its own avatar; onContactUpdated refreshes the cached bitmap only
     * in that case.
     */
    protected boolean avatarMode;
    @Nullable
    protected ShowContactListener listener;
    protected int loadFlags;
    /**
     * Work requested from outside the load sequence; finish() waits until this is zero.
     */
    protected int pendingFlags;

    public ShowContactService(@NonNull ActivityHost actionSheet, @NonNull AvatarLoader twinmeService, @NonNull ShowContactListener listener, @NonNull UUID contactId) {
        super("ShowContactService", actionSheet, twinmeService, listener);

        this.listener = listener;
        this.contactId = contactId;
        this.loaderObserver = new ShowContactObserver();

        twinmeService.addObserver(loaderObserver);
    }

    private void onMissingContact(@NonNull UUID contactId) {

        // The contact no longer exists.
        this.loadFlags |= FETCH_DONE;
        this.pendingFlags &= ~FETCH;

        notifyMissing(this.listener, contactId);
        loadNext();
    }

    private void onContactFetched(@NonNull CopyResult errorCode, @Nullable Group contact) {

        this.loadFlags |= GET_CONTACT_DONE;
        if (contact != null) {
            this.contact = contact;
            this.avatarMode = contact.hasAvatar();
            this.avatarId = contact.getAvatarId();
            // Clearing the image bits forces a fresh full-size load for this contact's avatar.
            this.loadFlags &= ~(IMAGE | IMAGE_DONE);
            this.avatar = fetchAvatar(contact);
            // No cached bitmap for an existing avatar id: the thumbnail step is reopened so
            // something is shown before the full image.
            if (this.avatarId != null && this.avatar == null) {
                this.loadFlags &= ~(THUMBNAIL | THUMBNAIL_DONE);
            }
            
            notifyContact(this.listener, contact, avatar);
        } else if (errorCode == CopyResult.ITEM_NOT_FOUND) {
            notifyNotFound(this.listener);
        } else {
            // Any error other than not found goes through onError with ITEM_CONTACT; loadNext
            // still runs afterwards.
            onError(ITEM_CONTACT, errorCode, null);
        }

        loadNext();
    }

    private void onThumbnailLoaded(@NonNull CopyResult status, @Nullable Bitmap avatar) {

        // A null bitmap only marks the step done; loadNext then moves on to the full-size load.
        this.loadFlags |= THUMBNAIL_DONE;
        if (avatar != null) {
            this.avatar = avatar;
            runOnUi(() -> {
                final ShowContactListener listener = this.listener;
                if (listener != null) {
                    listener.onAvatar(avatar);
                }
            });
        }

        loadNext();
    }

    private void onAvatarLoaded(@NonNull Image2 avatarId, @NonNull CopyResult status, @Nullable Bitmap avatar) {

        this.loadFlags |= IMAGE_DONE;
        // The avatar id captured when the load started must still be current: if onContactUpdated
        // replaced avatarId meanwhile, the stale bitmap is dropped.
        if (avatar != null && this.contact != null && avatarId.equals(this.avatarId)) {
            this.avatar = avatar;
            this.avatarMode = this.contact.hasAvatar();
            runOnUi(() -> {
                final ShowContactListener listener = this.listener;
                if (listener != null) {
                    listener.onAvatar(avatar);
                }
            });
        }

        loadNext();
    }

    private void onQrCodeCreated(@NonNull AvatarLoader.ImageCallback qrCodeCreated, @NonNull CopyResult errorCode, @Nullable ParsedUri uriInfo) {

        // An authenticate link must be this contact's peer's: another contact's code is refused.
        if (uriInfo != null && uriInfo.getKind() == ParsedUri.Kind.Authenticate
                && (this.contact == null || !uriInfo.getTwincodeId().equals(this.contact.getPeerTwincodeOutboundId()))) {
            runOnUi(() -> qrCodeCreated.onGet(CopyResult.BAD_REQUEST, null));
            return;
        }

        // Reached for any non-authenticate link, or an authenticate link for this contact's peer.
        if (errorCode == CopyResult.SUCCESS && uriInfo != null) {
            this.avatarLoader.createContact(uriInfo, ConnectionMethod.QR_CODE,
                    (status, contact) -> runOnUi(() -> qrCodeCreated.onGet(status, (Group) contact)));
            return;
        }

        runOnUi(() -> qrCodeCreated.onGet(errorCode, null));
    }

    //
    // Override ImageLoader methods
    //

    @Override
    public void onDestroy() {

        // Cleared before the base teardown so queued UI callbacks find no listener.
        this.listener = null;

        super.onDestroy();
    }

    public void authenticate(@NonNull ResultCallback<String> handler) {


        // Without a loaded contact or twincode the handler is answered at once with
        // ITEM_NOT_FOUND, on the calling thread.
        if (this.contact != null && this.contact.getTwincode() != null) {
            authenticate(ParsedUri.Kind.Authenticate, this.contact.getTwincode(), handler);

        } else {
            handler.onResult(CopyResult.ITEM_NOT_FOUND, null);
        }
    }

    public void setContact(@NonNull Group contact) {

        this.contact = contact;
        // Marks a refetch as pending; cancelLoads then load restarts loadNext, which issues it
        // once the contact and avatar steps are done.
        this.pendingFlags |= FETCH;

        cancelLoads();
        load();
    }

    protected void onContactUpdated(@NonNull Group contact) {

        this.contact = contact;
        // A refetch in progress counts as done when any update for this contact arrives.
        if ((this.loadFlags & FETCH) != 0) {
            this.loadFlags |= FETCH_DONE;
            this.pendingFlags &= ~FETCH;
        }
        // Example: stored avatarId A, update carries B, so the bitmap is refreshed (only in avatar
        // mode) and all four image bits are cleared, making loadNext load B's thumbnail and full
        // image; with both ids null the branch runs but the image steps are skipped.
        if (this.avatarId == null || !this.avatarId.equals(contact.getAvatarId())) {
            this.avatarId = contact.getAvatarId();
            if (this.avatarMode) {
                this.avatar = fetchAvatar(contact);
            }
            this.loadFlags &= ~(THUMBNAIL | THUMBNAIL_DONE | IMAGE | IMAGE_DONE);
        }

        final Bitmap avatar = this.avatar;
        notifyContactChanged(this.listener, contact, avatar);
        loadNext();

    }

    public void createQrCode(Uri uri, AvatarLoader.ImageCallback qrCodeCreated) {

        uploadQrCode(uri, (errorCode, uriInfo) -> onQrCodeCreated(qrCodeCreated, errorCode, (ParsedUri) uriInfo));
    }

    //
    // Override ImageLoader methods
    //

    @Override
    protected void onError(int operationId, @NonNull CopyResult errorCode, @Nullable String errorParameter) {

        // Offline returns before the fetch bits are touched, so a refetch stays in progress.
        if (errorCode == CopyResult.EVROREN_OFFLINE) {
            this.offline = true;
            return;
        }

        switch (errorCode) {
            case ITEM_NOT_FOUND:
                // A refetch that finds nothing means the contact was deleted.
                if (operationId == FETCH_CONTACT) {
                    onMissingContact(this.contactId);
                    return;
                }
                break;

            default:
                break;
        }

        // Other refetch failures still close the step and clear the pending bit, so loadNext can
        // finish.
        if (operationId == FETCH_CONTACT) {
            this.loadFlags |= FETCH_DONE;
            this.pendingFlags &= ~FETCH;
            super.onError(operationId, errorCode, errorParameter);
            loadNext();
            return;
        }

        super.onError(operationId, errorCode, errorParameter);
    }

    @Override
    protected void loadNext() {

        // Nothing runs before start; the observer calls load() once the services are ready.
        if (!this.started) {
            return;
        }

        if ((this.loadFlags & GET_CONTACT) == 0) {
            this.loadFlags |= GET_CONTACT;

            this.avatarLoader.loadContact(this.contactId, this::onContactFetched);
            return;
        }

        // Load the thumbnail when no avatar is available yet.
        if ((this.loadFlags & GET_CONTACT_DONE) != 0 && this.avatarId != null && this.avatar == null) {
            if ((this.loadFlags & THUMBNAIL) == 0) {
                this.loadFlags |= THUMBNAIL;

                this.avatarLoader.getImageService().loadImage(this.avatarId, ImageService.Kind.THUMBNAIL,
                        (status, image) -> onThumbnailLoaded(status, image));
                return;

            } else if ((this.loadFlags & THUMBNAIL_DONE) == 0) {
                return;
            }
        }

        // If we have an image, load it now.
        if ((this.loadFlags & GET_CONTACT_DONE) != 0 && this.avatarId != null) {
            final Image2 avatarId = this.avatarId;
            if ((this.loadFlags & IMAGE) == 0) {
                this.loadFlags |= IMAGE;

                this.avatarLoader.getImageService().loadImage(avatarId, ImageService.Kind.NORMAL,
                        (status, image) -> onAvatarLoaded(avatarId, status, image));
                return;

            } else if ((this.loadFlags & IMAGE_DONE) == 0) {
                return;
            }
        }

        // Fetch the contact again when requested.

        if ((this.loadFlags & GET_CONTACT_DONE) != 0 && this.contact != null && (this.pendingFlags & FETCH) != 0) {
            if ((this.loadFlags & FETCH) == 0) {
                this.loadFlags |= FETCH;

                long requestId = newOperation(FETCH_CONTACT);
                this.avatarLoader.fetchContact(requestId, this.contact);
                return;

            } else if ((this.loadFlags & FETCH_DONE) == 0) {
                return;
            }
        }

        // We are done.
        if ((this.loadFlags & GET_CONTACT_DONE) != 0 && this.pendingFlags == 0) {
            finish();
        }
    }

    //
    // Class
    //

    public interface ShowContactListener extends LoaderListener, ImageListener {

        void onAvatar(@Nullable Bitmap avatar);
    }

    private class ShowContactObserver extends ImageObserver {

        @Override
        public void onEvrorenReady() {

            // Told at once when the services are ready: the contact is loaded then.
            load();
        }

        @Override
        public void onContactUpdated(long requestId, @NonNull Group contact) {

            if (!ShowContactService.this.contactId.equals(contact.getId())) {
                return;
            }

            // Releases the request id so its operation is no longer pending before the update is
            // applied.
            finishRequest(requestId);
            ShowContactService.this.onContactUpdated(contact);
        }

        @Override
        public void onContactDeleted(long requestId, @NonNull UUID contactId) {

            if (!ShowContactService.this.contactId.equals(contactId)) {
                return;
            }

            finishRequest(requestId);
            onMissingContact(contactId);
        }
    }
}
