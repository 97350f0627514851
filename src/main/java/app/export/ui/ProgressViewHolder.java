/*
 * Shows export progress as a bar tinted with the main color over a white track, with a percentage
 * text and a state label. The constructor looks up the views and styles them once. bind sets the
 * progress and texts, then reapplies text styles and colors, so a recycled holder always shows the
 * standard look.
 */
package app.export.ui;

import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

public class ProgressViewHolder extends RecyclerView.ViewHolder {

    private final ProgressBar progressBar;
    private final TextView percentView;
    private final TextView labelView;


    public ProgressViewHolder(@NonNull View itemView) {

        super(itemView);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(Color.TRANSPARENT);

        this.progressBar = itemView.findViewById(R.id.export_progress_item_progress_bar);
        this.progressBar.setProgressTintList(ColorStateList.valueOf(DesignConstants.getMainColor()));
        this.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));

        this.percentView = itemView.findViewById(R.id.export_progress_item_percent_view);
        DesignConstants.applyTextStyle(this.percentView, DesignConstants.LABEL_STYLE);
        this.percentView.setTextColor(DesignConstants.TEXT_COLOR);

        this.labelView = itemView.findViewById(R.id.export_progress_item_label_view);
        DesignConstants.applyTextStyle(this.labelView, DesignConstants.SECONDARY_STYLE);
        this.labelView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    private void resetColors() {

        this.progressBar.setProgressTintList(ColorStateList.valueOf(DesignConstants.getMainColor()));
        this.progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        this.percentView.setTextColor(DesignConstants.TEXT_COLOR);
        this.labelView.setTextColor(DesignConstants.TEXT_COLOR);
    }

    private void resetStyle() {

        DesignConstants.applyTextStyle(this.percentView, DesignConstants.LABEL_STYLE);
        DesignConstants.applyTextStyle(this.labelView, DesignConstants.SECONDARY_STYLE);
    }

    @SuppressLint("SetTextI18n")
    public void bind(int progress, @NonNull String state) {

        // ProgressBar clamps the value to its range, while the percent text shows the raw value,
        // so 120 fills the bar but reads 120%.
        this.progressBar.setProgress(progress);

        // Plain concatenation: 42 becomes "42%", with no locale-specific number formatting.
        String tmp = progress + "%";
        this.percentView.setText(tmp);
        this.labelView.setText(state);

        // Styles are reapplied first, so the colors set in resetColors are the last ones applied
        // to the text views.
        resetStyle();
        resetColors();
    }
}
