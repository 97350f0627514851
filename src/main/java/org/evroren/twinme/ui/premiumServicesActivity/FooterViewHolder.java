/*
 * Footer row shown below the service cards: its height is fixed to 188 design units times
 * heightScale, truncated to whole pixels, and its background is black.
 */
package org.evroren.twinme.ui.premiumServicesActivity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.style.DesignConstants;

public class FooterViewHolder extends RecyclerView.ViewHolder {

    FooterViewHolder(View view) {

        super(view);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = (int) (188 * DesignConstants.heightScale);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.BLACK);
    }
}
