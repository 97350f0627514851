/*
 * Shows one text message from the peer during a call as a chat bubble, using the peer text and
 * bubble colours and a start-side margin. When the view is set up it also adds copy-on-long-press
 * and link handling. A link with the invitation authority opens AcceptInvitationActivity. Any
 * other link goes to whatever app handles ACTION_VIEW, and the tap does nothing if no app can
 * handle it. Each bind marks an unread message as read in CallActivity. It then sets the bubble
 * corners, switches between normal text and an emoji-only look, adds links to the text, and sets
 * the vertical margins from the item's corner flags.
 */
package org.evroren.twinme.ui.callActivity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Spannable;
import android.text.util.Linkify;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.resources.ResourceIds;
import app.resources.ResourceIds2;
import app.style.DesignConstants;
import app.util2.ClipboardUtils;

import org.evroren.twinme.ui.AcceptInvitationActivity;
import org.evroren.twinme.ui.baseItemActivity.BaseItem;
import org.evroren.twinme.ui.baseItemActivity.ContentTextItem;

public class CallMessageTextHolder extends CallItemHolder {
    private final CallActivity activity;

    CallMessageTextHolder(CallActivity callActivity, View rootView) {

        super(callActivity, rootView);
        activity = callActivity;

        containerView = rootView.findViewById(ResourceIds.peer_message_item_container);
        textView = rootView.findViewById(ResourceIds.peer_message_item_text);
        DesignConstants.setFont(textView, DesignConstants.TEXT_FONT);
        textView.setTextColor(DesignConstants.PEER_TEXT_COLOR);
        textView.setLinkTextColor(DesignConstants.PEER_TEXT_COLOR);
        textView.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING);
        textView.setMaxWidth(MAX_TEXT_WIDTH);

        bubbleDrawable = new GradientDrawable();
        // The drawable is mutated before it is changed, so colour and radius updates on this
        // bubble do not reach other drawables that share its state.
        bubbleDrawable.mutate();
        bubbleDrawable.setColor(DesignConstants.PEER_BUBBLE_COLOR);
        bubbleDrawable.setShape(GradientDrawable.RECTANGLE);
        textView.setBackground(bubbleDrawable);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        layoutParams.leftMargin = SIDE_MARGIN;
        layoutParams.setMarginStart(SIDE_MARGIN);

        textView.setOnLongClickListener(v -> {

            String input = CallMessageTextHolder.this.textView.getText().toString();
            // A long press copies the plain text that is shown, without link spans, and confirms
            // with a toast. Returning false leaves the long press unconsumed.
            ClipboardUtils.copyToClipboard(callActivity, input);

            Toast.makeText(callActivity, ResourceIds2.message_copied, Toast.LENGTH_SHORT).show();

            return false;
        });

        textView.setMovementMethod(new CallItemHolder.LinkClickMovement() {
            @Override
            public void onLinkClick(String uri) {

                Uri uriLink = Uri.parse(uri);

                // Invitation links are handled by AcceptInvitationActivity.
                if ("invite.messenger.example".equals(uriLink.getAuthority())) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uriLink);
                    intent.setClass(activity, AcceptInvitationActivity.class);
                    activity.startActivity(intent);
                    activity.overridePendingTransition(0, 0);
                } else {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(uriLink);
                    try {
                        activity.startActivity(intent);
                    } catch (ActivityNotFoundException exception) {
                        // No handler for this link; the tap is ignored.
                    }
                }
            }

            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                return super.onTouchEvent(widget, buffer, event);
            }
        });
    }

    private void updateMargins() {

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) containerView.getLayoutParams();

        // Bit 0x10 of corners selects the group top margin, and bit 0x20 selects the group bottom
        // margin. For example, corners 0x30 gives both group margins, and corners 0 gives
        // TOP_MARGIN and BOTTOM_MARGIN.
        int topMargin = (corners & 0x10) == 0 ? TOP_MARGIN : GROUP_TOP_MARGIN;
        int bottomMargin = (corners & 0x20) == 0 ? BOTTOM_MARGIN : GROUP_BOTTOM_MARGIN;

        // The layout params are applied again only when a margin actually changes, which avoids a
        // layout request on every rebind.
        if (topMargin != layoutParams.topMargin || bottomMargin != layoutParams.bottomMargin) {
            layoutParams.topMargin = topMargin;
            layoutParams.bottomMargin = bottomMargin;
            containerView.setLayoutParams(layoutParams);
        }
    }

    public void bind(BaseItem item) {
        
        // A read timestamp of 0 marks the message as unread, so showing it reports its descriptor
        // to the activity as read.
        if (item.getReadTimestamp() == 0) {
            activity.markDescriptorRead(item.getDescriptorId());
        }

        // corners is stored on the holder because updateMargins reads it at the end of bind.
        corners = item.getCorners();
        float[] radii = getCornerRadii();
        bubbleDrawable.setCornerRadii(radii);

        ContentTextItem contentTextItem = (ContentTextItem) item;
        int emojis = getEmojiCount(contentTextItem.getContent());
        // Holders are reused for other messages, so both branches set the font, padding and bubble
        // colour. Otherwise an emoji-only message would leave a transparent, unpadded bubble on
        // the next text message bound here.
        if (emojis == 0) {
            DesignConstants.setFont(textView, DesignConstants.TEXT_FONT);
            textView.setPadding(HORIZONTAL_PADDING, VERTICAL_PADDING, HORIZONTAL_PADDING, VERTICAL_PADDING);
            bubbleDrawable.setColor(DesignConstants.PEER_BUBBLE_COLOR);

        } else {
            DesignConstants.setFont(textView, DesignConstants.getEmojiFont(emojis));
            textView.setPadding(0, 0, 0, 0);
            bubbleDrawable.setColor(Color.TRANSPARENT);
        }

        textView.setText(ClipboardUtils.formatText(contentTextItem.getContent(), 0));
        // Web, email and phone links are added first, and then matches of the app's own link
        // pattern. Any exception from linkification is caught, so the text still shows, without
        // links.
        try {
            Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
            Linkify.addLinks(textView, ClipboardUtils.LINK_PATTERN, null, null, null);

        } catch (Exception exception) {
        }

        updateMargins();
    }
}
