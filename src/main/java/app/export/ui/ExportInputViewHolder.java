/*
 * Shows one export setting as a text row. The setting title is written into both an edit field and
 * a label, but only the label shows, because the constructor hides the edit field. bind stores the
 * setting and picks the label color, then reapplies fonts and colors so a recycled holder carries
 * no earlier styling.
 */
package app.export.ui;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.ui.exportActivity.ExportActivity;
import org.evroren.twinme.ui.settingsActivity.UISetting;

public class ExportInputViewHolder extends RecyclerView.ViewHolder {

    private final EditText editText;
    private final TextView labelView;
    /**
     * Holds the setting from the latest bind; every bind replaces it.
     */
    private UISetting item;

    public ExportInputViewHolder(@NonNull View itemView, @NonNull ExportActivity exportActivity) {

        super(itemView);

        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(Color.TRANSPARENT);

        this.editText = itemView.findViewById(R.id.export_input_item_edit_text);
        DesignConstants.updateTextFont(this.editText, DesignConstants.TEXT_STYLE);
        this.editText.setTextColor(DesignConstants.TEXT_COLOR);

        this.labelView = itemView.findViewById(R.id.export_input_item_label_view);
        DesignConstants.applyTextStyle(this.labelView, DesignConstants.TEXT_STYLE);
        this.labelView.setTextColor(DesignConstants.TEXT_COLOR);

        // GONE takes the edit field out of layout entirely, so the label alone fills the row.
        this.editText.setVisibility(View.GONE);
        this.labelView.setVisibility(View.VISIBLE);
    }

    private void resetTextColor() {

        // Replaces the transparent background set in the constructor with the standard background
        // once the holder is bound.
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        this.editText.setTextColor(DesignConstants.TEXT_COLOR);
    }

    private void resetStyle() {

        DesignConstants.updateTextFont(this.editText, DesignConstants.TEXT_STYLE);
        DesignConstants.applyTextStyle(this.labelView, DesignConstants.TEXT_STYLE);
    }

    public void bind(@NonNull UISetting item) {

        this.item = item;
        this.editText.setText(item.getTitle());
        this.labelView.setText(item.getTitle());
        // A row whose title equals the camera photo string gets the special text color. Every
        // other title gets the normal color, which also clears a special color left from an
        // earlier bind of this holder.
        if (item.getTitle().equals(this.itemView.getContext().getString(R.string.camera_control_photo))) {
            this.labelView.setTextColor(DesignConstants.SPECIAL_TEXT_COLOR);
        } else {
            this.labelView.setTextColor(DesignConstants.TEXT_COLOR);
        }

        resetStyle();
        resetTextColor();
    }
}
