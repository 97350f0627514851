package app.util2;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import app.style.DesignConstants;

/**
 * Section title row of a list. The title is the row's first text view, so one holder serves the
 * several header layouts.
 */
public class HeaderViewHolder extends RecyclerView.ViewHolder {

    @Nullable
    private final TextView titleView;

    public HeaderViewHolder(@NonNull View itemView) {

        super(itemView);

        titleView = findTextView(itemView);
    }

    /**
     * A highlighted title takes the main color, the others the secondary text color.
     */
    public void bind(@Nullable String title, boolean highlighted) {

        if (titleView != null) {
            titleView.setText(title);
            titleView.setTextColor(highlighted ? DesignConstants.getMainColor() : DesignConstants.SECONDARY_TEXT_COLOR);
        }
    }

    @Nullable
    private static TextView findTextView(@NonNull View view) {

        if (view instanceof TextView) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                final TextView textView = findTextView(group.getChildAt(i));
                if (textView != null) {
                    return textView;
                }
            }
        }
        return null;
    }
}
