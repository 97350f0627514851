/*
 * Binds one MainItem to a row of the main RecyclerView list. The constructor finds the row's views
 * and applies fixed sizes, fonts and colors from DesignConstants. bind first resets visibility,
 * then picks the avatar display: for groups, either a single avatar or a mosaic of up to four
 * member avatars; for contacts, an avatar loaded through the ImageLoader callback. It then fills
 * the name, the last-message label, the timestamp, the status dot and the separator. unbind
 * releases the main avatar's bitmaps and hides the mosaic. bind casts group rows to
 * ContactListItem, so any item whose contact is a group must be of that type.
 */
package org.evroren.twinme.ui.mainActivity;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.evroren.evroren.conversation.GroupConversation;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;

import app.contacts.ImageLoader;

import app.model.Contact;

import org.evroren.device.android.twinme.R;

import app.style.BitmapConfig;
import app.style.DesignConstants;

import app.util2.ClipboardUtils;

class MainViewHolder extends RecyclerView.ViewHolder {
    /**
     * The gray is used for detail and message text. The orange overlay, at alpha 30, fills the
     * created badge, and the opaque orange draws its border and label.
     */
    private static final int GRAY_COLOR = Color.rgb(115, 138, 161);
    private static final int ORANGE_OVERLAY_COLOR = Color.argb(30, 255, 147, 0);
    private static final int ORANGE_COLOR = Color.argb(255, 255, 147, 0);

    private final ImageLoader callback;
    private final RoundedView avatarBackground;
    private final View avatarArea;
    private final CircularImageView mainAvatar;
    private final CircularImageView avatarSecond;
    private final CircularImageView avatarThird;
    private final CircularImageView avatarFourth;
    private final CircularImageView avatarFifth;
    private final View overflowView;
    private final TextView overflowText;
    private final TextView nameView;
    private final TextView detailView;
    private final TextView messageView;
    private final RoundedView statusView;
    private final View createdBadge;
    private final View pendingView;
    private final View separator;

    /**
     * margin is applied as the top margin of the name layout.
     */
    MainViewHolder(@NonNull ImageLoader callback, @NonNull View v, int margin) {

        super(v);

        this.callback = callback;

        v.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);

        this.avatarBackground = v.findViewById(R.id.main_activity_item_avatar_background_view);
        this.avatarBackground.setColor(DesignConstants.AVATAR_BACKGROUND_COLOR);

        this.avatarArea = v.findViewById(R.id.main_activity_item_avatar_area);
        this.avatarArea.getLayoutParams().height = DesignConstants.AVATAR_AREA_HEIGHT;

        this.mainAvatar = v.findViewById(R.id.main_activity_item_main_avatar_view);

        this.avatarSecond = v.findViewById(R.id.main_activity_item_second_avatar_view);
        this.avatarThird = v.findViewById(R.id.main_activity_item_third_avatar_view);
        this.avatarFourth = v.findViewById(R.id.main_activity_item_fourth_avatar_view);
        this.avatarFifth = v.findViewById(R.id.main_activity_item_fifth_avatar_view);

        this.overflowView = v.findViewById(R.id.main_activity_item_overflow_view);

        RoundedView overflowBackgroundView = v.findViewById(R.id.main_activity_item_overflow_background_view);
        overflowBackgroundView.setColor(DesignConstants.OVERFLOW_BACKGROUND_COLOR);
        this.overflowText = v.findViewById(R.id.main_activity_item_overflow_text_view);
        DesignConstants.updateTextFont(this.overflowText, DesignConstants.COUNT_FONT);
        this.overflowText.setTextColor(Color.WHITE);

        ViewGroup.MarginLayoutParams content = (ViewGroup.MarginLayoutParams) v.findViewById(R.id.main_activity_item_name_layout).getLayoutParams();
        content.topMargin = margin;

        this.nameView = v.findViewById(R.id.main_activity_item_name_view);
        DesignConstants.updateTextFont(this.nameView, DesignConstants.TITLE_FONT);
        this.nameView.setTextColor(DesignConstants.TEXT_COLOR);

        this.detailView = v.findViewById(R.id.main_activity_item_detail_view);
        DesignConstants.updateTextFont(this.detailView, DesignConstants.SUBTITLE_FONT);
        this.detailView.setTextColor(GRAY_COLOR);

