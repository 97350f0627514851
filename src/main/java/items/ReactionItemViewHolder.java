/*
 * Binds one ReactionItem into a row: the avatar bitmap, the name in the given font and the text
 * colour, and the reaction's icon tinted with the reaction's colour. The separator is hidden for
 * the last section.
 */
package items;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.baseItemActivity.BaseItemActivity;
import org.evroren.twinme.ui.conversationActivity.ConversationItemAdapter;

import app.style.DesignConstants;
import app.style.FontSpec;

/**
 * Row of a reactions list: the avatar and name of the one who reacted and the reaction's icon, in
 * its colour; a line parts it from the next row.
 */
public class ReactionItemViewHolder extends RecyclerView.ViewHolder {

    private final ImageView avatarView;
    private final TextView nameView;
    private final ImageView reactionView;
    private final View separatorView;

    public ReactionItemViewHolder(@NonNull View view) {

        super(view);

        avatarView = view.findViewById(R.id.conversation_reaction_item_avatar);
        nameView = view.findViewById(R.id.conversation_reaction_item_name);
        reactionView = view.findViewById(R.id.conversation_reaction_item_icon);
        separatorView = view.findViewById(R.id.conversation_reaction_item_separator);
    }

    public void onBind(@NonNull BaseItemActivity activity, @NonNull ReactionItem item, @NonNull FontSpec font, boolean lastSection) {

        avatarView.setImageBitmap(item.getAvatar());
        // Font and colour are applied on every bind, since a recycled holder may have been bound
        // with another font.
        DesignConstants.setFont(nameView, font);
        nameView.setTextColor(DesignConstants.TEXT_COLOR);
        nameView.setText(item.getName());
        // The reaction's numeric value is the key for both lookups, so the icon and its tint
        // always come from the same value.
        int value = item.getReaction().getValue();
        reactionView.setImageResource(ConversationItemAdapter.getAnnotationImage(value));
        reactionView.setColorFilter(ConversationItemAdapter.getAnnotationColor(value));
        // GONE on the last section so no line trails under the final row; other rows set it
        // visible again, which a recycled holder needs.
        separatorView.setVisibility(lastSection ? View.GONE : View.VISIBLE);
    }
}
