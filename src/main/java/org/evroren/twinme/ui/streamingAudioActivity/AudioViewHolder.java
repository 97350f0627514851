/*
 * Renders one row of the audio picker: a fixed-height item with a rounded artwork frame, a
 * placeholder icon for tracks without a thumbnail, a styled multi-line title and a tinted
 * selection mark. The constructor looks up and styles the child views once. bind is then called
 * for each item shown and changes only the artwork, the placeholder visibility, the text and the
 * selection mark, so a reused row can show any item.
 */
package org.evroren.twinme.ui.streamingAudioActivity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import media.AudioItem;

import app.resources.ResourceIds;

import app.style.DesignConstants;

public class AudioViewHolder extends RecyclerView.ViewHolder {

    /**
     * Light grey fill of the rounded artwork frame, which shows behind the placeholder icon when
     * an item has no thumbnail.
     */
    private static final int placeholderColor = Color.rgb(229, 229, 229);
    /**
     * Row height scales with the design height factor and is truncated to whole pixels, so a
     * factor of 0.5 gives 126; the adapter computes the same value for each row it inflates.
     */
    private static final int itemHeight = (int) (DesignConstants.heightScale * 252.0f);

    private final TextView titleView;
    private final ImageView artworkView;
    private final ImageView placeholderIcon;
    private final ImageView selectedIcon;

    AudioViewHolder(@NonNull View itemView) {

        super(itemView);

        // The inflated view already has layout params because the adapter inflates it against its
        // parent, so the height can be set here directly.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = itemHeight;
        itemView.setLayoutParams(layoutParams);

        itemView.setBackgroundColor(Color.TRANSPARENT);

        titleView = itemView.findViewById(ResourceIds.streamingAudioItemTitle);
        DesignConstants.setTextFont(titleView, DesignConstants.titleFont);
        titleView.setTextColor(DesignConstants.fontColor);

        View artworkFrameView = itemView.findViewById(ResourceIds.streamingAudioItemArtworkFrame);
        // Corner radius is 6 density-independent pixels converted to pixels, for example 12 px at
        // density 2.0; the eight entries are an x and y radius for each of the four corners.
        float radius = 6 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadii = new float[]{radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable backgroundDrawable = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        backgroundDrawable.getPaint().setColor(placeholderColor);
        artworkFrameView.setBackground(backgroundDrawable);
        artworkView = itemView.findViewById(ResourceIds.streamingAudioItemArtwork);
        artworkView.setClipToOutline(true);
        placeholderIcon = itemView.findViewById(ResourceIds.streamingAudioItemPlaceholder);
        selectedIcon = itemView.findViewById(ResourceIds.streamingAudioItemSelected);
        // The selection mark is tinted once here with the main colour; bind only toggles its
        // visibility.
        selectedIcon.setColorFilter(DesignConstants.getMainColor());
    }

    //
    // Public methods
    //

    public void bind(AudioItem item, boolean selected) {

        // With no thumbnail the image is set to null rather than left alone, so a reused row never
        // keeps the previous item's artwork.
        if (item.getMetaData().thumbnail != null) {
            artworkView.setImageBitmap(item.getMetaData().thumbnail);
            placeholderIcon.setVisibility(View.GONE);
        } else {
            artworkView.setImageBitmap(null);
            placeholderIcon.setVisibility(View.VISIBLE);
        }

        SpannableStringBuilder builder = new SpannableStringBuilder();
        // The first line, the title, uses the normal colour. The artist and album lines are added
        // only when non-null, each on its own line at 70% size.
        builder.append(item.getMetaData().name);
        builder.setSpan(new ForegroundColorSpan(DesignConstants.fontColor), 0, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (item.getMetaData().artist != null) {
            builder.append("\n");
            // startIndex is taken after the newline, so the smaller subtitle-coloured spans cover
            // only the artist text; for a title "Song" they start at index 5.
            int startIndex = builder.length();
            builder.append(item.getMetaData().artist);
            builder.setSpan(new ForegroundColorSpan(DesignConstants.subtitleColor), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.7f), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (item.getMetaData().album != null) {
            builder.append("\n");
            int startIndex = builder.length();
            builder.append(item.getMetaData().album);
            // Unlike the artist line, the album line keeps the main font colour and is only
            // shrunk.
            builder.setSpan(new ForegroundColorSpan(DesignConstants.fontColor), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setSpan(new RelativeSizeSpan(0.7f), startIndex, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        titleView.setText(builder);

        if (selected) {
            selectedIcon.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the mark's layout space reserved whether or not the
            // row is selected.
            selectedIcon.setVisibility(View.INVISIBLE);
        }
    }
}
