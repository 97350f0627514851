/*
 * Renders a text message bubble in a conversation list, with an optional quoted-reply preview,
 * clickable links, emoji-only styling and an ephemeral countdown bar. The constructor finds and
 * styles the views once and installs the click, long-press and link handlers. bind then restyles
 * them for each ContentTextItem, and unbind clears the text and image and cancels any running
 * timer. The long-press listeners and the link movement method share the longPressed flag, so the
 * finger lift that ends a long press does not also open a link.
 */
package org.evroren.twinme.ui.baseItemActivity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.style.DesignConstants;
import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.util2.ClipboardUtils;

import org.evroren.evroren.DescriptorService.Descriptor;
import org.evroren.evroren.DescriptorService.ImageDescriptor;
import org.evroren.evroren.DescriptorService.NamedFileDescriptor;
import org.evroren.evroren.DescriptorService.ObjectDescriptor;
import org.evroren.evroren.DescriptorService.VideoDescriptor;
import org.evroren.twinme.ui.AcceptInvitationActivity;
import org.evroren.twinme.utils.EphemeralView;
import org.evroren.twinme.utils.RoundedImageView;

@SuppressLint("ClickableViewAccessibility")
class TextItemViewHolder extends ItemViewHolder2 {

    private final TextView textView;
    private final GradientDrawable textBackground;
    /**
     * Every long-press listener below sets this flag, and the movement method clears it on the
     * next ACTION_UP. While the flag is set, that ACTION_UP is not passed on as a link click.
     */
    private boolean longPressed = false;
    private final TextView descriptionView;
    private final View descriptionContainer;
    private final GradientDrawable descriptionBackground;
    private final RoundedImageView imageView;
    private final GradientDrawable imageBackground;
    private final View imageContainer;
    private final EphemeralView ephemeralView;
    /**
     * Non-null only while a countdown runs for the bound item. updateEphemeralView starts one only
     * when this is null, and unbind cancels and clears it.
     */
    private CountDownTimer ephemeralTimer;


    //
    // Constructors
    //

    TextItemViewHolder(@NonNull BaseItemActivity activity, @NonNull View itemView) {

        super(activity, itemView, ResourceIds.text_item_layout, ResourceIds.text_item_container, ResourceIds.text_item_overlay, ResourceIds.text_item_selector, ResourceIds.text_item_state, ResourceIds.text_item_reply);

        textView = itemView.findViewById(ResourceIds.text_item_text);
        textView.setPadding(ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL, ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL);
        textBackground = new GradientDrawable();
        // mutate gives the new drawable its own state, so the color, stroke and corner radii
        // changed on every bind affect this bubble alone.
        textBackground.mutate();
        textBackground.setColor(DesignConstants.WHITE_COLOR);
        textBackground.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(textBackground);
        textView.setTypeface(getMessageFont().typeface);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageFont().size);
        textView.setTextColor(DesignConstants.BLACK_COLOR);
        // Outside select mode a plain tap on the text does nothing here; link taps are handled by
        // the movement method below.
        textView.setOnClickListener((v) -> {
            if (getActivity().isSelectItemMode()) {
                onContentClick();
            }
        });
        // Returning true consumes the long press. longPressed is set so the finger lift that
        // follows is swallowed instead of opening a link under it.
        textView.setOnLongClickListener((v) -> {
            BaseItem item = getDescriptor();
            activity.onItemLongPress(item);
            longPressed = true;
            return true;
        });

