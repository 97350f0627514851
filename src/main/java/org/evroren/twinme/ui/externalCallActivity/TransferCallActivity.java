/*
 * Builds a black call screen with an info card, a body card holding three colored rows, a contact
 * pill, three round action buttons, a large rounded button and a tap-to-action button, all sized
 * from DesignConstants ratios. Most taps go to handlers inherited from
 * AbstractExternalCallActivity: onActionClick, onNoClick, onYesClick and onTwinmeClick. The first
 * action button opens EditIdentityActivity for the current external call. The tap-to-action button
 * goes through ClickDebouncer, which lets one tap through to a confirmation dialog, and confirming
 * asks externalCallService to transfer externalCall. setupViews must run before any tap, since it
 * creates the debouncer that the dialog callbacks re-arm.
 */
package org.evroren.twinme.ui.externalCallActivity;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import dialogs.ConfirmDialog;

import androidx.core.view.ViewCompat;

import org.evroren.device.android.twinme.R;
import app.style.DesignConstants;
import app.util2.BaseItemView;

import org.evroren.twinme.ui.EditIdentityActivity;
import org.evroren.twinme.utils.RoundedView;

/**
 * Uses the inherited call state (externalCall, externalCallService, avatar) and assigns the
 * inherited views titleView, avatarView, iconView, actionTextView and callView.
 */
public class TransferCallActivity extends AbstractExternalCallActivity {

    /**
     * Created and armed in setupViews; it gates the tap-to-action button so that only one
     * confirmation dialog opens at a time.
     */
    private ClickDebouncer clickDebouncer;

    //
    // Override AbstractExternalCallActivity methods
    //

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupViews() {

        // Colors are set up for the current app state before any DesignConstants color below is
        // read.
        DesignConstants.setupColors(this, getAppState());

        setContentView(R.layout.external_call_onboarding_3);

        // The status bar, the toolbar and the inset handling all use the same toolbarColor.
        int color = AbstractExternalCallActivity.toolbarColor;

        setStatusBarColor(color);

        setupColoredToolbar(R.id.external_call_onboarding_3_toolbar, color);
        showToolBar(true);
        showBackButton(true);
        setNavigationBarColor(Color.BLACK);
        setTitle(getString(R.string.transfer_call_activity_title));

        applyWindowInsets(R.id.external_call_screen_frame_layout, R.id.external_call_onboarding_3_toolbar, R.id.external_call_screen_scene, AbstractExternalCallActivity.toolbarColor, false);

        View scene = findViewById(R.id.external_call_screen_scene);

        scene.setBackgroundColor(Color.BLACK);

        View infoCardView = findViewById(R.id.external_call_info_view);

        // Info card: 6 dp radius on every corner, a fill with a 3 px stroke in the card stroke
        // color; LayerDrawable draws in array order, so the stroke sits on top of the fill.
        float density = Resources.getSystem().getDisplayMetrics().density;
        float r = 6.f * density;
        float[] outerRadii = new float[8];
        outerRadii[0] = r; // top-left-x
        outerRadii[1] = r; // top-left-y
        outerRadii[2] = r; // top-right-x
        outerRadii[3] = r; // top-right-y
        outerRadii[4] = r; // bottom-right-x
        outerRadii[5] = r; // bottom-right-y
        outerRadii[6] = r; // bottom-left-x
        outerRadii[7] = r; // bottom-left-y

        ShapeDrawable background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(AbstractExternalCallActivity.cardFillColor);

        ShapeDrawable border = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        border.getPaint().setColor(AbstractExternalCallActivity.cardStrokeColor);
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(3f);

        Drawable[] layerDrawables = new Drawable[]{background, border};
        LayerDrawable layerList = new LayerDrawable(layerDrawables);
        ViewCompat.setBackground(infoCardView, layerList);

        View bodyCardView = findViewById(R.id.external_call_body_view);

        // Body card: the same 6 dp radius on the top corners only, with a square bottom, the
        // inner-card fill and the same stroke layer.
        outerRadii = new float[8];
        outerRadii[0] = r; // top-left-x
        outerRadii[1] = r; // top-left-y
        outerRadii[2] = r; // top-right-x
        outerRadii[3] = r; // top-right-y
        outerRadii[4] = 0; // bottom-right-x
        outerRadii[5] = 0; // bottom-right-y
        outerRadii[6] = 0; // bottom-left-x
        outerRadii[7] = 0; // bottom-left-y

        background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(AbstractExternalCallActivity.innerCardFillColor);

        border = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        border.getPaint().setColor(AbstractExternalCallActivity.cardStrokeColor);
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.getPaint().setStrokeWidth(3f);

        layerDrawables = new Drawable[]{background, border};
        layerList = new LayerDrawable(layerDrawables);
        ViewCompat.setBackground(bodyCardView, layerList);
        // e.g. heightRatio 1.5 gives a card 135 px tall.
        bodyCardView.getLayoutParams().height = (int) (90 * DesignConstants.heightRatio);

        // Three colored rows, each inset 20 × widthRatio; both leftMargin and the start margin are
        // written, so the inset applies whether the parent resolves absolute or relative margins.
        RoundedView firstRoundedView = findViewById(R.id.external_call_first_rounded_view);
        firstRoundedView.setColor(AbstractExternalCallActivity.rowOneColor);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) firstRoundedView.getLayoutParams();
        layoutParams.leftMargin = (int) (20 * DesignConstants.widthRatio);
        layoutParams.setMarginStart((int) (20 * DesignConstants.widthRatio));

