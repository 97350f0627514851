/*
 * Adapter whose rows are plain grey TextViews: an optional edited mark first, then an optional
 * replied mark, then one line per answer showing its subtitle. The flags and the list can change
 * after creation, and each setter redraws every row, because the positions of the answers shift
 * with the number of marks shown.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.DescriptorRef;

import app.style.DesignConstants;

/**
 * The strip under a message that marks it edited or answered and lists the answers to it, one
 * line each.
 */
class ReplyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    private final BaseItemActivity activity;
    @NonNull
    private List<BaseItem> replies;
    private boolean edited;
    /**
     * Starts false and is changed only by setReplied, while edited comes from the constructor.
     */
    private boolean replied;

    ReplyAdapter(@NonNull BaseItemActivity activity, @NonNull List<BaseItem> replies, boolean edited) {

        this.activity = activity;
        this.replies = replies;
        this.edited = edited;
    }

    /**
     * The answers to the descriptor.
     */
    void setReplies(@Nullable List<BaseItem> replies, @NonNull DescriptorRef descriptorRef) {

        // A null list becomes an empty one, so counting and binding never dereference null; a list
        // that is passed in is kept as given.
        this.replies = replies == null ? new ArrayList<>() : replies;
        notifyDataSetChanged();
    }

    void setEdited(boolean edited) {

        this.edited = edited;
        notifyDataSetChanged();
    }

    void setReplied(boolean replied) {

        this.replied = replied;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // For example, with both marks on and three answers there are 5 rows.
        return (edited ? 1 : 0) + (replied ? 1 : 0) + replies.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        TextView textView = new TextView(activity);
        textView.setTextColor(DesignConstants.GREY_COLOR);
        return new RecyclerView.ViewHolder(textView) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The marks come first, then the answers.
        TextView textView = (TextView) holder.itemView;
        // Takes off the marks that are shown: with both on, positions 0 and 1 give -2 and -1, and
        // position 2 is answer 0.
        int answer = position - (edited ? 1 : 0) - (replied ? 1 : 0);
        if (answer >= 0) {
            String subtitle = replies.get(answer).getSubtitle(activity);
            textView.setText(subtitle == null ? "" : subtitle);
        } else {
            // A negative index means a mark row: position 0 is the edited mark when edited is set,
            // and otherwise the replied mark.
            textView.setText(activity.getString(edited && position == 0 ? R.string.reply_adapter_edited : R.string.reply_adapter_replied));
        }
    }
}
