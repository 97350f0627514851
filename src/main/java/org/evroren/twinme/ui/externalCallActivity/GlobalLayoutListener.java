package org.evroren.twinme.ui.externalCallActivity;

import android.view.ViewTreeObserver;

/**
 * Waits for the first layout of the sheet, then records the overlay and container heights and
 * shows the sheet.
 */
class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final OnboardingExternalCallActivity activity;

    GlobalLayoutListener(OnboardingExternalCallActivity onboardingExternalCallActivity) {
        activity = onboardingExternalCallActivity;
    }

    @Override
    public void onGlobalLayout() {

        // Removed first so the work runs only on the first layout pass.
        activity.containerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (!activity.isOpened) {
            // Heights are read 300 ms later, after layout. Nothing is scheduled if the sheet is
            // already open.
            activity.containerView.postDelayed(() -> {
                activity.overlayHeight = activity.overlayView.getHeight();
                activity.containerHeight = activity.containerView.getHeight();

                activity.showSheet();
            }, 300);
        }
    }
}
