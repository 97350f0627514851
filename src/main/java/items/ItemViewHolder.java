/*
 * Binds a choice row: a freshly built oval colour dot outlined in the text colour, the title, an
 * optional bitmap and a selection mark. Only rootView is exposed, so the owner attaches the click
 * handling.
 */
package items;

import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * Row of a choice list: a colour dot, a title, an optional image and a check mark when it is the
 * chosen one. The owner sets the click listener on rootView.
 */
public class ItemViewHolder extends RecyclerView.ViewHolder {

    @NonNull
    public final View rootView;
    private final View colorView;
    private final TextView titleView;
    private final ImageView imageView;
    private final View selectedView;

    public ItemViewHolder(@NonNull View view) {

        super(view);

        rootView = view;
        colorView = view.findViewById(R.id.item_conversation_appearance_color_view);
        titleView = view.findViewById(R.id.item_conversation_appearance_title_view);
        titleView.setTextColor(DesignConstants.textColor);
        imageView = view.findViewById(R.id.item_conversation_appearance_image_view);
        selectedView = view.findViewById(R.id.item_conversation_appearance_selected_view);
    }

    public void bind(int color, @NonNull String title, @Nullable Bitmap image, boolean selected) {

        // A new drawable on each bind, so no two rows share one whose colour a later bind would
        // change.
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(color);
        // The 1 px outline in the text colour keeps the dot visible when its fill matches the
        // background.
        dot.setStroke(1, DesignConstants.textColor);
        colorView.setBackground(dot);
        titleView.setText(title);
        imageView.setImageBitmap(image);
        // GONE when there is no image, so the row closes the gap instead of leaving empty space.
        imageView.setVisibility(image != null ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the mark's space, so titles stay aligned whether or not
        // a row is the chosen one.
        selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
    }
}
