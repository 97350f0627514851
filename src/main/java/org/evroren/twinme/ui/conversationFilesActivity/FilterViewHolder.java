/*
 * Draws one filter label as a pill: the constructor sets the row height, margins, font and text
 * colour from design ratios, and bind sets the title and the background. A selected filter gets
 * the caller's fill and text colour; any other filter gets a transparent fill and the standard
 * text colour.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;

public class FilterViewHolder extends RecyclerView.ViewHolder {

    //
    // Private properties
    //

    private final TextView label;
    private final View container;

    //
    // Constructors
    //

    FilterViewHolder( View view) {
        super(view);

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // 70 design units, scaled by DESIGN_HEIGHT_RATIO and truncated to whole pixels.
        layoutParams.height = (int) (70f * DesignConstants.DESIGN_HEIGHT_RATIO);
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(Color.TRANSPARENT);

        container = view.findViewById(ResourceIds.conversation_files_filter_list_entry_container);
        // The margins are written into the existing params object and are not reapplied with
        // setLayoutParams, so they take effect at the next layout pass.
        ViewGroup.MarginLayoutParams containerMarginLayoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
        containerMarginLayoutParams.leftMargin = (int) (8.0f * DesignConstants.DESIGN_WIDTH_RATIO);
        containerMarginLayoutParams.rightMargin = (int) (8.0f * DesignConstants.DESIGN_WIDTH_RATIO);

        this.label = (TextView) view.findViewById(ResourceIds.conversation_files_filter_text_view);
        DesignConstants.updateTextFont(label, DesignConstants.FILTER_FONT);
        this.label.setTextColor(DesignConstants.TEXT_COLOR);
        // The label is 58 units tall, 12 less than the 70-unit row.
        this.label.getLayoutParams().height = (int) (58.0f * DesignConstants.DESIGN_HEIGHT_RATIO);

        ViewGroup.MarginLayoutParams labelMarginLayoutParams = (ViewGroup.MarginLayoutParams) label.getLayoutParams();
        labelMarginLayoutParams.leftMargin = (int) (14.0f * DesignConstants.DESIGN_WIDTH_RATIO);
        labelMarginLayoutParams.rightMargin = (int) (14.0f * DesignConstants.DESIGN_WIDTH_RATIO);
    }

    //
    // Public methods
    //

    public void bind(@NonNull FilterItem filter, int selectedColor, int selectedTextColor) {

        this.label.setText(filter.getTitle());

        float[] outerRadius = new float[8];
        // Half the 70-unit row height, so the corners meet and form round ends; it is then scaled
        // by the system density.
        float radius = 70f * 0.5f * DesignConstants.DESIGN_HEIGHT_RATIO;
        radius *= Resources.getSystem().getDisplayMetrics().density;
        // RoundRectShape needs eight values, an x and y radius for each corner, all set equal
        // here.
        for (int i = 0; i < 8; i++) {
            outerRadius[i] = radius;
        }
        ShapeDrawable shapeDrawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        if (filter.isSelected()) {
            shapeDrawable.getPaint().setColor(selectedColor);
            this.label.setTextColor(selectedTextColor);
        } else {
            shapeDrawable.getPaint().setColor(Color.TRANSPARENT);
            // The default text colour is set again here because a reused holder may still carry
            // the selected text colour from an earlier row.
            this.label.setTextColor(DesignConstants.TEXT_COLOR);
        }
        this.container.setBackground(shapeDrawable);
    }
}