        RoundedView secondRoundedView = findViewById(R.id.external_call_second_rounded_view);
        secondRoundedView.setColor(AbstractExternalCallActivity.rowTwoColor);
        layoutParams = (ViewGroup.MarginLayoutParams) secondRoundedView.getLayoutParams();
        layoutParams.leftMargin = (int) (20 * DesignConstants.widthRatio);
        layoutParams.setMarginStart((int) (20 * DesignConstants.widthRatio));

        RoundedView thirdRoundedView = findViewById(R.id.external_call_third_rounded_view);
        thirdRoundedView.setColor(AbstractExternalCallActivity.rowThreeColor);
        layoutParams = (ViewGroup.MarginLayoutParams) thirdRoundedView.getLayoutParams();
        layoutParams.leftMargin = (int) (20 * DesignConstants.widthRatio);
        layoutParams.setMarginStart((int) (20 * DesignConstants.widthRatio));

        // Contact pill: 26 dp radius on every corner, with a plain fill and no stroke.
        View contactInfoView = findViewById(R.id.external_call_contact_info_view);
        outerRadii = new float[8];
        r = 26.f * density;
        outerRadii[0] = r; // top-left-x
        outerRadii[1] = r; // top-left-y
        outerRadii[2] = r; // top-right-x
        outerRadii[3] = r; // top-right-y
        outerRadii[4] = r; // bottom-right-x
        outerRadii[5] = r; // bottom-right-y
        outerRadii[6] = r; // bottom-left-x
        outerRadii[7] = r; // bottom-left-y

        background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(AbstractExternalCallActivity.actionFillColor);

        ViewCompat.setBackground(contactInfoView, background);

        // End inset for the pill, mixing height and width ratios: with both ratios at 1 it is 52 +
        // 44 = 96 px, while the left/start inset stays at 20 × widthRatio.
        int padding = (int) (52 * DesignConstants.heightRatio + 44 * DesignConstants.widthRatio);

        layoutParams = (ViewGroup.MarginLayoutParams) contactInfoView.getLayoutParams();
        layoutParams.leftMargin = (int) (20 * DesignConstants.widthRatio);
        layoutParams.rightMargin = padding;

        layoutParams.setMarginStart((int) (20 * DesignConstants.widthRatio));
        layoutParams.setMarginEnd(padding);

        titleView = findViewById(R.id.external_call_name_view);
        DesignConstants.setFont(titleView, DesignConstants.headerFont);
        titleView.setTextColor(Color.WHITE);

        // The avatar keeps 24 × widthRatio on its right/end side.
        avatarView = findViewById(R.id.external_call_avatar_view);
        layoutParams = (ViewGroup.MarginLayoutParams) avatarView.getLayoutParams();
        layoutParams.rightMargin = (int) (24 * DesignConstants.widthRatio);
        layoutParams.setMarginEnd((int) (24 * DesignConstants.widthRatio));

        TextView recipientView = findViewById(R.id.external_call_recipient_view);
        DesignConstants.setFont(recipientView, DesignConstants.captionFont);
        recipientView.setTextColor(Color.WHITE);

        // The contact row gets a white box with 11 dp corners.
        View callDirectlyView = findViewById(R.id.external_call_info_contact_view);

        density = Resources.getSystem().getDisplayMetrics().density;
        r = 11.f * density;
        outerRadii = new float[8];
        outerRadii[0] = r; // top-left-x
        outerRadii[1] = r; // top-left-y
        outerRadii[2] = r; // top-right-x
        outerRadii[3] = r; // top-right-y
        outerRadii[4] = r; // bottom-right-x
        outerRadii[5] = r; // bottom-right-y
        outerRadii[6] = r; // bottom-left-x
        outerRadii[7] = r; // bottom-left-y

        background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(Color.WHITE);

        ViewCompat.setBackground(callDirectlyView, background);

