/*
 * Builds the shared item list for conversation file screens by sorting image and video descriptors
 * into peer or own items, decides which items may be shown, and turns stored file paths into
 * content URIs. Subclasses fill `items` through addImageItem and addVideoItem, which ask the
 * presenter in `conversationService` whether each descriptor came from the peer or is visible. The
 * presenter view callbacks do nothing here except onContactSelected, which opens a call with the
 * chosen contact.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.graphics.Bitmap;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.ImageDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageItem;
import org.evroren.twinme.ui.baseItemActivity.PeerVideoItem;
import org.evroren.twinme.ui.baseItemActivity.VideoItem;

import app.contacts.ConversationFilesPresenter;
import app.contacts.Navigator;
import app.model.Group;

public abstract class BaseFilesActivity extends TwinmeBaseActivity implements ConversationFilesPresenter.ConversationFilesView {

    /**
     * Filled in call order by addImageItem and addVideoItem; nothing here clears it, so a caller
     * rebuilding the list must empty it first.
     */
    protected final List<BaseItem> items = new ArrayList<>();
    /**
     * Must be assigned before addImageItem or addVideoItem run, since both call it without a null
     * check.
     */
    protected ConversationFilesPresenter conversationService;

    @Override
    public void onContactSelected(@NonNull UUID contactId) {

        Navigator.startCallActivity(this, contactId);
    }

    //
    // Override ConversationFilesPresenter.ConversationFilesView methods
    //

    public void onError() {

    }

    public void onSubjectUpdated() {

    }

    @Override
    public void onAvatarLoaded(@NonNull Group group, @NonNull Bitmap avatar) {

    }

    protected void addImageItem(ConversationService.ImageDescriptor imageDescriptor) {

        // Peer origin is tested first, so a peer descriptor becomes an ImageItem even if it is
        // also visible; a descriptor that is neither from the peer nor visible adds nothing.
        if (this.conversationService.isFromPeer(imageDescriptor)) {
            ImageItem imageItem = new ImageItem(imageDescriptor, null);
            this.items.add(imageItem);

        } else if (this.conversationService.isVisibleTo(imageDescriptor)) {
            ImageDescriptorItem imageDescriptorItem = new ImageDescriptorItem(imageDescriptor, null);
            this.items.add(imageDescriptorItem);
        }
    }

    protected void addVideoItem(ConversationService.VideoDescriptor videoDescriptor) {

        if (this.conversationService.isFromPeer(videoDescriptor)) {
            PeerVideoItem peerVideoItem = new PeerVideoItem(videoDescriptor, null);
            this.items.add(peerVideoItem);
        } else if (this.conversationService.isVisibleTo(videoDescriptor)) {
            VideoItem videoItem = new VideoItem(videoDescriptor, null);
            this.items.add(videoItem);
        }
    }

    protected boolean isItemDisplayable(@NonNull BaseItem item) {

        // Checks run in order: placeholder, deleted, then peer items that are unavailable or
        // expired, then ephemeral items. For example, an available but expired peer item returns
        // false, while an own, non-deleted, non-ephemeral item returns true.
        if (item.isPlaceholder()) {
            return false;
        } else if (item.getReadState() == BaseItem.ReadState.DELETED) {
            return false;
        } else if (item.isPeer() && (!item.isAvailable() || item.isExpired())) {
            return false;
        }

        return !item.isEphemeral();
    }

    @Nullable
    protected Uri getFileUri(@NonNull String path) {

        // The path is resolved relative to the app's files directory; FileProvider.getUriForFile
        // throws IllegalArgumentException if that file lies outside the roots configured for the
        // authority.
        File file = new File(this.getTwinmeContext().getFilesDir(), path);

        return FileProvider.getUriForFile(this.getApplicationContext(), "org.evroren.device.android.twinme.fileprovider", file);
    }

}
