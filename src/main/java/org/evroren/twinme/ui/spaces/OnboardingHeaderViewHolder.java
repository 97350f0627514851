/*
 * Sets up the intro page header, which has three cards styled the same way followed by a message
 * paragraph. Each card's text is a spanned string: a title in the main text color, a line break,
 * then a subtext slightly smaller and in the subtitle color. All card sizing, backgrounds and text
 * are done once in the constructor. setMessage only puts the message string into messageView at
 * bind time, which is why that is the only view kept as a field. A single rounded, shadowed
 * ShapeDrawable is built once and set as the background of all three inner card views.
 */
package org.evroren.twinme.ui.spaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

public class OnboardingHeaderViewHolder extends RecyclerView.ViewHolder {

    /**
     * Alpha 51 out of 255 gives black at 20% opacity for the card shadow.
     */
    private static final int shadowColor = Color.argb(51, 0, 0, 0);
    /**
     * Card width scales with WIDTH_RATIO, while the other sizes here scale with HEIGHT_RATIO.
     */
    private static final int cardWidth = (int) (420 * DesignConstants.WIDTH_RATIO);
    private static final int cardHeight = (int) (120 * DesignConstants.HEIGHT_RATIO);
    private static final int cardTopMargin = (int) (60 * DesignConstants.HEIGHT_RATIO);
    private static final int cardPadding = (int) (12 * DesignConstants.HEIGHT_RATIO);
    private static final int titleTopMargin = (int) (50 * DesignConstants.HEIGHT_RATIO);
    private static final int titleBottomMargin = (int) (30 * DesignConstants.HEIGHT_RATIO);

    private final TextView messageView;

    OnboardingHeaderViewHolder(Context context, View itemView) {

        super(itemView);

        View childView;
        childView = itemView.findViewById(R.id.onboarding_header_view_card_1);
        // The padding goes on the outer card container, and the sized background goes on the inner
        // card view found next.
        childView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) childView.getLayoutParams();
        // Only the first card gets a top margin, which sets the gap above the whole stack of
        // cards.
        marginLayoutParams.topMargin = cardTopMargin;

        childView = itemView.findViewById(R.id.onboarding_header_view_card_1_view);
        ViewGroup.LayoutParams layoutParams = childView.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;

        // Converts 14 dp to pixels with the system display density, so a density of 2.0 gives 28
        // px on every corner.
        float radius = 14.0f * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        drawable.getPaint().setColor(DesignConstants.CARD_BACKGROUND_COLOR);
        // Shadow with a 12 px blur, no horizontal offset and a 6 px drop downward, in the
        // translucent black set above.
        drawable.getPaint().setShadowLayer(12, 0, 6, shadowColor);
        childView.setBackground(drawable);

        TextView textView = (TextView) itemView.findViewById(R.id.onboarding_header_view_card_1_text);
        DesignConstants.updateTextFont(textView, DesignConstants.CARD_FONT);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        // Builds the two-line card text. Spans are attached right after each part is appended, so
        // each span covers only that part.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(context.getString(R.string.onboarding_header_view_card_1));
        // With SPAN_EXCLUSIVE_EXCLUSIVE, text appended after the span's end, such as the newline
        // and subtext, does not take on the title color.
        sb.setSpan(new ForegroundColorSpan(DesignConstants.TEXT_COLOR), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n");
        // start marks where the subtext begins, just after the newline. A 3-character title gives
        // a length of 4 after the newline, so the subtext spans begin at index 4.
        int start = sb.length();
        sb.append(context.getString(R.string.onboarding_header_view_card_1_subtext));
        // Draws the subtext at 94% of the view's text size so it reads below the title.
        sb.setSpan(new RelativeSizeSpan(0.94f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(DesignConstants.SUBTITLE_TEXT_COLOR), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sb);

        childView = itemView.findViewById(R.id.onboarding_header_view_card_2);
        childView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

        childView = itemView.findViewById(R.id.onboarding_header_view_card_2_view);
        layoutParams = childView.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        // Reuses the drawable built for card 1, so all three cards draw the same shape, color and
        // shadow.
        childView.setBackground(drawable);

        textView = (TextView) itemView.findViewById(R.id.onboarding_header_view_card_2_text);
        DesignConstants.updateTextFont(textView, DesignConstants.CARD_FONT);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        sb = new SpannableStringBuilder();
        sb.append(context.getString(R.string.onboarding_header_view_card_2));
        sb.setSpan(new ForegroundColorSpan(DesignConstants.TEXT_COLOR), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n");
        start = sb.length();
        sb.append(context.getString(R.string.onboarding_header_view_card_2_subtext));
        sb.setSpan(new RelativeSizeSpan(0.94f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(DesignConstants.SUBTITLE_TEXT_COLOR), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sb);

        childView = itemView.findViewById(R.id.onboarding_header_view_card_3);
        childView.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);

        childView = itemView.findViewById(R.id.onboarding_header_view_card_3_view);
        layoutParams = childView.getLayoutParams();
        layoutParams.width = cardWidth;
        layoutParams.height = cardHeight;
        childView.setBackground(drawable);

        textView = (TextView) itemView.findViewById(R.id.onboarding_header_view_card_3_text);
        DesignConstants.updateTextFont(textView, DesignConstants.CARD_FONT);
        textView.setTextColor(DesignConstants.TEXT_COLOR);
        sb = new SpannableStringBuilder();
        sb.append(context.getString(R.string.onboarding_header_view_card_3));
        sb.setSpan(new ForegroundColorSpan(DesignConstants.TEXT_COLOR), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.append("\n");
        start = sb.length();
        sb.append(context.getString(R.string.onboarding_header_view_card_3_subtext));
        sb.setSpan(new RelativeSizeSpan(0.94f), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(new ForegroundColorSpan(DesignConstants.SUBTITLE_TEXT_COLOR), start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(sb);

        // The message margins set its distance from the cards above and the page edges. Its text
        // comes later, from setMessage.
        messageView = itemView.findViewById(R.id.onboarding_header_view_message);
        DesignConstants.updateTextFont(messageView, DesignConstants.MESSAGE_FONT);
        messageView.setTextColor(DesignConstants.TEXT_COLOR);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        marginLayoutParams.topMargin = titleTopMargin;
        marginLayoutParams.bottomMargin = titleBottomMargin;
        marginLayoutParams.leftMargin = DesignConstants.TEXT_SIDE_MARGIN;
        marginLayoutParams.rightMargin = DesignConstants.TEXT_SIDE_MARGIN;
    }

    /**
     * Called on each bind of the header page, and it replaces any earlier text with the same
     * string resource.
     */
    public void setMessage(Context context) {

        String messageContent = context.getString(R.string.onboarding_header_view_message);
        messageView.setText(messageContent);
    }
}