        // The contact row and the contact name both lead to onActionClick.
        callDirectlyView.setOnClickListener(v -> onActionClick());

        iconView = findViewById(R.id.external_call_contact_image_view);
        actionTextView = findViewById(R.id.external_call_contact_name_view);
        DesignConstants.setFont(actionTextView, DesignConstants.labelFont);
        actionTextView.setTextColor(Color.WHITE);

        actionTextView.setOnClickListener(v -> onActionClick());

        // From here on contactInfoView is reused for three other views: the body container
        // (onNoClick), the first button (openEditIdentity) and the second button (onYesClick).
        contactInfoView = findViewById(R.id.external_call_body_container_view);
        contactInfoView.setOnClickListener(v -> onNoClick());

        // Each round action button is black with a border of width 1 in borderColor, a
        // white-tinted icon and a white label.
        RoundedView roundedView = findViewById(R.id.external_call_first_round_view);
        roundedView.setBorder(1f, AbstractExternalCallActivity.borderColor);
        roundedView.setColor(Color.BLACK);

        ImageView imageView = findViewById(R.id.external_call_first_image_view);
        imageView.setColorFilter(Color.WHITE);

        TextView textView = findViewById(R.id.external_call_first_action_view);
        DesignConstants.setFont(textView, DesignConstants.labelFont);
        textView.setTextColor(Color.WHITE);

        contactInfoView = findViewById(R.id.external_call_first_button_view);
        contactInfoView.setOnClickListener(v -> openEditIdentity());

        roundedView = findViewById(R.id.external_call_second_round_view);
        roundedView.setBorder(1f, AbstractExternalCallActivity.borderColor);
        roundedView.setColor(Color.BLACK);

        imageView = findViewById(R.id.external_call_second_image_view);
        imageView.setColorFilter(Color.WHITE);

        textView = findViewById(R.id.external_call_second_action_view);
        DesignConstants.setFont(textView, DesignConstants.labelFont);
        textView.setTextColor(Color.WHITE);

        contactInfoView = findViewById(R.id.external_call_second_button_view);
        contactInfoView.setOnClickListener(v -> onYesClick());

        roundedView = findViewById(R.id.external_call_third_round_view);
        roundedView.setBorder(1f, AbstractExternalCallActivity.borderColor);
        roundedView.setColor(Color.BLACK);

        imageView = findViewById(R.id.external_call_third_image_view);
        imageView.setColorFilter(Color.WHITE);

        textView = findViewById(R.id.external_call_third_action_view);
        DesignConstants.setFont(textView, DesignConstants.labelFont);
        textView.setTextColor(Color.WHITE);

        // Large button: buttonHeight tall, drawn in the main color, and tapping it calls
        // onTwinmeClick.
        View keyboardView = findViewById(R.id.external_call_keyboard_view);
        keyboardView.setOnClickListener(v -> onTwinmeClick());
        keyboardView.getLayoutParams().height = DesignConstants.buttonHeight;

        // Negative bottom margin of half the button height: buttonHeight 120 gives −60, and the
        // subtitle further down gets a top margin of +60.
        layoutParams = (ViewGroup.MarginLayoutParams) keyboardView.getLayoutParams();
        layoutParams.bottomMargin = -(int) (DesignConstants.buttonHeight * 0.5f);

        density = Resources.getSystem().getDisplayMetrics().density;
        // Radius is half the button height truncated to int, then scaled by density: 120 gives 60
        // × density.
        r = ((int) (DesignConstants.buttonHeight * 0.5f)) * density;
        outerRadii = new float[8];
        outerRadii[0] = r; // top-left-x
        outerRadii[1] = r; // top-left-y
        outerRadii[2] = r; // top-right-x
        outerRadii[3] = r; // top-right-y
        outerRadii[4] = r; // bottom-right-x
        outerRadii[5] = r; // bottom-right-y
        outerRadii[6] = r; // bottom-left-x
        outerRadii[7] = r; // bottom-left-y

        background = new ShapeDrawable(new RoundRectShape(outerRadii, null, null));
        background.getPaint().setColor(DesignConstants.getMainColor());
        ViewCompat.setBackground(keyboardView, background);

        ImageView logoView = findViewById(R.id.external_call_dialer_view);
        logoView.setColorFilter(Color.WHITE);

        // The logo is a square of 42 × heightRatio, inset 36 × widthRatio from the start.
        ViewGroup.LayoutParams imageLayoutParams = logoView.getLayoutParams();
        imageLayoutParams.height = imageLayoutParams.width = (int) (42 * DesignConstants.heightRatio);

