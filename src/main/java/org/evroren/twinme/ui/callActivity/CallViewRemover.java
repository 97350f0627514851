/*
 * Reacts to a call overlay's events for the activity: a connection notifies the activity and
 * dismisses the overlay, while busy or failed only dismiss it. On removal it detaches the overlay
 * from the activity's container and then informs the activity.
 */
package org.evroren.twinme.ui.callActivity;

import overlays.CallOverlayView;

import app.util2.BaseItemView.CallEventObserver;

class CallViewRemover implements CallEventObserver {
    final CallActivity activity;
    final CallOverlayView overlayView;

    CallViewRemover(CallActivity callActivity, CallOverlayView overlay) {

        this.activity = callActivity;
        this.overlayView = overlay;
    }

    @Override
    public void onConnected() {

        this.activity.onOverlayConnected();
        this.overlayView.dismiss();
    }

    @Override
    public void onBusy() {

        this.overlayView.dismiss();
    }

    @Override
    public void onFailed() {

        this.overlayView.dismiss();
    }

    @Override
    public void onRemoved(boolean flag) {

        activity.containerView.removeView(this.overlayView);
        this.activity.onOverlayRemoved();
    }
}
