package items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * One action row of a list: an icon tinted in the given colour and a title; the separator under
 * the row can be hidden.
 */
public class ActionViewHolder extends RecyclerView.ViewHolder {

    private final ImageView iconView;
    private final TextView titleView;
    private final View separatorView;

    public ActionViewHolder(@NonNull View itemView) {

        super(itemView);

        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        iconView = itemView.findViewById(R.id.action_item_icon_view);
        titleView = itemView.findViewById(R.id.action_item_title_view);
        separatorView = itemView.findViewById(R.id.action_item_separator_view);
    }

    public void onBind(@NonNull String title, int titleColor, int drawable, int color, boolean hideSeparator) {

        titleView.setText(title);
        titleView.setTextColor(titleColor);
        iconView.setImageResource(drawable);
        iconView.setColorFilter(color);
        separatorView.setVisibility(hideSeparator ? View.GONE : View.VISIBLE);
    }
}
