/*
 * Shows a bottom-sheet confirmation over a dimmed overlay. setupViews styles the views, parks the
 * panel below the display and registers InitialLayoutListener. After layout, that listener stores
 * the measured heights and calls onPanelLaidOut, which slides the panel in. Confirming takes two
 * taps: the first reveals the warning view and changes the texts, and the second succeeds only
 * while the typed text matches an accepted "OK". Cancel, an overlay tap and a confirmed delete all
 * leave through animatePanelOut. Its end callback sets RESULT_OK only when confirmed, then
 * finishes.
 */
package org.evroren.twinme.ui.accountActivity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import app.resources.PrimaryResourceIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;

import app.style.DesignConstants;

import org.evroren.twinme.ui.TwinmeBaseActivity;

public class DeleteAccountConfirmActivity extends TwinmeBaseActivity {

    /**
     * Set only by a successful second confirm tap; the slide-out end callback reads it to choose
     * the result.
     */
    private boolean confirmed = false;
    /**
     * Kept current by the text watcher after every edit of the input.
     */
    private boolean textMatches = false;

    //
    // Private Fields
    //

    View overlayView2;
    View slidingPanel;
    private EditText confirmInput;
    private View confirmButton;
    private TextView messageView;
    private TextView confirmLabel;
    private View warningView;

    /**
     * The first confirm tap only switches the panel to its warning state; later taps can confirm.
     */
    private boolean firstClickDone = false;

    /**
     * Measured by InitialLayoutListener and 0 until then. The slide animations compute their Y
     * positions from these two values.
     */
    int overlayHeight = 0;
    int panelHeight = 0;
    /**
     * Set by onPanelLaidOut; InitialLayoutListener checks it so the panel is not animated in a
     * second time.
     */
    boolean panelShown = false;
    private boolean showAnimationDone = false;
    private boolean hideAnimationDone = false;
    /**
     * Becomes true as soon as a slide-out starts, so a confirm tap during a cancel slide cannot
     * turn the result into RESULT_OK.
     */
    private boolean hideAnimationStarted = false;

    //
    // Private methods
    //

    private boolean isConfirmText(String text) {
        return text.equalsIgnoreCase("OK")
                || text.equalsIgnoreCase(getString(ResourceIds2.application_ok))
                || text.equalsIgnoreCase("ОК"); // Cyrillic.
    }

    private void setupViews() {
        // The overlay colour is composited over the toolbar and window colours, so the system bars
        // look dimmed to the same shade as the overlay.
        setBarColors(
                ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.TOOLBAR_COLOR),
                ColorUtils.compositeColors(DesignConstants.OVERLAY_COLOR, DesignConstants.WINDOW_BACKGROUND_COLOR)
        );

        setContentView(PrimaryResourceIds.delete_account_confirm_activity);

        // The window background is transparent, so the overlay view alone provides the dimming
        // behind the panel.
        setBackgroundColor(Color.TRANSPARENT);

        overlayView2  = findViewById(ResourceIds.delete_account_confirm_activity_overlay_view);
        slidingPanel  = findViewById(ResourceIds.delete_account_confirm_activity_sliding_panel);

        View inputLayout    = findViewById(ResourceIds.delete_account_confirm_activity_input_layout);
        ImageView iconView  = findViewById(ResourceIds.delete_account_confirm_activity_icon_view);
        TextView titleView  = findViewById(ResourceIds.delete_account_confirm_activity_title_view);
                messageView = findViewById(ResourceIds.delete_account_confirm_activity_message_view);
        confirmButton = findViewById(ResourceIds.delete_account_confirm_activity_confirm_view);
        confirmLabel = findViewById(ResourceIds.delete_account_confirm_activity_confirm_title_view);
        View cancelView = findViewById(ResourceIds.delete_account_confirm_activity_cancel_view);
        TextView cancelLabel  = findViewById(ResourceIds.delete_account_confirm_activity_cancel_title_view);

        final int overlayBackgroundColor = DesignConstants.OVERLAY_COLOR;

