/*
 * Binds one export category row: a default thumbnail, a two-line text of title and secondary
 * information, and a selection badge. The row is dimmed to half opacity when the item's count is
 * zero, and the badge shows only for selected items that have content. resetStyle runs at the end
 * of each bind, so a recycled holder returns to the standard background and badge tint.
 */
package app.export.ui;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.ui.exportActivity.ExportItem;

public class ExportItemViewHolder extends RecyclerView.ViewHolder {

    private final ImageView thumbnailView;
    private final TextView textView;
    private final ImageView badgeView;

    public ExportItemViewHolder(@NonNull View itemView) {

        super(itemView);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        this.thumbnailView = itemView.findViewById(R.id.export_item_thumbnail_view);
        this.thumbnailView.setColorFilter(DesignConstants.ICON_COLOR);

        this.textView = itemView.findViewById(R.id.export_item_text_view);
        DesignConstants.applyTextStyle(this.textView, DesignConstants.TEXT_STYLE);
        this.textView.setTextColor(DesignConstants.TEXT_COLOR);

        this.badgeView = itemView.findViewById(R.id.export_item_badge_view);
        this.badgeView.setColorFilter(DesignConstants.getMainColor());
    }

    private void resetStyle() {

        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        this.badgeView.setColorFilter(DesignConstants.getMainColor());
    }

    public void bind(@NonNull ExportItem item, @NonNull Drawable defaultThumbnail) {

        // Every bind shows the default thumbnail passed in by the caller; this holder loads no
        // per-item image.
        this.thumbnailView.setImageDrawable(defaultThumbnail);

        SpannableStringBuilder builder = new SpannableStringBuilder();
        builder.append(item.getTitle(this.itemView.getContext()));
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps later appends out of the title span. With a 6-character
        // title the span covers 0 to 6, the newline lands at 6, and length becomes 7, where the
        // information span starts.
        builder.setSpan(new ForegroundColorSpan(DesignConstants.TEXT_COLOR), 0, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.append("\n");
        int length = builder.length();
        builder.append(item.getInformation(this.itemView.getContext()));
        builder.setSpan(new ForegroundColorSpan(DesignConstants.SECONDARY_TEXT_COLOR), length, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.textView.setText(builder);

        // INVISIBLE keeps the badge's layout space, so the text does not shift when selection
        // changes. A negative count also hides the badge, since it fails count > 0.
        if (item.isSelected() && item.getCount() > 0) {
            this.badgeView.setVisibility(View.VISIBLE);
        } else {
            this.badgeView.setVisibility(View.INVISIBLE);
        }

        // Only a count of exactly zero dims; any other count, negative included, gets full
        // opacity, which must be set explicitly because holders are recycled.
        if (item.getCount() == 0) {
            this.thumbnailView.setAlpha(0.5f);
            this.badgeView.setAlpha(0.5f);
            this.textView.setAlpha(0.5f);
        } else {
            this.thumbnailView.setAlpha(1.0f);
            this.badgeView.setAlpha(1.0f);
            this.textView.setAlpha(1.0f);
        }

        resetStyle();
    }
}
