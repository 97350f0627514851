/*
 * Waits for the sheet's first global layout, then after 300 ms copies the measured backdrop and
 * sheet heights onto the activity and starts its layout animation, unless layout is already
 * completed.
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.view.ViewTreeObserver;

class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final OnboardingExternalCallActivity activity;

    GlobalLayoutListener(OnboardingExternalCallActivity onboardingExternalCallActivity) {
        activity = onboardingExternalCallActivity;
    }

    @Override
    public void onGlobalLayout() {

        // Unregistering comes first so this work runs only once.
        activity.sheetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (!activity.layoutCompleted) {
            activity.sheetView.postDelayed(() -> {
                activity.overlayHeight = activity.backgroundView.getHeight();
                activity.sheetHeight = activity.sheetView.getHeight();

                activity.animateLayout();
            }, 300);
        }
    }
}
