/*
 * Draws the clean-up screen as a fixed list of rows whose positions decide their type: headers,
 * description texts, a usage slider, storage rows, the two export items, the ALL-mode switch, an
 * expiration button and the action row. getItemViewType maps each position to a type code,
 * onCreateViewHolder inflates the cell for that code, and onBindViewHolder fills it from the
 * activity's lists and the current configuration. The configuration's mode decides whether the
 * expiration button row exists, and setCleanUpExpiration shifts the last rows and notifies the
 * list to match. Taps reach the activity through CleanUpListener and the switch's CheckedListener.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import cells.ActionViewHolder;
import cells.ButtonViewHolder;
import cells.StorageViewHolder;
import app.util2.HeaderViewHolder;
import app.export.ui.ExportItemViewHolder;
import org.evroren.device.android.twinme.R;
import org.evroren.twinme.ui.exportActivity.ExportItem;
import text.TextViewHolder;

import java.util.List;

public class CleanUpAdapter extends RecyclerView.Adapter {

    /**
     * Supplies strings, resources and the inflater, and answers hasSelectedItems and
     * isLocalCleanUp during binding.
     */
    private final CleanUpActivity activity;
    /**
     * The same lists the activity fills; export index 0 is the media item and index 1 the all
     * item.
     */
    private List exportItems;
    private List usageItems;
    private CleanUpConfiguration expiration;
    private final CleanUpListener listener;
    /**
     * Given to every SwitchViewHolder this adapter creates.
     */
    private SwitchViewHolder.CheckedListener switchListener;

    // The expiration row is hidden when the whole conversation is cleaned, which shifts the last rows.
    private int itemCount = 16;
    /**
     * Set from this adapter's mode by the constructor and by setCleanUpExpiration.
     */
    private int applicationRowIndex = 14;
    /**
     * Position of the action row (type 3); it moves from 15 to 14 in ALL mode.
     */
    private int conversationRowIndex = 15;

    /**
     * Sets the row layout from the initial mode. In ALL mode there are 15 rows, the action row is
     * at 14 and applicationRowIndex is -1, which no position matches, so no button row appears.
     */
    public CleanUpAdapter(CleanUpActivity activity, List exportItems, List usageItems, CleanUpConfiguration expiration, CleanUpListener listener, SwitchViewHolder.CheckedListener switchListener) {

        this.activity = activity;
        this.exportItems = exportItems;
        this.usageItems = usageItems;
        this.expiration = expiration;
        this.listener = listener;
        this.switchListener = switchListener;

        if (expiration.getMode() == CleanUpConfiguration.Mode.ALL) {
            applicationRowIndex = -1;
            conversationRowIndex = 14;
            itemCount = 15;
        } else {
            applicationRowIndex = 14;
            conversationRowIndex = 15;
            itemCount = 16;
        }

        setHasStableIds(false);
    }

    /**
     * Rebinds the action row each time it comes on screen, so its state follows the current
     * selection even when the holder was not rebound.
     */
    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {

        int position = holder.getBindingAdapterPosition();
        int viewType = getItemViewType(position);

        if (viewType == 3 && position != RecyclerView.NO_POSITION) {

            ((ActionViewHolder) holder).onBind(activity.hasSelectedItems());
        }
    }

    /**
     * For example, leaving VALUE for ALL drops the count from 16 to 15, so the button row at 14 is
     * removed and the action row slides up to 14; the reverse inserts it back. With no change of
     * mode, such as a new period from the overlay, row 14 is only rebound.
     */
    public void setCleanUpExpiration(CleanUpConfiguration expiration) {

        this.expiration = expiration;
        int previousCount = itemCount;

        if (this.expiration.getMode() == CleanUpConfiguration.Mode.ALL) {
            applicationRowIndex = -1;
            conversationRowIndex = 14;
            itemCount = 15;
        } else {
            applicationRowIndex = 14;
            conversationRowIndex = 15;
            itemCount = 16;
        }

        // Row 13 is the switch; the expiration row 14 is removed in ALL mode and inserted back
        // when leaving it.
        notifyItemChanged(13);
        if (itemCount < previousCount) {
            notifyItemRemoved(14);
        } else if (itemCount > previousCount) {
            notifyItemInserted(14);
        } else {
            notifyItemChanged(14);
        }
    }

    /**
     * Swaps in the given lists and redraws every row.
     */
    public void setItems(List exportItems, List usageItems) {

        this.exportItems = exportItems;
        this.usageItems = usageItems;

        notifyDataSetChanged();
    }

    //
    // Override RecyclerView.Adapter methods
    //

    @Override
    public int getItemCount() {

        return itemCount;
    }

    /**
     * Fixed positions are tested before the moving ones; positions 2 to 5 fall through to type 4,
     * the storage rows.
     */
    @Override
    public int getItemViewType(int position) {

        if (position == 0 || position == 6 || position == 12) {
            return 0;
        } else if (position == 7 || position == 11 || position == 9) {
            return 1;
        } else if (position == 8 || position == 10) {
            return 2;
        } else if (position == 1) {
            return 5;
        } else if (position == conversationRowIndex) {
            return 3;
        } else if (position == 13) {
            return 7;
        } else if (position == applicationRowIndex) {
            return 6;
        }

        return 4;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Type codes: 0 header, 1 text, 2 export item, 3 action, 4 storage, 5 slider, 6 expiration
        // button, 7 switch. Storage rows read usageItems at position minus two, so positions 2 to
        // 5 show USED, FREE, APP and CONVERSATION.
        int viewType = getItemViewType(position);

        if (viewType == 0) {

            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;

            if (position == 0) {
                headerViewHolder.bind(activity.getString(R.string.clean_up_activity_export), true);
            } else if (position == 6) {
                headerViewHolder.bind(activity.getString(R.string.type_clean_up_activity_storage_usage_conversation_header_view), true);
            } else {
                headerViewHolder.bind(activity.getString(R.string.clean_up_activity_delete), true);
            }

        } else if (viewType == 1) {

            TextViewHolder textViewHolder = (TextViewHolder) holder;

            if (position == 7) {
                textViewHolder.onBind(activity.getString(R.string.clean_up_activity_description), true);
            } else if (position == 9) {
                if (activity.isLocalCleanUp()) {
                    textViewHolder.onBind(activity.getString(R.string.local_clean_up_activity_clean_up_description), true);
                } else {
                    textViewHolder.onBind(activity.getString(R.string.clean_up_activity_clean_up_description), true);
                }
            } else {
                textViewHolder.onBind(activity.getString(R.string.storage_usage_activity_description), true);
            }

        } else if (viewType == 2) {

            ExportItemViewHolder exportViewHolder = (ExportItemViewHolder) holder;
            ExportItem exportItem;
            // Position 8 shows the media item and position 10 the all item.
            if (position == 8) {
                exportItem = (ExportItem) exportItems.get(0);
            } else {
                exportItem = (ExportItem) exportItems.get(1);
            }
            Drawable optionsDrawable = ResourcesCompat.getDrawable(activity.getResources(), exportItem.getIcon(), activity.getTheme());
            // The click listener is replaced on every bind so it always points at the item bound
            // here.
            exportViewHolder.itemView.setOnClickListener(v -> listener.onExportItemSelected(exportItem));
            exportViewHolder.bind(exportItem, optionsDrawable);

        } else if (viewType == 4) {

            ((StorageViewHolder) holder).onBind((StorageUsage)usageItems.get(position - 2));

        } else if (viewType == 5) {

            ((SliderViewHolder) holder).onBind(usageItems);

        } else if (viewType == 3) {

            ((ActionViewHolder) holder).onBind(activity.hasSelectedItems());

        } else if (viewType == 6) {

            ButtonViewHolder buttonViewHolder = (ButtonViewHolder) holder;
            buttonViewHolder.itemView.setOnClickListener(v -> listener.onCleanUpClick());
            // Title and value come from the current configuration; a tap opens the expiration
            // overlay through the listener.
            buttonViewHolder.onBind(expiration.getTitle(activity),expiration.getValue(activity));

        } else if (viewType == 7) {

            ((SwitchViewHolder) holder).bind(activity.getString(R.string.cleanup_activity_expiration_switch), expiration.getMode() == CleanUpConfiguration.Mode.ALL);
        }
    }

    /**
     * Any code not listed here, which can only be type 4, gets a storage cell.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        LayoutInflater inflater = activity.getLayoutInflater();

        if (viewType == 0) {

            View view = inflater.inflate(R.layout.item_section_view, parent, false);
            return new HeaderViewHolder(view);

        } else if (viewType == 1) {

            View view = inflater.inflate(R.layout.type_clean_up_activity_text_view_cell, parent, false);
            return new TextViewHolder(view);

        } else if (viewType == 2) {

            View view = inflater.inflate(R.layout.export_item_cell, parent, false);
            return new ExportItemViewHolder(view);

        } else if (viewType == 5) {

            View view = inflater.inflate(R.layout.settings_cell, parent, false);
            return new SliderViewHolder(view);

        } else if (viewType == 6) {

            View view = inflater.inflate(R.layout.settings_expiration_cell, parent, false);
            return new ButtonViewHolder(view);

        } else if (viewType == 7) {

            View view = inflater.inflate(R.layout.clean_up_activity_switch_cell, parent, false);
            // The switch cell forwards toggles to the activity's switch listener.
            return new SwitchViewHolder(view, switchListener);

        } else if (viewType == 3){
            View view = inflater.inflate(R.layout.clean_up_action_cell, parent, false);
            return new ActionViewHolder(view, activity);
        }

        View view = inflater.inflate(R.layout.storage_usage_cell, parent, false);
        return new StorageViewHolder(view);
    }

    /**
     * Implemented in CleanUpActivity.initView: an export item tap toggles its selection, and a tap
     * on the expiration row opens the overlay.
     */
    public interface CleanUpListener {

        void onExportItemSelected(ExportItem exportItem);

        void onCleanUpClick();
    }
}
