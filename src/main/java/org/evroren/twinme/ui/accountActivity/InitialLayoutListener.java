/*
 * Listens once for the panel's first global layout. It removes itself, then, if the panel is not
 * shown yet, waits 300 ms and stores the measured overlay and panel heights in the activity. It
 * then calls onPanelLaidOut to slide the panel in.
 */
package org.evroren.twinme.ui.accountActivity;

import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

/* package */ class InitialLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final DeleteAccountConfirmActivity activity;

    //
    // Package Specific Methods
    //

    InitialLayoutListener(@NonNull DeleteAccountConfirmActivity activity) {
        this.activity = activity;
    }

    //
    // Override Methods
    //

    @Override
    public void onGlobalLayout() {
        // Removed first, so later layouts, such as the keyboard opening, do not measure again or
        // restart the slide-in.
        activity.slidingPanel.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        if (!activity.panelShown) {
            // The heights are read after a 300 ms delay rather than during this callback.
            activity.slidingPanel.postDelayed(() -> {
                activity.overlayHeight = activity.overlayView2.getHeight();
                activity.panelHeight = activity.slidingPanel.getHeight();
                activity.onPanelLaidOut();
            }, 300);
        }
    }
}
