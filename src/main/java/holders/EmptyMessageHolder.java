package holders;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * Row showing a message about the list, such as what it holds when it is empty; the row reacts to
 * a tap only when a click listener is given.
 */
public class EmptyMessageHolder extends RecyclerView.ViewHolder {

    private final TextView messageView;

    public EmptyMessageHolder(@NonNull View itemView, @Nullable View.OnClickListener onClickListener) {

        super(itemView);

        messageView = itemView.findViewById(R.id.contact_item_empty_view_message);
        messageView.setTextColor(DesignConstants.ITEM_TEXT_COLOR);
        if (onClickListener != null) {
            itemView.setOnClickListener(onClickListener);
        }
    }

    public void bind(@NonNull String message) {

        messageView.setText(message);
    }
}
