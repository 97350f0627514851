/*
 * Shows a strip of color swatches built from a list of SelectableItem, followed by one extra entry
 * that stands for the default color. The selection state lives in three adapter fields:
 * selectedColor, defaultColor and defaultSelected. bindItem recomputes each item's checked flag
 * from these fields on every bind, writes it into the item, and only then hands the item to the
 * holder. Clicks are passed straight to the ColorSelectListener, and the caller reports the new
 * state back through the setters.
 */
package org.evroren.twinme.ui.settingsActivity;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.evroren.device.android.twinme.R;
import app.ui.holders.SelectableItem;

import org.evroren.twinme.ui.TwinmeBaseActivity;

public class ColorListAdapter extends RecyclerView.Adapter<ColorOptionViewHolder> {

    @NonNull
    private final List<SelectableItem> colors;

    @NonNull
    private final TwinmeBaseActivity activity;

    @NonNull
    private final ColorListAdapter.ColorSelectListener listener;

    /**
     * When true, the trailing default entry is the only one drawn as checked, and every color item
     * is unchecked.
     */
    private boolean defaultSelected;

    private final int itemWidth;

    @Nullable
    private String selectedColor;

    /**
     * Only consulted for items whose name is null.
     */
    @Nullable
    private String defaultColor;

    public interface ColorSelectListener {

        void onColorSelected(SelectableItem item);

        void onDefaultSelected();
    }

    ColorListAdapter(@NonNull TwinmeBaseActivity activity, @NonNull List<SelectableItem> colors, @NonNull ColorSelectListener listener, int itemWidth) {

        this.activity = activity;
        this.colors = colors;
        this.listener = listener;
        this.itemWidth = itemWidth;
        // Stable ids are simply positions (see getItemId), which holds because the row count only
        // changes with the backing list.
        setHasStableIds(true);
    }

    //
    // Override RecyclerView.Adapter methods
    //

    @NonNull
    @Override
    public ColorOptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View itemView = activity.getLayoutInflater().inflate(R.layout.color_option_view, parent, false);

        return new ColorOptionViewHolder(itemView, itemWidth);
    }

    @Override
    public void onBindViewHolder(@NonNull ColorOptionViewHolder holder, final int position) {

        bindItem(holder, position);
    }

    @Override
    public int getItemCount() {

        // The extra row is the default entry at index colors.size(); for example, 6 colors give 7
        // rows, and row 6 is the default entry.
        return colors.size() + 1;
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    /**
     * No notify happens here, so the value is first used on the next bind, such as the one caused
     * by setSelectedColor or setDefaultSelected.
     */
    public void setDefaultColor(@Nullable String defaultColor) {

        this.defaultColor = defaultColor;
    }

    public void setDefaultSelected(boolean selected) {

        this.defaultSelected = selected;
        notifyDataSetChanged();
    }

    public void setSelectedColor(@Nullable String selectedColor) {

        this.selectedColor = selectedColor;
        notifyDataSetChanged();
    }

    public void bindItem(@NonNull ColorOptionViewHolder holder, final int position) {

        // The trailing position is the default entry, and every lower position indexes into
        // colors.
        if (position == colors.size()) {
            holder.bindDefault(defaultSelected);
            holder.itemView.setOnClickListener(view -> listener.onDefaultSelected());
        } else {
            final SelectableItem colorItem = colors.get(position);
            boolean selected = false;
            if (!defaultSelected) {
                // A named item is checked only when its name equals selectedColor exactly; a null
                // selectedColor never matches.
                if (colorItem.getName() != null) {
                    selected = colorItem.getName().equals(selectedColor);
                } else if (selectedColor != null) {
                    selected = selectedColor.equals(defaultColor);
                }
            }
            // This mutates the item inside the caller's list, so the checked flag persists there
            // between binds.
            colorItem.setChecked(selected);
            holder.bind(colorItem);
            holder.itemView.setOnClickListener(view -> listener.onColorSelected(colorItem));
        }
    }
}
