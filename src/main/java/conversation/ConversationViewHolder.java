/*
 * Shows one ConversationItem as a list row. The constructor looks up the row's views once and
 * applies fonts, colors and sizes scaled by DesignConstants ratios, and bind fills those views
 * from an item each time the holder is reused. bind asks the item for its avatar through the
 * shared ImageLoader, sets the title, picks an icon and a summary from the latest notification's
 * type, appends the notification count, formats the elapsed time, and toggles the mute, unread and
 * separator views. Because RecyclerView reuses holders, bind resets state a previous item may have
 * left, such as translation, name margins and icon tint. unbind resets the translation and
 * releases the avatar's bitmaps.
 */
package conversation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.TimeUnit;

import app.resources.DrawableIds;
import resources.StringIds;
import resources.ViewIds;

import org.evroren.twinme.ui.TwinmeBaseActivity;
import org.evroren.twinme.ui.conversationActivity.ConversationItemAdapter;
import org.evroren.twinme.utils.CircularImageView;
import org.evroren.twinme.utils.RoundedView;

import app.contacts.ImageLoader;

import app.style.BitmapConfig;
import app.style.DesignConstants;

import common.CommonUtils;

public class ConversationViewHolder extends RecyclerView.ViewHolder {

    /**
     * Muted color shared by the summary text and the time text.
     */
    private static final int TEXT_COLOR = Color.rgb(119, 138, 159);

    private final View rootView;
    private final CircularImageView avatarView;
    private final RoundedView statusView;
    private final TextView nameView;
    private final ImageView iconView;
    private final TextView summaryView;
    private final TextView timeView;
    private final RoundedView unreadView;
    private final View muteView;
    private final View separatorView;

    private final ImageLoader imageLoader;

    /**
     * Read once at construction and final; the icon margin side and the title order both depend on
     * it, so a change of direction needs new holders.
     */
    private final boolean isRtl;

    /**
     * Supplies the default and anonymous avatars used while binding.
     */
    private final TwinmeBaseActivity listener;

    public ConversationViewHolder(TwinmeBaseActivity listener,
                                  ImageLoader imageLoader,
                                  View view) {
        super(view);
        this.listener = listener;

        this.imageLoader = imageLoader;
        isRtl = CommonUtils.isLayoutDirectionRTL();

        rootView = view.findViewById(ViewIds.notification_item_view);

        avatarView = view.findViewById(ViewIds.notification_item_avatar_view);
        statusView = view.findViewById(ViewIds.notification_item_status_view);
        statusView.setColor(DesignConstants.AVATAR_STATUS_COLOR);

        nameView = view.findViewById(ViewIds.notification_item_name_view);
        DesignConstants.updateTextFont(nameView, DesignConstants.NAME_FONT);
        nameView.setTextColor(DesignConstants.FONT_COLOR_DEFAULT);

        ViewGroup.MarginLayoutParams nameLayoutParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
        // The assignment inside the call sets rightMargin and passes the same value as the end
        // margin, so both sides agree; bind repeats this for unselected items.
        nameLayoutParams.setMarginEnd(nameLayoutParams.rightMargin = DesignConstants.TEXT_MARGIN);

        ViewGroup.MarginLayoutParams deleteLayoutParams = (ViewGroup.MarginLayoutParams) view.findViewById(ViewIds.notification_item_delete_view).getLayoutParams();
        // Vertical sizes scale with HEIGHT_RATIO and are truncated to int; for example 16 becomes
        // 24 at a ratio of 1.5.
        deleteLayoutParams.bottomMargin = (int) (16 * DesignConstants.HEIGHT_RATIO);

        iconView = view.findViewById(ViewIds.notification_item_icon_view);
        iconView.getLayoutParams().height = (int) (26 * DesignConstants.HEIGHT_RATIO);

        ViewGroup.MarginLayoutParams iconLayoutParams = (ViewGroup.MarginLayoutParams) iconView.getLayoutParams();
        // The 14-unit gap goes on the left in right-to-left layouts and on the right otherwise.
        if (isRtl) {
            iconLayoutParams.leftMargin = (int) (14 * DesignConstants.HEIGHT_RATIO);
        } else {
            iconLayoutParams.rightMargin = (int) (14 * DesignConstants.HEIGHT_RATIO);
        }

        summaryView = view.findViewById(ViewIds.notification_item_summary_view);
        DesignConstants.updateTextFont(summaryView, DesignConstants.SUMMARY_FONT);
        summaryView.setTextColor(TEXT_COLOR);

        timeView = view.findViewById(ViewIds.notification_item_time_view);
        DesignConstants.updateTextFont(timeView, DesignConstants.TIME_FONT);
        timeView.setTextColor(TEXT_COLOR);
        // Caps the time label at 12% of the display width, for example 129 pixels on a 1080-pixel
        // display.
        timeView.setMaxWidth((int) (DesignConstants.DISPLAY_WIDTH * 0.12f));

        unreadView = view.findViewById(ViewIds.notification_item_unread_view);
        unreadView.setColor(DesignConstants.getMainColor());

        muteView = view.findViewById(ViewIds.notification_item_mute_view);
        muteView.getLayoutParams().height = DesignConstants.ITEM_ICON_SIZE;
        ViewGroup.MarginLayoutParams muteLayoutParams = (ViewGroup.MarginLayoutParams) muteView.getLayoutParams();
        // Setting both the right margin and the end margin keeps the spacing whether the layout
        // resolves start/end or left/right.
        muteLayoutParams.rightMargin = (int) (20 * DesignConstants.HEIGHT_RATIO);
        muteLayoutParams.setMarginEnd((int) (20 * DesignConstants.HEIGHT_RATIO));

        separatorView = view.findViewById(ViewIds.notification_item_separator_view);
        separatorView.setBackgroundColor(DesignConstants.SEPARATOR_COLOR);
    }

