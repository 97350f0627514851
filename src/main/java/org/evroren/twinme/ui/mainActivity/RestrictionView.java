/*
 * Shows a rounded dark panel with a message, an optional detail line and an action button,
 * inflated from a layout resource in the constructor. setupLayout styles the child views once and
 * keeps references to the texts and the empty view. updateState chooses the message and whether
 * the detail text or the empty view is visible. After the next layout pass it resizes the whole
 * view from the measured text heights. A tap on the button is passed to the RestrictionListener
 * set through setObserver, if one is set. updateState relies on setupLayout having found its
 * views, because the constructor ignores any exception raised while inflating or styling.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.percentlayout.widget.PercentRelativeLayout;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import resources.StringIds;

import app.style.DesignConstants;

public class RestrictionView extends PercentRelativeLayout {

    /**
     * Opaque greys for the panel background, the button background and the message text.
     */
    private static final int panelColor = Color.argb(255, 56, 56, 56);
    private static final int buttonColor = Color.argb(255, 97, 97, 97);
    private static final int hintColor = Color.argb(255, 195, 195, 195);

    private View emptyView;
    private TextView detailText;
    private TextView headerText;
    private TextView messageText;
    private RestrictionListener observer;
    /**
     * Set by updateState and read by updateHeight to choose between the two height formulas.
     */
    private boolean restricted = false;

    /**
     * Receives taps on the action button.
     */
    public interface RestrictionListener {

        void onAction();
    }

    public RestrictionView(Context context, AttributeSet attributeSet) {

        super(context, attributeSet);

        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // During construction the view has no parent yet, so the root is null and inflate
            // returns the layout without attaching it. The layout is then added explicitly below.
            View mView = inflater.inflate(PrimaryResourceIds.restriction_view, (ViewGroup) getParent());
            mView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(mView);
            setupLayout();
        } catch (Exception exception) {
            // nothing to do
        }

    }

    //
    // Private Methods
    //

    private void setupLayout() {

        setBackgroundColor(Color.TRANSPARENT);

        View panel = findViewById(ResourceIds.restriction_view_container);
        // A 14 dp radius converted to pixels with the system density. RoundRectShape takes an x
        // and a y radius for each of the four corners, which is why the array holds eight equal
        // values.
        float cornerRadius = 14 * Resources.getSystem().getDisplayMetrics().density;
        float[] cornerRadii = { cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius, cornerRadius };
        ShapeDrawable shape = new ShapeDrawable(new RoundRectShape(cornerRadii, null, null));
        shape.getPaint().setColor(panelColor);
        panel.setBackground(shape);

        emptyView = findViewById(ResourceIds.restriction_view_empty_view);

        View content = findViewById(ResourceIds.restriction_view_content);
        // The cast requires the content view's parent to supply margin layout params.
        ViewGroup.MarginLayoutParams contentMarginLayoutParams = (MarginLayoutParams) content.getLayoutParams();
        contentMarginLayoutParams.topMargin = (int) (24 * DesignConstants.scale);

        ImageView restrictIcon = findViewById(ResourceIds.restriction_view_icon);
        ViewGroup.LayoutParams restrictIconLayoutParams = restrictIcon.getLayoutParams();
        restrictIconLayoutParams.height = (int) (40 * DesignConstants.scale);

        headerText = findViewById(ResourceIds.restriction_view_header);
        DesignConstants.setFont(headerText, DesignConstants.titleFont);
        headerText.setTextColor(Color.WHITE);

        messageText = findViewById(ResourceIds.restriction_view_message);
        DesignConstants.setFont(messageText, DesignConstants.bodyFont);
        messageText.setTextColor(hintColor);

        detailText = findViewById(ResourceIds.restriction_view_detail);
        DesignConstants.setFont(detailText, DesignConstants.titleFont);
        detailText.setTextColor(Color.WHITE);

        ViewGroup.MarginLayoutParams detailTextMarginLayoutParams = (ViewGroup.MarginLayoutParams) detailText.getLayoutParams();
        detailTextMarginLayoutParams.topMargin = (int) (24 * DesignConstants.scale);
        detailTextMarginLayoutParams.bottomMargin = (int) (24 * DesignConstants.scale);

        View separatorView = findViewById(ResourceIds.restriction_view_separator);
        ViewGroup.MarginLayoutParams separatorViewMarginLayoutParams = (MarginLayoutParams) separatorView.getLayoutParams();
        separatorViewMarginLayoutParams.topMargin = (int) (16 * DesignConstants.scale);
        separatorViewMarginLayoutParams.bottomMargin = (int) (16 * DesignConstants.scale);

        View startButton = findViewById(ResourceIds.restriction_view_action);
        // Same construction as the panel background, but with an 8 dp radius.
        float buttonRadius = 8 * Resources.getSystem().getDisplayMetrics().density;
        float[] buttonRadii = { buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius, buttonRadius };
        ShapeDrawable buttonShape = new ShapeDrawable(new RoundRectShape(buttonRadii, null, null));
        buttonShape.getPaint().setColor(buttonColor);
        startButton.setBackground(buttonShape);

        ViewGroup.LayoutParams startButtonLayoutParams = startButton.getLayoutParams();
        startButtonLayoutParams.height = (int) (60 * DesignConstants.scale);
        // Taps go through notifyAction, so a tap with no observer set does nothing.
        startButton.setOnClickListener(view -> notifyAction());

        ImageView actionImageView = findViewById(ResourceIds.restriction_view_action_image);
        actionImageView.setColorFilter(Color.WHITE);
        ViewGroup.LayoutParams actionImageViewLayoutParams = actionImageView.getLayoutParams();
        actionImageViewLayoutParams.height = (int) (40 * DesignConstants.scale);
    }

    private void notifyAction() {

        if (this.observer != null) {

            this.observer.onAction();
        }
    }

    /**
     * Needs measured child heights, so it is only called from the global layout listener in
     * updateState.
     */
    private void updateHeight() {

        float headerTextHeight = headerText.getMeasuredHeight();
        float messageTextHeight = messageText.getMeasuredHeight();
        float detailTextHeight = detailText.getMeasuredHeight();

        float height;

        // The restricted form shows only the detail text plus 48 * scale, which matches its 24 +
        // 24 margins. Otherwise the height is header plus message plus 56 * scale. For example,
        // with a header of 60, a message of 40 and a scale of 2, the height is 60 + 40 + 112 = 212
        // pixels.
        if (restricted) {
            height = detailTextHeight + (48 * DesignConstants.scale);
        } else {
            height = headerTextHeight + messageTextHeight + (56 * DesignConstants.scale);
        }

        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.height = (int) height;
        setLayoutParams(layoutParams);
    }

    //
    // Interface
    //

    public void updateState(boolean isEditing, boolean isLimit, boolean isRestricted, boolean isBlocked) {

        // Stored before the layout listener runs, so updateHeight sees the new state.
        this.restricted = isRestricted;
        // Blocked wins over limit, and limit wins over the default message.
        if (isBlocked) {
            messageText.setText(getResources().getString(StringIds.restriction_view_blocked_message));
        } else if (isLimit) {
            messageText.setText(getResources().getString(StringIds.restriction_view_limit_message));
        } else {
            messageText.setText(getResources().getString(StringIds.restriction_view_default_message));
        }

        // Exactly one of the detail text and the empty view is visible, so the layout always has
        // something in that slot.
        if (isRestricted) {
            detailText.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            detailText.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }

        // The height depends on the measured text heights, known only after layout.
        messageText.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The listener removes itself so that it resizes only once. Each
                        // updateState call registers a fresh listener.
                        messageText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                        updateHeight();
                    }
                });
    }

    /**
     * Passing null stops tap notifications.
     */
    public void setObserver(RestrictionListener observer) {

        this.observer = observer;
    }
}
