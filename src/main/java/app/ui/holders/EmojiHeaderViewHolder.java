/*
 * Draws a header row with a large emoji glyph, a title and an optional tinted icon. The
 * constructor sets the glyph, sizes the emoji view to the glyph's measured width at the LARGE
 * size, and styles the other views. bind then picks the emoji font for the requested size mode,
 * resizes the row to fit the glyph, and applies the title and icon state. Both measuring helpers
 * render the same fixed code point with a Paint set up from a FontSpec.
 */
package app.ui.holders;

import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources.ResourceIds;
import app.style.DesignConstants;
import app.style.FontSpec;
import app.style.SizeMode;

public class EmojiHeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Vertical space kept above and below the glyph, scaled by SCALE; with SCALE 2 it is 20
     * pixels.
     */
    private static final int EMOJI_PADDING = (int) (DesignConstants.SCALE * 10.0F);

    private final TextView emojiView;
    private final TextView titleView;
    private final ImageView iconView;

    public EmojiHeaderViewHolder(@NonNull View itemView) {
        super(itemView);
        ViewGroup.LayoutParams layoutParams = itemView.getLayoutParams();
        layoutParams.height = DesignConstants.ITEM_HEIGHT;
        itemView.setLayoutParams(layoutParams);
        itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        emojiView = itemView.findViewById(ResourceIds.emoji_text_view);
        emojiView.setText(new String(Character.toChars(0x1F609)));
        FontSpec fontSpec = DesignConstants.getEmojiFont(itemView.getContext(), SizeMode.LARGE);
        ViewGroup.LayoutParams emojiLayoutParams = emojiView.getLayoutParams();
        // The emoji view's width comes from the LARGE font and is not recomputed in bind, even
        // when bind uses another size mode.
        emojiLayoutParams.width = measureWidth(fontSpec);
        emojiView.setLayoutParams(emojiLayoutParams);

        titleView = itemView.findViewById(ResourceIds.emoji_title_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
        titleView.setTextColor(DesignConstants.FONT_COLOR);

        View separator = itemView.findViewById(ResourceIds.emoji_layout_view);
        ViewGroup.LayoutParams separatorParams = separator.getLayoutParams();
        // The separator height is a fixed fraction of ITEM_HEIGHT; with ITEM_HEIGHT 120 it is
        // (int) 44.004 = 44.
        separatorParams.height = (int) (DesignConstants.ITEM_HEIGHT * 0.3667F);
        separator.setLayoutParams(separatorParams);

        iconView = itemView.findViewById(ResourceIds.emoji_image_view);
        iconView.setColorFilter(DesignConstants.getMainColor());
    }

    /**
     * Returns the glyph's tight bounds height plus padding on both sides, but never less than
     * ITEM_HEIGHT. A 60-pixel glyph with 20-pixel padding gives 100, so an ITEM_HEIGHT of 120
     * wins.
     */
    private int measureHeight(@NonNull FontSpec fontSpec) {
        String emojiText = new String(Character.toChars(0x1F609));
        Paint paint = new Paint();
        paint.setTextSize(fontSpec.size);
        paint.setTypeface(fontSpec.typeface);
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        paint.getTextBounds(emojiText, 0, emojiText.length(), bounds);
        
        return Math.max(bounds.height() + EMOJI_PADDING * 2, DesignConstants.ITEM_HEIGHT);
    }
    
    private int measureWidth(@NonNull FontSpec fontSpec) {
        String emojiText = new String(Character.toChars(0x1F609));
        Paint paint = new Paint();
        paint.setTextSize(fontSpec.size);
        paint.setTypeface(fontSpec.typeface);
        paint.setStyle(Paint.Style.FILL);
        Rect bounds = new Rect();
        paint.getTextBounds(emojiText, 0, emojiText.length(), bounds);
        // getTextBounds gives the ink bounds of the glyph rather than its advance width.
        return bounds.width();
    }

    private void applyColors() {
        titleView.setTextColor(DesignConstants.FONT_COLOR);
        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        iconView.setColorFilter(DesignConstants.getMainColor());
    }

    private void applyFont() {
        DesignConstants.updateTextFont(titleView, DesignConstants.TEXT_FONT);
    }

    public void bind(String title, @NonNull SizeMode sizeMode, boolean showIcon) {
        FontSpec fontSpec = DesignConstants.getEmojiFont(this.emojiView.getContext(), sizeMode);

        ViewGroup.LayoutParams layoutParams = this.itemView.getLayoutParams();
        layoutParams.height = this.measureHeight(fontSpec);
        this.itemView.setLayoutParams(layoutParams);

        titleView.setText(title);
        emojiView.setTypeface(fontSpec.typeface);
        emojiView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSpec.size);
        
        // INVISIBLE rather than GONE keeps the icon's space in the layout.
        if (showIcon) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.INVISIBLE);
        }

        applyFont();
        applyColors();
    }
}
