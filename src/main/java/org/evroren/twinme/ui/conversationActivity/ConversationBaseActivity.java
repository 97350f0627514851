/*
 * Shared base for a conversation screen with a header (close button, avatar, title, media quality
 * button) and a message field with a send button. A subclass calls initBaseViews once its layout
 * holds these view ids. That method sizes every view from design units, wires the click handlers,
 * fills in initialText and ends by calling loadConversation. A send tap goes through
 * onSendClicked, which either sends at once, first asks about resizing a large original-quality
 * attachment, or asks for confirmation. Every accepted path ends in the subclass's sendMessage.
 * Dialog-like overlays are added to the main layout on demand and removed when their close
 * callback fires, and the bar colors are switched while one is up.
 */
package org.evroren.twinme.ui.conversationActivity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;

import java.util.UUID;

import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;

import androidx.core.graphics.ColorUtils;
import app.model.Contact;
import app.premium.PremiumServiceView;
import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import core.AvatarLoader;
import app.style.DesignConstants;
import org.evroren.twinme.ui.AppState;
import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.premiumServicesActivity.PremiumServiceItem;
import org.evroren.twinme.ui.settingsActivity.ProfileUpdateDialog;

import app.util2.BaseItemView;
import dialogs.ConfirmDialog;

/**
 * Subclasses supply the conversation loading, the refresh reaction, the attachment size and the
 * actual send. The base class owns the header, the input bar and the decisions made before a send.
 */
public abstract class ConversationBaseActivity extends TwinmeBaseActivity {

    /**
     * Mid-gray border drawn around the message field's rounded background.
     */
    private static final int STROKE_COLOR = Color.rgb(0x4e, 0x4e, 0x4e);

    /**
     * These view fields stay null until initBaseViews runs.
     */
    protected CircularImageView avatarView;
    protected ImageView titleIcon;
    protected TextView titleView;
    protected View menuButton;
    private ImageView optionImage;
    protected EditText messageEditText;
    protected View sendButton;
    protected View menuBackground;
    protected MenuSendOptionView sendOptionView;

    @Nullable
    protected UUID conversationId;
    @Nullable
    protected Contact subject;
    @Nullable
    protected String title;
    @Nullable
    protected Bitmap avatarBitmap;
    @Nullable
    protected String initialText;

    /**
     * True while the send options menu and its dim overlay are shown. showMenu and hideMenu act
     * only when it changes, and the privacy sheet reads it when closing to decide whether to
     * restore the bar colors.
     */
    protected boolean menuVisible = false;
    /**
     * Decides whether a send without an attachment goes straight out (true) or needs confirmation
     * (false). The send options menu overwrites it with its byDefault choice.
     */
    protected boolean standardMode = true;
    /**
     * Together with originalQuality it turns on the large-file check. On its own it skips the send
     * confirmation even when standardMode is false.
     */
    protected boolean hasAttachment = false;
    /**
     * Read by initBaseViews to pick the starting icon, so set it before calling initBaseViews. The
     * quality menu and the large-file prompt also change it.
     */
    protected boolean originalQuality = false;
    protected boolean pendingClose = false;

    //
    // Override Activity methods
    //

    @Override
    public void finish() {

        super.finish();

        // When initBaseViews has not run, messageEditText is still null and hideKeyboard does
        // nothing.
        hideKeyboard();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    //
    // Protected methods
    //

    protected void hideKeyboard() {

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && messageEditText != null) {
            imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
        }
    }

