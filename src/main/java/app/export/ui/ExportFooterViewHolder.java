/*
 * Renders the footer row of the export list: a fixed-size, rounded, tinted action button with a
 * white label whose clicks go to the export activity. The constructor sizes the row and button and
 * installs the click listener once. bind runs on each rebind to switch the button between its
 * normal and stop look and to dim it when disabled.
 */
package app.export.ui;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.ui.exportActivity.ExportActivity;

public class ExportFooterViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    private final View actionView;
    private final TextView labelView;


    public ExportFooterViewHolder(@NonNull View itemView, @NonNull ExportActivity exportActivity) {

        super(itemView);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(Color.TRANSPARENT);

        this.actionView = itemView.findViewById(R.id.export_footer_item_action_view);
        // The listener is installed once and bind never changes it, so a disabled footer still
        // forwards clicks to onActionClick; only its opacity differs.
        this.actionView.setOnClickListener(view -> exportActivity.onActionClick());

        // Edits the action view's existing params object in place to the fixed action width and
        // height.
        layoutParams = this.actionView.getLayoutParams();
        layoutParams.width = DesignConstants.ACTION_WIDTH;
        layoutParams.height = DesignConstants.ACTION_HEIGHT;

        // Corner radius is 11 density-independent units converted to pixels; at a density of 2.0
        // that is 22 px.
        float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners, so
        // every corner gets the same radius; the null inset arguments give a solid filled shape.
        float[] outerRadius = new float[8];
        for (int i = 0; i < 8; ++i) {
            outerRadius[i] = radius;
        }
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        drawable.getPaint().setColor(DesignConstants.getMainColor());
        this.actionView.setBackground(drawable);

        this.labelView = itemView.findViewById(R.id.export_footer_item_label_view);
        DesignConstants.applyTextStyle(this.labelView, DesignConstants.LABEL_STYLE);
        this.labelView.setTextColor(Color.WHITE);
    }

    private void resetLabelStyle() {

        DesignConstants.applyTextStyle(this.labelView, DesignConstants.LABEL_STYLE);
    }

    @SuppressLint("SetTextI18n")
    public void bind(boolean enabled, boolean cancel) {

        float radius = 11 * Resources.getSystem().getDisplayMetrics().density;
        float[] outerRadius = new float[8];
        for (int i = 0; i < 8; ++i) {
            outerRadius[i] = radius;
        }
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerRadius, null, null));
        // cancel picks the look: false gives the main color and the view-items label, true gives
        // the active color and the stop label. Each bind builds its own drawable rather than
        // recoloring the previous one.
        if (!cancel) {
            drawable.getPaint().setColor(DesignConstants.getMainColor());
            this.labelView.setText(this.actionView.getContext().getString(R.string.activity_export_view_items));
        } else {
            drawable.getPaint().setColor(DesignConstants.ACTIVE_COLOR);
            this.labelView.setText(this.actionView.getContext().getString(R.string.export_activity_stop));
        }
        this.actionView.setBackground(drawable);

        if (enabled) {
            this.actionView.setAlpha(1.0f);
        } else {
            this.actionView.setAlpha(0.5f);
        }

        // Reapplies the label text style after the text changes, so a recycled holder keeps the
        // standard look.
        resetLabelStyle();
    }
}
