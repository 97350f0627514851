/*
 * Builds a confirmation overlay in code on top of BaseItemView. It adds a full-size background
 * view, then a centered vertical panel with title, message, confirm and cancel texts, and assigns
 * each to the matching base field so initViews can wire their clicks. setForceDarkMode applies the
 * colors and can be called again later. setObserver(Observer) adapts the three-method Observer to
 * the base CallEventObserver. Confirm and cancel taps only reach the observer, so closing the
 * overlay after them is up to the caller.
 */
package app.util2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.style.DesignConstants;

/**
 * Confirmation overlay with a title, a message and confirm and cancel buttons, built in code. A
 * tap on the dimmed background closes it; the observer's onDismiss comes when it is closed.
 */
public class ConfirmDialogView extends BaseItemView {

    public interface Observer {

        void onConfirmClick();

        void onCancelClick();

        void onDismiss();
    }

    private static final int DARK_PANEL_COLOR = 0xFF2C2C2E;

    private final LinearLayout panelView;

    public ConfirmDialogView(@NonNull Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

        // System display density turns dp into pixels; at density 2 the 20 dp padding is 40 px and
        // the 11 dp button radius is 22 px.
        final float density = Resources.getSystem().getDisplayMetrics().density;
        final int padding = (int) (20 * density);

        // Added first so it lies beneath the panel; the base class makes a tap on it call
        // onDismissClick.
        backgroundView = new View(context);
        addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        panelView = new LinearLayout(context);
        panelView.setOrientation(LinearLayout.VERTICAL);
        panelView.setPadding(padding, padding, padding, padding);
        // Clickable so taps on the panel are consumed there and do not fall through to the
        // background view, which would close the overlay.
        panelView.setClickable(true);
        final LayoutParams panelParams = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        panelParams.leftMargin = panelParams.rightMargin = padding;
        addView(panelView, panelParams);
        containerView = panelView;
        contentView = panelView;

        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        panelView.addView(titleView);

        messageView = new TextView(context);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, padding / 2, 0, padding);
        panelView.addView(messageView);

        confirmTextView = new TextView(context);
        confirmTextView.setText(android.R.string.ok);
        confirmTextView.setGravity(Gravity.CENTER);
        confirmTextView.setTextColor(Color.WHITE);
        confirmTextView.setPadding(0, padding / 2, 0, padding / 2);
        final float radius = 11f * density;
        // RoundRectShape takes eight values, an x and a y radius for each of the four corners; the
        // null inner shapes make it a filled shape.
        final ShapeDrawable confirmBackground = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        confirmBackground.getPaint().setColor(DesignConstants.getMainColor());
        confirmTextView.setBackground(confirmBackground);
        panelView.addView(confirmTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        confirmView = confirmTextView;

        cancelTextView = new TextView(context);
        cancelTextView.setText(android.R.string.cancel);
        cancelTextView.setGravity(Gravity.CENTER);
        cancelTextView.setPadding(0, padding / 2, 0, 0);
        panelView.addView(cancelTextView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cancelView = cancelTextView;

        // Must run after every view above exists, since it styles the panel, background, title,
        // message and cancel views; initViews then attaches the click listeners and requests
        // layout.
        setForceDarkMode(false);
        initViews();
    }

    public void setTitle(@Nullable String title) {

        titleView.setText(title);
    }

    public void setMessage(@Nullable String message) {

        messageView.setText(message);
    }

    /**
     * Dark colors whatever the theme, for screens that are always dark.
     */
    public void setForceDarkMode(boolean forceDarkMode) {

        final int panelColor = forceDarkMode ? DARK_PANEL_COLOR : DesignConstants.POPUP_BACKGROUND_COLOR;
        // The confirm button keeps its main color and white text in both modes; only the panel,
        // dim and other text colors switch.
        final int textColor = forceDarkMode ? Color.WHITE : DesignConstants.FONT_COLOR_DEFAULT;
        final float radius = 14f * Resources.getSystem().getDisplayMetrics().density;
        // A new drawable is built on each call, so a later call replaces the panel background
        // instead of recoloring the old one.
        final ShapeDrawable panelBackground = new ShapeDrawable(new RoundRectShape(new float[]{radius, radius, radius, radius, radius, radius, radius, radius}, null, null));
        panelBackground.getPaint().setColor(panelColor);
        panelView.setBackground(panelBackground);
        backgroundView.setBackgroundColor(forceDarkMode ? 0xB3000000 : DesignConstants.OVERLAY_COLOR);
        titleView.setTextColor(textColor);
        messageView.setTextColor(textColor);
        cancelTextView.setTextColor(textColor);
    }

    public void setObserver(@Nullable Observer observer) {

        // The cast picks the base overload; a bare null would match both setObserver methods and
        // not compile.
        if (observer == null) {
            setObserver((CallEventObserver) null);
            return;
        }
        setObserver(new CallEventObserver() {
            @Override
            public void onConfirmClick() {

                observer.onConfirmClick();
            }

            @Override
            public void onCancelClick() {

                observer.onCancelClick();
            }

            @Override
            public void onDismissClick() {

                // A background tap starts the base fade-out, and the observer hears of it only
                // when onCloseViewAnimationEnd fires.
                dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean fromConfirmAction) {

                // onDismiss comes after every close, whether or not confirm was tapped, since
                // fromConfirmAction is not passed on.
                observer.onDismiss();
            }
        });
    }
}