        overlayView2.setBackgroundColor(overlayBackgroundColor);
        // The overlay starts invisible, and animatePanelIn sets it to full opacity when the
        // slide-in begins.
        overlayView2.setAlpha(0.0f);
        overlayView2.setOnClickListener(v -> onOverlayClicked());

        // The panel starts below the visible area, so it does not show at its layout position
        // before the slide-in.
        slidingPanel.setY(DesignConstants.DISPLAY_HEIGHT);

        // Build the rounded panel
        final float r = Resources.getSystem().getDisplayMetrics().density * 40.0f;
        // RoundRectShape takes eight radii as x/y pairs clockwise from the top-left. Here only the
        // top corners are rounded by r and the bottom ones stay square. At density 2.0, r = 80
        // pixels.
        final float[] outer = new float[]{r, r, r, r, 0, 0, 0, 0};
        final RoundRectShape shape = new RoundRectShape(outer, null, null);
        final ShapeDrawable panelBackgroundShape = new ShapeDrawable(shape);
        final Paint paint = panelBackgroundShape.getPaint();
        paint.setColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        slidingPanel.setBackground(panelBackgroundShape);

        // Input
        final ViewGroup.LayoutParams lp = inputLayout.getLayoutParams();
        lp.height = DesignConstants.INPUT_LAYOUT_HEIGHT;

        final GradientDrawable drawable = new GradientDrawable();
        // The drawable is mutated so that setting its colour and radius does not touch state
        // shared with other drawables.
        drawable.mutate();
        drawable.setColor(Color.rgb(244, 244, 244));
        drawable.setShape(GradientDrawable.RECTANGLE);
        inputLayout.setBackground(drawable);

        final float cornerRadius = DesignConstants.INPUT_LAYOUT_HEIGHT / 2f;
        // The radius is half the input height multiplied by density. With a height of 100 and a
        // density of 2.0, it is 50 * 2 = 100 pixels.
        final float cornerRadiusPixels = cornerRadius * Resources.getSystem().getDisplayMetrics().density;

        drawable.setCornerRadius(cornerRadiusPixels);

