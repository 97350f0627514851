/*
 * Shows a row with an icon and a two-line styled text taken from a RichText, or a fixed
 * placeholder text and icon when there is none. The constructor sets the height, background and
 * text style. bind builds the text, loads the icon drawable by resource id, and then reapplies
 * font and background.
 */
package app.ui.holders;

import static android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;

import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import model.RichText;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import resources.StringIds;
import app.style.DesignConstants;

public class RichTextViewHolder extends RecyclerView.ViewHolder {

    private final TextView textView;
    private final ImageView iconView;

    public RichTextViewHolder(@NonNull View itemView) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        textView = itemView.findViewById(ResourceIds.rich_text_view);
        textView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
        textView.setTextColor(DesignConstants.FONT_COLOR);

        iconView = itemView.findViewById(ResourceIds.rich_image_view);
    }

    /**
     * Only the background is refreshed; the text view keeps the color set in the constructor,
     * which the spans in bind override for the text they cover.
     */
    private void applyColors() {
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
    }

    private void applyFont() {
        textView.setTypeface(DesignConstants.TEXT_FONT.typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.TEXT_FONT.size);
    }

    public void bind(RichText richText) {
        if (richText != null) {
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(richText.getTitle());
            // The title is colored FONT_COLOR through a span over its whole length. A present
            // subtitle goes on a new line in the secondary color, starting at len, one past the
            // newline; for a 5-char title, len is 6.
            spannableStringBuilder.setSpan(new ForegroundColorSpan(DesignConstants.FONT_COLOR), 0, spannableStringBuilder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);

            if (richText.getSubtitle() != null) {
                spannableStringBuilder.append("\n");
                int len = spannableStringBuilder.length();
                spannableStringBuilder.append(richText.getSubtitle());
                spannableStringBuilder.setSpan(new ForegroundColorSpan(DesignConstants.SECONDARY_TEXT_COLOR), len, spannableStringBuilder.length(), SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            textView.setText(spannableStringBuilder);
            // getIcon is used as a drawable resource id, which ResourcesCompat resolves against
            // the item view's resources with no theme.
            iconView.setImageDrawable(ResourcesCompat.getDrawable(itemView.getResources(), richText.getIcon(), null));
        } else {
            textView.setText(itemView.getContext().getString(StringIds.rich_text_empty_title));
            iconView.setImageDrawable(ResourcesCompat.getDrawable(itemView.getResources(), DrawableIds.rich_text_empty_icon, null));
        }

        applyFont();
        applyColors();
    }
}
