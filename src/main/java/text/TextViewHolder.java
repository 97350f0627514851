/*
 * Binds one text row of a list; onBind restyles the whole row from one flag, so the same holder
 * can show either a description or an action title.
 */
package text;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

/**
 * Row of text: a description in the secondary colour, or an action title in the main colour.
 */
public class TextViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;

    public TextViewHolder(@NonNull View itemView) {

        super(itemView);

        textView = itemView.findViewById(R.id.type_clean_up_activity_text_view_cell_text_view);
    }

    /**
     * Each setting is chosen for both values of description, so a reused holder last bound as a
     * description does not keep that background, font or colour when bound as a title.
     */
    public void onBind(@Nullable String text, boolean description) {

        itemView.setBackgroundColor(description ? DesignConstants.BACKGROUND_COLOR : DesignConstants.CELL_BACKGROUND_COLOR);
        textView.setText(text);
        DesignConstants.updateTextFont(textView, description ? DesignConstants.SMALL_FONT : DesignConstants.TEXT_FONT);
        textView.setTextColor(description ? DesignConstants.SECONDARY_TEXT_COLOR : DesignConstants.getMainColor());
    }
}
