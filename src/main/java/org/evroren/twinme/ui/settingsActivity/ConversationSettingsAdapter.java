/*
 * Builds a fixed five-row list of conversation settings. Row 0 is an action row whose tap calls
 * the listener's onAction. Row 1 is the header titled for emoji size. Rows 2 to 4 are the SMALL,
 * STANDARD and LARGE size options. Each size row reads the stored size from activity.getSettings()
 * on every bind and compares it with its own SizeMode ordinal to decide whether it is checked. A
 * tap calls onSizeSelected, and refresh() rebinds all rows once the setting has changed.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.ui.holders.EmojiHeaderViewHolder;
import app.ui.holders.TextValueViewHolder;
import app.style.SizeMode;
import app.util2.HeaderViewHolder;

public class ConversationSettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    @NonNull
    private final ConversationSettingsAdapter.SizeSelectListener listener;

    @NonNull
    private final ConversationSettingsActivity activity;

    public interface SizeSelectListener {

        void onSizeSelected(@NonNull SizeMode sizeMode);

        void onAction();
    }

    ConversationSettingsAdapter(@NonNull ConversationSettingsActivity activity, @NonNull ConversationSettingsAdapter.SizeSelectListener listener) {

        this.activity = activity;
        this.listener = listener;
        // Ids are positions, which works because the rows never change.
        setHasStableIds(true);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

        // A holder at the header position has its title re-bound both when it is recycled and when
        // it is attached; holders reporting NO_POSITION are not re-bound.
        final int index = holder.getBindingAdapterPosition();
        if (getItemViewType(index) == 0 && index != RecyclerView.NO_POSITION) {

            ((HeaderViewHolder) holder).bind(titleFor(index), false);
        }
    }

    @Override
    public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {

        super.onViewAttachedToWindow(holder);

        final int index = holder.getBindingAdapterPosition();
        if (getItemViewType(index) == 0 && index != RecyclerView.NO_POSITION) {

            ((HeaderViewHolder) holder).bind(titleFor(index), false);
        }
    }

    //
    // Override RecyclerView.Adapter methods
    //

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {

        // Positions map to types in getItemViewType: 0 is the action row, 1 is the header, and 2
        // to 4 are the size rows.
        int type = getItemViewType(position);

        if (type == 0) {
            ((HeaderViewHolder) holder).bind(titleFor(position), false);

        } else if (type == 2) {

            ((TextValueViewHolder) holder).itemView.setOnClickListener(view -> listener.onAction());
            ((TextValueViewHolder) holder).bindDimmed(activity.getString(R.string.conversation_settings_activity_delete_all_images_action), false);

        } else if (type == 1) {

            // These defaults only survive for a type-1 position outside 2 to 4, which five rows
            // never produce.
            String title = "";
            SizeMode size = SizeMode.STANDARD;
            boolean checked = false;

            // The setting is stored as an int and matched against SizeMode.ordinal(), so it
            // depends on the enum's declaration order.
            final int sizeMode = activity.getSettings().getSizeMode();

            if (position == 2) {
                title = activity.getString(R.string.preferences_view_button_small_size);
                size = SizeMode.SMALL;
                // For example, if the stored value equals SMALL.ordinal(), only the position 2 row
                // is checked.
                checked = sizeMode == size.ordinal();
                ((EmojiHeaderViewHolder) holder).itemView.setOnClickListener(view -> listener.onSizeSelected(SizeMode.SMALL));
            } else if (position == 3) {
                title = activity.getString(R.string.appearance_settings_activity_normal_size);
                size = SizeMode.STANDARD;
                checked = sizeMode == size.ordinal();
                ((EmojiHeaderViewHolder) holder).itemView.setOnClickListener(view -> listener.onSizeSelected(SizeMode.STANDARD));
            } else if (position == 4) {
                title = activity.getString(R.string.preferences_view_button_large_size);
                size = SizeMode.LARGE;
                checked = sizeMode == size.ordinal();
                ((EmojiHeaderViewHolder) holder).itemView.setOnClickListener(view -> listener.onSizeSelected(SizeMode.LARGE));
            }

            ((EmojiHeaderViewHolder) holder).bind(title, size, checked);
        }
    }

    @Override
    public int getItemCount() {

        // The count is hard-wired and must stay in step with the positions tested in
        // getItemViewType, onBindViewHolder and titleFor.
        return 5;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public int getItemViewType(int position) {

        if (position == 1) {

            return 0;

        } else if (position == 0) {

            return 2;

        } else {

            return 1;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = activity.getLayoutInflater();
        // Type 0 inflates the header layout and type 2 the text-value row; every other type, in
        // practice 1, inflates the emoji size row.
        if (viewType == 0) {

            View itemView = inflater.inflate(R.layout.list_header_view, parent, false);
            return new HeaderViewHolder(itemView);

        } else if (viewType == 2) {
            View itemView = inflater.inflate(R.layout.text_value_view, parent, false);
            return new TextValueViewHolder(itemView);
        } else {

            View itemView = inflater.inflate(R.layout.emoji_header_view, parent, false);
            return new EmojiHeaderViewHolder(itemView);
        }
    }

    public void refresh() {

        // Rebinds every row, so the checked size row follows the new setting.
        notifyItemRangeChanged(0, getItemCount());
    }

    @NonNull
    private String titleFor(int position) {

        // Only the header row has a title; any other position gets an empty string.
        if (position == 1) {

            return activity.getString(R.string.conversation_settings_activity_emoji_size_title);

        } else {

            return "";
        }
    }
}
