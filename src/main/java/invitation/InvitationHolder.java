/*
 * Fills one invitation code row from a PendingInvitation: the code text, the localized expiry date
 * and time, and a separator that is hidden on the list's last row.
 */
package invitation;

import android.text.format.DateUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import app.style.DesignConstants;

/**
 * Row of one invitation code: the code, when it expires, and a separator below all but the last
 * row.
 */
public class InvitationHolder extends RecyclerView.ViewHolder {

    private final TextView codeView;
    private final TextView expirationView;
    private final View separatorView;

    public InvitationHolder(@NonNull View itemView) {

        super(itemView);

        itemView.setBackgroundColor(DesignConstants.ITEM_BACKGROUND_COLOR);
        codeView = itemView.findViewById(R.id.invitation_item_view_code);
        codeView.setTextColor(DesignConstants.ITEM_TEXT_COLOR);
        expirationView = itemView.findViewById(R.id.invitation_item_view_expiration);
        expirationView.setTextColor(DesignConstants.ITEM_TEXT_COLOR);
        separatorView = itemView.findViewById(R.id.invitation_item_view_separator);
    }

    public void bind(@NonNull PendingInvitation invitation, boolean isLast) {

        codeView.setText(invitation.getCode());
        // The expiry is kept in seconds while formatDateTime takes milliseconds, so 90 seconds
        // becomes 90000 before formatting.
        expirationView.setText(DateUtils.formatDateTime(itemView.getContext(), invitation.getExpirationDate() * 1000L,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
        // Set on every bind because a recycled holder keeps the visibility left by its previous
        // row.
        separatorView.setVisibility(isLast ? View.GONE : View.VISIBLE);
    }
}
