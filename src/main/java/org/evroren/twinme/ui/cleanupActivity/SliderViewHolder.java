/*
 * Sizes the three bars of one storage row from a list of StorageUsage figures. onBind picks out
 * the USED, FREE and APP sizes, and setWeight turns each size into a LinearLayout weight and a
 * colour, so the bars share the row's width in proportion.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import java.util.List;

/**
 * Bar of the device's storage: the application's share, the rest of the used space and the free
 * space, each as wide as its part of the total.
 */
public class SliderViewHolder extends RecyclerView.ViewHolder {

    private final View appView;
    private final View usedView;
    private final View freeView;

    public SliderViewHolder(@NonNull View itemView) {

        super(itemView);

        appView = itemView.findViewById(R.id.settings_cell_app_view);
        usedView = itemView.findViewById(R.id.settings_cell_used_view);
        freeView = itemView.findViewById(R.id.settings_cell_free_view);
    }

    /**
     * The list is taken raw and cast to StorageUsage items. When a kind appears more than once,
     * the last figure wins, and a missing kind keeps size 0.
     */
    public void onBind(@NonNull List usageItems) {

        long used = 0;
        long free = 0;
        long app = 0;
        for (StorageUsage usage : (List<StorageUsage>) usageItems) {
            if (usage.getKind() == StorageUsage.Kind.USED) {
                used = usage.getSize();
            } else if (usage.getKind() == StorageUsage.Kind.FREE) {
                free = usage.getSize();
            } else if (usage.getKind() == StorageUsage.Kind.APP) {
                app = usage.getSize();
            }
        }

        itemView.setBackgroundColor(DesignConstants.CELL_BACKGROUND_COLOR);
        setWeight(appView, app, DesignConstants.getMainColor());
        // The application's space is part of the used space, so it is taken out of it. With used
        // 50 and app 8, the bars weigh 8, 42 and the free size; an app size above the used size
        // clamps this bar to 0.
        setWeight(usedView, Math.max(0, used - app), DesignConstants.SECONDARY_TEXT_COLOR);
        setWeight(freeView, free, DesignConstants.SEPARATOR_COLOR);
    }

    private static void setWeight(@NonNull View view, long size, int color) {

        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
        // The long size becomes a float weight, so only the ratio between the three bars matters.
        layoutParams.weight = size;
        view.setLayoutParams(layoutParams);
        view.setBackgroundColor(color);
    }
}
