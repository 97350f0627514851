package org.evroren.twinme.ui.baseItemActivity;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * A row of the details screen that tells of the item in a line (its day, its content, what its
 * file is), also the row of an item that has no holder of its own (a call, a reset, an
 * invitation).
 */
class InfoItemViewHolder extends ItemViewHolder {

    private final TextView textView;

    InfoItemViewHolder(@NonNull BaseItemActivity activity, @NonNull View itemView) {

        super(activity, itemView);

        textView = itemView.findViewById(R.id.info_item_text);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    @Override
    void bindDescriptor(BaseItem descriptor) {

        super.bindDescriptor(descriptor);

        textView.setText(descriptor.getSubtitle(getActivity()));
    }
}
