/*
 * Shows a section header row made of a title and a separator that can be hidden. The row height is
 * fixed at construction, either 80 design units scaled by HEIGHT_RATIO or a height the caller
 * passes in. Both constructors share initViews to look up and style the child views. bindHeader
 * sets the text and the separator visibility, then applies the default colors and header font
 * again.
 */
package org.evroren.twinme.ui.spaces;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

public class OnboardingSectionViewHolder extends RecyclerView.ViewHolder {

    private static final int headerHeight = (int) (80 * DesignConstants.HEIGHT_RATIO);

    private TextView titleView;
    private View separatorView;

    OnboardingSectionViewHolder(View itemView) {

        super(itemView);

        // itemView must already carry layout params, or this call returns null and the next line
        // throws NullPointerException.
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = headerHeight;
        itemView.setLayoutParams(layoutParams);

        initViews(itemView);
    }


    private void initViews(View itemView) {

        titleView = itemView.findViewById(R.id.onboarding_space_item_single_activity_header_title_view);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
        DesignConstants.updateTextFont(titleView, DesignConstants.HEADER_FONT);

        separatorView = itemView.findViewById(R.id.onboarding_space_item_single_activity_header_separator_view);
    }

    /**
     * Sets the background and title color again at each bind, so a reused holder shows the default
     * style.
     */
    private void applyDefaultStyle() {

        itemView.setBackgroundColor(DesignConstants.HEADER_BACKGROUND_COLOR);
        titleView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    private void applyTextStyle() {

        DesignConstants.updateTextFont(titleView, DesignConstants.HEADER_FONT);
    }

    public void bindHeader(String text, boolean hideSeparator) {

        titleView.setText(text);

        // Both branches set visibility because a holder whose separator was hidden can be rebound
        // to a header that shows it.
        if (hideSeparator) {
            separatorView.setVisibility(View.GONE);
        } else {
            separatorView.setVisibility(View.VISIBLE);
        }

        applyDefaultStyle();
        applyTextStyle();
    }

    /**
     * Same as the first constructor, but the caller chooses the height in pixels instead of the
     * scaled default.
     */
    OnboardingSectionViewHolder(View itemView, int height) {

        super(itemView);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = height;
        itemView.setLayoutParams(layoutParams);

        initViews(itemView);
    }
}
