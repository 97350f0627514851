/*
 * Builds a mock chat preview made of a time label with an avatar, a left bubble in the main color
 * and a right bubble in the bubble background color. The constructor sets the preview background,
 * sizes, fonts and padding, and gives each bubble its own GradientDrawable, which is kept as a
 * field. applyTheme later changes the page to the conversation look. It swaps the background
 * color, hides the overlay image, sets the time color and sets the corner radii and colors on
 * those stored drawables. Until applyTheme runs, the bubbles have square corners.
 */
package org.evroren.twinme.ui.spaces;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.Date;

import app.resources.DrawableIds;
import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

import org.evroren.twinme.utils.AvatarView;

public class OnboardingMessageViewHolder extends RecyclerView.ViewHolder {

    private static final int timeBottomMargin = (int) (26 * DesignConstants.HEIGHT_RATIO);
    /**
     * Radii stay as floats, so they are not truncated the way the int sizes are.
     */
    private static final float smallRadius = 8.0f * DesignConstants.HEIGHT_RATIO;
    private static final float largeRadius = 38.0f * DesignConstants.HEIGHT_RATIO;
    private static final int imageHeight = (int) (50 * DesignConstants.HEIGHT_RATIO);
    private static final int avatarSize = (int) (52 * DesignConstants.HEIGHT_RATIO);
    private static final int smallPadding = (int) (10 * DesignConstants.HEIGHT_RATIO);
    /**
     * Horizontal bubble padding scales with WIDTH_RATIO and vertical padding with HEIGHT_RATIO.
     */
    private static final int largePadding = (int) (32 * DesignConstants.WIDTH_RATIO);

    private final ImageView imageView;
    private final TextView timeView;
    private final TextView leftBubbleView;
    private final GradientDrawable leftBubbleBackground;
    private final TextView rightBubbleView;
    private final GradientDrawable rightBubbleBackground;

    OnboardingMessageViewHolder(View itemView) {

        super(itemView);

        itemView.setBackgroundColor(DesignConstants.PREVIEW_BACKGROUND_COLOR);

        imageView = itemView.findViewById(R.id.onboarding_message_view_overlay_image);

        View childView = itemView.findViewById(R.id.onboarding_message_view_overlay_image_height);
        // Only the height of this spacer is set, and its width stays as the layout defines it.
        childView.getLayoutParams().height = imageHeight;

        timeView = itemView.findViewById(R.id.onboarding_message_view_overlay_time);
        DesignConstants.updateTextFont(timeView, DesignConstants.TIME_FONT);
        // The time is formatted in 24-hour form when the holder is constructed and is not updated
        // on later binds.
        timeView.setText(DateFormat.format("HH:mm", new Date()));
        // The bottom margin on the filler above the left bubble sets the gap between the time row
        // and that bubble.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) itemView.findViewById(R.id.onboarding_message_view_left_bubble_top_filler).getLayoutParams();
        layoutParams.bottomMargin = timeBottomMargin;

        leftBubbleView = itemView.findViewById(R.id.onboarding_message_view_left_bubble);
        leftBubbleView.setPadding(largePadding, smallPadding, largePadding, smallPadding);
        DesignConstants.updateTextFont(leftBubbleView, DesignConstants.BUBBLE_FONT);
        leftBubbleBackground = new GradientDrawable();
        leftBubbleBackground.mutate();
        leftBubbleBackground.setColor(DesignConstants.getMainColor());
        // No radii are set yet, so the rectangle stays square-cornered until applyTheme sets them.
        leftBubbleBackground.setShape(GradientDrawable.RECTANGLE);
        leftBubbleView.setBackground(leftBubbleBackground);

        rightBubbleView = itemView.findViewById(R.id.onboarding_message_view_right_bubble);
        DesignConstants.updateTextFont(rightBubbleView, DesignConstants.BUBBLE_FONT);
        rightBubbleView.setTextColor(DesignConstants.TEXT_COLOR);
        rightBubbleView.setPadding(largePadding, smallPadding, largePadding, smallPadding);
        // The same timeBottomMargin is used below the right bubble, so the spacing above and below
        // the pair matches.
        layoutParams = (ViewGroup.MarginLayoutParams) itemView.findViewById(R.id.onboarding_message_view_right_bubble_bottom_filler).getLayoutParams();
        layoutParams.bottomMargin = timeBottomMargin;
        rightBubbleBackground = new GradientDrawable();
        rightBubbleBackground.mutate();
        rightBubbleBackground.setColor(DesignConstants.BUBBLE_BACKGROUND_COLOR);
        rightBubbleBackground.setShape(GradientDrawable.RECTANGLE);
        rightBubbleView.setBackground(rightBubbleBackground);

        AvatarView avatarView = itemView.findViewById(R.id.onboarding_message_view_overlay_time_avatar);
        ViewGroup.LayoutParams avatarLayoutParams = avatarView.getLayoutParams();
        // Width and height both take avatarSize, which makes the avatar square.
        avatarLayoutParams.width = avatarLayoutParams.height = avatarSize;
        avatarView.setLayoutParams(avatarLayoutParams);
        // Decodes the avatar bitmap from resources at each construction.
        avatarView.setImageBitmap(BitmapFactory.decodeResource(itemView.getResources(), DrawableIds.onboarding_avatar));
    }

    /**
     * Switches the preview to the conversation look by changing colors and shapes on the stored
     * bubble drawables, so it must run after the constructor.
     */
    public void applyTheme() {

        itemView.setBackgroundColor(DesignConstants.CONVERSATION_BACKGROUND_COLOR);

        imageView.setVisibility(View.GONE);

        timeView.setTextColor(DesignConstants.TIME_TEXT_COLOR);

        // GradientDrawable radii come as four x/y pairs in the order top-left, top-right,
        // bottom-right, bottom-left. All eight set to largeRadius rounds the right bubble fully.
        float[] cornerRadii = new float[8];
        Arrays.fill(cornerRadii, largeRadius);
        rightBubbleBackground.setCornerRadii(cornerRadii);
        rightBubbleBackground.setColor(DesignConstants.BUBBLE_BACKGROUND_COLOR);
        cornerRadii = new float[8];
        Arrays.fill(cornerRadii, largeRadius);
        // Indices 4 and 5 are the x and y radii of the bottom-right corner, so the left bubble
        // keeps one tighter corner there.
        cornerRadii[4] = smallRadius;
        cornerRadii[5] = smallRadius;
        leftBubbleBackground.setCornerRadii(cornerRadii);
        leftBubbleBackground.setColor(DesignConstants.getMainColor());

        rightBubbleView.setTextColor(DesignConstants.TEXT_COLOR);
        leftBubbleView.setTextColor(Color.WHITE);
    }
}
