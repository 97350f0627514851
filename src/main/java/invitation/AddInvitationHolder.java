package invitation;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * First row of the invitation codes list: a title and a text inviting to make a new code. The
 * adapter sets its click listener.
 */
public class AddInvitationHolder extends RecyclerView.ViewHolder {

    private final TextView titleView;
    private final TextView textView;

    public AddInvitationHolder(@NonNull View itemView) {

        super(itemView);

        itemView.setBackgroundColor(DesignConstants.ITEM_BACKGROUND_COLOR);
        titleView = itemView.findViewById(R.id.item_view_title);
        titleView.setTextColor(DesignConstants.getMainColor());
        textView = itemView.findViewById(R.id.item_view_text);
        textView.setTextColor(DesignConstants.ITEM_TEXT_COLOR);
    }

    public void bind(@NonNull String title, @NonNull String text) {

        titleView.setText(title);
        textView.setText(text);
    }
}