        textView.setMovementMethod(new LinkHelper.LinkClickMovementMethod() {
            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                // Returning false without calling super drops this ACTION_UP, so a long press on a
                // link does not also follow it. The flag is cleared so the next tap works
                // normally.
                if (event.getAction() == MotionEvent.ACTION_UP && longPressed) {
                    longPressed = false;

                    return false;
                }

                return super.onTouchEvent(widget, buffer, event);
            }

            @Override
            public void onLinkClick(String url) {
                // In select mode a link tap selects the message like any other tap on the content.
                if (getActivity().isSelectItemMode()) {
                    onContentClick();

                } else {
                    Uri uri = Uri.parse(url);
                    // Links whose authority is this fixed invitation host open
                    // AcceptInvitationActivity inside the app with no transition animation. Any
                    // other link goes to whatever app handles ACTION_VIEW for the URI.
                    if ("invite.messenger.example".equals(uri.getAuthority())) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        intent.setClass(activity, AcceptInvitationActivity.class);
                        activity.startActivity(intent);
                        activity.overridePendingTransition(0, 0);

                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(uri);
                        activity.startActivity(intent);
                    }
                }
            }
        });

        descriptionView = itemView.findViewById(ResourceIds.text_item_description_text);
        descriptionView.setPadding(ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL, ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL);
        descriptionView.setTypeface(getMessageFont().typeface);
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageFont().size);
        descriptionView.setTextColor(DesignConstants.GREY_COLOR);
        // The quoted text is cut to three lines, with an ellipsis at the end.
        descriptionView.setMaxLines(3);
        descriptionView.setEllipsize(TextUtils.TruncateAt.END);
        descriptionContainer = itemView.findViewById(ResourceIds.text_item_description_container);
        // Tapping the quoted text or the quoted image calls onDetailClick. A long press on either
        // one acts like a long press on the message and sets longPressed.
        descriptionContainer.setOnClickListener((v) -> onDetailClick());
        descriptionContainer.setOnLongClickListener((v) -> {
            BaseItem item = getDescriptor();
            activity.onItemLongPress(item);
            longPressed = true;
            return true;
        });
        descriptionBackground = new GradientDrawable();
        descriptionBackground.mutate();
        descriptionBackground.setColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);
        descriptionBackground.setShape(GradientDrawable.RECTANGLE);
        descriptionContainer.setBackground(descriptionBackground);

        imageView = itemView.findViewById(ResourceIds.text_item_image_view);
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        layoutParams.width = ItemViewHolder.IMAGE_DEFAULT_WIDTH;
        layoutParams.height = ItemViewHolder.IMAGE_DEFAULT_HEIGHT;
        View imageFrame = itemView.findViewById(ResourceIds.text_item_image_layout);
        imageFrame.setPadding(ItemViewHolder.ICON_SIZE_SMALL, ItemViewHolder.ICON_SIZE_LARGE, ItemViewHolder.ICON_SIZE_SMALL, ItemViewHolder.ICON_SIZE_LARGE);
        imageContainer = itemView.findViewById(ResourceIds.text_item_image_container);
        imageContainer.setOnClickListener((v) -> onDetailClick());
        imageContainer.setOnLongClickListener((v) -> {
            BaseItem item = getDescriptor();
            activity.onItemLongPress(item);
            longPressed = true;
            return true;
        });
        imageBackground = new GradientDrawable();
        imageBackground.mutate();
        imageBackground.setColor(DesignConstants.BACKGROUND_COLOR_SECONDARY);
        imageBackground.setShape(GradientDrawable.RECTANGLE);
        imageContainer.setBackground(imageBackground);

        ephemeralView = itemView.findViewById(ResourceIds.text_item_ephemeral_view);
        ephemeralView.setColor(DesignConstants.GREY_ITEM_COLOR);
        // The bar's height is 28 design units scaled by DESIGN_HEIGHT_RATIO. When a message has an
        // expire timeout, bind reserves those same 28 units plus SCREEN_MARGIN_SMALL of text
        // padding on the bar's side.
        ephemeralView.getLayoutParams().height = (int) (28 * DesignConstants.DESIGN_HEIGHT_RATIO);
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) ephemeralView.getLayoutParams();
        marginLayoutParams.leftMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);
        marginLayoutParams.rightMargin = (int) (12 * DesignConstants.DESIGN_WIDTH_RATIO);
        marginLayoutParams.topMargin = (int) (4 * DesignConstants.DESIGN_HEIGHT_RATIO);
        marginLayoutParams.bottomMargin = (int) (14 * DesignConstants.DESIGN_HEIGHT_RATIO);
        marginLayoutParams.setMarginStart((int) (12 * DesignConstants.DESIGN_WIDTH_RATIO));
        marginLayoutParams.setMarginEnd((int) (12 * DesignConstants.DESIGN_WIDTH_RATIO));
    }

    //
    // Override Methods
    //

    @Override
    List getViewList() {

        return new ArrayList<View>() {
            {
                add(getMainView());
            }
        };
    }

    // Returns the number of symbol code points (at most 5) when the text is made of
    // symbols only, and 0 otherwise.

    private int countEmojis(String text) {

        // Counting code points first lets any text longer than five code points return 0 without
        // checking its characters. The empty string also returns 0, so it gets the normal text
        // style.
        int len = text.codePointCount(0, text.length());
        if (len > 5) {
            return 0;
        }

        int i = 0;
        int count = 0;
        while (i < text.length()) {
            // A code point outside the Basic Multilingual Plane takes two chars, each of type
            // SURROGATE, so it passes the check below; a single-char code point must be
            // OTHER_SYMBOL. For "☀☀" the loop counts 2, while "a☀" returns 0 at the letter.
            int charCount = Character.charCount(text.codePointAt(i));
            for (int j = i; j < i + charCount; j++) {
                int type = Character.getType(text.charAt(j));
                if (type != Character.SURROGATE && type != Character.OTHER_SYMBOL) {
                    return 0;
                }
            }

            i += charCount;
            count++;
            if (count == 5) {
                return count;
            }
        }

        return count;
    }

    @Override
    void bind(BaseItem descriptor) {

        // Any other item type is ignored: the views keep what they showed before, and super.bind
        // is not called.
        if (descriptor instanceof ContentTextItem) {

            super.bind(descriptor);

            float[] cornerRadii = getCornerRadii();
            textBackground.setCornerRadii(cornerRadii);

            ContentTextItem contentTextItem = (ContentTextItem) descriptor;
            // 0 means ordinary text. 1 to 5 means symbol-only content, drawn with the typeface and
            // size that getEmojiFont returns for that count.
            int emojiCount = countEmojis(contentTextItem.getContent());
            if (emojiCount == 0) {
                textView.setTypeface(getMessageFont().typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getMessageFont().size);
                textBackground.setColor(DesignConstants.WHITE_COLOR);
                textView.setPadding(ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL, ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL);

            } else {
                textView.setTypeface(DesignConstants.getEmojiFont(emojiCount).typeface);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, DesignConstants.getEmojiFont(emojiCount).size);
                // Without a quoted reply, the bubble turns transparent with no padding so the
                // symbols stand alone. With a quote, the white bubble stays to frame the preview.
                // The padding block at the end of bind replaces any padding set here.
                if (contentTextItem.getReplyToDescriptor() == null) {
                    textBackground.setColor(Color.TRANSPARENT);
                    textBackground.setStroke( 2, Color.TRANSPARENT);
                    textView.setPadding(0, 0, 0, 0);
                } else {
                    textView.setPadding(ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL, ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL);
                    textBackground.setColor(DesignConstants.WHITE_COLOR);
                }
            }

            // The text is set before Linkify runs below, and Linkify adds link spans to whatever
            // the view holds at that point.
            textView.setText(ClipboardUtils.formatText(contentTextItem.getContent(), 0));

            final BaseItem.PreviewMode mode = contentTextItem.getPreviewMode();
            // The listener runs after the next layout pass, when line counts are known and the
            // maxLines and ellipsize set below are in effect. It removes itself first, so it acts
            // once per bind.
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (mode == BaseItem.PreviewMode.PREVIEW) {
                        // In PREVIEW mode, text longer than five lines is cut at the end of the
                        // fifth line (index 4), and its last three characters are replaced by
                        // "...". For example, if that line ends at offset 240, the view gets
                        // characters 0 to 236 plus "...". A line ending at offset 3 or less is
                        // left alone, so the cut index stays positive.
                        if (textView.getLineCount() > 5) {
                            int endOfLastLine = textView.getLayout().getLineEnd(4);
                            if (endOfLastLine > 3) {
                                String text = textView.getText().subSequence(0, endOfLastLine - 3) + "...";
                                textView.setText(ClipboardUtils.formatText(text, 0));
                            }
                        }
                    } else if (mode == BaseItem.PreviewMode.SMALL_PREVIEW) {
                        // SMALL_PREVIEW does the same at two lines, cutting at the end of line
                        // index 1.
                        if (textView.getLineCount() > 2) {
                            int endOfLastLine = textView.getLayout().getLineEnd(1);
                            if (endOfLastLine > 3) {
                                String text = textView.getText().subSequence(0, endOfLastLine - 3) + "...";
                                textView.setText(ClipboardUtils.formatText(text, 0));
                            }
                        }
                    }
                }
            });

            if (mode == BaseItem.PreviewMode.PREVIEW) {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(5);
            } else if (mode == BaseItem.PreviewMode.SMALL_PREVIEW) {
                textView.setEllipsize(TextUtils.TruncateAt.END);
                textView.setMaxLines(2);
            } else {
                // Full mode clears both limits, which a reused holder may still carry from a
                // preview.
                textView.setMaxLines(Integer.MAX_VALUE);
                textView.setEllipsize(null);
            }
            try {
                // Web addresses, e-mail addresses, phone numbers and matches of
                // ClipboardUtils.LINK_PATTERN become clickable spans. Any exception from
                // linkifying is swallowed, so bind goes on and the text stays shown.
                Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
                Linkify.addLinks(textView, ClipboardUtils.LINK_PATTERN, null, null, null);
            } catch (Exception exception) {
                // Ignored
            }
            textView.setLinkTextColor(DesignConstants.BLACK_COLOR);

            descriptionBackground.setCornerRadii(cornerRadii);
            imageBackground.setCornerRadii(cornerRadii);

            // Both preview areas are hidden first, so a reused holder does not keep an earlier
            // message's quote. The switch then shows the one area that fits the quoted type, and
            // adds a BELOW rule so the message text sits under it.
            descriptionContainer.setVisibility(View.GONE);
            descriptionView.setVisibility(View.GONE);
            imageContainer.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            Descriptor object = contentTextItem.getReplyToDescriptor();
            if (object != null) {

                RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();

                switch (object.getType()) {
                    case OBJECT_DESCRIPTOR:
                        descriptionContainer.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIds.text_item_description_text);
                        final ObjectDescriptor objectDescriptor = (ObjectDescriptor) object;
                        descriptionView.setText(objectDescriptor.getContent());
                        break;

                    case IMAGE_DESCRIPTOR:
                        imageContainer.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIds.text_item_image_layout);
                        final ImageDescriptor imageDescriptor = (ImageDescriptor) object;
                        bindSmallImage(imageView, imageDescriptor);
                        break;

                    case VIDEO_DESCRIPTOR:
                        imageContainer.setVisibility(View.VISIBLE);
                        imageView.setVisibility(View.VISIBLE);
                        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIds.text_item_image_layout);
                        final VideoDescriptor videoDescriptor = (VideoDescriptor) object;
                        bindSmallImage(imageView, videoDescriptor);
                        break;

                    case AUDIO_DESCRIPTOR:
                        descriptionContainer.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIds.text_item_description_text);
                        // Audio quotes show a fixed title string rather than any content of the
                        // audio.
                        descriptionView.setText(getString(ResourceIds2.audio_item_title));
                        break;

                    case NAMED_FILE_DESCRIPTOR:
                        descriptionContainer.setVisibility(View.VISIBLE);
                        descriptionView.setVisibility(View.VISIBLE);
                        textLayoutParams.addRule(RelativeLayout.BELOW, ResourceIds.text_item_description_text);
                        final NamedFileDescriptor namedFileDescriptor = (NamedFileDescriptor) object;
                        descriptionView.setText(namedFileDescriptor.getName());
                        break;

                    default:
                        break;
                }
            }

            // This block sets the final padding. With a timeout, the side where the countdown bar
            // sits gets SCREEN_MARGIN_SMALL plus 28 scaled units, and the other side gets
            // PADDING_SMALL. The bar's side is the left in left-to-right layouts and the right in
            // right-to-left ones.
            if (descriptor.hasExpireTimeout()) {
                ephemeralView.setVisibility(View.VISIBLE);
                updateEphemeralView();
                int paddingLeft;
                int paddingRight;
                if (ClipboardUtils.isLayoutRtl()) {
                    paddingLeft = ItemViewHolder.PADDING_SMALL;
                    paddingRight = (int)(ItemViewHolder.SCREEN_MARGIN_SMALL + 28 * DesignConstants.DESIGN_HEIGHT_RATIO);
                } else {
                    paddingLeft = (int)(ItemViewHolder.SCREEN_MARGIN_SMALL + 28 * DesignConstants.DESIGN_HEIGHT_RATIO);
                    paddingRight = ItemViewHolder.PADDING_SMALL;
                }
                // Emoji-only text with no quote keeps zero vertical padding and zero padding on
                // the side away from the bar.
                if (emojiCount != 0 && contentTextItem.getReplyToDescriptor() == null) {
                    textView.setPadding(ClipboardUtils.isLayoutRtl() ? 0 : paddingLeft, 0, ClipboardUtils.isLayoutRtl() ? paddingRight : 0, 0);
                } else {
                    textView.setPadding(paddingLeft, ItemViewHolder.PADDING_SMALL, paddingRight, ItemViewHolder.PADDING_SMALL);
                }

            } else {
                ephemeralView.setVisibility(View.GONE);
                // Without a timeout, emoji-only text with no quote has no padding at all; every
                // other message gets the standard bubble padding.
                if (emojiCount != 0 && contentTextItem.getReplyToDescriptor() == null) {
                    textView.setPadding(0, 0, 0, 0);
                } else {
                    textView.setPadding(ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL, ItemViewHolder.SCREEN_MARGIN_SMALL, ItemViewHolder.PADDING_SMALL);
                }
            }
        }
    }

    @Override
    void unbind() {

        super.unbind();

        textView.setText(null);
        imageView.setImage(null, null);
        // Cancelling and clearing the timer stops ticks from updating a holder that now shows
        // another item, and it lets the next bind start a new countdown.
        if (ephemeralTimer != null) {
            ephemeralTimer.cancel();
            ephemeralTimer = null;
        }
    }

    //
    // Private Methods
    //

    private void updateEphemeralView() {

        // A countdown starts only once the item has been read and no timer is running yet; in
        // every other case the bar is drawn full.
        if (ephemeralTimer == null && getDescriptor().getReadState() == BaseItem.ReadState.READ) {
            // The timer runs for the whole expire timeout and ticks once a second. Progress is
            // computed from the wall clock against the read timestamp, so time that passed before
            // this bind also counts.
            ephemeralTimer =  new CountDownTimer(getDescriptor().getExpireTimeout(), 1000) {

                @Override
                public void onTick(long millisUntilFinished) {

                    // Progress is the remaining fraction of the timeout. With a 60000 ms timeout
                    // read 15000 ms ago, 1 - 15000 / 60000 gives 0.75. The value is clamped to
                    // 0..1, so a long-expired or future read time still draws a valid bar.
                    float progress = 1 - (float) (new Date().getTime() - getDescriptor().getReadTimestamp()) / (float) getDescriptor().getExpireTimeout();
                    if (progress < 0) {
                        progress = 0;
                    } else if (progress > 1) {
                        progress = 1;
                    }
                    ephemeralView.setProgress(progress);
                }

                @Override
                public void onFinish() {

                }
            };
            ephemeralTimer.start();

        } else {
            ephemeralView.setProgress(1.0f);
        }
    }
}