    /**
     * Reports the largest unit whose whole count is at least 1, checking days, then hours, minutes
     * and seconds; for example, 90 minutes ago gives 0 days and then 1 hour. TimeUnit truncates,
     * so 23 h 59 min still reads as 23 hours.
     */
    private static String formatElapsedTime(@NonNull Context context, long timestamp) {
        long diff = System.currentTimeMillis() - timestamp;
        long interval;

        interval = TimeUnit.MILLISECONDS.toDays(diff);
        if (interval > 0) {
            return String.format(context.getString(StringIds.elapsed_days), interval);
        }

        interval = TimeUnit.MILLISECONDS.toHours(diff);
        if (interval > 0) {
            return String.format(context.getString(StringIds.elapsed_hours), interval);
        }

        interval = TimeUnit.MILLISECONDS.toMinutes(diff);
        if (interval > 0) {
            return String.format(context.getString(StringIds.elapsed_minutes), interval);
        }

        // Below a minute the seconds count is used even when it is 0; a timestamp one second or
        // more ahead of the clock makes it negative, and the result is the empty string.
        interval = TimeUnit.MILLISECONDS.toSeconds(diff);
        if (interval >= 0) {
            return String.format(context.getString(StringIds.elapsed_seconds), interval);
        }

        return "";
    }