        this.messageView = v.findViewById(R.id.main_activity_item_message_view);
        DesignConstants.updateTextFont(this.messageView, DesignConstants.SUBTITLE_FONT);
        this.messageView.setTextColor(GRAY_COLOR);
        // Caps the message width at 31.14% of the display, so a 1080 px wide display gives 336 px.
        this.messageView.setMaxWidth((int) (DesignConstants.DISPLAY_WIDTH * 0.3114f));

        this.statusView = v.findViewById(R.id.main_activity_item_status_view);
        this.statusView.setColor(DesignConstants.getMainColor());

        this.createdBadge = v.findViewById(R.id.main_activity_item_created_badge);
        this.createdBadge.setVisibility(View.GONE);
        this.createdBadge.getLayoutParams().height = (int) (46f * DesignConstants.HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) this.createdBadge.getLayoutParams();
        layoutParams.rightMargin = (int) (38f * DesignConstants.WIDTH_RATIO);
        // The end margin is set together with the right margin so the gap still applies when the
        // layout resolves relative margins.
        layoutParams.setMarginEnd((int) (38f * DesignConstants.WIDTH_RATIO));
        TextView createdLabel = v.findViewById(R.id.main_activity_item_created_label);
        DesignConstants.updateTextFont(createdLabel, DesignConstants.BADGE_FONT);
        ViewGroup.MarginLayoutParams labelParams = (ViewGroup.MarginLayoutParams) createdLabel.getLayoutParams();
        labelParams.leftMargin = (int) (12f * DesignConstants.WIDTH_RATIO);
        labelParams.rightMargin = (int) (12f * DesignConstants.WIDTH_RATIO);

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(ORANGE_OVERLAY_COLOR);
        // The 11dp corner radius is converted with the system display density, while the stroke
        // width of 2 is in raw pixels.
        float radiusInPixels = 11.f * Resources.getSystem().getDisplayMetrics().density;
        gradientDrawable.setCornerRadius(radiusInPixels);
        gradientDrawable.setStroke(2, ORANGE_COLOR);

        this.createdBadge.setBackground(gradientDrawable);
        createdLabel.setTextColor(ORANGE_COLOR);

