/*
 * Runs once after the onboarding sheet's first global layout. It unregisters itself, and unless
 * the activity's layout has already completed, it waits 300 ms, stores the measured overlay and
 * sheet heights in the activity and starts its layout animation.
 */
package org.evroren.twinme.ui.spaces;

import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;

class OnboardingLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    @NonNull
    final OnboardingSpaceActivity activity;

    OnboardingLayoutListener(@NonNull OnboardingSpaceActivity activity) {

        this.activity = activity;
    }

    @Override
    public void onGlobalLayout() {

        // Removed first so later layout passes do not schedule the animation again.
        this.activity.sheetView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

        if (!this.activity.layoutCompleted) {
            // Schedule the animation of the sheetView after a 300ms delay.
            this.activity.sheetView.postDelayed(() -> {
                this.activity.overlayHeight = this.activity.backgroundView.getHeight();
                this.activity.sheetHeight = this.activity.sheetView.getHeight();

                this.activity.animateLayout();
            }, 300);
        }
    }
}