    protected void initBaseViews() {

        // Sizes are design units scaled by the screen ratio and cut to int; for example, 120 units
        // at a ratio of 0.75 gives a 90 px header.
        findViewById(ResourceIds.conversation_base_header_view).getLayoutParams().height = (int) (120 * DesignConstants.DESIGN_HEIGHT_RATIO);

        View backView = findViewById(ResourceIds.conversation_base_close_view);
        // Closing goes through the overridden finish, so the keyboard is also hidden.
        backView.setOnClickListener(v -> finish());
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) backView.getLayoutParams();
        layoutParams.leftMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);

        RoundedView backgroundView = findViewById(ResourceIds.conversation_base_close_rounded_view);
        backgroundView.setColor(DesignConstants.BUTTON_BACKGROUND_COLOR);
        ViewGroup.LayoutParams layoutParams2 = backgroundView.getLayoutParams();
        // Both sides use the height ratio so the button stays square whatever the screen shape.
        layoutParams2.width = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams2.height = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);

        ImageView iconView = findViewById(ResourceIds.conversation_base_close_image_view);
        iconView.setColorFilter(Color.WHITE);
        ViewGroup.LayoutParams layoutParams3 = iconView.getLayoutParams();
        layoutParams3.width = (int) (32 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams3.height = (int) (32 * DesignConstants.DESIGN_HEIGHT_RATIO);

        View titleContainerView = findViewById(ResourceIds.conversation_base_title_container_view);
        ViewGroup.LayoutParams layoutParams4 = titleContainerView.getLayoutParams();
        layoutParams4.height = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);
        // Half of the 80-unit height, so the corners meet and the rounded rectangle becomes a
        // pill. RoundRectShape takes an x and a y radius for each of the four corners, hence eight
        // equal values.
        float radius = 80 * DesignConstants.DESIGN_HEIGHT_RATIO * 0.5f;
        float[] outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(DesignConstants.BUTTON_BACKGROUND_COLOR);
        titleContainerView.setBackground(drawable);

        avatarView = findViewById(ResourceIds.conversation_base_avatar_view);
        ViewGroup.LayoutParams layoutParams5 = avatarView.getLayoutParams();
        layoutParams5.width = (int) (48 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams5.height = (int) (48 * DesignConstants.DESIGN_HEIGHT_RATIO);
        // Same params object as layoutParams5, cast again to set the margin. The cast needs the
        // parent layout to supply margin params, as do the other casts here.
        layoutParams = (ViewGroup.MarginLayoutParams) avatarView.getLayoutParams();
        layoutParams.leftMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);

        titleIcon = findViewById(ResourceIds.conversation_base_title_icon_view);
        layoutParams3 = titleIcon.getLayoutParams();
        layoutParams3.width = (int) (24 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams3.height = (int) (24 * DesignConstants.DESIGN_HEIGHT_RATIO);

        titleView = findViewById(ResourceIds.conversation_base_name_view);
        DesignConstants.updateTextFont(titleView, DesignConstants.TITLE_FONT);
        titleView.setTextColor(Color.WHITE);
        ViewGroup.MarginLayoutParams layoutParams6 = (ViewGroup.MarginLayoutParams) titleView.getLayoutParams();
        layoutParams6.leftMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);
        layoutParams6.rightMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);

        menuButton = findViewById(ResourceIds.conversation_base_quality_view);
        menuButton.setOnClickListener(view -> showQualityMenu());
        ViewGroup.MarginLayoutParams layoutParams7 = (ViewGroup.MarginLayoutParams) menuButton.getLayoutParams();
        layoutParams7.rightMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);

        backgroundView = findViewById(ResourceIds.conversation_base_quality_rounded_view);
        backgroundView.setColor(DesignConstants.BUTTON_BACKGROUND_COLOR);
        layoutParams2 = backgroundView.getLayoutParams();
        layoutParams2.width = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams2.height = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);

        optionImage = findViewById(ResourceIds.conversation_base_quality_image_view);
        optionImage.setColorFilter(Color.WHITE);
        layoutParams3 = optionImage.getLayoutParams();
        // Width and height use different ratios, so unlike the other icons this one is not forced
        // square.
        layoutParams3.width = (int) (46 * DesignConstants.DESIGN_WIDTH_RATIO);
        layoutParams3.height = (int) (40 * DesignConstants.DESIGN_HEIGHT_RATIO);

        if (!originalQuality) {
            optionImage.setImageResource(DrawableIds.quality_standard_icon);

        } else {
            optionImage.setImageResource(DrawableIds.quality_original_icon);
        }

        View toolbarView = findViewById(ResourceIds.conversation_base_input_container_view);
        toolbarView.setMinimumHeight((int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO));
        toolbarView.setBackgroundColor(Color.TRANSPARENT);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) toolbarView.getLayoutParams();
        // Lifts the input bar 60 design units above the bottom edge.
        params.bottomMargin = (int) (60 * DesignConstants.DESIGN_HEIGHT_RATIO);

        messageEditText = findViewById(ResourceIds.conversation_base_edit_text);

        DesignConstants.updateEditTextFont(messageEditText, DesignConstants.EDIT_TEXT_FONT);
        messageEditText.setTextColor(Color.WHITE);
        messageEditText.setHintTextColor(DesignConstants.PLACEHOLDER_COLOR);

        // Same radius as the title pill. outerR is rebuilt here but used only by the send button
        // shape further down, while the field's GradientDrawable takes the radius directly.
        radius = 80 * DesignConstants.DESIGN_HEIGHT_RATIO * 0.5f;
        outerR = new float[] {radius, radius, radius, radius, radius, radius, radius, radius};
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(Color.BLACK);
        gradientDrawable.setCornerRadius(radius);
        // Stroke width is 3 raw pixels and is not scaled by the design ratios.
        gradientDrawable.setStroke(3, STROKE_COLOR);
        messageEditText.setBackground(gradientDrawable);
        messageEditText.setPadding((int) (32 * DesignConstants.DESIGN_WIDTH_RATIO), (int) (20 * DesignConstants.DESIGN_HEIGHT_RATIO), (int) (32 * DesignConstants.DESIGN_WIDTH_RATIO), (int) (20 * DesignConstants.DESIGN_HEIGHT_RATIO));

        sendButton = findViewById(ResourceIds.conversation_base_send_view);
        // A tap sends with the current mode. A long press opens the send options, and returning
        // true marks it handled so the tap listener does not also fire.
        sendButton.setOnClickListener((view) -> onSendClicked());
        sendButton.setOnLongClickListener((view) -> {
            showMenu();
            return true;
        });
        ViewGroup.LayoutParams layoutParams8 = sendButton.getLayoutParams();
        layoutParams8.height = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);

        View sendBackgroundView = findViewById(ResourceIds.conversation_base_send_background_view);
        layoutParams2 = sendBackgroundView.getLayoutParams();
        layoutParams2.width = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);
        layoutParams2.height = (int) (80 * DesignConstants.DESIGN_HEIGHT_RATIO);

        drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
        drawable.getPaint().setColor(DesignConstants.getMainColor());
        sendBackgroundView.setBackground(drawable);

        iconView = findViewById(ResourceIds.conversation_base_send_image_view);
        iconView.setColorFilter(Color.WHITE);
        iconView.getLayoutParams().height = (int) (30 * DesignConstants.DESIGN_HEIGHT_RATIO);

        menuBackground = findViewById(ResourceIds.conversation_base_overlay_view);
        menuBackground.setBackgroundColor(DesignConstants.OVERLAY_VIEW_COLOR);
        // Tapping the dim overlay closes the send options menu.
        menuBackground.setOnClickListener(view -> hideMenu());

        sendOptionView = findViewById(ResourceIds.conversation_base_menu_send_option_view);
        // Starts hidden; showMenu makes it visible together with the overlay.
        sendOptionView.setVisibility(View.INVISIBLE);
        sendOptionView.setForceDarkMode(true);
        MenuSendOptionView.Observer listener = new MenuSendOptionView.Observer() {
            @Override
            public void onPremiumFeatureClick() {

                showPrivacyOptions();
            }

            @Override
            public void onSendClick(boolean byDefault, boolean isEphemeral, int expireTimeout) {

                // Stores the menu's choice before sending, so this send and later short taps both
                // use it.
                standardMode = byDefault;
                onSendClicked();
            }
        };
        sendOptionView.setObserver(this, listener);

        // Null or empty initialText leaves the field as the layout defines it.
        if (initialText != null && !initialText.isEmpty()) {
            messageEditText.setText(initialText);
        }

        // Runs last so the subclass finds every base view already assigned.
        loadConversation();
    }

    /**
     * Called once, at the end of initBaseViews.
     */
    protected abstract void loadConversation();

    @MainThread
    protected void showPrivacyOptions() {

        hideKeyboard();

        ViewGroup mainLayout = findViewById(ResourceIds.conversation_activity_main_layout);
        // A new sheet is built on each call and lives only in mainLayout. Confirm opens the
        // premium details, while cancel and dismiss start its close, and the view is removed when
        // the close animation ends.
        PremiumServiceView premiumServiceView = new PremiumServiceView(this, null);
        premiumServiceView.setForceDarkMode(true);
        premiumServiceView.bind(new PremiumServiceItem(this, PremiumServiceItem.Type.PRIVACY));
        premiumServiceView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                premiumServiceView.openPremiumDetails();
            }

            @Override
            public void onCancelClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onDismissClick() {

                premiumServiceView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean playSound) {

                mainLayout.removeView(premiumServiceView);
                // When the sheet was opened from the send options menu, that menu is still
                // visible, so the bar colors are left matching its overlay.
                if (!menuVisible) {
                    restoreBarColors();
                }
            }
        });
        mainLayout.addView(premiumServiceView);
        premiumServiceView.show();
        premiumServiceView.hideBackground();
        // Bar colors are the overlay color laid over black plus a fixed gray, the same pair every
        // overlay in this class uses.
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, Color.BLACK), Color.rgb(0x48, 0x48, 0x48));
    }

    public void hideMenu() {

        // Does nothing if the menu is already hidden, so repeated taps change nothing. When it
        // does close the menu, it sets both bars to black rather than calling restoreBarColors.
        if (menuVisible) {
            menuVisible = false;

            sendOptionView.setVisibility(View.INVISIBLE);
            menuBackground.setVisibility(View.INVISIBLE);
            setBarColors(Color.BLACK, Color.BLACK);
        }
    }

    /**
     * Called from RefreshListener when the avatar loader reports it is ready.
     */
    protected abstract void onRefresh();

    /**
     * Size in bytes of the pending attachment; read only when hasAttachment and originalQuality
     * are both true.
     */
    protected abstract long getFileSize();

    /**
     * Every accepted send path ends here: a direct send, either choice in the large-file prompt,
     * or the confirm button of the send prompt.
     */
    protected abstract void sendMessage();

    //
    // Private methods
    //

    private void showQualityMenu() {

        hideKeyboard();

        final ViewGroup mainLayout = findViewById(ResourceIds.conversation_activity_main_layout);
        // A fresh dialog is built per call. It is removed from mainLayout only in onCloseMenu,
        // where the bar colors are restored.
        final ProfileUpdateDialog profileUpdateView = new ProfileUpdateDialog(this, null);
        profileUpdateView.setActivity(this);
        profileUpdateView.setForceDarkMode(true);
        profileUpdateView.setObserver(new ProfileUpdateDialog.Observer() {
            @Override
            public void onCloseMenu() {

                mainLayout.removeView(profileUpdateView);
                restoreBarColors();
            }

            @Override
            public void onSelectValue(int value) {

                profileUpdateView.closeMenu();

                // Only the STANDARD ordinal selects standard quality. Any other value selects
                // original quality. The icon is kept in step with the flag, using the same mapping
                // as initBaseViews.
                if (value == AppState.MediaQuality.STANDARD.ordinal()) {
                    originalQuality = false;
                    optionImage.setImageResource(DrawableIds.quality_standard_icon);

                } else {
                    originalQuality = true;
                    optionImage.setImageResource(DrawableIds.quality_original_icon);
                }
            }
        });
        mainLayout.addView(profileUpdateView);
        // Opens the media quality menu with the ordinal of the current quality: ORIGINAL when
        // originalQuality is true, else STANDARD.
        profileUpdateView.openMenu(ProfileUpdateDialog.MenuType.QUALITY_MEDIA, (originalQuality ? AppState.MediaQuality.ORIGINAL : AppState.MediaQuality.STANDARD).ordinal());
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, Color.BLACK), Color.rgb(0x48, 0x48, 0x48));
    }

    private void onSendClicked() {

        hideKeyboard();

        // If we have an attachment to send and the original quality, check the
        // size and ask for the resize.
        if (standardMode || hasAttachment) {
            // Only an original-quality attachment is size-checked. A standard-quality attachment,
            // or a text send in standard mode, falls through to sendMessage.
            if (hasAttachment && originalQuality) {
                long fileSize = getFileSize();
                // The limit is 10 × 1024 × 1024 = 10,485,760 bytes and the test is strict. A file
                // of exactly that size is sent without asking, while a 12 MB file shows the
                // prompt.
                if (fileSize > 10 * 1024 * 1024) {
                    final ViewGroup mainLayout = findViewById(ResourceIds.conversation_activity_main_layout);
                    final ConfirmDialog confirmView = new ConfirmDialog(this, null);
                    confirmView.setForceDarkMode(true);
                    confirmView.setImage(null);
                    confirmView.setTitle(getString(ResourceIds2.conversation_base_large_file_title));
                    // The first string is a format whose placeholder gets the size as Formatter
                    // renders it, followed by a blank line and the question.
                    confirmView.setMessage(String.format(getString(ResourceIds2.conversation_base_large_file_message), Formatter.formatFileSize(this, fileSize)) + "\n\n" + getString(ResourceIds2.conversation_base_large_file_question));
                    confirmView.setConfirmTitle(getString(ResourceIds2.conversation_base_resize));
                    confirmView.setCancelTitle(getString(ResourceIds2.conversation_base_send_original));
                    confirmView.setObserver(new BaseItemView.CallEventObserver() {
                        @Override
                        public void onConfirmClick() {

                            confirmView.dismiss();

                            // Choosing resize switches to standard quality and updates the icon
                            // before sending. sendMessage therefore sees originalQuality false,
                            // and later sends keep that setting.
                            originalQuality = false;
                            optionImage.setImageResource(DrawableIds.quality_standard_icon);
                            sendMessage();
                        }

                        @Override
                        public void onCancelClick() {

                            confirmView.dismiss();

                            // Sending the original leaves originalQuality true.
                            sendMessage();
                        }

                        @Override
                        public void onDismissClick() {

                            // Dismissing closes the prompt and sends nothing.
                            confirmView.dismiss();
                        }

                        @Override
                        public void onCloseViewAnimationEnd(boolean cancel) {

                            // The view is taken out only after its close animation ends, and then
                            // the bar colors are restored.
                            mainLayout.removeView(confirmView);
                            restoreBarColors();
                        }
                    });
                    mainLayout.addView(confirmView);
                    confirmView.show();
                    setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, Color.BLACK), Color.rgb(0x48, 0x48, 0x48));
                    // Returns so the direct send below does not run; the send now waits on the
                    // prompt's buttons.
                    return;
                }
            }

            sendMessage();
            return;
        }

        // Reached only when standardMode is false and there is no attachment, so the text is sent
        // only after the user confirms.
        final ViewGroup mainLayout = findViewById(ResourceIds.conversation_activity_main_layout);
        final ConfirmDialog confirmView = new ConfirmDialog(this, null);
        confirmView.setForceDarkMode(true);
        confirmView.setImage(null);
        confirmView.setTitle(getString(ResourceIds2.conversation_base_send_title));
        confirmView.setMessage(getString(ResourceIds2.conversation_base_send_message));
        confirmView.setConfirmTitle(getString(ResourceIds2.conversation_base_confirm));
        confirmView.setCancelTitle(getString(ResourceIds2.conversation_base_cancel));
        confirmView.setObserver(new BaseItemView.CallEventObserver() {
            @Override
            public void onConfirmClick() {

                confirmView.dismiss();

                sendMessage();
            }

            @Override
            public void onCancelClick() {

                confirmView.dismiss();
            }

            @Override
            public void onDismissClick() {

                confirmView.dismiss();
            }

            @Override
            public void onCloseViewAnimationEnd(boolean cancel) {

                mainLayout.removeView(confirmView);
                restoreBarColors();
            }
        });
        mainLayout.addView(confirmView);
        confirmView.show();
        setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, Color.BLACK), Color.rgb(0x48, 0x48, 0x48));
    }

    private void showMenu() {

        // Same guard as hideMenu: a second long press while the menu is open does nothing.
        if (!menuVisible) {
            hideKeyboard();
            menuVisible = true;

            sendOptionView.setVisibility(View.VISIBLE);
            menuBackground.setVisibility(View.VISIBLE);
            sendOptionView.openMenu(standardMode);
            setBarColors(ColorUtils.compositeColors(DesignConstants.OVERLAY_VIEW_COLOR, Color.BLACK), Color.rgb(0x48, 0x48, 0x48));
        }
    }

    //
    // Classes
    //

    protected class RefreshListener extends AvatarLoader.DefaultObserver {

        @Override
        public void onEvrorenReady() {

            onRefresh();
        }
    }
}
