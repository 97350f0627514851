/*
 * Binds one storage row: the title comes from the StorageUsage, and its byte size is formatted for
 * display.
 */
package cells;

import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.cleanupActivity.StorageUsage;
import app.style.DesignConstants;

/**
 * Row with one storage figure: its title and its size.
 */
public class StorageViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView sizeView;

    public StorageViewHolder(@NonNull View itemView) {

        super(itemView);

        titleView = itemView.findViewById(R.id.storage_usage_cell_title_view);
        sizeView = itemView.findViewById(R.id.storage_usage_cell_size_view);
    }

    /**
     * Colours are reapplied on each bind, so recycled rows do not keep an earlier appearance.
     */
    public void onBind(@NonNull StorageUsage storageUsage) {

        itemView.setBackgroundColor(DesignConstants.CELL_BACKGROUND_COLOR);
        titleView.setText(storageUsage.getTitle(itemView.getContext()));
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        // The size is formatted in short form with the context's units; for example, 1536000 bytes
        // shows as about 1.5 MB.
        sizeView.setText(Formatter.formatShortFileSize(itemView.getContext(), storageUsage.getSize()));
        sizeView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
    }
}
