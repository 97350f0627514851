/*
 * Gives a RecyclerView one square cell per page, each holding a small centered dot. The dot's
 * color is set on bind from the current page. setCurrentPage rebinds only the old and new
 * positions, so only those two dots are redrawn.
 */
package app.util2;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.style.DesignConstants;

/**
 * Row of page dots, one cell of pageIndicatorSize a page; the current page's dot takes the main
 * color.
 */
public class PageIndicatorAdapter extends RecyclerView.Adapter<PageIndicatorAdapter.DotViewHolder> {

    static class DotViewHolder extends RecyclerView.ViewHolder {

        private final View dotView;

        DotViewHolder(@NonNull FrameLayout itemView, @NonNull View dotView) {

            super(itemView);

            this.dotView = dotView;
        }
    }

    private final int pageCount;
    @NonNull
    private final LayoutInflater inflater;
    private int currentPage = 0;

    public PageIndicatorAdapter(int pageCount, @NonNull LayoutInflater inflater) {

        this.pageCount = pageCount;
        // Used only for its context, since the cells are built in code.
        this.inflater = inflater;
    }

    public void setCurrentPage(int page) {

        if (page == currentPage) {
            return;
        }
        final int previous = currentPage;
        currentPage = page;
        // Both positions must be notified: the old dot turns grey and the new one takes the main
        // color.
        notifyItemChanged(previous);
        notifyItemChanged(page);
    }

    @NonNull
    @Override
    public DotViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // At least 3 so that the dot, a third of the cell, is at least one pixel wide; a 30 px
        // cell gets a 10 px dot.
        final int cellSize = Math.max(DesignConstants.pageIndicatorSize, 3);
        final FrameLayout cell = new FrameLayout(inflater.getContext());
        cell.setLayoutParams(new RecyclerView.LayoutParams(cellSize, cellSize));

        final View dot = new View(inflater.getContext());
        cell.addView(dot, new FrameLayout.LayoutParams(cellSize / 3, cellSize / 3, Gravity.CENTER));
        return new DotViewHolder(cell, dot);
    }

    @Override
    public void onBindViewHolder(@NonNull DotViewHolder holder, int position) {

        final ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        // A new drawable is made on each bind, so recycled holders never share a paint.
        drawable.getPaint().setColor(position == currentPage ? DesignConstants.getMainColor() : DesignConstants.GREY_ITEM_COLOR);
        holder.dotView.setBackground(drawable);
    }

    @Override
    public int getItemCount() {

        return pageCount;
    }
}