        this.pendingView = v.findViewById(R.id.main_activity_item_pending_view);
        this.pendingView.getLayoutParams().height = DesignConstants.PENDING_VIEW_SIZE;
        ViewGroup.MarginLayoutParams pendingLayoutParams = (ViewGroup.MarginLayoutParams) this.pendingView.getLayoutParams();
        pendingLayoutParams.rightMargin = (int) (20f * DesignConstants.WIDTH_RATIO);
        pendingLayoutParams.setMarginEnd((int) (20f * DesignConstants.WIDTH_RATIO));
        this.separator = v.findViewById(R.id.main_activity_item_separator);
        this.separator.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
    }

    /**
     * Called at the end of every bind, so a recycled row picks up the DesignConstants colors that
     * are current at bind time, including the main color of the status dot.
     */
    private void applyColors() {

        this.itemView.setBackgroundColor(DesignConstants.BACKGROUND_COLOR);
        this.separator.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
        this.nameView.setTextColor(DesignConstants.TEXT_COLOR);
        this.statusView.setColor(DesignConstants.getMainColor());
    }

    private void applyTextStyles() {

        DesignConstants.updateTextFont(this.nameView, DesignConstants.TITLE_FONT);
        DesignConstants.updateTextFont(this.detailView, DesignConstants.SUBTITLE_FONT);
        DesignConstants.updateTextFont(this.overflowText, DesignConstants.COUNT_FONT);
        DesignConstants.updateTextFont(this.messageView, DesignConstants.SUBTITLE_FONT);
    }

    void bind(Context context, MainItem item, boolean lastItem) {

        // Holders are reused, so everything optional is reset here first, and the branches below
        // turn on only what this item needs.
        this.avatarBackground.setVisibility(View.GONE);
        this.createdBadge.setVisibility(View.GONE);
        this.detailView.setVisibility(View.VISIBLE);
        this.messageView.setVisibility(View.VISIBLE);
        this.pendingView.setVisibility(View.GONE);
        // Subtracts 41.69% of the display width and 86 scaled units. For example, 1080 px at a
        // ratio of 1 gives 1080 - 450.25 - 86, truncated to 543 px.
        int maxWidth = (int) ((DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.4169f)) - (86f * DesignConstants.HEIGHT_RATIO));
        this.nameView.setMaxWidth(maxWidth);

        Contact contact = item.getImage();
        if (contact.isGroup()) {
            ContactListItem contactListItem = (ContactListItem) item;

            // A group shows a single avatar when it has its own avatar id or fewer than two member
            // bitmaps; otherwise it shows the member mosaic.
            if (contact.getAvatarId() != null || contactListItem.getBitmaps().size() < 2) {

                this.mainAvatar.setImages(context, null, new BitmapConfig(item.getAvatar(), 0.5f, 0.5f, 0.5f));
                this.mainAvatar.setVisibility(View.VISIBLE);
                // The round background is shown only when the group has no avatar id of its own.
                if (contact.getAvatarId() == null) {
                    this.avatarBackground.setVisibility(View.VISIBLE);
                }
                this.avatarSecond.setVisibility(View.GONE);
                this.avatarThird.setVisibility(View.GONE);
                this.avatarFourth.setVisibility(View.GONE);
                this.avatarFifth.setVisibility(View.GONE);

                // A positive count is shown as an overflow badge, so a count of 5 reads "+5".
                if (contactListItem.getCount() > 0) {
                    this.overflowView.setVisibility(View.VISIBLE);

                    String text = "+" + contactListItem.getCount();
                    this.overflowText.setText(text);

                } else {
                    this.overflowView.setVisibility(View.GONE);
                }

            } else {

                this.mainAvatar.setVisibility(View.GONE);

                // With two bitmaps they fill the second and third slots. The second is centered
                // vertically with a top margin of half the area height minus half its own height
                // (an area of 100 px and an avatar of 50 px give 25). getHeight is read from the
                // current layout and is 0 before the first layout pass.
                if (contactListItem.getBitmaps().size() == 2) {
                    Bitmap bitmap = (Bitmap) contactListItem.getBitmaps().get(0);
                    this.avatarSecond.setImages(context, null, new BitmapConfig(bitmap, 0.5f, 0.5f, 0.5f));
                    this.avatarSecond.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.avatarSecond.getLayoutParams();
                    marginLayoutParams.topMargin = (int) (this.avatarArea.getHeight() * 0.5 - (this.avatarSecond.getHeight() * 0.5));

                    Bitmap bitmap2 = (Bitmap) contactListItem.getBitmaps().get(1);
                    this.avatarThird.setImages(context, null, new BitmapConfig(bitmap2, 0.5f, 0.5f, 0.5f));
                    this.avatarThird.setVisibility(View.VISIBLE);
                    this.avatarFourth.setVisibility(View.GONE);
                    this.avatarFifth.setVisibility(View.GONE);
                    this.overflowView.setVisibility(View.GONE);

                } else if (contactListItem.getBitmaps().size() == 3) {
                    Bitmap bitmap = (Bitmap) contactListItem.getBitmaps().get(0);
                    this.avatarSecond.setImages(context, null, new BitmapConfig(bitmap, 0.5f, 0.5f, 0.5f));
                    this.avatarSecond.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.avatarSecond.getLayoutParams();
                    marginLayoutParams.topMargin = 0;

                    Bitmap bitmap2 = (Bitmap) contactListItem.getBitmaps().get(1);
                    this.avatarThird.setImages(context, null, new BitmapConfig(bitmap2, 0.5f, 0.5f, 0.5f));
                    this.avatarThird.setVisibility(View.VISIBLE);
                    Bitmap bitmap3 = (Bitmap) contactListItem.getBitmaps().get(2);
                    this.avatarFourth.setImages(context, null, new BitmapConfig(bitmap3, 0.5f, 0.5f, 0.5f));
                    this.avatarFourth.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginLayoutParams4 = (ViewGroup.MarginLayoutParams) this.avatarFourth.getLayoutParams();
                    marginLayoutParams4.setMarginStart((int) (this.avatarArea.getHeight() * 0.5 - (this.avatarSecond.getHeight() * 0.5)));
                    this.avatarFifth.setVisibility(View.GONE);
                    this.overflowView.setVisibility(View.GONE);

                } else if (contactListItem.getBitmaps().size() > 3) {
                    Bitmap bitmap1 = (Bitmap) contactListItem.getBitmaps().get(0);
                    this.avatarSecond.setImages(context, null, new BitmapConfig(bitmap1, 0.5f, 0.5f, 0.5f));
                    this.avatarSecond.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) this.avatarSecond.getLayoutParams();
                    marginLayoutParams.topMargin = 0;

                    Bitmap bitmap2 = (Bitmap) contactListItem.getBitmaps().get(1);
                    this.avatarThird.setImages(context, null, new BitmapConfig(bitmap2, 0.5f, 0.5f, 0.5f));
                    this.avatarThird.setVisibility(View.VISIBLE);
                    Bitmap bitmap3 = (Bitmap) contactListItem.getBitmaps().get(2);
                    this.avatarFourth.setImages(context, null, new BitmapConfig(bitmap3, 0.5f, 0.5f, 0.5f));
                    this.avatarFourth.setVisibility(View.VISIBLE);
                    ViewGroup.MarginLayoutParams marginLayoutParams4 = (ViewGroup.MarginLayoutParams) this.avatarFourth.getLayoutParams();
                    marginLayoutParams4.setMarginStart(0);
                    this.avatarFifth.setVisibility(View.GONE);
                    this.overflowView.setVisibility(View.GONE);

                    // Exactly four bitmaps fill the fifth slot. Otherwise the overflow badge shows
                    // getCount() minus the three shown avatars, so a count of 7 reads "+4".
                    if (contactListItem.getBitmaps().size() == 4) {
                        Bitmap bitmap4 = (Bitmap) contactListItem.getBitmaps().get(3);
                        this.avatarFifth.setImages(context, null, new BitmapConfig(bitmap4, 0.5f, 0.5f, 0.5f));
                        this.avatarFifth.setVisibility(View.VISIBLE);

                    } else {
                        this.overflowView.setVisibility(View.VISIBLE);

                        String text = "+" + (contactListItem.getCount() - 3);
                        this.overflowText.setText(text);
                    }
                }
            }

            // A group in the CREATED state shows the created badge in place of the message view.
            if (contactListItem.getState() == GroupConversation.State.CREATED) {
                this.createdBadge.setVisibility(View.VISIBLE);
                this.messageView.setVisibility(View.GONE);
            }

        } else {
            this.avatarSecond.setVisibility(View.GONE);
            this.avatarThird.setVisibility(View.GONE);
            this.avatarFourth.setVisibility(View.GONE);
            this.avatarFifth.setVisibility(View.GONE);
            this.overflowView.setVisibility(View.GONE);

            // The avatar is set inside the loader's callback, so the image appears whenever the
            // loader delivers the bitmap.
            this.callback.loadAvatar(contact, bitmap -> {

                this.mainAvatar.setImages(context, null, new BitmapConfig((Bitmap) bitmap, 0.5f, 0.5f, 0.5f));
                this.mainAvatar.setVisibility(View.VISIBLE);
            });

            // The pending view is shown when isRead returns true. The name width then also loses
            // 20 scaled units and the pending view's size so the two do not overlap.
            if (item.isRead()) {
                this.pendingView.setVisibility(View.VISIBLE);
                int maxWidth1 = (int) ((DesignConstants.DISPLAY_WIDTH - (DesignConstants.DISPLAY_WIDTH * 0.4169f)) - (86f * DesignConstants.HEIGHT_RATIO) - (20f * DesignConstants.WIDTH_RATIO) - DesignConstants.PENDING_VIEW_SIZE);
                this.nameView.setMaxWidth(maxWidth1);
            }
        }

        this.nameView.setText(item.getTitle());
        // The detail line shows the descriptor label from getDisplayText in the normal typeface,
        // and the message line shows the formatted timestamp from getText.
        this.detailView.setText(ClipboardUtils.formatText(item.getDisplayText(context), Typeface.NORMAL));
        this.messageView.setText(item.getText());

        // The status dot is visible exactly when isDeletable is true: an unread message that was
        // not sent by the contact.
        if (item.isDeletable()) {
            this.statusView.setVisibility(View.VISIBLE);
        } else {
            this.statusView.setVisibility(View.GONE);
        }

        // The last row hides its separator, and every other row shows it.
        if (lastItem) {
            this.separator.setVisibility(View.GONE);
        } else {
            this.separator.setVisibility(View.VISIBLE);
        }

        applyColors();
        // Fonts are reapplied from DesignConstants on every bind, the same way as the colors.
        applyTextStyles();
    }

    void unbind() {

        // Only the main avatar's bitmaps are released here; the mosaic slots and the overflow are
        // just hidden until the next bind sets them again.
        this.mainAvatar.releaseBitmaps();
        this.avatarSecond.setVisibility(View.GONE);
        this.avatarThird.setVisibility(View.GONE);
        this.avatarFourth.setVisibility(View.GONE);
        this.avatarFifth.setVisibility(View.GONE);
        this.overflowView.setVisibility(View.GONE);
    }
}
