/*
 * Adapts the caller's list of call stacks to rows, where each row shows the conversation's name
 * plus a video or audio icon and the creation time taken from the call descriptor that the stack's
 * peek returns. The adapter keeps the list it was given rather than a copy, so the screen changes
 * that list and then notifies the adapter. Taps go through one listener per holder, set when the
 * holder is created, which reports the position the holder has at tap time.
 */
package lastcalls;

import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.evroren.device.android.twinme.R;
import org.evroren.evroren.DescriptorService.CallDescriptor;

import app.stack.ItemStack;
import app.style.DesignConstants;
import app.util2.ActivityHost;
import services.LastCallsService;

/**
 * The rows of the last calls screen: for each call, an audio or video icon, who the call was
 * with and when it was made. The list is the screen's own, refreshed by notifyDataSetChanged.
 */
public class LastCallsAdapter extends RecyclerView.Adapter<LastCallsAdapter.CallViewHolder> {

    /**
     * Gets the adapter position of the tapped row, which indexes the same list the adapter shows.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    static class CallViewHolder extends RecyclerView.ViewHolder {

        private final ImageView iconView;
        private final TextView nameView;
        private final TextView dateView;

        CallViewHolder(@NonNull View itemView) {
            super(itemView);

            iconView = itemView.findViewById(R.id.last_calls_item_icon_view);
            nameView = itemView.findViewById(R.id.last_calls_item_name_view);
            dateView = itemView.findViewById(R.id.last_calls_item_date_view);
        }

        void bind(@NonNull ItemStack call) {

            // Only this descriptor decides the icon and the date; other calls in the stack are not
            // shown.
            CallDescriptor callDescriptor = call.peek();
            iconView.setImageResource(callDescriptor.isVideo() ? R.drawable.call_confirm_video_icon : R.drawable.call_confirm_audio_icon);
            nameView.setText(call.getConversation().getName());
            nameView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
            // The creation timestamp goes straight to formatDateTime, which reads it as
            // milliseconds since the epoch.
            dateView.setText(DateUtils.formatDateTime(itemView.getContext(), callDescriptor.getCreatedTimestamp(),
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME));
            dateView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        }
    }

    @NonNull
    private final ActivityHost activity;
    @NonNull
    private final List<ItemStack> calls;
    @NonNull
    private final OnItemClickListener onItemClickListener;

    public LastCallsAdapter(@NonNull ActivityHost activity, @NonNull LastCallsService lastCallsService, @NonNull List<ItemStack> calls,
                            @NonNull OnItemClickListener onItemClickListener) {

        this.activity = activity;
        // Kept by reference, so getItemCount and every bind read whatever the list holds at that
        // moment.
        this.calls = calls;
        this.onItemClickListener = onItemClickListener;
    }

    @NonNull
    @Override
    public CallViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = activity.getLayoutInflater().inflate(R.layout.last_calls_item, parent, false);
        CallViewHolder holder = new CallViewHolder(itemView);
        // Set once at creation rather than on each bind; the position is read only when the tap
        // happens, so it stays right after the row moves.
        itemView.setOnClickListener(view -> {
            int position = holder.getBindingAdapterPosition();
            // getBindingAdapterPosition gives NO_POSITION (-1) while the holder is not bound to an
            // item, for example while its item is being removed, so such taps are dropped.
            if (position >= 0) {
                onItemClickListener.onItemClick(position);
            }
        });

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CallViewHolder holder, int position) {

        holder.bind(calls.get(position));
    }

    @Override
    public int getItemCount() {

        return calls.size();
    }
}