    public void bind(@NonNull Context context, @NonNull ConversationItem item, boolean noSeparator) {
        // Clears any horizontal offset left from this recycled view's previous use.
        rootView.setTranslationX(0.0f);

        int deviceWidth = DesignConstants.DISPLAY_WIDTH;
        // Example: with a width of 1000, WIDTH_RATIO 1 and TEXT_MARGIN 20, this gives 1000 - 247.9
        // - 86 - 20 = 646.1, which is set as 646.
        float maxNameWidth = deviceWidth - deviceWidth * 0.2479f - DesignConstants.WIDTH_RATIO * 86 - DesignConstants.TEXT_MARGIN;
        nameView.setMaxWidth((int) maxNameWidth);

        // The callback runs at once when the item already holds a bitmap; otherwise it runs when
        // the image loader delivers.
        item.loadBitmap(imageLoader, object -> {
            Bitmap bitmap = object;

            // A missing image falls back to the application's default avatar, and the status view
            // shows only when the final bitmap equals the anonymous avatar.
            if (bitmap == null) {
                bitmap = listener.getTwinmeApplication().getDefaultAvatar();
            }
            if (bitmap.equals(listener.getTwinmeApplication().getAnonymousAvatar())) {
                statusView.setVisibility(View.VISIBLE);
            } else {
                statusView.setVisibility(View.GONE);
            }

            avatarView.setImages(context, null, new BitmapConfig(bitmap, 0.5f, 0.5f, 0.5f));
        });

        nameView.setText(item.getTitle(isRtl));

        // Selected rows show the mute view, so the name loses its end margin and its maximum width
        // shrinks by the mute view's margin and size instead of TEXT_MARGIN; the else branch
        // restores both, which a reused holder needs after showing a selected item.
        ViewGroup.MarginLayoutParams nameLayoutParams = (ViewGroup.MarginLayoutParams) nameView.getLayoutParams();
        if (item.isSelected()) {
            muteView.setVisibility(View.VISIBLE);
            float deviceWidth2 = DesignConstants.DISPLAY_WIDTH;

            float maxNameWidth2 = deviceWidth2 - deviceWidth2 * 0.2479f - DesignConstants.WIDTH_RATIO * 86 - 20 * DesignConstants.HEIGHT_RATIO - DesignConstants.ITEM_ICON_SIZE;
            nameView.setMaxWidth((int) maxNameWidth2);
            nameLayoutParams.rightMargin = 0;
            nameLayoutParams.setMarginEnd(nameLayoutParams.rightMargin);
        } else {
            muteView.setVisibility(View.GONE);
            nameLayoutParams.setMarginEnd(nameLayoutParams.rightMargin = DesignConstants.TEXT_MARGIN);
        }

        // Only some types tint the icon, so the previous item's tint is cleared first.
        iconView.clearColorFilter();

        String summary = "";
        int icon = 0;
        // icon stays 0 for annotation updates, which set their image directly, and for unlisted
        // types, which also leave the summary empty and the icon view showing its previous image.
        switch (item.getType()) {
            case NEW_CONTACT:
                icon = DrawableIds.notification_new_contact_icon;
                summary = context.getString(StringIds.notification_new_contact);
                break;

            case UPDATED_CONTACT:
                icon = DrawableIds.notification_updated_contact_icon;
                summary = context.getString(StringIds.notification_updated_contact);
                break;

            case UPDATED_AVATAR_CONTACT:
                icon = DrawableIds.notification_updated_contact_icon;
                summary = context.getString(StringIds.notification_updated_avatar_contact);
                break;

            case DELETED_CONTACT:
                icon = DrawableIds.notification_deleted_contact_icon;
                summary = context.getString(StringIds.notification_deleted_contact);
                iconView.setColorFilter(DesignConstants.DELETE_COLOR);
                break;

            case MISSED_AUDIO_CALL:
                icon = DrawableIds.notification_missed_audio_call_icon;
                summary = context.getString(StringIds.notification_missed_audio_call);
                break;

            case MISSED_VIDEO_CALL:
                icon = DrawableIds.notification_missed_video_call_icon;
                summary = context.getString(StringIds.notification_missed_video_call);
                break;

            case RESET_CONVERSATION:
                icon = DrawableIds.notification_reset_conversation_icon;
                summary = context.getString(StringIds.notification_reset_conversation);
                iconView.setColorFilter(DesignConstants.DELETE_COLOR);
                break;

            case NEW_TEXT_MESSAGE:
                icon = DrawableIds.notification_text_message_icon;
                summary = context.getString(StringIds.notification_new_text_message);
                break;

            case NEW_IMAGE_MESSAGE:
                icon = DrawableIds.notification_image_message_icon;
                summary = context.getString(StringIds.notification_new_image_message);
                break;

            case NEW_AUDIO_MESSAGE:
                icon = DrawableIds.notification_audio_message_icon;
                summary = context.getString(StringIds.notification_new_audio_message);
                iconView.setColorFilter(DesignConstants.ICON_COLOR);
                break;

            case NEW_VIDEO_MESSAGE:
                icon = DrawableIds.notification_video_message_icon;
                summary = context.getString(StringIds.notification_new_video_message);
                break;

            case NEW_FILE_MESSAGE:
                icon = DrawableIds.notification_file_message_icon;
                summary = context.getString(StringIds.notification_new_file_message);
                iconView.setColorFilter(DesignConstants.ICON_COLOR);
                break;

            case NEW_CONTACT_INVITATION:
                icon = DrawableIds.notification_invitation_icon;
                summary = context.getString(StringIds.notification_new_contact_invitation);
                break;

            case NEW_GROUP_INVITATION:
                icon = DrawableIds.notification_invitation_icon;
                summary = context.getString(StringIds.notification_new_group_invitation);
                break;

            case NEW_GROUP_JOINED:
                icon = DrawableIds.notification_group_joined_icon;
                summary = context.getString(StringIds.notification_new_group_joined);
                break;

            case UPDATED_ANNOTATION:
                // The annotation decides both the image and the tint through the adapter's
                // lookups.
                iconView.setImageResource(ConversationItemAdapter.getAnnotationImage(item.getLatestNotification().getAnnotation()));
                iconView.setColorFilter(ConversationItemAdapter.getAnnotationColor(item.getLatestNotification().getAnnotation()));
                summary = context.getString(StringIds.notification_updated_annotation);
                break;

            default:
                break;
        }
        // Only a nonzero resource id is resolved; a null drawable leaves the current image in
        // place.
        if (icon != 0) {
            Drawable drawable = ResourcesCompat.getDrawable(context.getResources(), icon, null);
            if (drawable != null) {
                iconView.setImageDrawable(drawable);
            }
        }

        // More than one notification adds the count; for example, 3 notifications give the summary
        // followed by " (3)".
        if (item.getNotificationCount() > 1) {
            summaryView.setText(String.format("%s (%d)", summary, item.getNotificationCount()));
        } else {
            summaryView.setText(summary);
        }

        timeView.setText(formatElapsedTime(context, item.getTimestamp()));

        // The unread dot follows only the latest notification's acknowledged state.
        if (!item.isRead()) {
            unreadView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.GONE);
        }

        // The caller decides which rows leave out the separator line.
        if (noSeparator) {

            separatorView.setVisibility(View.GONE);
        } else {

            separatorView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Resets the row offset and releases the avatar's bitmaps; a later bind sets the avatar again
     * through loadBitmap.
     */
    public void unbind() {
        rootView.setTranslationX(0.0f);
        avatarView.releaseBitmaps();
    }
}
