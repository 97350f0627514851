/*
 * Builds and binds the rows of one RecyclerView for two kinds of list. Every row is the same
 * code-built LinearLayout of icon, title and count, and onBindViewHolder picks what to show by the
 * item's class: a WordItem hides icon and count, and any other item is treated as a ConfirmItem
 * and styled from its type and its -1 markers. The constructor used decides which item class items
 * holds and whether parent is set.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import app.style.DesignConstants;

/**
 * Rows of a plain list: the recovery words of a backup ("1. word"), or the restore confirmation
 * entries of a ConfirmView (ConfirmItem: a section title, an entry with its icon and count, or a
 * note).
 */
public class ItemListAdapter extends RecyclerView.Adapter<ItemListAdapter.ItemViewHolder> {

    /**
     * The ConfirmView that shows the entries; null for a list of words.
     */
    @Nullable
    public final View parent;
    @NonNull
    public final List<?> items;

    /**
     * Keeps the given list itself as items, so later changes to words are what the adapter shows.
     */
    public ItemListAdapter(@NonNull Context context, @NonNull List<WordItem> words) {

        this.parent = null;
        this.items = words;
    }

    /**
     * The entry list starts empty.
     */
    public ItemListAdapter(@NonNull ConfirmView parent) {

        this.parent = parent;
        this.items = new ArrayList<ConfirmItem>();
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {

        final ImageView iconView;
        final TextView titleView;
        final TextView countView;

        /**
         * Children are looked up by position, so this order must match the order in which
         * onCreateViewHolder adds them: icon, title, count.
         */
        ItemViewHolder(@NonNull LinearLayout itemView) {

            super(itemView);

            iconView = (ImageView) itemView.getChildAt(0);
            titleView = (TextView) itemView.getChildAt(1);
            countView = (TextView) itemView.getChildAt(2);
        }
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {

        final Context context = viewGroup.getContext();
        // Eight density-independent pixels from the system display density; the icon is a square
        // of three times this, 24 dp.
        final int padding = (int) (8 * Resources.getSystem().getDisplayMetrics().density);
        final LinearLayout rowView = new LinearLayout(context);
        rowView.setOrientation(LinearLayout.HORIZONTAL);
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setPadding(padding, padding, padding, padding);
        rowView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        rowView.addView(new ImageView(context), new LinearLayout.LayoutParams(3 * padding, 3 * padding));
        // Width 0 with weight 1 lets the title take all space the icon and count leave, which
        // pushes the count to the row's end.
        rowView.addView(new TextView(context), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        rowView.addView(new TextView(context));
        return new ItemViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {

        final Object item = items.get(position);
        holder.titleView.setTextColor(DesignConstants.textColor);
        holder.countView.setTextColor(DesignConstants.textColor);
        // A word row shows its position counted from 1: index 0 with word "apple" reads "1.
        // apple", and a null word leaves "1. ". Any item that is not a WordItem is cast to
        // ConfirmItem below, so items must hold only these two classes.
        if (item instanceof WordItem) {
            final WordItem wordItem = (WordItem) item;
            holder.iconView.setVisibility(View.GONE);
            holder.countView.setVisibility(View.GONE);
            holder.titleView.setText((wordItem.index + 1) + ". " + (wordItem.word == null ? "" : wordItem.word));
            return;
        }

        // Type 4 is a section title, 5 an entry, 6 a note; -1 leaves the icon, count or colour out.
        final ConfirmItem confirmItem = (ConfirmItem) item;
        holder.titleView.setText(confirmItem.title);
        // Typeface, text size and both visibilities are set on every bind because holders are
        // reused across row types; without this a note could keep a section title's bold face.
        holder.titleView.setTypeface(confirmItem.type == 4 ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.titleView.setTextSize(confirmItem.type == 6 ? 12 : 15);
        holder.iconView.setVisibility(confirmItem.icon != -1 ? View.VISIBLE : View.GONE);
        if (confirmItem.icon != -1) {
            holder.iconView.setImageResource(confirmItem.icon);
            if (confirmItem.color != -1) {
                holder.iconView.setColorFilter(confirmItem.color);
            } else {
                // A colour of -1 clears the tint so a reused icon does not keep the colour of the
                // row it showed before.
                holder.iconView.clearColorFilter();
            }
        }
        holder.countView.setVisibility(confirmItem.count != -1 ? View.VISIBLE : View.GONE);
        // The text is set even when the view is hidden: a count of 3 shows "3", while a count of
        // -1 hides the view.
        holder.countView.setText(String.valueOf(confirmItem.count));
    }

    @Override
    public int getItemCount() {

        // One row for each element of items, whichever kind of list it is.
        return items.size();
    }
}
