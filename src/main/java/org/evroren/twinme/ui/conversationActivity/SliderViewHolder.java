package org.evroren.twinme.ui.conversationActivity;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

/**
 * A row of the options of an item: icon and title in the option's colour, dimmed when the option
 * is disabled, with a separator below all rows but the last.
 */
class SliderViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final ImageView iconView;
    private final View separatorView;

    SliderViewHolder(@NonNull View itemView) {
        super(itemView);

        titleView = itemView.findViewById(R.id.conversation_option_item_title_view);
        iconView = itemView.findViewById(R.id.conversation_option_item_icon_view);
        separatorView = itemView.findViewById(R.id.conversation_option_item_separator_view);
    }

    void onBind(@NonNull String title, @Nullable Drawable icon, int color, boolean enabled, boolean lastSection) {

        titleView.setText(title);
        titleView.setTextColor(color);
        iconView.setImageDrawable(icon);
        iconView.setColorFilter(color);
        itemView.setAlpha(enabled ? 1.0f : 0.5f);
        separatorView.setVisibility(lastSection ? View.GONE : View.VISIBLE);
    }

    void onRecycled() {

        iconView.setImageDrawable(null);
    }
}
