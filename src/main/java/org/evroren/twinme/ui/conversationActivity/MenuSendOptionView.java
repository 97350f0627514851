package org.evroren.twinme.ui.conversationActivity;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.device.android.twinme.R;
import org.evroren.twinme.utils.SwitchView;

import app.style.DesignConstants;

/**
 * Bottom panel opened by a long press on the send button: an allow-copy switch, the ephemeral
 * message entry, which is a premium feature and only reports the tap, and a send row. Choices
 * are reported through Observer.
 */
public class MenuSendOptionView extends LinearLayout {

    /**
     * Dark-mode values of DesignConstants, used whatever the theme once setForceDarkMode is set.
     */
    private static final int DARK_BACKGROUND_COLOR = 0xFF2C2C2E;
    private static final int DARK_TEXT_COLOR = 0xFFFFFFFF;

    public interface Observer {

        void onPremiumFeatureClick();

        void onSendClick(boolean byDefault, boolean isEphemeral, int expireTimeout);
    }

    @Nullable
    private Observer observer;
    @Nullable
    private LinearLayout panelView;
    @Nullable
    private SwitchView allowCopySwitch;
    private boolean forceDarkMode = false;

    //
    // Constructor
    //

    public MenuSendOptionView(Context context, AttributeSet attrs) {

        super(context, attrs);

        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
    }

    //
    // Public Methods
    //

    public void setForceDarkMode(boolean forceDarkMode) {

        this.forceDarkMode = forceDarkMode;
        applyColors();
    }

    /**
     * Builds the panel's rows with the activity, so call this before openMenu.
     */
    public void setObserver(@NonNull Activity activity, @NonNull Observer observer) {

        this.observer = observer;

        removeAllViews();
        panelView = new LinearLayout(activity);
        panelView.setOrientation(VERTICAL);
        int padding = (int) (40f * DesignConstants.HEIGHT_RATIO);
        panelView.setPadding(padding, padding, padding, padding);
        addView(panelView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        allowCopySwitch = new SwitchView(activity, null);
        allowCopySwitch.setText(R.string.menu_send_option_view_allow_copy);
        panelView.addView(allowCopySwitch, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Ephemeral messages are a premium feature: the row opens the premium panel and never
        // sends with an expiry.
        TextView ephemeralView = addRow(activity, R.string.menu_send_option_view_ephemeral);
        ephemeralView.setOnClickListener(view -> {
            if (this.observer != null) {
                this.observer.onPremiumFeatureClick();
            }
        });

        TextView sendView = addRow(activity, R.string.menu_send_option_view_send);
        sendView.setOnClickListener(view -> {
            if (this.observer != null) {
                this.observer.onSendClick(allowCopySwitch.isChecked(), false, 0);
            }
        });

        applyColors();
    }

    /**
     * The switch starts at the conversation's current mode, and the panel slides up from below.
     */
    public void openMenu(boolean standardMode) {

        if (panelView == null || allowCopySwitch == null) {
            return;
        }

        allowCopySwitch.setChecked(standardMode);

        ObjectAnimator animator = ObjectAnimator.ofFloat(panelView, View.TRANSLATION_Y, DesignConstants.DISPLAY_HEIGHT, 0f);
        animator.setDuration(300);
        animator.start();
    }

    //
    // Private Methods
    //

    private TextView addRow(@NonNull Activity activity, int title) {

        TextView rowView = new TextView(activity);
        rowView.setText(title);
        rowView.setGravity(Gravity.CENTER_VERTICAL);
        rowView.setMinHeight(DesignConstants.MENU_ITEM_HEIGHT);
        if (DesignConstants.FONT_ITEM != null) {
            DesignConstants.updateTextFont(rowView, DesignConstants.FONT_ITEM);
        }
        panelView.addView(rowView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        return rowView;
    }

    private void applyColors() {

        if (panelView == null) {
            return;
        }

        int backgroundColor = forceDarkMode ? DARK_BACKGROUND_COLOR : DesignConstants.POPUP_BACKGROUND_COLOR;
        int textColor = forceDarkMode ? DARK_TEXT_COLOR : DesignConstants.TEXT_COLOR;

        // Only the two top corners are rounded, by 40dp, like the other bottom menus.
        float radius = 40f * Resources.getSystem().getDisplayMetrics().density;
        float[] radii = new float[]{radius, radius, radius, radius, 0, 0, 0, 0};
        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(radii, null, null));
        background.getPaint().setColor(backgroundColor);
        panelView.setBackground(background);

        for (int i = 0; i < panelView.getChildCount(); i++) {
            ((TextView) panelView.getChildAt(i)).setTextColor(textColor);
        }
    }
}
