/*
 * Shows the filter choices as a horizontal list of labels and reports a tap to a listener with the
 * FilterItem that was tapped. The colours used for a selected filter are held here and passed to
 * each FilterViewHolder when it binds. setHighlight changes those colours and redraws every label.
 */
package org.evroren.twinme.ui.conversationFilesActivity;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import app.resources.PrimaryResourceIds;
import app.style.DesignConstants;
import org.evroren.twinme.ui.TwinmeBaseActivity;

public class FilterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    //
    // Interface: FilterClickListener
    //

    public interface FilterClickListener {

        void onKindSelected(@NonNull FilterItem kind);
    }

    //
    // Private properties
    //

    private final TwinmeBaseActivity activity;
    /**
     * Raw list whose elements are cast to FilterItem in both binding and click handling.
     */
    private final List filters;
    private final FilterAdapter.FilterClickListener listener;
    /**
     * Default highlight, used until setHighlight is called.
     */
    private int selectedColor = DesignConstants.getMainColor();
    private int selectedTextColor = Color.WHITE;

    //
    // Constructors
    //

    public FilterAdapter(@NonNull List filters, @NonNull TwinmeBaseActivity activity, @NonNull FilterClickListener listener) {

        this.filters = filters;
        this.listener = listener;
        this.activity = activity;
        // Without stable ids RecyclerView matches rows by position alone.
        this.setHasStableIds(false);
    }

    //
    // Override RecyclerView.Adapter methods
    //

    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {

    }

    //
    //  Public Methods
    //

    public void setHighlight(int color, int textColor) {

        this.selectedColor = color;
        this.selectedTextColor = textColor;
        // The colours are read only during binding, so a full refresh is needed for labels already
        // on screen to change.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.filters.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((FilterViewHolder) holder).bind((FilterItem) this.filters.get(position), this.selectedColor, this.selectedTextColor);
    }

    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = activity.getLayoutInflater().inflate(PrimaryResourceIds.owners_public_links_filter_entry, parent, false);
        final FilterViewHolder holder = new FilterViewHolder(view);
        view.setOnClickListener(view1 -> {
            // The position is read when the tap happens; a negative value means NO_POSITION, and
            // the tap is then ignored.
            int position = holder.getBindingAdapterPosition();
            if (position >= 0) {
                FilterItem kind = (FilterItem) filters.get(position);
                this.listener.onKindSelected(kind);
            }
        });

        return holder;
    }
}
