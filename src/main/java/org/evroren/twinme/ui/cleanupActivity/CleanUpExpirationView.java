/*
 * Builds a bottom sheet in code over a dimmed full-screen background: a bold title, a message and
 * one tappable row per Period value, in declaration order. setLocalCleanUpActivity sets the title
 * and setCleanUpExpiration colours the row of the current period. Tapping a row hands a VALUE
 * configuration for that period to the listener and then dismisses the sheet. The observer
 * dismisses on its dismiss click and tells the listener onCloseExpiration from its close-animation
 * callback, so the listener hears of the close whether or not a period was picked.
 */
package org.evroren.twinme.ui.cleanupActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util2.BaseItemView;

import java.util.ArrayList;
import java.util.List;

/**
 * Overlay listing the clean-up periods, built in code. Picking one hands a new configuration to
 * the listener and closes the overlay; a tap on the dimmed background closes it too.
 */
public class CleanUpExpirationView extends BaseItemView {

    public interface CleanUpExpirationListener {

        void onUpdateExpiration(CleanUpConfiguration configuration);

        void onCloseExpiration();
    }

    /**
     * Rows are kept in Period ordinal order, so index i matches Period.values()[i], which
     * setCleanUpExpiration relies on.
     */
    private final List<TextView> periodViews = new ArrayList<>();
    @Nullable
    private CleanUpExpirationListener listener;

    public CleanUpExpirationView(@NonNull Context context, @Nullable AttributeSet attrs) {

        super(context, attrs);

        // Twenty density-independent pixels taken from the system display metrics; half of this
        // spaces the title and each row.
        final int padding = (int) (20 * Resources.getSystem().getDisplayMetrics().density);

        backgroundView = new View(context);
        backgroundView.setBackgroundColor(DesignConstants.OVERLAY_COLOR);
        addView(backgroundView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout panelView = new LinearLayout(context);
        panelView.setOrientation(LinearLayout.VERTICAL);
        panelView.setPadding(padding, padding, padding, padding);
        // A clickable panel consumes its own taps, so a tap on the sheet does not reach the
        // background behind it.
        panelView.setClickable(true);
        panelView.setBackgroundColor(DesignConstants.POPUP_BACKGROUND_COLOR);
        // Bottom gravity pins the sheet to the lower edge while the background fills the whole
        // view.
        addView(panelView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        // backgroundView, containerView, titleView and messageView are inherited fields, and all
        // of them are assigned before initViews runs.
        containerView = panelView;

        titleView = new TextView(context);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);
        titleView.setPadding(0, 0, 0, padding / 2);
        panelView.addView(titleView);

        messageView = new TextView(context);
        messageView.setText(R.string.clean_up_activity_expiration_title);
        messageView.setTextColor(DesignConstants.SECONDARY_TEXT_COLOR);
        panelView.addView(messageView);

        for (CleanUpConfiguration.Period period : CleanUpConfiguration.Period.values()) {
            TextView periodView = new TextView(context);
            periodView.setText(CleanUpConfiguration.getPeriodTitle(context, period));
            periodView.setPadding(0, padding / 2, 0, padding / 2);
            // Each listener captures the period of its own loop pass, so a tap reports the period
            // of that row.
            periodView.setOnClickListener(view -> onPeriodClick(period));
            panelView.addView(periodView);
            periodViews.add(periodView);
        }

        setObserver(new CallEventObserver() {

            @Override
            public void onDismissClick() {

                dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean fromConfirmAction) {

                // The listener is optional; with none set, closes and picks go unreported.
                if (listener != null) {
                    listener.onCloseExpiration();
                }
            }
        });
        // Called last, once every view above exists.
        initViews();
    }

    public void setOnCleanUpExpirationListener(@Nullable CleanUpExpirationListener listener) {

        this.listener = listener;
    }

    /**
     * The title names the clean-up of the screen: local or not.
     */
    public void setLocalCleanUpActivity(@NonNull CleanUpActivity activity) {

        titleView.setText(activity.isLocalCleanUp() ? R.string.myspace_view_list_item_local_clean_up : R.string.myspace_view_list_item_clean_up);
    }

    /**
     * Marks the period of the configuration, unless it cleans everything.
     */
    public void setCleanUpExpiration(@NonNull CleanUpConfiguration configuration) {

        for (int i = 0; i < periodViews.size(); i++) {
            // ALL mode marks no row because no period applies; otherwise the period's ordinal
            // picks the row.
            boolean selected = configuration.getMode() == CleanUpConfiguration.Mode.VALUE && configuration.getPeriod().ordinal() == i;
            periodViews.get(i).setTextColor(selected ? DesignConstants.getMainColor() : DesignConstants.FONT_COLOR_DEFAULT);
        }
    }

    private void onPeriodClick(@NonNull CleanUpConfiguration.Period period) {

        if (listener != null) {
            // A pick always makes a new VALUE configuration whose reference date is now, not the
            // date of the configuration that was shown.
            listener.onUpdateExpiration(new CleanUpConfiguration(CleanUpConfiguration.Mode.VALUE, period));
        }
        // Dismisses even when no listener is set, so the sheet does not stay open after a pick.
        dismiss();
    }
}
