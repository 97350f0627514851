package org.evroren.twinme.ui.externalCallActivity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.ClickToCallView;

import app.style.BitmapConfig;
import model.CallReceiver;
import services.ExternalCallService;

/**
 * Base of the call receiver invitation screens: they show, in the colours below, what a caller
 * sees of the call receiver given by the CallReceiverId extra (its name and avatar, and the
 * click-to-call card with the identity shown to the caller); the receiver and its avatar stay at hand
 * for the screen's actions.
 */
public abstract class AbstractExternalCallActivity extends TwinmeBaseActivity implements ExternalCallService.Observer {

    static final int toolbarColor = Color.BLACK;
    static final int cardFillColor = Color.rgb(28, 28, 30);
    static final int cardStrokeColor = Color.rgb(72, 72, 74);
    static final int innerCardFillColor = Color.rgb(44, 44, 46);
    static final int rowOneColor = Color.rgb(99, 99, 102);
    static final int rowTwoColor = Color.rgb(72, 72, 74);
    static final int rowThreeColor = Color.rgb(58, 58, 60);
    static final int actionFillColor = Color.rgb(0, 122, 255);
    static final int borderColor = Color.rgb(142, 142, 147);

    protected TextView titleView;
    protected CircularImageView avatarView;
    protected ImageView iconView;
    protected TextView actionTextView;
    protected ClickToCallView callView;
    @Nullable
    protected CallReceiver externalCall;
    @Nullable
    protected Bitmap avatar;

    protected ExternalCallService externalCallService;

    /**
     * Builds the screen's views; the call receiver is loaded once they are in place.
     */
    protected abstract void setupViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setupViews();

        externalCallService = new ExternalCallService(this, getTwinmeContext(), this);
        String externalCallId = getIntent().getStringExtra("org.evroren.device.android.twinme.CallReceiverId");
        // Without one (the transfer screen from the side menu) the screen shows its sample only.
        if (externalCallId != null) {
            externalCallService.getExternalCall(UUID.fromString(externalCallId));
        }
    }

    @Override
    protected void onDestroy() {

        externalCallService.dispose();

        super.onDestroy();
    }

    //
    // Override ExternalCallService.Observer methods
    //

    @Override
    public void onExternalCallUpdated(CallReceiver externalCall) {

        this.externalCall = externalCall;
        externalCallService.getAvatar(externalCall, (Bitmap avatar) -> {
            this.avatar = avatar;
            String name = externalCall.getName() != null ? externalCall.getName() : "";
            String identityName = externalCall.getIdentityName() != null ? externalCall.getIdentityName() : name;
            if (titleView != null) {
                titleView.setText(name);
            }
            if (avatarView != null) {
                avatarView.setImages(this, null, new BitmapConfig(avatar, 0.5f, 0.5f, 0.5f));
                avatarView.setVisibility(avatar != null ? View.VISIBLE : View.INVISIBLE);
            }
            if (callView != null) {
                callView.setContent(this, identityName, avatar, null, externalCall.getDescription(), externalCall.getIdentityDescription());
            }
        });
    }

    @Override
    public void onExternalCallDeleted(UUID externalCallId) {

        finish();
    }

    /**
     * The page behind the background: the window's colour.
     */
    protected void setBackgroundColor(int color) {

        getWindow().getDecorView().setBackgroundColor(color);
    }

    /**
     * Closes the invitation.
     */
    protected void onActionClick() {

        finish();
    }

    /**
     * The caller declines: the invitation closes.
     */
    protected void onNoClick() {

        finish();
    }

    /**
     * The caller accepts: here the sample shows the click-to-call card.
     */
    protected void onYesClick() {

        if (callView != null) {
            callView.setVisibility(android.view.View.VISIBLE);
        }
    }

    /**
     * The app's button of the sample: it brings the screen back to the card.
     */
    protected void onTwinmeClick() {

        onYesClick();
    }
}
