/*
 * Removes the splash screen view once an exit animation ends. An instance is attached as a
 * listener to that animator, and onAnimationEnd calls remove on the provider given to the
 * constructor.
 */
package org.evroren.twinme.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.core.splashscreen.SplashScreenViewProvider;

class AnimationEndListener extends AnimatorListenerAdapter {

    final SplashScreenViewProvider handler;
    final SplashScreenActivity activity;
    AnimationEndListener(SplashScreenActivity activity, SplashScreenViewProvider splashScreenViewProvider) {
        this.activity = activity;
        this.handler = splashScreenViewProvider;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Signal to system that the splash screen should be dismissed.
        handler.remove();
    }
}