        layoutParams = (ViewGroup.MarginLayoutParams) logoView.getLayoutParams();
        layoutParams.leftMargin = (int) (36 * DesignConstants.widthRatio);
        layoutParams.setMarginStart((int) (36 * DesignConstants.widthRatio));

        recipientView = findViewById(R.id.external_call_keyboard_view_recipient_view);
        DesignConstants.setFont(recipientView, DesignConstants.headerFont);
        recipientView.setTextColor(Color.WHITE);

        // The recipient label gets 36 × widthRatio on both sides, written as left/right and as
        // start/end.
        layoutParams = (ViewGroup.MarginLayoutParams) recipientView.getLayoutParams();
        layoutParams.leftMargin = (int) (36 * DesignConstants.widthRatio);
        layoutParams.rightMargin = (int) (36 * DesignConstants.widthRatio);
        layoutParams.setMarginStart((int) (36 * DesignConstants.widthRatio));
        layoutParams.setMarginEnd((int) (36 * DesignConstants.widthRatio));

        textView = findViewById(R.id.external_call_keyboard_keyboard_view_subtitle_view);
        DesignConstants.setFont(textView, DesignConstants.SUBTITLE_FONT);
        textView.setTextColor(DesignConstants.subtitleColor);

        layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        layoutParams.topMargin = (int) (DesignConstants.buttonHeight * 0.5f);

        // Tap-to-action button, buttonHeight tall, routed through the debouncer instead of a plain
        // listener.
        View tapToActionView = findViewById(R.id.external_call_tap_to_feature_view);
        clickDebouncer = new ClickDebouncer();
        // ClickDebouncer starts with enabled true, which blocks clicks; disable() arms it so the
        // first tap opens the dialog.
        clickDebouncer.disable();
        tapToActionView.setOnClickListener(clickDebouncer);
        tapToActionView.getLayoutParams().height = DesignConstants.buttonHeight;

        textView = findViewById(R.id.external_call_optional_action_view);
        DesignConstants.setFont(textView, DesignConstants.buttonFont);
        textView.setTextColor(DesignConstants.buttonTextColor);

        callView = findViewById(R.id.external_call_view);
    }

    /**
     * Passes the external call's id to EditIdentityActivity under the CallReceiverId extra.
     */
    private void openEditIdentity() {

        // Opened from the side menu the screen has no call receiver.
        if (externalCall == null) {

            return;
        }

        startActivityWithId(EditIdentityActivity.class, "org.evroren.device.android.twinme.CallReceiverId", externalCall.getId());
    }

    /**
     * The confirm callback uses both the service and the call, so the dialog is built only when
     * both are set.
     */
    private void showConfirmationDialog() {
        if (externalCallService == null) {

            return;
        }

        if (externalCall == null) {

            return;
        }

        // The dialog is a view added to this frame layout, so it has to be detached from the same
        // container afterwards.
        ViewGroup container = findViewById(R.id.external_call_screen_frame_layout);
        ConfirmDialog dialog = new ConfirmDialog(this, null);
        dialog.setAvatar(avatar, false);
        // The message is the title string and the subtitle string, separated by a blank line.
        dialog.setMessage(getString(R.string.transfer_call_activity_message) + "\n\n" + getString(R.string.transfer_call_activity_subtitle));
        // Confirm transfers the call and dismisses. Cancel and dismiss first re-arm the debouncer
        // so the button can open the dialog again, while after confirm it stays blocked.
        dialog.setObserver(new BaseItemView.CallEventObserver() {

            @Override
            public void onConfirmClick() {

                externalCallService.transferCall(externalCall);

                dialog.dismiss();
            }

            @Override
            public void onCancelClick() {

                clickDebouncer.disable();

                dialog.dismiss();
            }

            @Override
            public void onDismissClick() {

                clickDebouncer.disable();

                dialog.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean state) {

                // Only this callback detaches the dialog from the container. The other callbacks
                // just call dismiss.
                container.removeView(dialog);
            }

        });
        container.addView(dialog);
        dialog.show();
    }

    /**
     * Single-shot gate for the tap-to-action button. While enabled is true, clicks are ignored; a
     * click while it is false sets it to true and opens the dialog, so repeated taps open only
     * one. disable() sets it back to false, which setupViews does once and the dialog's cancel and
     * dismiss callbacks do again.
     */
    private class ClickDebouncer implements View.OnClickListener {

        /**
         * True blocks clicks; it starts true, so nothing passes until disable() is called.
         */
        private boolean enabled = true;

        void disable() {

            enabled = false;
        }

        @Override
        public void onClick(View v) {

            if (enabled) {

                return;
            }

            // Set before the dialog is shown, so taps arriving in the meantime hit the early
            // return.
            enabled = true;

            showConfirmationDialog();
        }
    }
}
