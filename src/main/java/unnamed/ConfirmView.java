package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;

import dialogs.ConfirmDialog;

/**
 * The restore confirmation: a ConfirmDialog with the list of what the backup changes between
 * the message and the buttons. The caller fills the list and sets the message text itself.
 */
public class ConfirmView extends ConfirmDialog {

    public final TextView messageView;

    public ConfirmView(@NonNull Context context) {

        super(context, null);

        this.messageView = super.messageView;

        final RecyclerView contentView = new RecyclerView(context);
        contentView.setId(R.id.backup_content_confirm_view_content_view);
        final ViewGroup panelView = (ViewGroup) messageView.getParent();
        final int maxHeight = (int) (240 * Resources.getSystem().getDisplayMetrics().density);
        panelView.addView(contentView, panelView.indexOfChild(messageView) + 1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxHeight));
    }
}
