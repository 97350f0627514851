/*
 * Builds the last onboarding page, which has a scaled illustration, a scrolling description of
 * several paragraphs, a rounded button in the main color and a secondary option row. The
 * constructor sizes and styles every child view once and wires the clicks: the button calls the
 * activity's onCloseClicked and the option row calls onSkip. updateContent then runs at each bind.
 * It fills in the description, and the isFromSideMenu flag decides the button label and whether
 * the option row keeps its height. Only the views that updateContent changes are kept as fields.
 */
package org.evroren.twinme.ui.spaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;

public class OnboardingActionViewHolder extends RecyclerView.ViewHolder {

    /**
     * Design values are scaled by HEIGHT_RATIO and truncated to whole pixels once, when the class
     * loads, and are shared by every holder.
     */
    private static final int imageMargin = (int) (30 * DesignConstants.HEIGHT_RATIO);
    private static final int buttonTopMargin = (int) (20 * DesignConstants.HEIGHT_RATIO);

    /**
     * The image view gets no field because it is only styled here, while these four views are read
     * again in updateContent.
     */
    private final TextView descriptionView;
    private final View actionView;
    private final TextView actionLabel;
    private final View optionView;

    OnboardingActionViewHolder(OnboardingSpaceActivity activity, View itemView) {

        super(itemView);

        ImageView imageView = itemView.findViewById(R.id.onboarding_space_view_action_image);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The height is written into the view's own params object, so it takes effect at the next
        // layout pass without a setLayoutParams call. The cast below reuses that same object and
        // needs the parent layout to supply MarginLayoutParams, or it throws ClassCastException.
        layoutParams.height = (int) (260 * DesignConstants.HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        marginLayoutParams.topMargin = imageMargin;
        marginLayoutParams.bottomMargin = imageMargin;

        descriptionView = itemView.findViewById(R.id.onboarding_space_view_action_description);
        DesignConstants.updateTextFont(descriptionView, DesignConstants.MESSAGE_FONT);
        descriptionView.setTextColor(DesignConstants.TEXT_COLOR);
        // Lets the description scroll inside its own bounds when the five joined paragraphs are
        // taller than the view.
        descriptionView.setMovementMethod(new ScrollingMovementMethod());
        marginLayoutParams = (ViewGroup.MarginLayoutParams) descriptionView.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.TEXT_SIDE_MARGIN;
        marginLayoutParams.rightMargin = DesignConstants.TEXT_SIDE_MARGIN;

        actionView = itemView.findViewById(R.id.onboarding_space_view_action_button);
        actionView.setOnClickListener(view -> activity.onCloseClicked());
        // Converts 11 dp to pixels with the system density, so a density of 3.0 gives 33 px.
        // RoundRectShape takes eight values, an x/y pair for each corner, so equal values round
        // all four corners alike. A null inset draws a filled shape.
        float radius = 11.0f * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(radii, null, null));
        // The main color is read only here, and updateContent does not repaint the button.
        drawable.getPaint().setColor(DesignConstants.getMainColor());
        actionView.setBackground(drawable);
        layoutParams = actionView.getLayoutParams();
        layoutParams.width = DesignConstants.BUTTON_WIDTH;
        layoutParams.height = DesignConstants.BUTTON_HEIGHT;
        marginLayoutParams = (ViewGroup.MarginLayoutParams) actionView.getLayoutParams();
        marginLayoutParams.topMargin = buttonTopMargin;

        actionLabel = itemView.findViewById(R.id.onboarding_space_view_action_button_label);
        DesignConstants.updateTextFont(actionLabel, DesignConstants.BUTTON_FONT);
        actionLabel.setTextColor(Color.WHITE);
        marginLayoutParams = (ViewGroup.MarginLayoutParams) actionLabel.getLayoutParams();
        marginLayoutParams.leftMargin = DesignConstants.BUTTON_TEXT_MARGIN;
        marginLayoutParams.rightMargin = DesignConstants.BUTTON_TEXT_MARGIN;

        optionView = itemView.findViewById(R.id.onboarding_space_view_action_option);
        // The option row is the second exit from the page, and it goes to the activity's skip
        // handling.
        optionView.setOnClickListener(v -> activity.onSkip());
        layoutParams = optionView.getLayoutParams();
        // This starting height matches the one updateContent restores in its non-side-menu branch,
        // so both values must change together.
        layoutParams.height = (int) (140 * DesignConstants.HEIGHT_RATIO);

        TextView text = itemView.findViewById(R.id.onboarding_space_view_action_option_label);
        DesignConstants.updateTextFont(text, DesignConstants.BUTTON_FONT);
        text.setTextColor(DesignConstants.TEXT_COLOR);
    }

    /**
     * Sets the page text for one bind. The holder can be rebound, so each branch sets the label,
     * the visibility and the height together and leaves no value from an earlier bind. The label
     * is read from itemView's context, while the description uses the passed context.
     */
    public void updateContent(Context context, boolean isFromSideMenu) {

        // Five string resources joined with a blank line between each pair, giving five paragraphs
        // in one TextView.
        String descriptionContent = context.getString(R.string.onboarding_space_view_action_message1) + "\n\n" +
                context.getString(R.string.onboarding_space_view_action_message2) + "\n\n" +
                context.getString(R.string.onboarding_space_view_action_message3) + "\n\n" +
                context.getString(R.string.onboarding_space_view_action_message4) + "\n\n" +
                context.getString(R.string.onboarding_space_view_action_message5);
        descriptionView.setText(descriptionContent);

        ViewGroup.LayoutParams layoutParams = optionView.getLayoutParams();
        if (isFromSideMenu) {
            actionLabel.setText(itemView.getContext().getString(R.string.application_close));
            // INVISIBLE still takes layout space, so the height is also cut to 1 px to pull the
            // row out of the flow. From the side menu the button closes the page instead.
            optionView.setVisibility(View.INVISIBLE);
            layoutParams.height = 1;
        } else {
            actionLabel.setText(itemView.getContext().getString(R.string.device_migration_activity_show_qrcode_label));
            optionView.setVisibility(View.VISIBLE);
            // Restores the constructor's height and visibility when a holder once bound for the
            // side menu is bound again for the normal flow.
            layoutParams.height = (int) (140 * DesignConstants.HEIGHT_RATIO);
        }
    }
}