        final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) inputLayout.getLayoutParams();
        mlp.topMargin = DesignConstants.INPUT_LAYOUT_TOP_MARGIN;

        // Title
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        final ViewGroup.MarginLayoutParams l1 = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        // Margins scale with the design ratio and the cast truncates. A ratio of 1.5 gives 40 *
        // 1.5 = 60 pixels.
        l1.topMargin = (int)(40f * DesignConstants.DESIGN_HEIGHT_RATIO);

        // Message
        messageView.setTextColor(DesignConstants.FONT_COLOR_MESSAGE);
        DesignConstants.updateTextFont(messageView, DesignConstants.MESSAGE_FONT);
        final String warnMessage = getString(ResourceIds2.delete_account_confirm_activity_message) + "\n\n" + getString(ResourceIds2.delete_account_confirm_activity_warning);
        messageView.setText(warnMessage);

        final ViewGroup.MarginLayoutParams l2 = (ViewGroup.MarginLayoutParams) messageView.getLayoutParams();
        l2.topMargin = (int)(30f * DesignConstants.DESIGN_HEIGHT_RATIO);

        // Button 1 (delete account)
        confirmButton.setOnClickListener(v -> onConfirmClicked());

        final float r1 = Resources.getSystem().getDisplayMetrics().density * 11.0f;
        // All eight radii are r1, so every corner of the confirm button is rounded by 11 dp
        // converted to pixels.
        final float[] outer1 = new float[]{r1, r1, r1, r1, r1, r1, r1, r1};
        final RoundRectShape shape1 = new RoundRectShape(outer1, null, null);
        final ShapeDrawable confirmBackgroundShape = new ShapeDrawable(shape1);
        final Paint paint1 = confirmBackgroundShape.getPaint();
        paint1.setColor(DesignConstants.DELETE_COLOR);
        confirmButton.setBackground(confirmBackgroundShape);

        confirmButton.getLayoutParams().width = DesignConstants.BUTTON_WIDTH;
        confirmButton.setMinimumHeight(DesignConstants.BUTTON_HEIGHT);

        final ViewGroup.MarginLayoutParams l3 = (ViewGroup.MarginLayoutParams) confirmButton.getLayoutParams();
        l3.topMargin = (int)(40f * DesignConstants.DESIGN_HEIGHT_RATIO);

        confirmLabel.setTextColor(Color.WHITE);
        DesignConstants.updateTextFont(confirmLabel, DesignConstants.FONT_BUTTON);

        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) confirmLabel.getLayoutParams();

        layoutParams.topMargin    = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 10);
        layoutParams.bottomMargin = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 10);
        layoutParams.leftMargin   = (int)(DesignConstants.DESIGN_WIDTH_RATIO * 20);
        layoutParams.rightMargin  = (int)(DesignConstants.DESIGN_WIDTH_RATIO * 20);

        // Button 2 (cancel)
        cancelView.setOnClickListener(v -> onCancelClicked());
        // The cancel area's height and bottom margin scale with the design height ratio. A ratio
        // of 0.5 gives 70 and 40 pixels.
        cancelView.getLayoutParams().height = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 140);

        final ViewGroup.MarginLayoutParams l4 = (ViewGroup.MarginLayoutParams) cancelView.getLayoutParams();
        l4.bottomMargin = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 80);

        cancelLabel.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        DesignConstants.updateTextFont(cancelLabel, DesignConstants.FONT_BUTTON);

        // Icon
        final ViewGroup.LayoutParams layoutParams2 = iconView.getLayoutParams();
        layoutParams2.width  = (int)(DesignConstants.DESIGN_WIDTH_RATIO * 400);
        layoutParams2.height = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 240);

        final ViewGroup.MarginLayoutParams l5 = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        l5.topMargin = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 40);

        warningView = findViewById(ResourceIds.delete_account_confirm_activity_warning_view);
        // Hidden until the first confirm tap, when onConfirmClicked makes it visible.
        warningView.setVisibility(View.GONE);

        // Reuses the button's radii, so the warning view has the same fully rounded corners as the
        // confirm button.
        final ShapeDrawable warningBackgroundShape = new ShapeDrawable(new RoundRectShape(outer1, null, null));
        warningBackgroundShape.getPaint().setColor(DesignConstants.EDIT_TEXT_BACKGROUND_COLOR);
        warningView.setBackground(warningBackgroundShape);

        warningView.getLayoutParams().width = DesignConstants.BUTTON_WIDTH;
        warningView.getLayoutParams().height = DesignConstants.BUTTON_HEIGHT;

        final ViewGroup.MarginLayoutParams l6 = (ViewGroup.MarginLayoutParams) warningView.getLayoutParams();
        l6.topMargin = (int)(DesignConstants.DESIGN_HEIGHT_RATIO * 30f);

        // Edit text input
        confirmInput = findViewById(ResourceIds.delete_account_confirm_activity_edit_text);
        DesignConstants.updateEditTextFont(confirmInput, DesignConstants.EDIT_TEXT_FONT);
        confirmInput.setHint("OK");
        confirmInput.setTextColor(DesignConstants.EDIT_TEXT_COLOR);
        confirmInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The button is never disabled, only dimmed to half opacity; onConfirmClicked
                // checks textMatches itself. On a match, the keyboard is also closed.
                if (isConfirmText(s.toString())) {
                    confirmButton.setAlpha(1f);
                    textMatches = true;
                    final InputMethodManager inputMethodManager =
                            (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // getSystemService can return null, so the keyboard is hidden only when the
                    // manager is available.
                    if (inputMethodManager != null) {
                        inputMethodManager.hideSoftInputFromWindow(confirmInput.getWindowToken(), 0);
                    }
                } else {
                    confirmButton.setAlpha(0.5f);
                    textMatches = false;
                }
            }
        });

        // Heights are unknown before layout, so measuring and the slide-in are deferred to the
        // global layout listener.
        final ViewTreeObserver vto = slidingPanel.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new InitialLayoutListener(this));
    }

    private void onCancelClicked() {
        animatePanelOut();
    }

    /**
     * Example: tap one shows the warning and new texts, even if "ok" is already typed. Tap two
     * with "ok" typed sets confirmed and slides the panel out. Tap two with other text does
     * nothing.
     */
    private void onConfirmClicked() {
        if (!firstClickDone) {
            firstClickDone = true;

            confirmButton.setAlpha(0.5f);
            warningView.setVisibility(View.VISIBLE);
            messageView.setText(getString(ResourceIds2.delete_account_confirm_activity_confirm_message));
            confirmLabel.setText(getString(ResourceIds2.delete_account_confirm_activity_confirm_title));

        } else {
            if (textMatches && !hideAnimationStarted) {
                confirmed = true;
                animatePanelOut();
            }
        }
    }

    private void onOverlayClicked() {
        animatePanelOut();
    }

    /**
     * Resets the animation flags and puts the panel back below the display before sliding it in.
     * This keeps the slide-in's start point consistent.
     */
    final void onPanelLaidOut() {
        panelShown = true;
        showAnimationDone = false;
        hideAnimationDone = false;

        slidingPanel.setY(DesignConstants.DISPLAY_HEIGHT);
        slidingPanel.invalidate();

        animatePanelIn();
    }

    /**
     * The guard blocks only after a slide-out has ended, so each call before then starts another
     * 300 ms slide. The panel moves from overlayHeight - panelHeight down to overlayHeight. For
     * example, with an overlay of 2000 and a panel of 800, Y goes from 1200 to 2000.
     */
    public void animatePanelOut() {
        if (hideAnimationDone) {
            return;
        }

        hideAnimationStarted = true;

        float vv1 = overlayHeight - panelHeight;
        float vv2 = overlayHeight;

        final List<Animator> animatorList = new ArrayList<>();
        final PropertyValuesHolder pvgy = PropertyValuesHolder.ofFloat(View.Y, vv1, vv2);
        final ObjectAnimator slideAnimLayout = ObjectAnimator.ofPropertyValuesHolder(slidingPanel, pvgy);
        slideAnimLayout.setDuration(300);
        animatorList.add(slideAnimLayout);

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorList);
        set.start();

        // When the slide-out ends, the overlay is cleared, the result is chosen from confirmed,
        // and the activity finishes. Because every exit path comes here, it is the only place that
        // sets a result.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                hideAnimationDone = true;

                overlayView2.setAlpha(0f);

                final Intent resultIntent = new Intent();
                // The result Intent carries no extras; the caller looks only at the result code.
                if (!confirmed) {
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                } else {
                    setResult(Activity.RESULT_OK, resultIntent);
                }

                DeleteAccountConfirmActivity.this.finish();
            }
        });
    }

    /**
     * The overlay jumps to full opacity at once rather than fading in. The panel then slides up
     * from overlayHeight to overlayHeight - panelHeight, which leaves its bottom at the overlay's
     * bottom edge.
     */
    public void animatePanelIn() {
        if (showAnimationDone) {
            return;
        }

        overlayView2.setAlpha(1f);

        float startY = overlayHeight;
        float finalY = overlayHeight - panelHeight;

        final List<Animator> animatorList = new ArrayList<>();
        final PropertyValuesHolder pvy = PropertyValuesHolder.ofFloat(View.Y, startY, finalY);
        final ObjectAnimator slideAnimLayout = ObjectAnimator.ofPropertyValuesHolder(slidingPanel, pvy);

        slideAnimLayout.setDuration(300);
        animatorList.add(slideAnimLayout);

        final AnimatorSet set = new AnimatorSet();
        set.playTogether(animatorList);
        set.start();

        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                showAnimationDone = true;
            }
        });
    }

    //
    // Override Activity methods
    //

    @Override
    public void finish() {
        // The exit transition is suppressed because the panel has already slid out by the time
        // finish runs.
        super.finish();

        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupViews();
        // Content, including the overlay, is laid out behind the system bars, so the dimming
        // reaches the screen edges.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
