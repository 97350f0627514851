/*
 * Shows one image full screen with pinch zoom, loading it through Glide from the image descriptor,
 * with a smaller thumbnail request shown until the main image loads. Touch events from
 * ZoomableImageView go to the activity: a single tap toggles the overlays, and nested scrolling is
 * turned off while the image is zoomed. bind and recycle both reset the zoom so a reused holder
 * starts at scale 1.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.graphics.Color;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.evroren.evroren.ConversationService;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.ImageDescriptorItem;
import org.evroren.twinme.ui.baseItemActivity.ImageItem;

import app.glide.GlideOptions;
import app.resources.ResourceIds;

/**
 * ViewHolder for a full-screen image item with pinch-to-zoom support.
 */
public class FullscreenImageViewHolder extends RecyclerView.ViewHolder {

    private final ZoomableImageView imageView;

    FullscreenImageViewHolder(View view, FullscreenMediaActivity activity) {
        super(view);
        view.setBackgroundColor(Color.BLACK);

        this.imageView = view.findViewById(ResourceIds.fullscreen_item_image_view);
        this.imageView.setClickable(true);
        this.imageView.setOnZoomImageTouchListener(new ZoomableImageView.ZoomTouchListener() {
            @Override
            public void onSingleTap() {
                // A tap toggles the activity's overlays, and nothing here interprets the tap
                // further.
                activity.toggleOverlays();
            }
            @Override
            public void onZoomStart() {
                // Scrolling of the parent is blocked as soon as pinching starts, so the zoom
                // gesture is not read as a swipe to the next item.
                activity.setNestedScrollDisabled(true);
            }
            @Override
            public void onTouchEnd() {
                // When the finger lifts, scrolling is allowed again only if the scale is back at
                // exactly 1.0; at any other zoom it stays off so the user can pan the image.
                activity.setNestedScrollDisabled(imageView.getScale() != 1.0f);
            }
        });
        this.imageView.setVisibility(View.VISIBLE);
    }

    public void bind(BaseItem itemInfo) {
        ConversationService.ImageDescriptor im;
        // The cast follows isPeer: peer items must be ImageItem and own items must be
        // ImageDescriptorItem.
        if (itemInfo.isPeer()) {
            ImageItem imageItem = (ImageItem) itemInfo;
            im = imageItem.getImageDescriptor();
        } else {
            ImageDescriptorItem imageDescriptorItem = (ImageDescriptorItem) itemInfo;
            im = imageDescriptorItem.getImageDescriptor();
        }

        // A second request for the same descriptor, using GlideOptions.thumbnailOption, is nested
        // inside the main request.
        Glide.with(imageView)
                .load(im)
                .thumbnail(Glide.with(imageView)
                        .load(im)
                        .apply(GlideOptions.thumbnailOption))
                .centerCrop()
                .into(imageView);

        // Resets the zoom so a reused holder does not keep the scale from the previous image.
        this.imageView.resetZoom();
    }

    public void recycle() {
        this.imageView.resetZoom();
    }
}
