/*
 * Binds a settings row that shows a title beside its current value, using the two text views found
 * once in the constructor.
 */
package cells;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * Row with a title and its current value; the adapter sets what a tap does.
 */
public class ButtonViewHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView valueView;

    public ButtonViewHolder(@NonNull View itemView) {

        super(itemView);

        titleView = itemView.findViewById(R.id.settings_expiration_cell_title_view);
        valueView = itemView.findViewById(R.id.settings_expiration_cell_value_view);
    }

    /**
     * A null title or value shows as empty text.
     */
    public void onBind(@Nullable String title, @Nullable String value) {

        // Background and colours are set again on every bind, so a recycled row looks the same
        // whatever it showed before.
        itemView.setBackgroundColor(DesignConstants.CELL_BACKGROUND_COLOR);
        titleView.setText(title);
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        valueView.setText(value);
        valueView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
    }
}
